/*
 * Checks the AWS Signature Version 4 helpers against fixed expected values, then the Kinesis
 * client's batching, then the JSON built by its message types. The signing steps are checked one
 * at a time (derived key, canonical request hash, final HMAC), so a mismatch points to a single
 * step. The Kinesis test reads private fields through Fields because the client's endpoint can't
 * be reached from here. The message test loads a VMAP from a stub server because the messages take
 * their ids from it.
 */
package com.obteto.mobilesdk.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obteto.mobilesdk.Fields;
import com.obteto.mobilesdk.Idle;
import com.obteto.mobilesdk.api.VVCMSAPI;
import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.vmap.VVVmap;
import com.obteto.mobilesdk.vmap.VVVmapDelegate;
import com.obteto.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AWSTest {
    /**
     * Secret key given to getSignatureKey in both signing checks.
     */
    private static final String EXAMPLE_SECRET = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";

    @Test
    public void signingKeyAndSignatureMatchAwsPublishedExamples() {
        // The key is derived for a date, region and service and compared as lowercase hex, so
        // bytesToHex must write lowercase digits.
        assertEquals("f4780e2d9f65fa895f9c67b32ce1baf0b0d8a43505a000a1a9e090d414db404d",
                AWSAuth.bytesToHex(AWSAuth.getSignatureKey(EXAMPLE_SECRET, "20120215", "us-east-1", "iam")));

        // The canonical request is, line by line: method, path, query, each signed header, a blank
        // line that ends the headers, the signed header names, and the hash of the empty body.
        // Changing any one character changes the hash.
        String canonicalRequest = "GET\n/\nAction=ListUsers&Version=2010-05-08\n"
                + "content-type:application/x-www-form-urlencoded; charset=utf-8\nhost:iam.amazonaws.com\nx-amz-date:20150830T123600Z\n\n"
                + "content-type;host;x-amz-date\n" + AWSAuth.sha256("");
        assertEquals("f536975d06c0309214f805bb90ccff089219ecd68b2577efef23edd43b7e1a59", AWSAuth.sha256(canonicalRequest));
        // The string to sign joins the algorithm, timestamp, credential scope and the hash of the
        // canonical request. The key is derived again for this request's date because the date in
        // the scope must match it.
        String stringToSign = "AWS4-HMAC-SHA256\n20150830T123600Z\n20150830/us-east-1/iam/aws4_request\n" + AWSAuth.sha256(canonicalRequest);
        byte[] key = AWSAuth.getSignatureKey(EXAMPLE_SECRET, "20150830", "us-east-1", "iam");
        assertEquals("5d672d79c15b13162d9279b0855cfba6789a8edb4c82c400e06b5924a6f2b5d7",
                AWSAuth.bytesToHex(AWSAuth.hmacSHA256(stringToSign, key)));
        // The epoch value is exactly the UTC instant in the stamp above, so this checks that
        // dateWithFormat gives the same text as the string to sign.
        assertEquals("20150830T123600Z", AWSAuth.dateWithFormat(new java.util.Date(1440938160000L), "yyyyMMdd'T'HHmmss'Z'"));
    }

    @Test
    public void kinesisStampsTheUuidSubmitsAtMostTenAndKeepsAFailedBatch() throws Exception {
        AWSKinesis kinesis = new AWSKinesis("K", "S", "stats", "us-east-1", 10000);
        // Set before any message is queued: each message takes the UUID as it is added, as the
        // check on the twelfth one shows.
        kinesis.playerUUID = "player-1";
        for (int i = 0; i < 12; i++)
            kinesis.addMessage(new HeartbeatMessage(null, i, 1, 0, 0));
        List<?> queued = (List<?>) Fields.get(kinesis, "messages");
        assertEquals("player-1", Fields.get(queued.get(11), "playerUUID"));

        // One submit marks only the first ten queued messages as sending. Messages ten and eleven
        // wait for a later batch.
        kinesis.submitMessages();
        for (int i = 0; i < 12; i++)
            assertEquals("message " + i, i < 10, Fields.get(queued.get(i), "sending"));
        // its endpoint can't be reached from here: the batch stays queued for the next submit, and
        // the failure is counted for the next meta message
        Idle.until("the failure", 10000, () -> Fields.get(kinesis, "ingestFailures").equals(1));
        // The failed put keeps all twelve messages queued and clears their sending flag, so the
        // same batch goes out again on the next submit.
        assertEquals(12, queued.size());
        assertFalse((Boolean) Fields.get(queued.get(0), "sending"));
    }

    @Test
    public void messagesGiveTheirJsonFields() throws Exception {
        StubServer server = new StubServer(new File("src/test/resources/ads"));
        // A one-element array lets the anonymous callback hand the loaded VMAP back, since a local
        // captured by it must be effectively final.
        final VVVmap[] vmap = { null };
        VVVmap.vmapFromUriString(server.url("vmap-full.xml"), new VVVmapDelegate() {
            public void authenticateLocation(VVVmap v) {}
            public VVCMSAPI authedAPI() { return null; }
        }, new Function() {
            public void call(Object... params) {
                vmap[0] = (VVVmap) params[0];
            }
        });
        Idle.until("the VMAP", 10000, () -> vmap[0] != null);
        server.stop();

        // Geo fields are renamed on the way in: region becomes state, latitude becomes lat, and
        // the numeric metro code is written as a string.
        JSONObject geo = new JSONObject().put("city", "Austin").put("region", "Texas").put("latitude", 30.27).put("metro_code", 635);
        // Load time, embed string and geo object are passed in. Customer id, broadcast UUID and
        // playback type come from the loaded VMAP.
        JSONObject first = new FirstLoadMessage(vmap[0], 1200, "com.host.app", geo).toJSONObject();
        assertEquals("firstload", first.getString("action"));
        assertEquals(1200, first.getLong("loadTime"));
        assertEquals("com.host.app", first.getString("embedURL"));
        assertEquals("7", first.getString("customerID"));
        assertEquals("broadcast-uuid", first.getString("broadcastUUID"));
        assertEquals("live", first.getString("playbackType"));
        assertEquals("Texas", first.getString("state"));
        assertEquals(30.27, first.getDouble("lat"), 0);
        assertEquals("635", first.getString("metro"));

        // Without geo data no coordinates are written, but the ipAddress key is still present.
        JSONObject noGeo = new FirstLoadMessage(vmap[0], 1200, "com.host.app", null).toJSONObject();
        assertFalse(noGeo.has("lat"));
        assertTrue(noGeo.has("ipAddress"));

        JSONObject heartbeat = new HeartbeatMessage(vmap[0], 42, 3.5, 7, 14.2).toJSONObject();
        assertEquals(42, heartbeat.getInt("playbackTime"));
        assertEquals(3.5, heartbeat.getDouble("bufferDuration"), 0);
        assertEquals(7, heartbeat.getInt("delayFromLive"));
        // The 14.2 passed in as time spent buffering is written as 10.
        assertEquals("buffering is capped at 10", 10, heartbeat.getDouble("timeSpentBuffering"), 0);

        // Rendition descriptor and status code come back as strings. Byte count, download time,
        // latency and segment number read as integers.
        JSONObject ts = new TSDownloadMessage(vmap[0], "http://h/seg1.ts", 1880, 35, 12, 1, 2, 200).toJSONObject();
        assertEquals("tsdownload", ts.getString("action"));
        assertEquals("http://h/seg1.ts", ts.getString("tsURL"));
        assertEquals(1880, ts.getInt("bytesDownloaded"));
        assertEquals(35, ts.getInt("downloadTime"));
        assertEquals(12, ts.getInt("latency"));
        assertEquals(1, ts.getInt("segmentNumber"));
        assertEquals("2", ts.get("renditionDescriptor"));
        assertEquals("200", ts.get("statusCode"));
    }
}
