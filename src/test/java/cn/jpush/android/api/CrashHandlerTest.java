/*
 * Checks that CrashHandler, once registered as the default handler, passes each uncaught exception
 * on to the handler installed before it and then rethrows it wrapped, both when enabled and when
 * disabled. It also checks that the handler's lock is free afterwards, so later reports aren't
 * blocked. The previous default handler is put back after each test.
 */
package cn.jpush.android.api;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Captured when the test instance is built, before the test replaces it, so restore() can put
     * it back.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void uncaughtExceptionsStillReachThePreviousHandler() throws Exception {
        final List<Throwable> seen = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                seen.add(throwable);
            }
        });
        CrashHandler handler = CrashHandler.getInstance();
        Field previous = CrashHandler.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        // The singleton outlives a test, so its stored previous handler is cleared before
        // register() runs with the recording handler installed above.
        previous.set(handler, null);
        handler.register(app());
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        IllegalStateException crash = new IllegalStateException("boom");
        // Both states are tried in turn; in each, the crash must come back as the cause of a
        // RuntimeException.
        for (boolean enabled : new boolean[] { true, false }) {
            if (enabled) {
                handler.enable(app());
            } else {
                handler.disable(app());
            }
            try {
                handler.uncaughtException(Thread.currentThread(), crash);
                fail("the crash goes on after the handlers");
            } catch (RuntimeException rethrown) {
                assertSame(crash, rethrown.getCause());
            }
        }
        // One recorded call per state shows that the previous handler is reached even while the
        // handler is disabled.
        assertEquals(2, seen.size());
        assertSame(crash, seen.get(1));

        // The report sender could not lock the report file (its name is a hidden, empty
        // string): it must not keep the handler's lock, or no later report is ever sent.
        Lock lock = (Lock) field(CrashHandler.class, handler, "lock");
        // tryLock succeeding shows that no crash path left the lock held; after unlocking, enable
        // is called once more on the same handler.
        assertTrue(lock.tryLock());
        lock.unlock();
        handler.enable(app());
    }
}
