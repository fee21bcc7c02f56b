package cn.jpush.android.util;

import static cn.jpush.android.TestSupport.loopbackServer;
import static cn.jpush.android.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private final AtomicInteger handled = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        server = loopbackServer(handled);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // The request carries the hidden (empty) header name, which the server refuses with 400:
    // fetchString retries as often as it was asked at the given interval, then gives its
    // invalid result.
    @Test
    public void fetchStringRetriesARefusedRequestThenGivesAnInvalidResult() {
        long start = System.currentTimeMillis();
        String result = HttpHelper.fetchString(url(server, "/page"), 1, 200);
        long elapsed = System.currentTimeMillis() - start;

        assertTrue(HttpHelper.isInvalidResult(result));
        assertEquals(0, handled.get());
        assertTrue("one wait of 200 ms: " + elapsed, elapsed >= 200 && elapsed < 1000);
        assertFalse(HttpHelper.isInvalidResult("hello"));
    }

    // fetchBytes gives null after four rounds of the tries and waits it was given.
    @Test
    public void fetchBytesGivesNullWhenEveryTryIsRefused() {
        assertNull(HttpHelper.fetchBytes(url(server, "/file"), 1, 200, 1024));
        assertEquals(0, handled.get());
    }
}
