package com.obteto.mobilesdk.models;

import com.obteto.mobilesdk.util.B3Utils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Broadcast model built from one CMS JSON object, read from the same keys as VVCMSClip plus
 * "status" and "start_date".
 */
public class VVCMSBroadcast {
    /**
     * Sent to the CMS as the lower-case name.
     */
    public enum BroadcastStatus {
        Scheduled, Streaming, Stopped, Archived
    }

    public int id;
    public String title = "";
    public String description = "";
    public BroadcastStatus status;
    public Date startDate;
    public Date editDate;
    public String vmapURL = "";
    public String thumbnailURL = "";
    public boolean audioOnly;
    public String authorName;

    public VVCMSBroadcast(JSONObject data) {
        // Missing keys give 0, false or "" through the opt getters.
        this.id = data.optInt("id");
        this.title = data.optString("title");
        this.description = data.optString("description");
        // Compared without case, so "streaming" gives Streaming. An unknown or missing status
        // leaves the field null. The enum names differ, so at most one matches.
        for (BroadcastStatus s : BroadcastStatus.values()) {
            if (s.name().equalsIgnoreCase(data.optString("status")))
                this.status = s;
        }
        // Null when the key is missing or the text is not in B3Utils' format.
        this.startDate = B3Utils.dateFromString(data.optString("start_date"));
        this.editDate = B3Utils.dateFromString(data.optString("edit_date"));
        this.vmapURL = data.optString("vmap");
        this.thumbnailURL = data.optString("thumbnail");
        this.audioOnly = data.optBoolean("audioOnly");
        JSONObject authorDict = data.optJSONObject("author");
        // authorName stays null when there is no "author" object.
        if (authorDict != null) {
            this.authorName = authorDict.optString("full_name");
        }
    }

    /**
     * The same filters as clips.
     */
    public static class BroadcastParams extends VVCMSClip.ClipParams {
    }
}
