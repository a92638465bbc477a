/*
 * Base activity that keeps ServiceMain running and bound while it is in the foreground, registers
 * itself on the shared Otto bus for its lifetime, and wraps its context for Calligraphy fonts.
 * Binding results arrive asynchronously through serviceConnection, which stores the service and
 * calls onServiceBound or onServiceUnbound for subclasses to override.
 */
package com.fenbevan.getapp.backend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.fenbevan.getapp.ServiceMain;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ServiceBoundActivity extends AppCompatActivity {


    protected Intent serviceIntent;

    protected boolean serviceBound = false;
    public ServiceMain serviceMain;
    /**
     * serviceMain is assigned before onServiceBound runs, so overrides can use it there.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceMain.ServiceBinder binder = (ServiceMain.ServiceBinder) service;
            serviceMain = binder.getService();
            serviceBound = true;
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            onServiceUnbound();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        BusProvider.getBus().register(this);
        serviceIntent = new Intent(getBaseContext(), ServiceMain.class);
        // Starting the service as well as binding it lets it keep running after this activity's
        // binding ends.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindToService();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindToService();
        startService(serviceIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbindService throws IllegalArgumentException when the connection is not registered; any
        // exception here is swallowed so pausing does not fail on it.
        try {
            unbindService(serviceConnection);
        } catch (Exception exception) {
            // Do nothing
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy to pair with the registration in onCreate, so the bus
        // stops holding this activity.
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }


    protected void onServiceBound() {
        Log.d("SERVICE", "onBound");
    }

    protected void onServiceUnbound() {
        Log.d("SERVICE", "onUnBound");
    }


    /**
     * Binds only while no connection has been reported through onServiceConnected.
     */
    protected void bindToService() {
        if (!serviceBound) {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

}
