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
    // fetchString retries five times at the given interval, then gives its invalid result.
    @Test
    public void fetchStringRetriesARefusedRequestThenGivesAnInvalidResult() {
        long start = System.currentTimeMillis();
        String result = HttpHelper.fetchString(url(server, "/page"), 1, 200);
        long elapsed = System.currentTimeMillis() - start;

        assertTrue(HttpHelper.isInvalidResult(result));
        assertEquals(0, handled.get());
        assertTrue("five waits of 200 ms: " + elapsed, elapsed >= 1000);
        assertFalse(HttpHelper.isInvalidResult("hello"));
    }

    // fetchBytes ignores its retry arguments (four rounds of six tries, waiting up to 25 s);
    // the test cuts each wait short by interrupting the fetching thread.
    @Test
    public void fetchBytesGivesNullWhenEveryTryIsRefused() throws Exception {
        final byte[][] result = { new byte[0] };
        Thread fetcher = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = HttpHelper.fetchBytes(url(server, "/file"), 1, 200, 1024);
            }
        });
        fetcher.start();
        long deadline = System.currentTimeMillis() + 60000;
        while (fetcher.isAlive() && System.currentTimeMillis() < deadline) {
            fetcher.interrupt();
            Thread.sleep(5);
        }
        assertFalse(fetcher.isAlive());
        assertNull(result[0]);
        assertEquals(0, handled.get());
    }
}
