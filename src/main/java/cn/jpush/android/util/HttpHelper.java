/*
 * Performs HTTP GET requests that return text or bytes with retry loops, and posts
 * gzip-compressed, signed JSON, mapping each outcome to a string sentinel or an integer code. A
 * static initializer fills a 50-entry string table once at class load, and the methods read header
 * names, header values, log prefixes and sentinel results from it by index. fetchString and
 * downloadBytes open a fresh connection on each attempt, sleep between failures and then classify
 * the last status; fetchBytes wraps downloadBytes in a further outer retry. postJson checks the
 * server URL scheme, gets a connection from openConnection, sets headers including a signature,
 * sends the compressed body and maps the response status. isInvalidResult recognizes the sentinel
 * strings that fetchString returns.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

public final class HttpHelper {
	/**
	 * Set to false when the static initializer finishes filling the table; no other assignment
	 * appears here.
	 */
	public static boolean initialized;
	/**
	 * Lookup table of 50 strings, indices 0 to 49, each filled exactly once by the static block
	 * below before any method can run.
	 */
	private static final String[] strings=new String[50];
	static {
		// j starts at -1, so the first pass falls to the default case and stores into index 0;
		// each later pass stores into the slot after the previous one.
		String str="";int i = 0;int j = -1;
		String[] strs=strings;
		decode:
		while(true){
			// i carries the slot selector chosen on the previous pass, so the switch below knows
			// where the just-processed string belongs.
			i=j;
			char[] chars=str.toCharArray();
			int len=chars.length;
			for(int k=0;k<len;k++){
				int key;
				// Each character is XORed with one of five key values that repeat by position,
				// chosen by k modulo 5; for example, position 7 uses the key for remainder 2, and
				// position 10 wraps back to remainder 0.
				switch(k%5){
				case 0:
					key=124;
					break;
				case 1:
					key=99;
					break;
				case 2:
					key=85;
					break;
				case 3:
					key=6;
					break;
				default:
					key=37;
					break;
				}
				chars[k] = (char)(chars[k]^key);
			}
			// Interning makes equal strings share one instance, so the table entries are the
			// canonical copies.
			str=new String(chars).intern();
			// Case n stores into index n+1 and sets j to n+1 for the next pass; only case 48,
			// which fills index 49, leaves the labelled loop.
			switch(i){
			case 0:
				strs[1] = str;
				str = "";
				j=1;
				strs=strings;
				break;
			case 1:
				strs[2] = str;
				str = "";
				j=2;
				strs=strings;
				break;
			case 2:
				strs[3] = str;
				str = "";
				j=3;
				strs=strings;
				break;
			case 3:
				strs[4] = str;
				str = "";
				j=4;
				strs=strings;
				break;
			case 4:
				strs[5] = str;
				str = "";
				j=5;
				strs=strings;
				break;
			case 5:
				strs[6] = str;
				str = "";
				j=6;
				strs=strings;
				break;
			case 6:
				strs[7] = str;
				str = "";
				j=7;
				strs=strings;
				break;
			case 7:
				strs[8] = str;
				str = "";
				j=8;
				strs=strings;
				break;
			case 8:
				strs[9] = str;
				str = "";
				j=9;
				strs=strings;
				break;
			case 9:
				strs[10] = str;
				str = "";
				j=10;
				strs=strings;
				break;
			case 10:
				strs[11] = str;
				str = "";
				j=11;
				strs=strings;
				break;
			case 11:
				strs[12] = str;
				str = "";
				j=12;
				strs=strings;
				break;
			case 12:
				strs[13] = str;
				str = "";
				j=13;
				strs=strings;
				break;
			case 13:
				strs[14] = str;
				str = "";
				j=14;
				strs=strings;
				break;
			case 14:
				strs[15] = str;
				str = "";
				j=15;
				strs=strings;
				break;
			case 15:
				strs[16] = str;
				str = "";
				j=16;
				strs=strings;
				break;
			case 16:
				strs[17] = str;
				str = "";
				j=17;
				strs=strings;
				break;
			case 17:
				strs[18] = str;
				str = "";
				j=18;
				strs=strings;
				break;
			case 18:
				strs[19] = str;
				str = "";
				j=19;
				strs=strings;
				break;
			case 19:
				strs[20] = str;
				str = "";
				j=20;
				strs=strings;
				break;
			case 20:
				strs[21] = str;
				str = "";
				j=21;
				strs=strings;
				break;
			case 21:
				strs[22] = str;
				str = "";
				j=22;
				strs=strings;
				break;
			case 22:
				strs[23] = str;
				str = "";
				j=23;
				strs=strings;
				break;
			case 23:
				strs[24] = str;
				str = "";
				j=24;
				strs=strings;
				break;
			case 24:
				strs[25] = str;
				str = "";
				j=25;
				strs=strings;
				break;
			case 25:
				strs[26] = str;
				str = "";
				j=26;
				strs=strings;
				break;
			case 26:
				strs[27] = str;
				str = "";
				j=27;
				strs=strings;
				break;
			case 27:
				strs[28] = str;
				str = "";
				j=28;
				strs=strings;
				break;
			case 28:
				strs[29] = str;
				str = "";
				j=29;
				strs=strings;
				break;
			case 29:
				strs[30] = str;
				str = "";
				j=30;
				strs=strings;
				break;
			case 30:
				strs[31] = str;
				str = "";
				j=31;
				strs=strings;
				break;
			case 31:
				strs[32] = str;
				str = "";
				j=32;
				strs=strings;
				break;
			case 32:
				strs[33] = str;
				str = "";
				j=33;
				strs=strings;
				break;
			case 33:
				strs[34] = str;
				str = "";
				j=34;
				strs=strings;
				break;
			case 34:
				strs[35] = str;
				str = "";
				j=35;
				strs=strings;
				break;
			case 35:
				strs[36] = str;
				str = "";
				j=36;
				strs=strings;
				break;
			case 36:
				strs[37] = str;
				str = "";
				j=37;
				strs=strings;
				break;
			case 37:
				strs[38] = str;
				str = "";
				j=38;
				strs=strings;
				break;
			case 38:
				strs[39] = str;
				str = "";
				j=39;
				strs=strings;
				break;
			case 39:
				strs[40] = str;
				str = "";
				j=40;
				strs=strings;
				break;
			case 40:
				strs[41] = str;
				str = "";
				j=41;
				strs=strings;
				break;
			case 41:
				strs[42] = str;
				str = "";
				j=42;
				strs=strings;
				break;
			case 42:
				strs[43] = str;
				str = "";
				j=43;
				strs=strings;
				break;
			case 43:
				strs[44] = str;
				str = "";
				j=44;
				strs=strings;
				break;
			case 44:
				strs[45] = str;
				str = "";
				j=45;
				strs=strings;
				break;
			case 45:
				strs[46] = str;
				str = "";
				j=46;
				strs=strings;
				break;
			case 46:
				strs[47] = str;
				str = "";
				j=47;
				strs=strings;
				break;
			case 47:
				strs[48] = str;
				str = "";
				j=48;
				strs=strings;
				break;
			case 48:
				strs[49] = str;
				initialized = false;
				break decode;
			default:
				strs[0] = str;
				str = "";
				j=0;
				strs=strings;
				break;
			}
		}
	}

	/**
	 * Total attempts are timeoutRetries plus one: with timeoutRetries 2, failures at counts 0 and
	 * 1 sleep and retry, and the third failure returns the strings[23] sentinel. A negative
	 * timeoutRetries returns on the first failure, because 0 is already at least that value.
	 */
	public static String fetchString(String url, int timeoutRetries, long timeoutRetryIntervalMillis) {
		new StringBuilder(strings[25]).append(url);
        Logger.debug();
        
        // if timeoutRetryIntervalMillis is less than 200, or great than 60000, use default value
        if (timeoutRetryIntervalMillis < 200 || timeoutRetryIntervalMillis > 60000) {
        	// For example, 100 or 90000 both become 2000 ms, while 200 and 60000 are kept because
        	// the bounds are inclusive.
        	timeoutRetryIntervalMillis = 2000;
        }
        
        String res = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        // Declared outside the loop so the count survives each continue; the three variables below
        // are reset at the start of every attempt.
        int timeoutFailCount = 0;
        for (;;) {
        	int responseCode = 0;
        	String resBody = null;
        	boolean retry = false;
        	try {
	        	URL requestUrl = new URL(url);
				conn = (HttpURLConnection) requestUrl.openConnection();
				// Each attempt waits at most 30 s to connect and 30 s to read, so one failed
				// attempt plus its sleep can take over a minute.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.addRequestProperty(strings[4], strings[9]);
				conn.setRequestProperty(strings[10], strings[1]);
				// Build.VERSION.SDK is the API level as a string; below 8, a JVM-wide system
				// property is set, which also affects every other connection in the process.
				if (Integer.parseInt(Build.VERSION.SDK) < 8){
					System.setProperty(strings[8], strings[7]);
				}
    			// Reading the response code sends the request; exceptions thrown here or while
    			// reading the body are handled by the catch blocks below.
    			responseCode = conn.getResponseCode();
    			new StringBuilder(strings[13]).append(responseCode);
    			Logger.verbose();
    			if (HTTP_OK != responseCode) {
    				// any status other than 200 is retried
    				retry = true;
    			} else {
        			// The body is read only for status 200 and decoded with the charset named by
        			// strings[29].
        			inputStream = conn.getInputStream();
        			byte[] byteData = StreamUtils.readFully(inputStream);
    				resBody = new String(byteData, strings[29]);
    			}
      		} catch (SSLPeerUnverifiedException e) {
	            Logger.error(strings[11], strings[6]);
	            retry = true;
	        } catch (Exception e) {
	            Logger.failure();
	            retry = true;
	        } catch (AssertionError er) {
	            new StringBuilder(strings[32]).append(er.toString());
	            Logger.error();
	            retry = true;
            } finally {
                if (null != inputStream) {
                    try {
                    	inputStream.close();
                    } catch (IOException e) {
                    	e.printStackTrace();
                    }
                }
                if (conn != null) {
                	conn.disconnect();
                }
            }
            
            if (retry) {
	            if (timeoutFailCount >= timeoutRetries) {
	            	return strings[23];
	            }
	            timeoutFailCount++;
	            try {
	                // The wait is the same on every retry, unlike downloadBytes, which lengthens
	                // it each time.
	                Thread.sleep(timeoutRetryIntervalMillis);
	            } catch (InterruptedException ie) {
	            	// The interrupt flag is restored so the caller can still see it, and the
	            	// method gives up at once with the failure sentinel.
	            	Thread.currentThread().interrupt();
	            	return strings[23];
	            }
	            continue;
            }
            
			// A 2xx status yields the decoded body; a null body falls back to the strings[21]
			// sentinel, which isInvalidResult rejects.
			if (responseCode >= HTTP_OK && responseCode < HTTP_MULT_CHOICE) {
				try {
					res = resBody;
	                if (res == null) {
	                    Logger.failure();
	                    res = strings[21];
	                }
		        } catch (Exception e) {
			        Logger.fatal();
	                res = strings[21];
		        }
			} else if (responseCode >= HTTP_BAD_REQUEST && responseCode < HTTP_INTERNAL_ERROR) {
	            // Status 400 gets its own sentinel, strings[22]; the other listed 4xx codes use
	            // strings[21], and any unlisted 4xx code leaves res null, which isInvalidResult
	            // also rejects because TextUtils.isEmpty treats null as empty.
	            if (HTTP_BAD_REQUEST == responseCode) {
	            	new StringBuilder(strings[27]).append(url);
	                Logger.debug();
	                res = strings[22];
	            } else if (HTTP_UNAUTHORIZED == responseCode) {  // StatusCode 401, special case
	            	new StringBuilder(strings[26]).append(url);
	            	Logger.debug();
	            	res = strings[21];
				} else if (HTTP_PAGE_NOT_FOUND == responseCode) {  // StatusCode 404, special case
					new StringBuilder(strings[5]).append(url);
					Logger.debug();
					res = strings[21];
				} else if (HTTP_NOT_ACCEPTABLE == responseCode) {  // StatusCode 406, special case
					new StringBuilder(strings[31]).append(url);
					Logger.debug();
					res = strings[21];
				} else if (HTTP_TIMEOUT == responseCode) {  // StatusCode 408, special case
					new StringBuilder(strings[28]).append(url);
					Logger.debug();
					res = strings[21];
				} else if (HTTP_CONFLICT == responseCode) {  // StatusCode 409, special case
					new StringBuilder(strings[30]).append(url);
					Logger.debug();
					res = strings[21];
				}
			} else if (responseCode >= HTTP_INTERNAL_ERROR && responseCode < 600) {
				// Any 5xx status is logged with its code and the URL, and it maps to the generic
				// strings[21] sentinel.
				new StringBuilder(strings[24]).append(responseCode).append(strings[2]).append(url);
				Logger.debug();
				res = strings[21];
			} else {
				new StringBuilder(strings[3]).append(responseCode).append(strings[2]).append(url);
				Logger.debug();
				res = strings[21];
			}
			
			return res;
        }
    }

	/**
	 * Calls downloadBytes up to four times in total and stops at the first non-null result. Each
	 * call does its own retries, so the attempts multiply: timeoutRetries 2 gives 3 attempts per
	 * call, up to 12 requests. A null return means every call failed.
	 */
	public static byte[] fetchBytes(String url, int timeoutRetries, long timeoutRetryIntervalMillis, int maxBytes) {
		byte[] res = null;
		int getCount = 0;
		
		while(true) {
			res = downloadBytes(url, timeoutRetries, timeoutRetryIntervalMillis);
			if (res == null) {
				getCount++;
				
				if (getCount >= 4) {
					break;
				}
			} else {
				break;
			}
		}
		
		return res;
    }
	
	/**
     * Get bytes through a get request to the given url
     *
     * @param addr URL to query
     * @return read bytes
     */
    private static byte[] downloadBytes(String addr, int maxTimeoutRetries, long maxTimeoutRetryInterval) {
        // res stays null unless a 200 response body is read; null is the only failure signal
        // returned to fetchBytes.
        byte[] res = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        int timeoutFailCount = 0;
        int contentLength = 0;
        int responseCode = 0;
        
        // if maxTimeoutRetries is less than 1, or great than 10, use default value
        if (maxTimeoutRetries <= 0 || maxTimeoutRetries > 10) {
        	// For example, 0 or 11 become 1, which allows two attempts; values from 1 to 10 are
        	// kept.
        	maxTimeoutRetries = 1;
        }
        
        // if maxTimeoutRetryInterval is less than 200, or great than 60000, use default value
        if (maxTimeoutRetryInterval < 200 || maxTimeoutRetryInterval > 60000) {
        	// As in fetchString, 100 or 90000 become 2000 ms, and the inclusive bounds 200 and
        	// 60000 are kept.
        	maxTimeoutRetryInterval = 2000;
        }
     
        new StringBuilder(strings[12]).append(addr);
        Logger.debug();
        
        for(;;) {
        	try {
	        	URL requestUrl = new URL(addr);
				conn = (HttpURLConnection) requestUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setRequestProperty(strings[10], strings[1]);
				conn.addRequestProperty(strings[4], strings[9]);
	            if (Integer.parseInt(Build.VERSION.SDK) < 8) {
	                System.setProperty(strings[8], strings[7]);
	            }
			
				responseCode = conn.getResponseCode();
				new StringBuilder(strings[13]).append(responseCode);
		        Logger.verbose();
		        
		        // On 200, the declared length is recorded and the whole body is read; break still
		        // runs the finally block, so the stream is closed before leaving the loop.
		        if (responseCode == HTTP_OK) {
		            // getContentLength returns -1 when the header is absent, and the completeness
		            // check below accepts that case.
		            contentLength = conn.getContentLength();
		            inputStream = conn.getInputStream();
		            if (inputStream != null) {
		                res = StreamUtils.readFully(inputStream);
		            }
		            
		            break;
		        }
		        // any status other than 200 is retried
        	} catch (SSLPeerUnverifiedException e) {
	            Logger.error(strings[11], strings[6]);
	        } catch (Exception e) {
	            Logger.failure();
	        } finally {
                if (null != inputStream) {
                    try {
                    	inputStream.close();
                    } catch (IOException e) {

                    }
                }
                if (conn != null) {
                	conn.disconnect();
                }
            }
        	
        	// Non-200 statuses and caught exceptions both arrive here; once the retry budget is
        	// used up, the method returns null.
        	if (timeoutFailCount >= maxTimeoutRetries) {
        		return null;
        	}
        	timeoutFailCount++;
        	try {
                // The wait grows linearly: with a 2000 ms interval, the first retry waits 2000 ms
                // and the second 4000 ms.
                Thread.sleep(maxTimeoutRetryInterval * timeoutFailCount);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored so the caller can observe it, and null is
                // returned as a failure.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        
        if (HTTP_OK == responseCode) {  // StatusCode 200
            try {
            	// A declared length of zero counts as no data. A body shorter than its declared
            	// length counts as truncated; for example, 800 bytes read against a Content-Length
            	// of 1000 gives null. When the length is -1, no array length is smaller, so the
            	// body is kept.
            	if (contentLength == 0) {
            		Logger.debug();
            		res = null;
                } else if (res.length < contentLength) {
            		Logger.debug();
            		res = null;
            	}
            } catch (Exception e) {
                Logger.failure();
                res = null;
            }
        } else if (HTTP_BAD_REQUEST == responseCode) {  // StatusCode 400, special case
        	new StringBuilder(strings[0]).append(addr);
            Logger.debug();
            res = null;
        } else if (HTTP_PAGE_NOT_FOUND == responseCode) {  // StatusCode 404, special case
        	new StringBuilder(strings[5]).append(addr);
        	Logger.debug();
        	res = null;
        } else {
        	new StringBuilder(strings[3]).append(responseCode).append(strings[2]).append(addr);
            Logger.debug();
            res = null;
        }
        
        return res;
    }

    /**
     * Applies shared request settings to a connection the caller created. A null connection is
     * only logged. With doInteraction, input and output are enabled and the request method is set
     * to strings[34]; a ProtocolException there is printed, and the cache, header and timeout
     * settings below are still applied.
     */
    public static void configureConnection(HttpURLConnection conn, boolean doInteraction) {

        if (conn == null) {
            Logger.error();
        } else {
            try {
	            if (doInteraction) {
		            conn.setDoOutput(true);
		            conn.setDoInput(true);
		            conn.setRequestMethod(strings[34]);
	            }
            } catch (ProtocolException e) {
            	e.printStackTrace();
            }
            conn.setUseCaches(false);
            conn.setRequestProperty(strings[35], strings[36]);
	        conn.setRequestProperty(strings[33], strings[29]);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
        }
    }

    /**
     * True for null or empty input and for any of the four sentinel strings, so callers can test a
     * fetchString result with one call.
     */
    public static boolean isInvalidResult(String res) {

    	return (TextUtils.isEmpty(res)
    			|| res.equals(strings[21])
    			|| res.equals(strings[22])
    			|| res.equals(strings[23])
    			|| res.equals(strings[20]));
    }
    
    /**
     * Returns -1 for a bad URL or a failure while reading the status, -3 when no connection can be
     * opened or signing fails, -2 for no JSON, -4 when writing the body fails, and otherwise a
     * code mapped from the HTTP status. isDeviceRegister is not read in this body.
     */
    public static int postJson(Context context, JSONObject jsonObject, boolean isDeviceRegister) {
        boolean urlValid = true;
        String url = JsonCache.getServerUrl(2);
    	new StringBuilder(strings[49]).append(url);
    	Logger.verbose();
    	Logger.verbose();
    	if (StringUtils.isEmpty(url)) {
    		urlValid = false;
    	} else {
    		// A URL matching the base URL must use plain http; any other URL must use https. A
    		// failure of either check returns -1.
    		if (JsonCache.matchesBaseUrl(url)) {
    			if (!URLUtil.isHttpUrl(url)) {
    				Logger.error();
    				urlValid = false;
    			}
    		} else {
    			if (!URLUtil.isHttpsUrl(url)) {
    				Logger.error();
    				urlValid = false;
    			}
    		}
    	}
    	if (!urlValid) {
    		return -1;
    	}

    	// openConnection returns null when the URL cannot be parsed or opening fails, and that
    	// case is reported as -3.
    	HttpURLConnection conn = openConnection(context, url);
        if (conn == null) {
        	Logger.error();
        	return HTTP_POST_DIGEST_FAIL;
        }
        
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        
        // Prepare for sending data
        conn.setDoOutput(true);
        conn.setDoInput(true);

        conn.setUseCaches(false);

        if (Integer.parseInt(Build.VERSION.SDK) < 8){
            System.setProperty(strings[8], strings[7]);
        }
        try {
            conn.setRequestMethod(strings[34]);
        } catch (ProtocolException e) {
        	e.printStackTrace();
        }
        
        // A null jsonObject leaves the empty string, so the method returns -2 before any data is
        // sent.
        String jsonStr = "";
        if (jsonObject != null) {
        	jsonStr = jsonObject.toString();
        }
        if (StringUtils.isEmpty(jsonStr)) {
        	Logger.debug();
        	return HTTP_POST_NO_DATA;
        }
        
        boolean conditionMet = true;
        if (conn == null) {
        	Logger.error();
        	conditionMet = false;
        } else {
        	// set headers
        	conn.setRequestProperty(strings[45], strings[44]);
        	conn.setRequestProperty(strings[10], strings[37]);
        	conn.setRequestProperty(strings[40], strings[37]);
        	conn.setRequestProperty(strings[43], DeviceInfo.getDeviceId(context));

    		String value;
    		if (jsonStr == null) {
    			value = JsonCache.buildSignature();
    		} else {
    			// The payload is signed and then encoded; if either step yields an empty value, no
    			// request is sent and -3 is returned.
    			value = JsonCache.signPayload(jsonStr, 2);
    		}
        	if (StringUtils.isEmpty(value)) {
        		Logger.debug();
        		conditionMet = false;
        	} else {
        		value = JsonCache.encodeMessage(value);
        		if (StringUtils.isEmpty(value)) {
        			Logger.debug();
        			conditionMet = false;
        		} else {
        			// The authorization value is the prefix in strings[47] joined to the encoded
        			// signature; strings[42] is given the charset strings[29].
        			conn.setRequestProperty(strings[39], strings[47] + value);
        			conn.setRequestProperty(strings[42], strings[29]);
        		}
        	}
        }
        
        if (!conditionMet) {
        	Logger.debug();
        	return HTTP_POST_DIGEST_FAIL;
        }
        
        try {
	        // gzip
	        byte[] jsonBytes = jsonStr.getBytes(strings[29]);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        GZIPOutputStream gzip = new GZIPOutputStream(out);
	        gzip.write(jsonBytes);
	        // The GZIP stream must be closed before toByteArray so that its trailer is flushed
	        // into the buffer; otherwise the sent body would be cut short.
	        gzip.close();
	        byte[] gzippedJson = out.toByteArray();
	        out.close();
	        // set content length
	        conn.setRequestProperty(strings[46], String.valueOf(gzippedJson.length));
	        OutputStream outStream = conn.getOutputStream();
	        // send data
	        outStream.write(gzippedJson);
	        outStream.flush();
	        outStream.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			conn.disconnect();
			return HTTP_POST_FAIL;
		} catch (IOException e) {
			e.printStackTrace();
			conn.disconnect();
			return HTTP_POST_FAIL;
		}

        try {
            // Status mapping: 200 returns 200, 401 returns 401, 429 returns 429 and 404 returns
            // 404. Any other 5xx code, such as 503, returns 500 because integer division makes
            // 503/100 equal 5. Any other code, such as 302, returns -5.
            int responseCode = conn.getResponseCode();
            new StringBuilder(strings[38]).append(responseCode);
            Logger.debug();
            switch (responseCode) {
                case HTTP_OK:  // StatusCode 200
                	return HTTP_POST_OK; // this is completely normal state
                case HTTP_UNAUTHORIZED:  // StatusCode 401, special case
                	Logger.warn();
                	return HTTP_UNAUTHORIZED;
                case HTTP_TOO_MANY_REQUESTS:  // StatusCode 429
                	return HTTP_POST_NEED_NOT_TO_SEND;
                case HTTP_PAGE_NOT_FOUND:  // StatusCode 404, special case
                	return HTTP_POST_UPDATE_URL;
                default:
                	if (responseCode / 100 == 5) {
                		return HTTP_INTERNAL_ERROR;
                	} else {
                		return HTTP_POST_UNKNOWN;
                	}
            }
        } catch (ProtocolException e) {
        	new StringBuilder(strings[41]).append(e.getMessage());
        	Logger.error();
        	return -1;
        } catch (IOException e) {
        	new StringBuilder(strings[48]).append(e.getMessage());
	        Logger.error();
        	return -1;
        } catch (AssertionError e) {
            new StringBuilder(strings[32]).append(e.toString());
            Logger.error();
            return -1;
        } finally {
            if (conn != null) {
        	    conn.disconnect();
	        }
        }
    }
    
	/**
	 * Make either http(s) connection with standard mode, or Proxy mode
	 * 
	 * @param url The target url to connect to
	 * 
	 * @return Instance of HttpURLConnection
	 */
    public static HttpURLConnection openConnection(Context context, String url) {
    	// Returns null if the URL is malformed or opening the connection throws an IOException;
    	// both exceptions are only printed.
    	HttpURLConnection conn = null;
    	
    	try {
			URL address = new URL(url);
			
	    	// The network type is checked only when the permission named by strings[14] is
	    	// granted; without it, a direct connection is made.
	    	if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(strings[14], context.getPackageName())) {
	    		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(strings[19]);
	    		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    		if (null != networkInfo) {
	    			// Only a non-Wi-Fi network whose extra info equals one of three table strings
	    			// is routed through an HTTP proxy at host strings[15], port 80; every other
	    			// case connects directly.
	    			if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
	    				String extraInfo = networkInfo.getExtraInfo();
	    				if (null != extraInfo
	    						&& (extraInfo.equals(strings[16])
	    				    				|| extraInfo.equals(strings[18])
	    				    				|| extraInfo.equals(strings[17]))) {
	    					InetSocketAddress proxyAddress = new InetSocketAddress(strings[15], 80);
	    					Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
    						conn = (HttpURLConnection) address.openConnection(proxy);
	    				} else {
	    					conn = (HttpURLConnection) address.openConnection();
	    				}
	    			} else {
		    			conn = (HttpURLConnection) address.openConnection();
	    			}
	    		} else {
	    			conn = (HttpURLConnection) address.openConnection();
	    		}
	    	} else {
				conn = (HttpURLConnection) address.openConnection();
	    	}
		} catch (MalformedURLException e) {
			e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		
    	return conn;
    }
    
    /**
     * Standard HTTP status values, used both to classify responses and as return codes from
     * postJson.
     */
    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_PAGE_NOT_FOUND = 404;
    private static final int HTTP_NOT_ACCEPTABLE = 406;
    private static final int HTTP_TIMEOUT = 408;
    private static final int HTTP_CONFLICT = 409;
    private static final int HTTP_INTERNAL_ERROR = 500;
    private static final int HTTP_TOO_MANY_REQUESTS = 429;
    
    private static final int HTTP_OK = 200;
	private static final int HTTP_MULT_CHOICE = 300;
    
	/**
	 * postJson result codes. The positive ones reuse the HTTP status they stand for, such as 429
	 * and 404, so callers can compare them directly with statuses.
	 */
	private static final int HTTP_POST_OK = 200;
    private static final int HTTP_POST_NEED_NOT_TO_SEND = HTTP_TOO_MANY_REQUESTS;
    private static final int HTTP_POST_UPDATE_URL = HTTP_PAGE_NOT_FOUND;
    /**
     * Negative values cannot clash with any HTTP status, so callers can tell local failures apart
     * from server responses.
     */
    private static final int HTTP_POST_UNKNOWN = -5;
    private static final int HTTP_POST_FAIL = -4;
    private static final int HTTP_POST_NO_DATA = -2;
    private static final int HTTP_POST_DIGEST_FAIL = -3;
}
