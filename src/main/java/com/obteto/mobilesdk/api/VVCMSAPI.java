/*
 * Wraps the CMS REST endpoints. Each public request builds a URL from the domain, the optional
 * params and any extra filter, then runs on a cached thread pool so the caller does not wait.
 * Listing requests go through requestPage, which fetches and parses one JSON page, turns any
 * failure into empty results plus the exception, and passes offset, per-page, total and items to a
 * PageHandler. That handler builds the model objects and calls the matching delegate method, so
 * delegate callbacks arrive on a pool thread. Every HTTP call goes through get, which appends the
 * api key and fails on any status but 200; getVMAP alone runs on the caller's thread.
 */
package com.obteto.mobilesdk.api;

import com.obteto.mobilesdk.models.VVCMSBroadcast;
import com.obteto.mobilesdk.models.VVCMSClip;
import com.obteto.mobilesdk.models.VVCMSSection;
import com.obteto.mobilesdk.models.VVCMSSite;
import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the CMS API at a domain the host app gives (e.g. http://host:port). Each request runs
 * off the calling thread and reports to the delegate from there.
 */
public class VVCMSAPI {
    private final String domain;
    private final String apiKey;
    private final VVCMSAPIDelegate delegate;
    /**
     * Creates threads as concurrent requests need them and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Reports one page of a listing to the delegate. */
    private interface PageHandler {
        void complete(int offset, int limit, int total, JSONArray items, Exception error);
    }

    public VVCMSAPI(String domain, String apiKey, VVCMSAPIDelegate delegate) {
        this.domain = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
        this.apiKey = apiKey;
        this.delegate = delegate;
    }

    public void checkCredentials() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the GET of the client info succeeds, which is what counts as
                // valid credentials; any exception, a non-200 status included, is reported as the
                // error.
                Exception error = null;
                try {
                    get(domain + "/api/client/info");
                } catch (Exception e) {
                    error = e;
                }
                delegate.checkCredentialsComplete(VVCMSAPI.this, error);
            }
        });
    }

    public void requestSites(VVCMSSite.SiteParams params) {
        String url = domain + "/api/client/site";
        // Without params the page is 0, which requestPage turns into offset 0.
        requestPage(params == null ? url : params.applyParams(url), params == null ? 0 : params._page, new PageHandler() {
            @Override
            public void complete(int offset, int limit, int total, JSONArray items, Exception error) {
                List<VVCMSSite> sites = new ArrayList<VVCMSSite>();
                // requestPage has already checked that each item is a JSON object, so
                // optJSONObject does not return null here.
                for (int i = 0; i < items.length(); i++)
                    sites.add(new VVCMSSite(items.optJSONObject(i)));
                delegate.requestForSitesComplete(VVCMSAPI.this, offset, limit, total, sites, error);
            }
        });
    }

    public void requestBroadcasts(final VVCMSBroadcast.BroadcastStatus status, VVCMSBroadcast.BroadcastParams params) {
        String url = domain + "/api/client/broadcast";
        url = params == null ? url : params.applyParams(url);
        // Appended after the params, so it joins with "&" when they already opened a query, as in
        // "?page=2&status=streaming"; Locale.US keeps the lower-casing of the enum name
        // independent of the device locale.
        if (status != null)
            url += (url.contains("?") ? "&" : "?") + "status=" + status.name().toLowerCase(Locale.US);
        requestPage(url, params == null ? 0 : params._page, new PageHandler() {
            @Override
            public void complete(int offset, int limit, int total, JSONArray items, Exception error) {
                List<VVCMSBroadcast> broadcasts = new ArrayList<VVCMSBroadcast>();
                for (int i = 0; i < items.length(); i++)
                    broadcasts.add(new VVCMSBroadcast(items.optJSONObject(i)));
                // Status is passed back so the delegate can tell which filter this page answers.
                delegate.requestForBroadcastsComplete(VVCMSAPI.this, status, offset, limit, total, broadcasts, error);
            }
        });
    }

    public void requestClips(VVCMSClip.ClipParams params) {
        String url = domain + "/api/client/clip";
        requestPage(params == null ? url : params.applyParams(url), params == null ? 0 : params._page, new PageHandler() {
            @Override
            public void complete(int offset, int limit, int total, JSONArray items, Exception error) {
                List<VVCMSClip> clips = new ArrayList<VVCMSClip>();
                for (int i = 0; i < items.length(); i++)
                    clips.add(new VVCMSClip(items.optJSONObject(i)));
                delegate.requestForClipsComplete(VVCMSAPI.this, offset, limit, total, clips, error);
            }
        });
    }

    public void requestSections(VVCMSSection.SectionParams params) {
        String url = domain + "/api/client/section";
        requestPage(params == null ? url : params.applyParams(url), params == null ? 0 : params._page, new PageHandler() {
            @Override
            public void complete(int offset, int limit, int total, JSONArray items, Exception error) {
                List<VVCMSSection> sections = new ArrayList<VVCMSSection>();
                for (int i = 0; i < items.length(); i++)
                    sections.add(new VVCMSSection(items.optJSONObject(i)));
                delegate.requestForSectionsComplete(VVCMSAPI.this, offset, limit, total, sections, error);
            }
        });
    }

    /**
     * @return the VMAP XML at url, fetched with the api key; null on failure
     */
    public String getVMAP(String url) {
        try {
            // Blocks the calling thread for the whole request, up to the template's time-outs.
            return get(url);
        } catch (Exception e) {
            Log.e("VVCMSAPI getVMAP failed", e);
            return null;
        }
    }

    private void requestPage(final String url, final int page, final PageHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The values reported when the request or the parsing fails.
                int perPage = 0, total = 0;
                JSONArray items = new JSONArray();
                Exception error = null;
                try {
                    JSONObject json = new JSONObject(get(url));
                    perPage = json.getInt("per_page");
                    total = json.getInt("num_results");
                    items = json.getJSONArray("items");
                    // Checking every item up front makes one malformed item fail the whole page
                    // instead of reaching a model constructor.
                    for (int i = 0; i < items.length(); i++)
                        items.getJSONObject(i); // throws for an item that isn't an object
                } catch (Exception e) {
                    Log.e("VVCMSAPI request failed: " + url, e);
                    error = e;
                    // Reset so a failure part way through parsing reports no total and no items,
                    // never half-read values.
                    perPage = total = 0;
                    items = new JSONArray();
                }
                // The page is 1-based and the offset uses the per_page the server returned: page 3
                // with per_page 20 gives (3-1)*20 = 40; a page of 0 or less gives 0.
                handler.complete(page > 0 ? (page - 1) * perPage : 0, perPage, total, items, error);
            }
        });
    }

    private String get(String url) throws Exception {
        // The key goes last, after any params, joined with "&" if a query already exists; it is
        // appended without encoding.
        url += (url.contains("?") ? "&" : "?") + "api_key=" + apiKey;
        // As a URI, so the values the params encoded are sent as they are, not encoded again
        ResponseEntity<String> response = VVRestTemplate.newREST().getForEntity(URI.create(url), String.class);
        // RestTemplate's default error handler already throws for 4xx and 5xx, so this catches the
        // other non-200 answers, such as 204.
        if (response.getStatusCode() != HttpStatus.OK)
            throw new Exception("CMS answered " + response.getStatusCode());
        return response.getBody();
    }
}
