/*
 * Checks request statistics and device information reporting through the ReportStore database, the
 * shared JsonCache queue and the values DeviceInfoReporter keeps. Before each test the JsonCache
 * cache is nulled and the static fields ReportStore.instance and
 * DeviceInfoReporter.cachedDeviceInfo are reset, so every test gets a fresh store and no
 * remembered device info. Store queries are read through a helper that expects exactly one row.
 */
package cn.jpush.android.util;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.awaitUploads;
import static cn.jpush.android.TestSupport.seedQueue;
import static cn.jpush.android.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import cn.jpush.android.data.CacheRecord;
import cn.jpush.android.data.ReportStore;

import java.util.Map;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    @Before
    public void freshState() throws Exception {
        JsonCache.cache = null;
        // The field names are passed as strings, so renaming either field breaks this setup only
        // when the tests run.
        reset(ReportStore.class, "instance");
        reset(DeviceInfoReporter.class, "cachedDeviceInfo");
    }

    /**
     * Reads the record at the cursor's current position, fails if any second row follows, then
     * closes the cursor.
     */
    private static CacheRecord only(Cursor cursor, ReportStore store) {
        CacheRecord record = store.readRecord(cursor);
        assertFalse(cursor.moveToNext());
        cursor.close();
        return record;
    }

    @Test
    public void requestsAreCountedByTypeAndSpeed() {
        // The three type 1 calls, at 500, 2000 and 5000 with flag 0, share one stat row and fall
        // one each into fast, medium and slow; the type 2 call with flag 1 goes to the basic
        // records instead.
        CacheReporter.recordRequest(app(), 1, 500L, 0);
        CacheReporter.recordRequest(app(), 1, 2000L, 0);
        CacheReporter.recordRequest(app(), 1, 5000L, 0);
        CacheReporter.recordRequest(app(), 2, 100L, 1);

        ReportStore store = ReportStore.getInstance(app());
        // The store is opened before querying and closed once the assertions are done.
        store.open(false);
        CacheRecord timed = only(store.queryStatRecords(), store);
        assertEquals("1", timed.getRequestType());
        assertEquals(3, timed.getCount());
        assertEquals(1, timed.getFastCount());
        assertEquals(1, timed.getMediumCount());
        assertEquals(1, timed.getSlowCount());
        CacheRecord flagged = only(store.queryBasicRecords(), store);
        assertEquals("2", flagged.getRequestType());
        assertEquals(1, flagged.getCount());
        assertEquals(1, flagged.getFlagTotal());
        store.close();
    }

    @Test
    public void reportAndResetQueuesTheCountsAndEmptiesTheStore() throws Exception {
        JSONArray queue = seedQueue();
        CacheReporter.recordRequest(app(), 1, 500L, 0);
        // The one recorded request becomes a single queued message, after which both queries
        // return null instead of an empty cursor.
        CacheReporter.reportAndReset(app());
        awaitUploads();

        assertEquals(1, queue.length());
        ReportStore store = ReportStore.getInstance(app());
        store.open(false);
        assertNull(store.queryStatRecords());
        assertNull(store.queryBasicRecords());
        store.close();
    }

    @Test
    public void deviceInfoIsUploadedOnlyWhenItChanged() throws Exception {
        Map<String, String> info = DeviceInfoReporter.collectDeviceInfo(app());
        assertFalse(info.isEmpty());

        JSONArray queue = seedQueue();
        DeviceInfoReporter.reportDeviceInfo(app());
        awaitUploads();
        assertEquals(1, queue.length());

        // The info has not changed since the first report, so nothing more is queued; this depends
        // on cachedDeviceInfo being cleared beforehand.
        DeviceInfoReporter.reportDeviceInfo(app());
        awaitUploads();
        assertEquals(1, queue.length());
    }

    @Test
    public void theDeviceIdIsKeptOnceMade() {
        // The first call creates a non-empty id and stores it, so later calls and
        // getStoredDeviceId return the same value until saveDeviceId replaces it.
        String id = DeviceInfo.getDeviceId(app());
        assertTrue(id.length() > 0);
        assertEquals(id, DeviceInfoReporter.getStoredDeviceId(app()));
        assertEquals(id, DeviceInfo.getDeviceId(app()));
        DeviceInfoReporter.saveDeviceId(app(), "device-2");
        assertEquals("device-2", DeviceInfo.getDeviceId(app()));
    }
}
