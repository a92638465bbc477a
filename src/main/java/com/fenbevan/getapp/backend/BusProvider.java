/*
 * One process-wide Otto Bus; getBus always returns that same instance.
 */
package com.fenbevan.getapp.backend;

import com.squareup.otto.Bus;

public final class BusProvider {
    private static final Bus bus = new Bus();

    public static Bus getBus() { return bus; }
}
