/* Stand-in for play-services-places' Places (the library is not served here). */
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * The places API for GoogleApiClient.Builder.addApi. Its client connects to Google Play services
 * like the library's, and fails to connect where they are missing.
 */
public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlacesClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new PlacesClient(context, looper, settings, callbacks, failedListener);
                }
            }, new Api.ClientKey<PlacesClient>());

    /**
     * Every lookup through this object fails in this stub with API_NOT_CONNECTED and an empty
     * PlaceBuffer. The library instead asks Google's places service, so getPlaceById here never
     * yields a place, even when the client is connected.
     */
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }

    private static final class PlacesClient extends GmsClient<IInterface> {
        /** This API's id in the requests to Google Play services. */
        private static final int SERVICE_ID = 65;

        PlacesClient(Context context, Looper looper, ClientSettings settings,
                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
            super(context, looper, SERVICE_ID, settings, callbacks, failedListener);
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.location.places.GeoDataApi";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.location.places.internal.IGooglePlacesService";
        }

        @Override
        protected IInterface createServiceInterface(final IBinder binder) {
            return new IInterface() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
