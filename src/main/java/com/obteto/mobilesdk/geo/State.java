/*
 * Maps US state names, District of Columbia and Puerto Rico included, to their two-letter postal
 * codes. The map is filled once when the class loads and is only read afterwards; lookups ignore
 * case and surrounding spaces.
 */
package com.obteto.mobilesdk.geo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * US state names and their postal abbreviations.
 */
public class State {
    private static final Map<String, String> ABBREVIATIONS = new HashMap<String, String>();

    static {
        // A flat list of pairs: each even index holds a name and the next index its code, so the
        // length must stay even or states[i + 1] runs past the end.
        String[] states = { "Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
                "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC", "Florida", "FL",
                "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL", "Indiana", "IN", "Iowa", "IA",
                "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA", "Maine", "ME", "Maryland", "MD",
                "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN", "Mississippi", "MS", "Missouri", "MO",
                "Montana", "MT", "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH", "New Jersey", "NJ",
                "New Mexico", "NM", "New York", "NY", "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH",
                "Oklahoma", "OK", "Oregon", "OR", "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC",
                "South Dakota", "SD", "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT", "Virginia", "VA",
                "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY", "Puerto Rico", "PR" };
        for (int i = 0; i < states.length; i += 2) {
            // Names are stored lower-cased with Locale.US so getAbbr matches whatever the device
            // locale is; the codes are stored as given.
            ABBREVIATIONS.put(states[i].toLowerCase(Locale.US), states[i + 1]);
        }
    }

    /**
     * @return the postal abbreviation of a state's full name, null when unknown
     */
    public static String getAbbr(String fullName) {
        // "  New York " is trimmed and lower-cased to "new york" and gives "NY"; unknown names and
        // null give null.
        return fullName == null ? null : ABBREVIATIONS.get(fullName.trim().toLowerCase(Locale.US));
    }
}
