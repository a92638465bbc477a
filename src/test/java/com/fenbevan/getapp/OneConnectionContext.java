package com.fenbevan.getapp;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Binds as a device does: a ServiceConnection is connected once until it is unbound, however often
 * bindService is called with it; Robolectric connects it on every call. Set in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OneConnectionContext extends ShadowContextImpl {
    private static final Set<ServiceConnection> bound = Collections.newSetFromMap(new WeakHashMap<ServiceConnection, Boolean>());

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return !bound.add(connection) || super.bindService(service, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        bound.remove(connection);
        super.unbindService(connection);
    }
}
