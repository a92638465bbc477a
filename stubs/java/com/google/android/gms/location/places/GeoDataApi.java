/* Stand-in for play-services-places' GeoDataApi (the library is not served here). */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

/**
 * Place lookups. They are answered by Google's places service, which is not reachable here, so every
 * lookup ends with a failed status and no places.
 */
public class GeoDataApi {
    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return PendingResults.immediatePendingResult(new PlaceBuffer(
                new Status(CommonStatusCodes.API_NOT_CONNECTED, "no places service here"),
                Collections.<Place>emptyList()));
    }
}
