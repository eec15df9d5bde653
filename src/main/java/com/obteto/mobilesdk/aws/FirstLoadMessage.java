/*
 * Builds the first-load analytics record. On top of the base fields it adds the app identifier as
 * embedURL, the load time, ids from the vmap, location and network details, and a platform string.
 * When geodata is present its keys are copied under the record's own names. When it is null, only
 * the device IP is filled in and the other location fields are put as null, which leaves those
 * keys out.
 */
package com.obteto.mobilesdk.aws;

import android.os.Build;

import com.obteto.mobilesdk.Volar;
import com.obteto.mobilesdk.networking.Networking;
import com.obteto.mobilesdk.vmap.VVVmap;

import org.json.JSONObject;

public class FirstLoadMessage extends AWSKinesisMessage {

	private String packageName;
	private JSONObject geodata;
	private long loadTime;
	
	public FirstLoadMessage(VVVmap vmap, long loadTime, String appID, JSONObject geo) {
		super("firstload", vmap);
		geodata = geo;
		this.loadTime = loadTime;
		packageName = appID;
	}
	
	@Override
	public JSONObject toJSONObject() {
		// vmap must be non-null here: a null vmap throws inside the try, and the catch returns the
		// object without the remaining fields.
		JSONObject json = super.toJSONObject();
		
		try {
			json.put("embedURL", packageName);					//!<embedURL, loadTime, vmapDomain, ipAddress, broadcastID, customerID, siteID, city, state, country, postal, lat, lng, metro, platform
			json.put("loadTime", loadTime);
			json.put("vmapDomain", vmap.domain());
			json.put("broadcastID", vmap.broadcastId());
			json.put("customerID", vmap.customerId());
			json.put("siteID", vmap.siteID());
			
			if (geodata != null) {
				// optString gives an empty string for a missing key, so these fields are present
				// but empty rather than absent.
				json.put("ipAddress", geodata.optString("ip_address"));
				json.put("city", geodata.optString("city"));
				json.put("state", geodata.optString("region"));
				json.put("country", geodata.optString("country_code"));
				json.put("postal", geodata.optString("postal_code"));
				
				// Missing, null or non-numeric coordinates are put as null, which leaves the key
				// out, instead of the NaN that optDouble would give, which JSON cannot hold.
				if(!Double.isNaN(geodata.optDouble("latitude")))
					json.put("lat", geodata.optDouble("latitude"));
				else
					json.put("lat", null);
				
				if(!Double.isNaN(geodata.optDouble("longitude")))
					json.put("lng", geodata.optDouble("longitude"));
				else
					json.put("lng", null);
				
				json.put("metro", geodata.optString("metro_code"));
				
				json.put("lastHopASNumber", 	geodata.optString("ASNumber"));
				json.put("lastHopASOrg", 		geodata.optString("ASOrg"));
				json.put("lastHopDomain", 		geodata.optString("Domain"));
				// optBoolean gives false for a missing key.
				json.put("lastHopIsAnonProxy", 	geodata.optBoolean("IsAnonProxy"));
				json.put("lastHopIsSat", 		geodata.optBoolean("IsSat"));
				json.put("lastHopISPName", 		geodata.optString("ISPName"));
				json.put("lastHopOrgName", 		geodata.optString("OrgName"));
				json.put("lastHopUserType", 	geodata.optString("UserType"));
			} else {
				json.put("ipAddress", Networking.getIPAddress());
				json.put("city", null);
				json.put("state", null);
				json.put("country", null);
				json.put("postal", null);
				json.put("lat", null);
				json.put("lng", null);
				json.put("metro", null);
				
				json.put("lastHopASNumber", 	null);
				json.put("lastHopASOrg", 		null);
				json.put("lastHopDomain", 		null);
				// The two flags are the only fallback fields put with real values, so they stay in
				// the record as false.
				json.put("lastHopIsAnonProxy", 	false);
				json.put("lastHopIsSat", 		false);
				json.put("lastHopISPName", 		null);
				json.put("lastHopOrgName", 		null);
				json.put("lastHopUserType", 	null);
			}
			
			JSONObject platformJSON = new JSONObject();
			platformJSON.put("os", "android");
			platformJSON.put("osVer", Build.VERSION.SDK_INT+"");
			
			// With API level 19 this gives VVPlayer/ followed by the version string, a space and
			// {"os":"android","osVer":"19"}; SDK_INT is turned into a String, so osVer is a JSON
			// string.
			json.put("platform", String.format("VVPlayer/%s %s", Volar.getVersionString(), platformJSON.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
