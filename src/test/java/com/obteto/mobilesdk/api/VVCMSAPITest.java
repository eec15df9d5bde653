/*
 * Tests VVCMSAPI against a local stub server. Each test scripts one answer for a path, starts a
 * request, waits on a one-shot latch that the delegate counts down, and then checks the recorded
 * request line and what the delegate received. The delegate copies its callback arguments into
 * fields, so each test reads only the fields its own request fills. A new server per test keeps
 * the recorded requests starting at index zero.
 */
package com.obteto.mobilesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obteto.mobilesdk.models.VVCMSBroadcast;
import com.obteto.mobilesdk.models.VVCMSClip;
import com.obteto.mobilesdk.models.VVCMSSection;
import com.obteto.mobilesdk.models.VVCMSSite;
import com.obteto.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VVCMSAPITest {
    private StubServer cms;
    /**
     * One callback releases the latch. JUnit makes a new instance for each test, so each test gets
     * a fresh latch and fresh result fields.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private int offset, limit, total;
    private List<VVCMSSite> sites;
    private List<VVCMSClip> clips;
    private Exception error;

    private final VVCMSAPIDelegate delegate = new VVCMSAPIDelegate() {
        public void checkCredentialsComplete(VVCMSAPI api, Exception e) {}
        public void requestForSitesComplete(VVCMSAPI api, int o, int l, int t, List<VVCMSSite> s, Exception e) {
            offset = o; limit = l; total = t; sites = s; error = e;
            done.countDown();
        }
        public void requestForBroadcastsComplete(VVCMSAPI api, VVCMSBroadcast.BroadcastStatus status, int o, int l, int t, List<VVCMSBroadcast> b, Exception e) {}
        public void requestForClipsComplete(VVCMSAPI api, int o, int l, int t, List<VVCMSClip> c, Exception e) {
            clips = c; error = e;
            done.countDown();
        }
        public void requestForSectionsComplete(VVCMSAPI api, int o, int l, int t, List<VVCMSSection> s, Exception e) {}
    };

    @Before
    public void startServer() throws Exception {
        cms = new StubServer(new File("stubs/server/samples"));
    }

    @After
    public void stopServer() {
        cms.stop();
    }

    @Test
    public void sitesRequestSendsItsQueryAndReportsThePage() throws Exception {
        cms.answer("/api/client/site", 200, "{\"page\":2,\"per_page\":10,\"num_results\":25,\"items\":"
                + "[{\"id\":7,\"title\":\"News\",\"slug\":\"news\"},{\"id\":8,\"title\":\"Sports\",\"slug\":\"sports\"}]}");
        // The title holds a space, an ampersand and an equals sign, so the query string shows
        // whether each one gets encoded.
        new VVCMSAPI(cms.url(""), "KEY", delegate).requestSites(new VVCMSSite.SiteParams().title("n & m=1").page(2).resultsPerPage(10));
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // The reserved characters are percent-encoded so they can't split the query, the params
        // follow in their own order, and the key is appended last as api_key.
        assertEquals("GET /api/client/site?title=n%20%26%20m%3D1&page=2&per_page=10&api_key=KEY", cms.requests.get(0));
        assertNull(error);
        // The answer gives page 2 at 10 per page, and that becomes offset 10, which skips the ten
        // items of page one.
        assertEquals(10, offset);
        assertEquals(10, limit);
        assertEquals(25, total);
        assertEquals(2, sites.size());
        assertEquals(7, sites.get(0).id);
        assertEquals("sports", sites.get(1).slug);
    }

    @Test
    public void clipsCarryTheirVmapAndEmbedAddresses() throws Exception {
        cms.answer("/api/client/clip", 200, "{\"page\":1,\"per_page\":10,\"num_results\":1,\"items\":"
                + "[{\"id\":3,\"title\":\"Goal\",\"vmap\":\"http://cms/vmap/3\",\"embed\":\"http://cms/embed/3\"}]}");
        // A null params object still sends a request, and this test checks only the two addresses
        // parsed from the clip.
        new VVCMSAPI(cms.url(""), "KEY", delegate).requestClips(null);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertNull(error);
        assertEquals("http://cms/vmap/3", clips.get(0).vmapURL);
        assertEquals("http://cms/embed/3", clips.get(0).embedURL);
    }

    @Test
    public void refusedRequestReportsAnErrorAndNoSites() throws Exception {
        // Even a refused request must call the delegate, so the latch releases, and it reports an
        // error with an empty, non-null site list.
        cms.answer("/api/client/site", 401, "{\"error\":\"bad key\"}");
        new VVCMSAPI(cms.url(""), "WRONG", delegate).requestSites(null);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertNotNull(error);
        assertTrue(sites.isEmpty());
    }

    @Test
    public void itemThatIsNotAnObjectReportsAnErrorAndNoSites() throws Exception {
        // The items array holds a number where an object belongs, so the request is reported as an
        // error with no sites rather than a partial list.
        cms.answer("/api/client/site", 200, "{\"per_page\":10,\"num_results\":1,\"items\":[1]}");
        new VVCMSAPI(cms.url(""), "KEY", delegate).requestSites(null);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertNotNull(error);
        assertTrue(sites.isEmpty());
    }

    @Test
    public void getVMAPReturnsTheBodyFetchedWithTheKey() {
        cms.answer("/vmap/1", 200, "<vmap:VMAP/>");
        // getVMAP returns the body directly, with no delegate. The key is joined to the URL's
        // existing query with an ampersand.
        assertEquals("<vmap:VMAP/>", new VVCMSAPI(cms.url(""), "KEY", delegate).getVMAP(cms.url("vmap/1?mobile=1")));
        assertEquals("GET /vmap/1?mobile=1&api_key=KEY", cms.requests.get(0));
    }
}
