/*
 * Builds a "tsdownload" message from the metrics of one transport-stream segment download, passing
 * the vmap to the parent class. toJSONObject adds those metrics to the JSON the parent produces.
 */
package com.obteto.mobilesdk.aws;

import com.obteto.mobilesdk.vmap.VVVmap;

import org.json.JSONObject;

public class TSDownloadMessage extends AWSKinesisMessage{
    private String url;
    private int bytesDownloaded;
    private int downloadTime;
    private int latency;
    private int segmentNumber;
    private int renditionDescriptor;
    private int statusCode;

    public TSDownloadMessage(VVVmap vmap, String url, int bytesDownloaded, int downloadTime, int latency, int segmentNumber, int renditionDescriptor, int statusCode) {
        super("tsdownload", vmap);
        this.url = url;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadTime = downloadTime;
        this.latency = latency;
        this.segmentNumber = segmentNumber;
        this.renditionDescriptor = renditionDescriptor;
        this.statusCode = statusCode;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = super.toJSONObject();

        try {
            // The URL goes under the key "tsURL"; a null url leaves the key out, because put with
            // a null value removes the mapping.
            object.put("tsURL", url);
            object.put("bytesDownloaded", bytesDownloaded);
            object.put("downloadTime", downloadTime);
            object.put("latency", latency);
            object.put("segmentNumber", segmentNumber);
            // The rendition descriptor and status code are written as strings, so a status of 200
            // appears as "200" rather than as a number.
            object.put("renditionDescriptor", renditionDescriptor + "");
            object.put("statusCode", statusCode + "");
            
        } catch (Exception e) {
            // A failing put is only printed, and the object is still returned with whatever fields
            // were already added.
            e.printStackTrace();
        }

        return object;
    }
}
