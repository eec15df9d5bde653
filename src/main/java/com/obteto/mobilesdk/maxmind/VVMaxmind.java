/*
 * Fetches the caller's IP geolocation from the MaxMind GeoIP2 City web service and parses the
 * reply. city() sends a GET with HTTP Basic credentials made from the user id and license key. It
 * then hands the body to CityResponse, which fills its public fields from the JSON. A failure in
 * the request leaves city() returning null. A failure in parsing leaves fields at their Java
 * defaults.
 */
package com.obteto.mobilesdk.maxmind;

import android.util.Base64;

import com.obteto.mobilesdk.networking.VVRestTemplate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class VVMaxmind {
    private int userId;
    private String licenseKey;
    /**
     * The "me" path looks up the address the request itself comes from, which the reply reports
     * back as traits.ip_address.
     */
    String CITY_URL = "https://geoip.maxmind.com/geoip/v2.1/city/me";

    public VVMaxmind(int userId, String licenseKey) {
        this.userId = userId;
        this.licenseKey = licenseKey;
    }

    public CityResponse city() {
        CityResponse r = null;
        try{
        String authHeader = "Basic ";
        // Encodes "userId:licenseKey" (for example "42:abc") in Base64, and NO_WRAP keeps line
        // breaks out of the header value.
        String encodedStr = new String(Base64.encode((userId + ":" + licenseKey).getBytes(), Base64.NO_WRAP));
        authHeader += encodedStr;
            VVRestTemplate REST = VVRestTemplate.newREST();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", authHeader);
        HttpEntity<String> requestEntity = new HttpEntity<>(headers);
        // The body is read as a raw String, and any exception thrown by exchange falls through to
        // the catch below.
        ResponseEntity<String> response =  REST.exchange(CITY_URL, HttpMethod.GET, requestEntity, String.class);
        r = new CityResponse(response.getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is null when building or sending the request, or creating the response,
        // threw.
        return r;
    }

    /**
     * Each field keeps its default of null, 0 or false when its JSON section is absent.
     */
    public class CityResponse {
        public String countryCode;
        public String countryName;
        public String postalCode;
        public String regionName;
        public String region;
        public String cityName;
        public double lat;
        public double lng;
        public int metroCode;
        public String ipAddress;
        public String asNumber;
        public String asOrg;
        public String ispName;
        public String orgName;
        public String userType;
        public String domain;
        public boolean isSat;
        public boolean isAnonProxy;

        public CityResponse(String jsonStr) {
            try {
                // Malformed JSON throws here and is caught below, so every field stays at its
                // default.
                JSONObject json = new JSONObject(jsonStr);
                // location
                JSONObject loc = json.optJSONObject("location");
                if (loc != null) {
                    // optDouble returns NaN when the key is missing. A location section without
                    // latitude therefore gives NaN, while a missing section leaves 0.0.
                    lat = loc.optDouble("latitude");
                    lng = loc.optDouble("longitude");
                    // optInt gives 0 when the metro code is missing or not numeric.
                    metroCode = loc.optInt("metro_code"); // DMA CODE HERE
                }
                // country
                JSONObject country = json.optJSONObject("country");
                if (country != null) {
                    // optString returns an empty string for a missing key. A present section
                    // therefore gives "" where an absent one leaves null.
                    countryCode = country.optString("iso_code");
                    JSONObject cNames = country.optJSONObject("names");
                    if (cNames != null) {
                        // Only the English entry of the names map is taken.
                        countryName = cNames.optString("en");
                    }
                }
                // postal
                JSONObject postal = json.optJSONObject("postal");
                if (postal != null) {
                    postalCode = postal.optString("code");
                }
                JSONObject city = json.optJSONObject("city");
                if (city != null) {
                    JSONObject cNames = city.optJSONObject("names");
                    if (cNames != null) {
                        cityName = cNames.optString("en");
                    }
                }
                JSONArray subdivisions = json.optJSONArray("subdivisions");
                if (subdivisions != null && subdivisions.length() > 0) {
                    // Only the first subdivision is read; regionName receives its iso_code and
                    // region its English name.
                    JSONObject regionJSON = subdivisions.optJSONObject(0);
                    if (regionJSON != null) {
                        regionName = regionJSON.optString("iso_code");
                        JSONObject rNames = regionJSON.optJSONObject("names");
                        if (rNames != null) {
                            region = rNames.optString("en");
                        }
                    }
                }
                JSONObject traits = json.optJSONObject("traits");
                if (traits != null) {
                    ipAddress = traits.optString("ip_address");
                    // optString turns a numeric value into text, so an AS number of 64500 is
                    // stored as "64500".
                    asNumber =  traits.optString("autonomous_system_" + "number");
                    asOrg = traits.optString("autonomous_system_" + "organization");
                    domain = traits.optString("domain");
                    // optBoolean gives false when the key is missing, and also accepts the strings
                    // "true" and "false".
                    isAnonProxy = traits.optBoolean("is_anonymous_proxy");
                    isSat = traits.optBoolean("is_satellite_provider");
                    ispName = traits.optString("isp");
                    orgName = traits.optString("organization");
                    userType = traits.optString("user_type");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            // With %f, a latitude of 40.5 prints as 40.500000, and a NaN prints as "NaN"; the
            // booleans are passed as text for their %s slots.
            return String.format("lat: %f, lng: %f, cityName: %s, countryCode: %s, countryName: %s, postalCode: %s, " +
                    "region: %s, regionName: %s, ipAddress: %s, asNumber: %s, asOrg: %s, domain: %s, ispName: %s, " +
                    "userType: %s, orgName: %s, metroCode: %d, isSat: %s, isAnonProxy: %s",
            lat, lng, cityName, countryCode, countryName, postalCode,  region, regionName,
                    ipAddress, asNumber, asOrg, domain, ispName, userType, orgName, metroCode, isSat + "",
                    isAnonProxy + "");
        }
    }
}
