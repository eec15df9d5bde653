/*
 * Callback contract for VVCMSAPI requests: each method receives the api instance that issued the
 * request and an Exception argument. The list callbacks also carry the offset, limit and total
 * count needed to page through sites, broadcasts, clips or sections, and the broadcast callback
 * adds the status it was asked for.
 */
package com.obteto.mobilesdk.api;

import com.obteto.mobilesdk.models.VVCMSBroadcast;
import com.obteto.mobilesdk.models.VVCMSClip;
import com.obteto.mobilesdk.models.VVCMSSection;
import com.obteto.mobilesdk.models.VVCMSSite;

import java.util.List;

public interface VVCMSAPIDelegate {
	 public void checkCredentialsComplete(VVCMSAPI api, Exception error);
	 public void requestForSitesComplete(VVCMSAPI api, int offset, int limit, int totalSites, List<VVCMSSite> sites, Exception error);
	 public void requestForBroadcastsComplete(VVCMSAPI api, VVCMSBroadcast.BroadcastStatus status, int offset, int limit, int totalBroadcasts, List<VVCMSBroadcast> broadcasts, Exception error);
	 public void requestForClipsComplete(VVCMSAPI api, int offset, int limit, int totalClips, List<VVCMSClip> clips, Exception error);
	 public void requestForSectionsComplete(VVCMSAPI api, int offset, int limit, int totalSections, List<VVCMSSection> sections, Exception error);
}
