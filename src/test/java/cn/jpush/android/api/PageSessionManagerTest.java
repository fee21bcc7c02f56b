/*
 * Checks how page visits are tracked. Each matched page start and end becomes a record with a
 * duration. Stopping an activity ends the page it tracks. Activity entry points refuse callers
 * that are not the activity itself. The gap between a page's end and the next start decides
 * whether a new session begins. Setup clears the singleton and the JSON cache before fetching the
 * manager, so no test sees another test's records. Tests read pageRecords only after drain has
 * flushed the manager's executor.
 */
package cn.jpush.android.api;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.awaitUploads;
import static cn.jpush.android.TestSupport.reset;
import static cn.jpush.android.TestSupport.seedQueue;
import static cn.jpush.android.TestSupport.startPush;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.TestSupport;
import cn.jpush.android.util.JsonCache;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PageSessionManagerTest {
    private PageSessionManager manager;

    @Before
    public void freshManager() throws Exception {
        // The static instance field is cleared by reflection, so getInstance builds a new manager
        // with empty pageRecords and unset start and end times.
        reset(PageSessionManager.class, "instance");
        // The cache is reset so that the non-null reportCache checked in the first test comes from
        // this test's own page visit.
        JsonCache.cache = null;
        startPush();
        manager = PageSessionManager.getInstance();
    }

    /**
     * TestSupport.drain gets the class, this manager and the field name "executor", so it runs
     * whatever this manager has queued there.
     */
    private void drain() throws Exception {
        TestSupport.drain(PageSessionManager.class, manager, "executor");
    }

    @Test
    public void aPageStartAndEndRecordsItsDuration() throws Exception {
        JSONArray queue = seedQueue();
        manager.onPageStart(app(), "Home");
        // Moving startTime back 3000 ms fakes a three-second visit without sleeping. The recorded
        // duration is asserted as 3, so it is kept in seconds (3000 / 1000).
        manager.startTime -= 3000L;
        manager.onPageEnd(app(), "Home");
        drain();
        awaitUploads();

        assertEquals(1, manager.pageRecords.size());
        assertEquals("Home", manager.pageRecords.get(0).pageName);
        assertEquals(3L, manager.pageRecords.get(0).duration);
        // The first page of a fresh manager opens a new session, and one entry reaches the seeded
        // upload queue once awaitUploads returns.
        assertTrue(manager.isNewSession);
        assertNotNull(manager.sessionId);
        assertNotNull(manager.reportCache);
        assertEquals(1, queue.length());
    }

    @Test
    public void anActivityStopEndsTheTrackedPageThroughTheLifecycleCallbacks() throws Exception {
        // Registering the lifecycle callbacks is what lets the activity's pause and stop reach the
        // manager.
        LifecycleRegistrar.registerLifecycle(app());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        manager.onPageStart(controller.get(), "Main");
        // No onPageEnd is called here: the activity stop alone ends "Main" and produces its
        // record.
        controller.pause().stop();
        drain();

        assertEquals(1, manager.pageRecords.size());
        assertEquals("Main", manager.pageRecords.get(0).pageName);
    }

    @Test
    public void activityCallsAreRefusedOutsideAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Application and null are not Activities, so these calls record nothing and do not
        // throw.
        manager.onActivityResume(app());
        manager.onActivityPause(app());
        manager.onActivityResume(null);
        assertTrue(manager.pageRecords.isEmpty());
        try {
            // A real Activity passed in from test code raises SecurityException, because the call
            // is accepted only from the activity's own method.
            manager.onActivityResume(activity);
            fail("only an Activity's own method may call it");
        } catch (SecurityException expected) {
        }

        // Once tracking is disabled, even calls with a real Activity neither throw nor record.
        manager.setEnabled(false);
        assertFalse(manager.isEnabled());
        manager.onActivityResume(activity);
        manager.onActivityPause(activity);
        assertTrue(manager.pageRecords.isEmpty());
    }

    @Test
    public void aStartWithinTheTimeoutKeepsTheSession() {
        // With firstRun off, the decision rests only on the gap between endTime and startTime.
        manager.firstRun = false;
        // The gap is about 10 000 ms. With the default timeout it keeps the session. After
        // setSessionTimeout(5) the same gap is past the timeout, so a new session starts.
        manager.endTime = System.currentTimeMillis() - 10000L;
        manager.startTime = System.currentTimeMillis();
        PageSessionManager.checkNewSession(manager, app());
        assertFalse(manager.isNewSession);

        manager.setSessionTimeout(5);
        PageSessionManager.checkNewSession(manager, app());
        assertTrue(manager.isNewSession);

        // Without appContext, checkNewSession leaves isNewSession false even though the gap
        // exceeds the timeout of 5.
        ResourceIds.appContext = null;
        manager.isNewSession = false;
        PageSessionManager.checkNewSession(manager, app());
        assertFalse("no session before the SDK is initialized", manager.isNewSession);
    }

    @Test
    public void anEndWithoutItsStartRecordsNothing() throws Exception {
        // An end with no start records nothing. So does an end whose name differs from the started
        // page ("Home" then "Other"). Only the matched "Again" pair yields a record.
        manager.onPageEnd(app(), "Home");
        manager.onPageStart(app(), "Home");
        manager.onPageEnd(app(), "Other");
        manager.onPageStart(app(), "Again");
        manager.onPageEnd(app(), "Again");
        drain();

        assertEquals(1, manager.pageRecords.size());
        assertEquals("Again", manager.pageRecords.get(0).pageName);
    }
}
