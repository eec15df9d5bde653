/*
 * Runs the host app on vmap-geo.xml with Robolectric's location shadows to check what geodata the
 * player POSTs and how it acts on the answer. Before each test the app has location permissions,
 * GPS on and network off, and the geocoder holds one Austin address. start then makes the stub
 * server answer /geo/content with a geoBlocked flag and a content URL on the same server. Tests
 * drive a GPS fix, a timeout or the disabled-provider dialog, and read the first recorded POST
 * body as JSON.
 */
package com.obteto.mobilesdk.vplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.obteto.mobilesdk.DeviceGeocoder;
import com.obteto.mobilesdk.Idle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeoblockTest {
    private final HostApp host = new HostApp();
    private LocationManager locations;

    @Before
    public void deviceInAustin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With network off, GPS is the only provider, and the location-off test disables it too.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Address austin = new Address(Locale.US);
        austin.setLocality("Austin");
        austin.setAdminArea("Texas");
        austin.setCountryCode("US");
        austin.setPostalCode("78701");
        // Sets the address list DeviceGeocoder holds for this run; the tests expect its locality
        // and region back in the geodata.
        DeviceGeocoder.addresses = Collections.singletonList(austin);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void start(int geoBlocked) throws Exception {
        host.start("vmap-geo.xml");
        // For example, start(1) makes the answer
        // {"geoBlocked":1,"contentUrl":"<server>/long/master.m3u8"}.
        host.server.answer("/geo/content", 200, "{\"geoBlocked\":" + geoBlocked + ",\"contentUrl\":\"" + host.server.url("long/master.m3u8") + "\"}");
    }

    private JSONObject sentGeodata() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(-97.74);
        // The fix is simulated again on every poll, since the app may register its listener some
        // time after start and an earlier fix would reach no one.
        Idle.until("the geodata", 20000, () -> {
            shadowOf(locations).simulateLocation(fix);
            return !host.server.posts.isEmpty();
        });
        // Only the first POST is read; the geodata is expected to be the first body the server
        // receives.
        return new JSONObject(host.server.posts.get(0));
    }

    @Test
    public void locationGeocoderAndDmaGoToTheContentUriWhichVerifiesTheNewUrl() throws Exception {
        start(0);
        JSONObject geo = sentGeodata();
        assertEquals(30.27, geo.getDouble("latitude"), 0);
        assertEquals("Austin", geo.getString("city"));
        assertEquals("Texas", geo.getString("region"));
        assertEquals("TX", geo.getString("region_name"));
        assertEquals(635, geo.getInt("metro_code"));
        // The content URL from the geo answer must itself be requested, which is the verification
        // the test name refers to.
        Idle.until("the verified content", 10000, () -> host.server.requests.contains("GET /long/master.m3u8"));
    }

    @Test
    public void blockedContentShowsSo() throws Exception {
        start(1);
        sentGeodata();
        assertEquals("Content isn't available in your region.", host.shownMessage());
    }

    @Test
    public void noFixBeforeTheTimeoutSendsWithoutALocation() throws Exception {
        start(0);
        Idle.until("the location request", 20000, () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Advances the main looper 9 s with no fix, so the app gives up waiting and posts without
        // coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Idle.until("the geodata", 10000, () -> !host.server.posts.isEmpty());
        assertFalse(new JSONObject(host.server.posts.get(0)).has("latitude"));
    }

    @Test
    public void locationOffOpensTheSettingsDialog() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(0);
        Idle.until("the dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work so the settings intent has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        // No geodata is posted while the user is sent to the location settings.
        assertTrue(host.server.posts.isEmpty());
    }
}
