/*
 * Tests the location helpers: DMA code lookup by city and state, state name to postal
 * abbreviation, and parsing of a geolocation city response. None of them needs the network, and
 * unknown or unreadable input gives zero, null or default fields instead of an exception. The
 * first two work from names alone, and the third builds its response straight from a JSON string.
 */
package com.obteto.mobilesdk.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obteto.mobilesdk.maxmind.VVMaxmind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    @Test
    public void dmaCodeOfAListedCityAndZeroForAnUnknownOne() {
        // DMAHelper needs a Context, so it is given the Robolectric application.
        DMAHelper helper = new DMAHelper(RuntimeEnvironment.getApplication());
        assertEquals(635, helper.getDMACode("Austin", "Texas"));
        assertEquals(501, helper.getDMACode("New York", "New York"));
        // A code needs both the city and the state to match: a known city in the wrong state gives
        // 0, the same as an unknown city.
        assertEquals(0, helper.getDMACode("Austin", "Nevada"));
        assertEquals(0, helper.getDMACode("Nowhere", "Texas"));
    }

    @Test
    public void stateNamesGiveTheirPostalAbbreviation() {
        assertEquals("TX", State.getAbbr("Texas"));
        // Matching ignores case and handles multi-word names. A non-US region and null both give
        // null instead of throwing.
        assertEquals("NC", State.getAbbr("north carolina"));
        assertEquals("DC", State.getAbbr("District of Columbia"));
        assertNull(State.getAbbr("Ontario"));
        assertNull(State.getAbbr(null));
    }

    @Test
    public void cityResponseReadsEveryFieldAndSurvivesAMalformedBody() {
        VVMaxmind maxmind = new VVMaxmind(0, "key");
        // CityResponse is an inner class, so it is created through an outer VVMaxmind instance.
        VVMaxmind.CityResponse city = maxmind.new CityResponse("{"
                + "\"city\":{\"names\":{\"en\":\"Austin\"}},"
                + "\"country\":{\"iso_code\":\"US\",\"names\":{\"en\":\"United States\"}},"
                + "\"location\":{\"latitude\":30.27,\"longitude\":-97.74,\"metro_code\":635},"
                + "\"postal\":{\"code\":\"78701\"},"
                + "\"subdivisions\":[{\"iso_code\":\"TX\",\"names\":{\"en\":\"Texas\"}}],"
                + "\"traits\":{\"ip_address\":\"192.0.2.7\",\"autonomous_system_number\":64500,"
                + "\"autonomous_system_organization\":\"Example Net\",\"domain\":\"example.net\",\"is_anonymous_proxy\":true,"
                + "\"is_satellite_provider\":true,\"isp\":\"Example ISP\",\"organization\":\"Example Org\",\"user_type\":\"residential\"}}");
        assertEquals("Austin", city.cityName);
        assertEquals("US", city.countryCode);
        assertEquals("United States", city.countryName);
        assertEquals(30.27, city.lat, 0);
        assertEquals(-97.74, city.lng, 0);
        assertEquals(635, city.metroCode);
        assertEquals("78701", city.postalCode);
        // regionName holds the subdivision's ISO code and region holds its English name. The
        // numeric AS number is kept as a string.
        assertEquals("TX", city.regionName);
        assertEquals("Texas", city.region);
        assertEquals("192.0.2.7", city.ipAddress);
        assertEquals("64500", city.asNumber);
        assertEquals("Example Net", city.asOrg);
        assertEquals("example.net", city.domain);
        assertTrue(city.isAnonProxy);
        assertTrue(city.isSat);
        assertEquals("Example ISP", city.ispName);
        assertEquals("Example Org", city.orgName);
        assertEquals("residential", city.userType);

        // A body that isn't JSON leaves the fields at their defaults (null, 0, false), as the
        // three checks show, instead of throwing.
        VVMaxmind.CityResponse broken = maxmind.new CityResponse("{not json");
        assertNull(broken.cityName);
        assertEquals(0, broken.metroCode);
        assertFalse(broken.isSat);
    }
}
