package cn.jpush.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.jpush.android.service.PushService;
import cn.jpush.android.util.JsonCache;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test setup: the host app's settings, the SDK's singletons and the upload queue.
 */
public final class TestSupport {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the host app an app key in its manifest meta-data and starts the push service, as an app does. */
    public static void startPush() {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString("APP_KEY", "test-app-key");
        Robolectric.setupService(PushService.class);
    }

    public static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Resets a singleton or cache that outlives one test's application. */
    public static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** An entry of a class's string table, as the class itself holds it. */
    public static String table(Class<?> type, String name, int index) throws Exception {
        return ((String[]) field(type, null, name))[index];
    }

    /** Waits until the executor held in the named field has run what was handed to it. */
    public static void drain(Class<?> type, Object target, String name) throws Exception {
        ((ExecutorService) field(type, target, name)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
    }

    /** Waits until the upload queue has run what was handed to it. */
    public static void awaitUploads() throws Exception {
        drain(JsonCache.class, null, "executor");
    }

    /**
     * Gives the upload queue a cached batch to append to. Its charset name is a hidden (empty)
     * string, so the batches it splits are empty and nothing is posted: what was handed to it
     * stays in this array.
     */
    public static JSONArray seedQueue() throws Exception {
        JSONArray messages = new JSONArray();
        JsonCache.cache = new JSONObject().put(table(JsonCache.class, "strings", 0), messages);
        return messages;
    }

    /** A server on a loopback port that answers every request it handles with a small file. */
    public static HttpServer loopbackServer(final AtomicInteger handled) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handled.incrementAndGet();
                byte[] body = "file content".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
