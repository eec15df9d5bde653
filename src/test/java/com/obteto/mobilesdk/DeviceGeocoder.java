package com.obteto.mobilesdk;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoder for every Geocoder the SDK makes (Robolectric's own keeps its answers per
 * instance): it answers with the addresses a test sets.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Shared by every shadowed Geocoder and kept between tests, so a test that sets it should
     * expect later tests to see the same list until it is replaced.
     */
    public static List<Address> addresses = new ArrayList<Address>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns a copy of at most maxResults entries: asking for 1 from three addresses gives
        // only the first, and callers cannot change the shared list through it.
        return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
