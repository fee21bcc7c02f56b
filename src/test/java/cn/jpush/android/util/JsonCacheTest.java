/*
 * Exercises the static JsonCache helpers in a Robolectric application context: queuing JSON
 * messages into the shared cache, posting arrays with a callback, trimming and resetting the
 * cache, guarding file reads and writes, signing payloads and keeping a base URL. Each test starts
 * with the static cache field set to null, and seedQueue returns the array that later submissions
 * are read back from. awaitUploads is called before any assertion that reads that array.
 */
package cn.jpush.android.util;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.awaitUploads;
import static cn.jpush.android.TestSupport.seedQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonCacheTest {
    @Before
    public void clearCache() {
        // Without this, messages queued by an earlier test would still sit in the static cache and
        // change the counts asserted here.
        JsonCache.cache = null;
    }

    @Test
    public void submittedMessagesJoinTheCachedQueue() throws Exception {
        JSONArray queue = seedQueue();
        JsonCache.submitSingleCache(app(), new JSONObject().put("event", "first"));
        JsonCache.submitCache(app(), new JSONArray().put(new JSONObject().put("event", "second")));
        // The empty array and the call with a null context are both expected to add nothing, which
        // the count of two below checks.
        JsonCache.submitCache(app(), new JSONArray());
        JsonCache.submitCache(null, new JSONArray().put(new JSONObject()));
        awaitUploads();

        // Both the single-object and the array submissions append to the same queue, in the order
        // they were made.
        assertEquals(2, queue.length());
        assertEquals("first", queue.getJSONObject(0).getString("event"));
        assertEquals("second", queue.getJSONObject(1).getString("event"));
    }

    // The server address is a hidden (empty) string, so a post ends with -1.
    @Test
    public void sendArrayReportsFailureToTheCallback() throws Exception {
        final List<Integer> results = new ArrayList<Integer>();
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onResult(int code) {
                results.add(code);
            }
        };
        // The empty array still reaches the callback, so the callback is invoked once per call
        // whether or not there is anything to send.
        JsonCache.sendArray(app(), new JSONArray(), callback);
        JsonCache.sendArray(app(), new JSONArray().put(new JSONObject().put("event", "crash")), callback);

        assertEquals(2, results.size());
        assertEquals(-1, (int) results.get(0));
        assertEquals(-1, (int) results.get(1));
        assertEquals("", JsonCache.getServerUrl(2));
    }

    @Test
    public void trimCacheClearsTheCacheForAMessageOverTheCap() throws Exception {
        JSONArray queue = seedQueue();
        queue.put(new JSONObject().put("event", "kept"));
        // At a size of 1000 the seeded queue keeps its one entry untouched.
        JsonCache.trimCache(app(), 1000);
        assertEquals(1, queue.length());

        // 200 * 1024 = 204800 is past the cap, and the cache reference itself ends up null instead
        // of being shortened.
        JsonCache.trimCache(app(), 200 * 1024);
        assertNull(JsonCache.cache);
    }

    @Test
    public void resetEmptiesTheCacheAndFilesNeedANameAndContext() throws Exception {
        seedQueue();
        JsonCache.resetCache(app());
        assertNull(JsonCache.cache);

        // writeFile answers false for an empty name or a null context, and readFile answers null
        // for an absent file or a null context.
        assertFalse(JsonCache.writeFile(app(), "", new JSONObject()));
        assertFalse(JsonCache.writeFile(null, "records", new JSONObject()));
        assertNull(JsonCache.readFile(app(), "missing"));
        assertNull(JsonCache.readFile(null, "records"));
    }

    @Test
    public void payloadsAreSignedWithTheTimeAndEncodedUrlSafe() {
        // An empty payload gets no signature at all.
        assertNull(JsonCache.signPayload("", 2));
        String signature = JsonCache.signPayload("{\"a\":1}", 2);
        assertNotNull(signature);
        // A signature is ten digits followed by 32 lowercase hex characters, and buildSignature
        // yields the same shape.
        assertTrue(signature, signature.matches("\\d{10}[0-9a-f]{32}"));
        assertTrue(JsonCache.buildSignature().matches("\\d{10}[0-9a-f]{32}"));
        assertEquals("b2s_Pg==", JsonCache.encodeMessage("ok?>"));
    }

    @Test
    public void setBaseUrlKeepsAGivenAddress() {
        // setBaseUrl returns the address it was given, and matchesBaseUrl then compares whole
        // addresses, so a different port does not match.
        assertEquals("", JsonCache.setBaseUrl(""));
        assertEquals("http://127.0.0.1:8080/report", JsonCache.setBaseUrl("http://127.0.0.1:8080/report"));
        assertTrue(JsonCache.matchesBaseUrl("http://127.0.0.1:8080/report"));
        assertFalse(JsonCache.matchesBaseUrl("http://127.0.0.1:8081/report"));
    }
}
