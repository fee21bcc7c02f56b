/*
 * Keeps a JSON cache of outgoing messages in memory and in an app-private file, and uploads it to
 * a server in size-limited batches. Callers hand messages to submitCache, which queues work on one
 * background thread; uploadCache merges them into the cache, saves them when offline, or splits
 * them and posts each batch through HttpHelper.postJson, then rewrites the file according to each
 * status code. The static cache field is shared between these steps, and writeFile serializes file
 * rewrites on a lock. fillPayload adds the timestamp and device fields that all three posting
 * paths need, and the signing helpers build time-prefixed hashes from AppConfig values.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.util.Base64;

import cn.jpush.android.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCache {
    /**
     * Indexed constants used throughout: index 0 is the JSON key holding the message array, index
     * 1 the mode of the main cache file, 7 and 9 the charset names passed to getBytes, and the
     * rest JSON keys, URL parts and log text.
     */
    final static String strings[];
    private static final String tag;
    /**
     * In-memory copy of the cache file's JSON object; null means not loaded yet or emptied, and
     * uploadCache reloads it from disk when null.
     */
    public static JSONObject cache; // all cached items currently
    /**
     * One worker thread, so submitted uploads run one at a time in submission order and never
     * overlap on the cache.
     */
    final private static ExecutorService executor;
    /**
     * Starts empty and is filled lazily by getBaseUrl through setBaseUrl.
     */
    private static String baseUrl = "", // set in setBaseUrl()
            appKey;
    private static String urlSuffix;
    /**
     * Guards only the rewrite of cache files in writeFile; reads and the in-memory cache are not
     * locked.
     */
    final private static Object lock;
    private static final String hostUrl;

    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode("") };
        tag = JsonCache.class.getSimpleName();
        appKey = decode("");
        urlSuffix = decode("");
        hostUrl = new StringBuilder(strings[42]).append(appKey).toString();
        executor = Executors.newSingleThreadExecutor();
        cache = null;
        lock = new Object();
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String value) {
        // Each char is XORed with one of five fixed keys chosen by its position modulo 5, so
        // applying the same call twice restores the input; the result is interned so equal
        // constants share one instance.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String getBaseUrl() {
        // Lazy initialization: if AppConfig.getHost() is empty, setBaseUrl returns "" without
        // storing anything, so the lookup is retried on the next call.
        if (StringUtils.isEmpty(baseUrl)) {
            setBaseUrl(AppConfig.getHost());
        }
        return baseUrl;
    }

    /**
     * Set the base URL, adding the expected prefix and suffix when missing.
     * 
     * @param url
     *            the URL to use
     * @return the final URL
     */
    public static String setBaseUrl(String url) {
        // Empty input leaves the stored base URL unchanged and returns "".
        if (StringUtils.isEmpty(url)) {
            Logger.warn();
            return "";
        }
        // Prefix and suffix are added only when absent, so a URL that already has both is stored
        // as given and repeated calls are idempotent.
        if (!url.startsWith(strings[4]))
            url = new StringBuilder(strings[4]).append(url).toString();
        if (!url.endsWith(urlSuffix))
            url += urlSuffix;
        baseUrl = url;
        new StringBuilder(strings[3]).append(baseUrl);
        Logger.verbose();
        return baseUrl;
    }

    public static boolean matchesBaseUrl(String connectedUrl) {
        // Goes through getBaseUrl so the base URL is initialized before comparing; the match is
        // exact string equality, with no case or slash normalization.
        baseUrl = getBaseUrl();
        if (StringUtils.isEmpty(connectedUrl) || StringUtils.isEmpty(baseUrl))
            return false;
        return connectedUrl.equals(baseUrl);
    }

    /**
     * Get the server's URL, falling back to the base URL when the host cannot be resolved.
     * 
     * @return The URL of the server
     */
    public static String getServerUrl(int attempt) {
        try {
            // The DNS lookup only serves as a reachability test; its result is discarded, and any
            // failure, not only an unknown host, falls back to the base URL.
            InetAddress.getByName(strings[42]);
        } catch (Exception e) {
            Logger.exception();
            return getBaseUrl();
        }
        return new StringBuilder(strings[41]).append(strings[42]).append(urlSuffix).toString();
    }

    /**
     * Encodes the text with the charset at index 7, gzips it in memory and turns the compressed
     * bytes into a string through DeviceInfo.bytesToString; returns null if encoding or
     * compression throws.
     */
    private static String gzipEncode(String src) {
        String dst = null;
        try {
            byte[] bytes = src.getBytes(strings[7]);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(baos);
            gzip.write(bytes);
            gzip.close();
            byte[] zbytes = baos.toByteArray();
            baos.close();
            dst = DeviceInfo.bytesToString(zbytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dst;
    }

    /**
     * Signs a payload.
     * 
     * @param payload
     *            The JSON payload string of the body
     */
    public static String signPayload(String payload, int timestamp) {
        // The result is the signing time followed directly by the hash of the time, the hashed
        // signing key and the gzipped payload; null comes back when the payload is empty, no
        // timestamp is available or the hash is empty.
        if (StringUtils.isEmpty(payload)) {
            Logger.debug();
            return null;
        }
        payload = gzipEncode(payload);
        long signingTime = AppConfig.getTimestamp();
        // A zero timestamp from AppConfig is treated as not yet known, and no signature is
        // produced.
        if (signingTime == 0) {
            Logger.debug();
            return null;
        }
        final String appKeyHash = DeviceInfo.hash(AppConfig.getSigningKey());
        String authString = DeviceInfo.hash(signingTime + appKeyHash + payload);
        if (StringUtils.isEmpty(authString))
            return null;
        authString = signingTime + "" + authString;
        return authString;
    }

    /**
     * Same time-prefixed scheme as signPayload, but the hash covers only the signing time and the
     * hashed signing key, with no body.
     */
    public static String buildSignature() {
        long signingTime = AppConfig.getTimestamp();
        if (signingTime == 0) {
            Logger.debug();
            return null;
        }
        final String appKeyHash = DeviceInfo.hash(AppConfig.getSigningKey());
        String authString = DeviceInfo.hash(signingTime + appKeyHash);
        if (StringUtils.isEmpty(authString))
            return null;
        authString = signingTime + "" + authString;
        return authString;
    }

    public static String encodeMessage(String msg) {
        String result = null;
        try {
            // URL-safe Base64 without line breaks, built from the platform default charset bytes;
            // a null message throws inside the try and the method returns null.
            result = Base64.encodeToString(msg.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error();
        }
        return result;
    }

    /**
     * Walks the messages from last to first and groups them into batches whose serialized size
     * stays within 20 KB, with a 200 KB cap on the total. Example with sizes 12, 10 and 5 KB from
     * the end: 12 starts a batch, 12+10 would exceed 20 so the batch [12] is closed and [10]
     * begins, then 10+5 fits, giving [[12], [10, 5]].
     */
    private static ArrayList<JSONArray> splitByBytes(final JSONArray messages, int threshold) {
        final ArrayList<JSONArray> batches = new ArrayList<JSONArray>();
        int batchBytes = 0, totalBytes = 0;
        JSONArray batch = new JSONArray(); // current working buffer
        int bytes;
        if (messages != null && messages.length() > 0) {
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject msg = messages.optJSONObject(i);
                // Entries that are not JSON objects are skipped and count toward neither limit.
                if (msg == null)
                    continue;
                try {
                    bytes = msg.toString().getBytes(strings[7]).length;
                    totalBytes += bytes;
                    // Once the running total passes 200 KB, the messages not yet visited, which
                    // sit nearer the start of the array, are left out of every batch, and the
                    // current batch is returned as the last one.
                    if (totalBytes > 200 * 1024 && i > 1) {
                        // total size exceeds the cache cap: keep what was batched so far
                        if (i > 1) {
                            batches.add(batch);
                            return batches;
                        }
                        else if (i == 1) {
                            batch.put(msg);
                            batches.add(batch);
                            return batches;
                        }
                    }
                    // When the first message visited is alone larger than 20 KB, this branch
                    // closes an empty batch before it; uploadCache removes empty batches instead
                    // of posting them.
                    if (batchBytes + bytes > 20 * 1024) {
                        // batch would become too big, cut here
                        batchBytes = bytes;
                        batches.add(batch);
                        batch = new JSONArray(); // create new JSONArray
                        batch.put(msg);
                    } else {
                        // batch it
                        batchBytes += bytes;
                        batch.put(msg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.getMessage();
                    Logger.error();
                }
            }
            if (batch.length() > 0) {
                batches.add(batch);
            }
        }

        return batches;
    }

    /**
     * Accepts null and swallows close failures, so it can run in finally blocks without masking
     * the original exception.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // no op
        }
    }

    public static void submitCache(Context context, JSONArray msgs) {
        // Null context and empty arrays are dropped without queuing, so the worker only ever sees
        // a non-empty array.
        if (context == null) {
            Logger.debug();
            return;
        }
        if (msgs == null || msgs.length() <= 0) {
            Logger.debug();
            return;
        }
        // Runs on the single worker thread, so this call returns at once and the upload happens
        // later.
        executor.execute(new CacheUploadTask(context, msgs));
    }

    public static void submitSingleCache(Context context, JSONObject msg) {
        // Convenience wrapper; the single object goes through the same queued path as a batch.
        JsonCache.submitCache(context, new JSONArray().put(msg));
    }

    /**
     * Send a single message synchronously.
     * 
     * @param context
     *            the context to use (not null)
     * @param msg
     *            the msg to send
     */
    public static void sendSingle(Context context, JSONObject msg) {
        // Wrap it manually in a batch object
        try {
            // Goes out immediately on the calling thread and is never written to the cache, so a
            // failed send is lost; every exception is swallowed.
            JSONArray msgs = new JSONArray();
            msgs.put(msg);
            JSONObject payload = new JSONObject();
            payload.put(strings[0], msgs);
            if (fillPayload(payload, context)) {
                new StringBuilder(strings[8]).append(msg.toString());
                Logger.debug();
                int statusCode = HttpHelper.postJson(context, payload, true);
                if (statusCode == 200) {
                    Logger.debug();
                }
            }
        } catch (JSONException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Posts on the calling thread and reports through the callback: 0 when the server answers 200,
     * -1 for bad input, payload build failures or any other status. The array is not cached, so
     * retrying is up to the caller.
     */
    public static void sendArray(Context context, JSONArray array, UploadCallback callback) {
        Logger.verbose();
        boolean receiptRequired = true;
        JSONObject payload = new JSONObject();
        // Null context, null array and empty array are all rejected before any payload is built.
        if (context == null || array == null || array.length() <= 0) {
            new StringBuilder(strings[15]).append(context).append(strings[11]).append(array);
            Logger.warn();
            if (callback != null)
                callback.onResult(-1);
            return;
        }
        try {
            // Only measures the array's byte size for logging; a missing charset just skips that
            // log.
            new StringBuilder(strings[13]).append(array.toString().getBytes(strings[9]).length);
            Logger.debug();
        } catch (UnsupportedEncodingException e) {
        }
        try {
            payload.put(strings[0], array);
        } catch (JSONException ex) {
            new StringBuilder(strings[10]).append(ex);
            Logger.debug();
            if (callback != null)
                callback.onResult(-1);
            return;
        }
        try {
            // A false return means no timestamp or device ID is available yet, and the post is not
            // attempted.
            if (!fillPayload(payload, context)) {
                if (callback != null)
                    callback.onResult(-1);
                return;
            }
        } catch (Exception ex) {
            new StringBuilder(strings[12]).append(ex);
            Logger.debug();
            if (callback != null)
                callback.onResult(-1);
            return;
        }
        try {
            new StringBuilder(strings[14]).append(payload.toString(1));
            Logger.info();
        } catch (JSONException ex) {
            new StringBuilder(strings[14]).append(payload.toString());
            Logger.info();
        }
        int statusCode = HttpHelper.postJson(context, payload, receiptRequired);
        if (callback != null)
            callback.onResult(statusCode == 200 ? 0 : -1);
    }

    /**
     * Maps a cache mode to its file name.
     * 
     * @param mode
     * @return The file name, or null if the mode is empty
     */
    private static String getFileName(String mode) {
        // Only the main cache mode maps to the name at index 16; any other non-empty mode maps to
        // index 17. The name only feeds log messages, since the file is opened under the mode
        // string itself.
        String file = null;
        if (StringUtils.isEmpty(mode)) {
            Logger.debug();
            return file;
        }
        file = mode.equals(strings[1]) ? strings[16] : strings[17];
        return file;
    }

    /**
     * Empties the in-memory cache and the cache file.
     * 
     * @param context
     *            the current context
     */
    private static void clearCache(Context context) {
        // Clearing memory first means later calls reload from the file, which the next step
        // empties.
        cache = null;
        // first try to truncate the file
        boolean cleared = writeFile(context, strings[1], null);
        if (!cleared) {
            // if that didn't work, try to delete it
            try {
                if (context.deleteFile(strings[1])) {
                    new StringBuilder(strings[6]).append(getFileName(strings[1]));
                    Logger.error();
                }
            } catch (final IllegalArgumentException e) {
                new StringBuilder(strings[5]).append(e.getMessage());
                Logger.error();
            } catch (final Exception e) {
                new StringBuilder(strings[5]).append(e.getMessage());
                Logger.error();
            }
        }
    }

    /**
     * Drops the oldest cached messages so that the cache and the new bytes stay within the size cap.
     * 
     * @param newMsgCacheBytes
     */
    public static void trimCache(Context context, int newMsgCacheBytes) {
        // Works on the in-memory cache only; with nothing loaded there is nothing to trim.
        if (cache == null) {
            return;
        }

        JSONObject oldCache = cache;

        // A new message set of 200 KB or more cannot fit beside any old data, so the whole cache
        // is dropped.
        if (newMsgCacheBytes >= 200 * 1024) {
            clearCache(context);
            return;
        }

        int oldCacheSize = 0, trimCacheSize;

        try {
            oldCacheSize = oldCache.toString().getBytes(strings[9]).length;
        } catch (final UnsupportedEncodingException e) {
        }

        // Bytes that must go for old plus new to fit in 200 KB. Example: a 190 KB cache and 30 KB
        // of new messages give 190 + 30 - 200 = 20 KB to remove.
        trimCacheSize = oldCacheSize + newMsgCacheBytes - 200 * 1024;

        if (trimCacheSize <= 0) {
            return;
        }

        final JSONArray messages = oldCache.optJSONArray(strings[0]);

        if (messages != null && messages.length() > 0) {
            try {
                final JSONArray cutMessages = new JSONArray();
                int byteLength = 0;
                // Oldest messages, at the start of the array, are dropped until the bytes already
                // counted reach the trim size. With 8 KB messages and a 20 KB trim, the running
                // totals before each message are 0, 8 and 16, so three are dropped and the fourth,
                // at 24, is the first kept.
                for (int i = 0; i < messages.length(); i++) {
                    final JSONObject object = messages.getJSONObject(i);
                    if (object != null) {
                        if (byteLength >= trimCacheSize) {
                            cutMessages.put(object);
                        }
                        byteLength += object.toString().getBytes(strings[9]).length;
                    }
                }
                if (cutMessages.length() > 0) {
                    oldCache.put(strings[0], cutMessages);
                } else {
                    // When every message is dropped, the cache becomes null and writeFile
                    // truncates the file to empty.
                    oldCache = null;
                }
                cache = oldCache;
                writeFile(context, strings[1], cache);
            } catch (final JSONException e) {
            } catch (final UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * Persists every message still in the remaining batches, flattened in batch order into one
     * array under the message key of cacheObj, and makes that object the in-memory cache.
     */
    private static void saveRemaining(final Context context,
                                      JSONObject cacheObj,
                                      final ArrayList<JSONArray> batches) {
        // With no batches left the cache is cleared first, but the code below still stores
        // cacheObj with an empty message array as the cache.
        if (batches.size() <= 0)
            clearCache(context);
        final JSONArray cacheArray = new JSONArray();
        for (int i = 0; i < batches.size(); i++) {
            final JSONArray batch = batches.get(i);
            for (int j = 0; j < batch.length(); j++) {
                if (batch.optJSONObject(j) != null)
                    cacheArray.put(batch.optJSONObject(j));
            }
        }
        try {
            cacheObj.put(strings[0], cacheArray);
        } catch (final JSONException ex) {
        }
        cache = cacheObj;
        writeFile(context, strings[1], cache);
    }

    static void removeSentBatch(final Context context,
                                final JSONObject cacheObj,
                                final JSONArray sendArray,
                                final ArrayList<JSONArray> batches) {
        // A single remaining batch is taken to be the one just handled, so the whole cache is
        // cleared without comparing it to sendArray.
        if (batches.size() == 1) {
            clearCache(context);
            return;
        }
        if (sendArray == null)
            return;
        // remove the sent messages
        if (batches.size() > 1) {
            // ArrayList.remove drops only the first batch equal to sendArray; the other batches
            // are flattened back into one array and saved. With an empty list nothing is removed
            // or written.
            batches.remove(sendArray);
            final JSONArray cacheArray = new JSONArray();
            for (int i = 0; i < batches.size(); i++) {
                final JSONArray batch = batches.get(i);
                for (int j = 0; j < batch.length(); j++) {
                    if (batch.optJSONObject(j) != null)
                        cacheArray.put(batch.optJSONObject(j));
                }
            }
            try {
                cacheObj.put(strings[0], cacheArray);
            } catch (final JSONException ex) {
            }
            cache = cacheObj;
            writeFile(context, strings[1], cache);
        }
    }

    /**
     * Adds the fields every post needs directly to the given object, so when uploadCache passes
     * its cache object these fields stay in the cache and are saved with it. On a false return,
     * fields already put remain in the object.
     */
    private static boolean fillPayload(JSONObject payload, final Context context) throws JSONException {
        payload.put(strings[37], "");
        final long timestamp = AppConfig.getTimestamp();
        if (timestamp == 0) {
            Logger.error();
            return false;
        }
        payload.put(strings[34], timestamp);
        String deviceID = DeviceInfo.getDeviceId(context);
        if (StringUtils.isEmpty(deviceID)) {
            Logger.error();
            return false;
        }
        payload.put(strings[36], deviceID);
        payload.put(strings[38], strings[35]);
        return true;
    }

    /**
     * 
     * @param mode
     *            will determine the file to rewrite
     */
    public static boolean writeFile(Context context, String mode, JSONObject obj) {
        // Null or empty objects leave content empty, so the file is rewritten to zero bytes rather
        // than left alone.
        String content = "";
        FileOutputStream output = null;
        if (StringUtils.isEmpty(mode)) {
            Logger.debug();
            return false;
        }
        final String fileName = getFileName(mode);
        if (context == null) {
            new StringBuilder(strings[26]).append(fileName);
            Logger.debug();
            return false;
        }
        // Synchronize for modifying the cached file
        synchronized (lock) {
            // Only the main cache mode also builds an indented dump for verbose logging.
            if (obj != null) {
                content = obj.toString();
                if (mode.equals(strings[1])) {
                    try {
                        new StringBuilder(strings[25]).append(obj.toString(1));
                        Logger.verbose();
                    } catch (Exception e) {
                        Logger.exception();
                    }
                }
            }
            try {
                // MODE_PRIVATE replaces the whole file each time; the name passed is the mode
                // string, not the mapped file name.
                output = context.openFileOutput(mode, Context.MODE_PRIVATE);
                output.write(content.getBytes(strings[7]));
            } catch (FileNotFoundException ex) {
                new StringBuilder(strings[18]).append(fileName).append(strings[19]).append(ex.getMessage());
                Logger.debug();
                return false;
            } catch (UnsupportedEncodingException ex) {
                new StringBuilder(strings[21]).append(fileName).append(strings[20]).append(ex.getMessage());
                Logger.debug();
                return false;
            } catch (IOException ex) {
                new StringBuilder(strings[24]).append(fileName).append(strings[20]).append(ex.getMessage());
                Logger.debug();
                return false;
            } catch (NullPointerException ex) {
                new StringBuilder(strings[22]).append(fileName).append(strings[23]).append(ex.getMessage());
                Logger.debug();
                return false;
            } finally {
                // The stream is closed even on the early returns above, while the lock is still
                // held.
                closeQuietly(output);
            }
        }
        return true;
    }

    /**
     * 
     * @param mode
     *            will determine the file to read
     * @return the read JSONObject
     */
    public static JSONObject readFile(Context context, String mode) {
        // Returns null for an empty mode, a null context, a missing or unreadable file, or content
        // that is not a JSON object.
        if (mode == null || mode.length() <= 0) {
            Logger.debug();
            return null;
        }
        JSONObject result = null;
        FileInputStream input = null;
        int size = 0;
        byte[] buffer = null;
        final String fileName = getFileName(mode);
        if (context == null) {
            new StringBuilder(strings[28]).append(fileName);
            Logger.debug();
            return null;
        }
        try {
            input = context.openFileInput(mode);
            size = input.available();
            // Reads everything available() reports in one call into a buffer one byte longer than
            // that, so the decoded text ends in an extra zero char.
            buffer = new byte[size + 1];
            input.read(buffer);
        } catch (FileNotFoundException ex) {
            new StringBuilder(strings[18]).append(fileName).append(strings[31]).append(ex.getMessage());
            Logger.debug();
            return null;
        } catch (IOException ex) {
            new StringBuilder(strings[30]).append(fileName).append(strings[27]).append(ex.getMessage());
            Logger.debug();
            return null;
        } finally {
            closeQuietly(input);
        }
        try {
            String temp = new String(buffer, strings[7]);
            // Empty text gives null rather than an empty object, which callers such as uploadCache
            // then replace with a new JSONObject.
            if (StringUtils.isEmpty(temp)) {
                new StringBuilder().append(fileName).append(strings[29]);
                Logger.debug();
            } else {
                result = new JSONObject(temp);
            }
        } catch (UnsupportedEncodingException ex) {
            new StringBuilder(strings[21]).append(fileName).append(strings[27]).append(ex.getMessage());
            Logger.debug();
            return null;
        } catch (JSONException ex) {
            new StringBuilder(strings[32]).append(fileName).append(strings[33]).append(ex.getMessage());
            Logger.debug();
            return null;
        }
        return result;
    }

    public static void resetCache(Context context) {
        Logger.debug();
        // Empties the secondary file at index 2, then clears the main cache in memory and on disk.
        writeFile(context, strings[2], null);
        clearCache(context);
    }

    /**
     * Appends the messages to the cache and uploads it in batches,
     * or only stores it when there is no connection.
     */
    static void uploadCache(Context context, JSONArray msgs) {
        // The in-memory cache is loaded only once; later calls reuse it even if the file changed
        // in between.
        if (cache == null) {
            cache = readFile(context, strings[1]);
        }
        JSONObject cacheObj = cache;
        if (cacheObj == null) {
            cacheObj = new JSONObject();
        }
        // optJSONArray returns the array held by cacheObj, so the puts below also change the
        // in-memory cache directly.
        JSONArray messages = cacheObj.optJSONArray(strings[0]);
        if (messages == null) {
            messages = new JSONArray();
        }
        try {
            if (msgs != null && msgs.length() > 0) {
                for (int i = 0; i < msgs.length(); i++) {
                    messages.put(msgs.get(i));
                }
            }
            // Offline, the merged messages are only written to the file and the cache in memory
            // keeps them, so the next call with a connection sends them together with any new
            // ones.
            if (!DeviceInfo.isNetworkConnected(context)) {
                cacheObj.put(strings[0], messages);
                writeFile(context, strings[1], cacheObj);
                return;
            }
        } catch (JSONException e) {
        }
        if (messages.length() > 0) {
            // The remaining list starts as a copy of all batches; each outcome below removes the
            // batch it handled or saves what is left, so the file always reflects the unsent
            // messages.
            ArrayList<JSONArray> batches = splitByBytes(messages, 20 * 1024);
            ArrayList<JSONArray> remaining = new ArrayList<JSONArray>();
            remaining.addAll(batches);
            try {
                new StringBuilder(strings[13]).append(messages.toString().getBytes(strings[9]).length);
                Logger.debug();
            } catch (UnsupportedEncodingException e) {
            }
            new StringBuilder(strings[40]).append(batches.size()).append(strings[39]);
            Logger.debug();
            boolean unauthorized = false;
            for (int i = 0; i < batches.size(); i++) {
                JSONArray batch = batches.get(i);
                // After a 401 the cache has already been cleared, so the next pass returns without
                // posting the later batches.
                if (unauthorized) {
                    return;
                }
                if (batch.length() <= 0) {
                    remaining.remove(batch);
                } else {
                    try {
                        // The message key of the cache object is replaced by the current batch, so
                        // each post carries only that batch and the cache object itself becomes
                        // the request body.
                        cacheObj.put(strings[0], batch);
                    } catch (JSONException e) {
                        new StringBuilder(strings[10]).append(e);
                        Logger.debug();
                        removeSentBatch(context, cacheObj, batch, remaining);
                        continue;
                    }
                    try {
                        // Without a timestamp or device ID nothing can be posted, so all remaining
                        // batches, including this one, are saved for a later run.
                        if (!fillPayload(cacheObj, context)) {
                            saveRemaining(context, cacheObj, remaining);
                            return;
                        }
                    } catch (Exception e) {
                        new StringBuilder(strings[12]).append(e);
                        Logger.debug();
                        saveRemaining(context, cacheObj, remaining);
                        return;
                    }
                    if (cacheObj != null) {
                        try {
                            new StringBuilder(strings[14]).append(cacheObj.toString(1));
                            Logger.info();
                        } catch (JSONException e) {
                            new StringBuilder(strings[14]).append(cacheObj.toString());
                            Logger.info();
                        }
                    }
                    int statusCode = HttpHelper.postJson(context, cacheObj, true);
                    // -2 to -5 and 200 drop the batch from the cache; -1, 404, 429 and 500 save
                    // every remaining batch, this one included, but the loop still goes on to the
                    // next batch; 401 clears everything and stops; any other code leaves the cache
                    // as it is.
                    switch (statusCode) {
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                            removeSentBatch(context, cacheObj, batch, remaining);
                            break;
                        case -1:
                        case 404:
                        case 429:
                        case 500:
                            saveRemaining(context, cacheObj, remaining);
                            break;
                        case 200:
                            removeSentBatch(context, cacheObj, batch, remaining);
                            break;
                        case 401:
                            unauthorized = true;
                            clearCache(context);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
