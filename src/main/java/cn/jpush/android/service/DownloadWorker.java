/*
 * Downloads one task's file over HTTP into a directory chosen by the task's kind, checking its
 * length and checksum, and reports the outcome to a DownloadListener. The constructor runs the
 * whole retry loop, calling download once per attempt and acting on the status code it returns.
 * Across attempts the Bundle maps each URL to the remote length learned on a fresh download, which
 * is what sends later attempts down the resume path. downloadedBytes and totalBytes are updated
 * while bytes are copied, and the ProgressHandler is built with this worker and receives its first
 * message two seconds after start. Every exit path that reaches the listener first removes the
 * handler's pending messages.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.AppDownloadTask;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.UrlDownloadTask;
import cn.jpush.android.util.DirectoryHelper;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.HttpHelper;
import cn.jpush.android.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * All work happens inside the constructor, which blocks its caller for the whole download,
 * including network I/O and 3-second sleeps, so it has to be created off the main thread.
 */
public final class DownloadWorker {
	ProgressHandler handler = null;
	/**
	 * Written by the copy loops after each chunk; it holds the running offset, so on a resumed
	 * download it includes bytes already on disk.
	 */
	long downloadedBytes = 0;
	long totalBytes = 0;
	/**
	 * Keyed by URL, holding the remote file length as a long; -1 (absent) means no fresh download
	 * has yet recorded a size.
	 */
	private Bundle bundle;
	/**
	 * Checked before each attempt and after each chunk read, so setting it stops a running copy at
	 * the next chunk boundary.
	 */
	public boolean cancelled = false;
	/**
	 * Shared by every worker; while it is false, each loop fails with code 1 before starting its
	 * next attempt.
	 */
	static public boolean running;
	private static final String[] stringTable;

	static {
		// obfuscated string table, decoded at class load
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		stringTable = decoded;
		// Set here so workers run by default until some code clears the flag.
		running = true;
	}

	/**
	 * XORs each character with one of five keys picked by its position modulo 5, so the same
	 * transform applied twice gives back the input; the result is interned.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 44;
				break;
			case 2:
				key = 31;
				break;
			case 3:
				key = 57;
				break;
			default:
				key = 71;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
	public DownloadWorker(Context context, DownloadTask task, Bundle bundle, DownloadListener listener, int maxretry) {
		Logger.verbose();
		cancelled = false;
		this.bundle = bundle;
		int retryTimes = 0;
		handler = 
          new ProgressHandler(this, context.getMainLooper(), listener);
          
		// Starts progress reporting two seconds in; every exit below clears the handler, so no
		// progress message arrives after the listener is told the outcome.
		handler.sendEmptyMessageDelayed(0, 2000);
        
		while (true) {
			if (!running) {
				Logger.info();
				handler.removeCallbacksAndMessages(null);
				cancelled = true;
				listener.onFailure(1);
				return;
			}
			if (cancelled) {
				Logger.info();
				handler.removeCallbacksAndMessages(null);
				listener.onFailure(1);
				return;
			}if (task.remainingTimes == 0) {
				Logger.warn();
				if (listener != null){
					cancelled = true;
					DownloadService.pendingTasks.remove(task);
					handler.removeCallbacksAndMessages(null);
					listener.onFailure(2);
				}
				return;
			}
			// retryTimes counts only status 2, a finished file that failed its length or checksum
			// check, so three such results end the loop regardless of the remaining budget.
			if (retryTimes >= 3) {
				break;
			}
			
			int status = download(context, listener, task);
			// Decremented after each attempt, including one where download has just reset the
			// budget, so a fresh 5 MB download that is retried continues from 11 - 1 = 10.
			task.remainingTimes--;
			switch(status) {
				case 0:
					
					new StringBuilder(stringTable[15]).append(task.remainingTimes);
					Logger.debug();
					try{
						Thread.sleep(3000);
					}catch(InterruptedException e){}
					break;
				// The bad file has already been deleted, so the next attempt starts fresh and gets
				// no sleep.
				case 2:
					new StringBuilder(stringTable[17]).append(task.remainingTimes);
					Logger.debug();
					retryTimes ++;
					break;
				// A network IOException; after the pause the bundle still holds the remote size,
				// so the next attempt resumes from the partial file.
				case -1:
					new StringBuilder(stringTable[16]).append(task.remainingTimes);
					Logger.debug();
					try{
						Thread.sleep(3000);
					}catch(InterruptedException e){}
					break;
				// download has already called onSuccess, so only the handler needs clearing here.
				case 1:
					Logger.debug();
					handler.removeCallbacksAndMessages(null);
					cancelled = true;
					return;
				case -3:
					cancelled = true;
					DownloadService.pendingTasks.remove(task);
					handler.removeCallbacksAndMessages(null);
					listener.onFailure(3);
					return;
				// Covers -2, which also results from cancelling mid-copy, because the copy loops
				// turn cancellation into a DownloadException and return -2, so a cancelled copy is
				// reported as failure 2, not 1.
				default:
					Logger.debug();
					cancelled = true;
					DownloadService.pendingTasks.remove(task);
					handler.removeCallbacksAndMessages(null);
					listener.onFailure(2);
					return;
			}
		}
		
		// Reached only through the break above, after three status-2 results.
		Logger.warn();
		if (listener != null){
			cancelled = true;
			DownloadService.pendingTasks.remove(task);
			handler.removeCallbacksAndMessages(null);
			listener.onFailure(2);
		}
	}
	
	/**
	 * @return status 0 retry; 1 downloaded or file already present; 2 bad file deleted, retry from the beginning; -1 network error, retry; -2 give up; -3 not found on server
	 */
	private int download(Context context, DownloadListener listener, DownloadTask task){
		String url = task.getUrl();
		
		
		String md5 = "";
		// A blank checksum becomes null and a present one is trimmed; for file tasks md5 keeps its
		// initial value.
		if (task.isAppTask()) {
			md5 = ((AppDownloadTask)task).checksum;
			if (md5 == null || "".equals(md5))
				md5 = null;
			else
				md5 = md5.trim();
		}else if(task.isUrlTask()){
			md5 = ((UrlDownloadTask)task).checksum;
			if (md5 == null || "".equals(md5))
				md5 = null;
			else
				md5 = md5.trim();
		}
		
		// App tasks go to the external base directory, URL tasks to the external cache directory
		// named by id alone, and file tasks to a per-id package subdirectory with the URL's
		// extension; any other kind leaves both paths empty and is rejected below.
		String dirPath = "", fileName = "";
		if (task.isAppTask()){
			dirPath = DirectoryHelper.getExternalBaseDir(context);
			fileName = task.id + stringTable[1];
		}	
		else if(task.isUrlTask()){
			dirPath = DirectoryHelper.getExternalCacheDir(context);
			fileName = task.id;
		}
		else if(task.isFileTask()){
			dirPath = DirectoryHelper.getPackageSubDir(context, task.id);
			fileName = task.id + FileUtils.getFileExtension(task.getUrl());
		}
		
		
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileName)) {
			
			new StringBuilder(stringTable[7]).append(url).append(stringTable[9]).append(dirPath).append(stringTable[6]).append(fileName);
			Logger.error();
			
			return -2;
		}
		
		new StringBuilder(stringTable[3]).append(url).append(stringTable[8]).append(dirPath).append(stringTable[4]).append(fileName);
		Logger.info();
		
		File dir = new File(dirPath);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		
		long remoteFileSize = bundle.getLong(url, -1);
		// Sizes the budget from the bundle value; with no entry this is getTryCount(-1), which
		// gives 11.
		if (task.remainingTimes == -1){
			Logger.debug();
			
			task.remainingTimes = getTryCount(remoteFileSize);
		}
		
		// Without a recorded size, a non-empty file on disk is either a finished earlier download
		// or junk, so the server's length and the checksum decide which; otherwise a fresh
		// download starts.
		if (remoteFileSize <= 0){
			File file = new File(dirPath, fileName);
			if (file.exists() && file.length() > 0) {
				if (file.length() > 0){
					// Passing -1 leaves out the offset header, so the server reports the full
					// length for comparison.
					HttpURLConnection conn = openConnection(url, -1);
					if (conn == null) {
						Logger.error();
						return -2;
					}
					
					try {
						conn.getInputStream();
						long length = getContentLength(conn);
						
						if (file.length() != length || !FileVerifier.verify(md5, file)){
							// wrong file, delete it
							new StringBuilder(stringTable[0]).append(file.length()).append(stringTable[5]).append(length);
							Logger.info();
							if (!file.delete()){
								Logger.error();
								return -2;
							}
							return 2;
						}else {
							// file already exists
							Logger.debug();
							// The true argument tells the listener the file was already present
							// and nothing was transferred.
							if (listener != null){
								listener.onSuccess(file.getAbsolutePath(), true);
							}
						}
					} catch (NumberFormatException e) {
						Logger.exception();
						return -2;
					} catch (ProtocolException e) {
						Logger.exception();
						return -2;
					} catch (IOException e) {
						Logger.networkError();
						return -1;
					} catch (DownloadException e) {
						Logger.downloadError();
						return -2;
					} finally {
						closeAll(null, null, null, null, conn);
					}
					
				}else{
					Logger.error();
					return -2;
				}
				
				
				return 1;
			}else{
				// fresh download
				Logger.verbose();
				
				HttpURLConnection conn = null;
				BufferedInputStream bufferedInputStream = null;
				FileOutputStream fileOutputStream = null;
				BufferedOutputStream bufferedOutputStream = null;
				InputStream networkStream = null;
				
				
				conn = openConnection(url, -1);
				if (conn == null) {
					Logger.error();
					return -2;
				}
				
				try {
					int statusCode = conn.getResponseCode();
					switch (statusCode) {
					case HttpURLConnection.HTTP_OK:
						
						// Recording the length before copying means an IOException mid-copy leaves
						// a bundle entry, so the next attempt takes the resume branch.
						long length = getContentLength(conn);
						bundle.putLong(url, length);
						
						// Replaces the budget with one based on the real size, so for example a 30
						// MiB file gets 3 * 10 * 1.1 = 33 attempts.
						task.remainingTimes = getTryCount(length);
						
						networkStream = conn.getInputStream();
						if (networkStream == null) {
							Logger.warn();
							return 0;
						}
						
						if (networkStream != null) {
							bufferedInputStream = new BufferedInputStream(networkStream);
							// The existing file is discarded first because this branch always
							// writes from byte zero.
							file.delete();
							file.createNewFile();
							fileOutputStream = new FileOutputStream(file);
							bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
							
							byte[] buf = new byte[1024];
							int bytesRead = 0;
							long downloadedSize = 0;
							while ((bytesRead = bufferedInputStream.read(buf)) != -1) {
								if(cancelled){
									Logger.warn();
									throw new DownloadException(stringTable[12]);
								}
								
								bufferedOutputStream.write(buf, 0, bytesRead);
								downloadedSize += bytesRead;
								
								downloadedBytes = downloadedSize;
								totalBytes = length;
							}
							
							bufferedOutputStream.flush();
							
							// Both the byte count and the checksum must match; on success the
							// bundle entry is removed so a later task for this URL starts fresh.
							if (file == null || file.length() != length || !FileVerifier.verify(md5, file)) {
								Logger.warn();
								if (!file.delete()){
									Logger.error();
									return -2;
								}
								return 2;
							}else{
								bundle.remove(url);
								if (listener != null){
									listener.onSuccess(file.getAbsolutePath(), false);
								}
							}
							
						}
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						new StringBuilder(stringTable[2]).append(url);
						Logger.debug();
						
						return -3;
					default:
						
						new StringBuilder(stringTable[10]).append(statusCode);
						Logger.warn();
						
						return -2;	
					}
				} catch (NumberFormatException e) {
					Logger.exception();
					return -2;
				} catch (ProtocolException e) {
					Logger.exception();
					return -2;
				} catch (IllegalStateException e) {
					Logger.exception();
					return -2;
				} catch (FileNotFoundException e) {
					Logger.exception();
					return -2;
				} catch (IOException e) {
					Logger.networkError();
					return -1;
				} catch (DownloadException e) {
					Logger.downloadError();
					return -2;
				}finally{
					try {
						if (networkStream != null)
							networkStream.close();
					} catch (IOException e) {
					}
					closeAll(null,bufferedInputStream,fileOutputStream,bufferedOutputStream,conn);
				}
				return 1;
				
			}
		}else{
			// resume download
			Logger.info();
			
			HttpURLConnection conn = null;
			File file = new File(dirPath, fileName);
			
			long downloadedSize = 0;
			
			// The file's current length becomes the offset to resume from; a missing file is
			// created empty and resumes from 0.
			if (file.exists()) {
				Logger.verbose();
				downloadedSize = file.length();
			} else {
				Logger.verbose();
				try {
					file.createNewFile();
				} catch (IOException e) {
					Logger.exception();
					return -2;
				}
			}
			
			
			
			
			new StringBuilder(stringTable[11]).append(downloadedSize);
			Logger.info();
			
			
			
			
			
			conn = openConnection(url, downloadedSize);
			if (conn == null) {
				Logger.error();
				return -2;
			}
			
			BufferedInputStream bufferedInputStream = null;
			FileOutputStream fileOutputStream = null;
			BufferedOutputStream bufferedOutputStream = null;
			InputStream networkStream = null;
			
			try {
				int statusCode = conn.getResponseCode();
				switch (statusCode) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL:
					long size = getContentLength(conn);
					// The response must carry exactly the missing bytes: with 1000 recorded, 400
					// on disk and 600 returned it continues, but a server that ignores the offset
					// and returns all 1000 gives 1400, so the partial file and entry are dropped
					// and the next attempt starts fresh.
					if ((downloadedSize + size) != remoteFileSize) {
						// size mismatch, restart
						Logger.error();
						
						// delete file and bundle entry
						bundle.remove(url);
						if (!file.delete())
							Logger.error();
						
						return 0;
					}
					networkStream = conn.getInputStream();
					if (networkStream == null) {
						Logger.warn();
						return 0;
					}
					if (networkStream != null) {
						bufferedInputStream = new BufferedInputStream(networkStream);
						// Opened in append mode so new bytes follow those already on disk.
						fileOutputStream = new FileOutputStream(file, true);
						bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
						
						
						
						byte[] buf = new byte[1024];
						int bytesRead = 0;
						while ((bytesRead = bufferedInputStream.read(buf)) != -1) {
							if(cancelled){
								Logger.warn();
								throw new DownloadException(stringTable[12]);
							}
							
							
							bufferedOutputStream.write(buf, 0, bytesRead);
							downloadedSize += bytesRead;
							
							downloadedBytes = downloadedSize;
							totalBytes = remoteFileSize;
						}
						bufferedOutputStream.flush();
						
						Logger.debug();
						
						// Compared with the recorded remote size rather than this response's
						// length, because the file now holds both parts.
						if (file == null || file.length() != remoteFileSize || !FileVerifier.verify(md5, file)) {
							Logger.warn();	
							if (!file.delete()){
								Logger.error();
								return -2;
							}
							return 2;
						}else{
							bundle.remove(url);
							if (listener != null){
								listener.onSuccess(file.getAbsolutePath(), false);
							}
						}
						
					}
					break;
				// The server rejected the requested offset, so the partial file and the size entry
				// are discarded and the next attempt is a fresh download.
				case 416:
					
					Logger.error();
					
					bundle.remove(url);
					if (!file.delete()){
						Logger.error();
					}
					return 0;
				case HttpURLConnection.HTTP_NOT_FOUND:
					
					new StringBuilder(stringTable[2]).append(url);
					Logger.debug();
					
					return -3;
				default:
					
					new StringBuilder(stringTable[10]).append(statusCode);
					Logger.warn();
					
					return -2;	
				}
			} catch (NumberFormatException e) {
				Logger.exception();
				return -2;
			} catch (ProtocolException e) {
				Logger.exception();
				return -2;
			} catch (IllegalStateException e) {
				Logger.exception();
				return -2;
			} catch (FileNotFoundException e) {
				Logger.exception();
				return -2;
			} catch (IOException e) {
				Logger.networkError();
				return -1;
			} catch (DownloadException e) {
				Logger.downloadError();
				return -2;
			}finally{
				try {
					if (networkStream != null)
						networkStream.close();
				} catch (IOException e) {
				}
				closeAll(null,bufferedInputStream,fileOutputStream,bufferedOutputStream,conn);
			}
			return 1;
		
		}
	}
	
	
	/**
	 * Closes the buffered output before its file stream so buffered bytes are written first; each
	 * close swallows its own IOException so a failure never skips the later closes or the
	 * disconnect.
	 */
	private static void closeAll(InputStream networkStream, 
			BufferedInputStream bufferedInputStream, 
			FileOutputStream fileOutputStream, 
			BufferedOutputStream bufferedOutputStream, 
			HttpURLConnection conn){
		
		if (bufferedOutputStream != null) {
			try {
				bufferedOutputStream.close();
			} catch (IOException e) {
			}
		}
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
			}
		}
		if (bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (IOException e) {
			}
		}
		
		if (networkStream != null) {
			try {
				networkStream.close();
			} catch (IOException e) {
			}
		}
		if (conn != null){
			conn.disconnect();
		}
	}
	
	
	/**
	 * On IOException the stack trace is printed and the result may be null, which every caller
	 * treats as -2.
	 */
	private static HttpURLConnection openConnection(String url, long startPosition){
		HttpURLConnection conn = null;
		try {
			URL address = new URL(url);
			
			conn = (HttpURLConnection) address.openConnection();
			conn.setRequestProperty(stringTable[21], stringTable[19]);
			// A header built from the offset is added only for startPosition >= 0; the fresh and
			// existence-check paths pass -1, while resume passes the file length, even 0.
			if (startPosition >= 0){
				conn.setRequestProperty(stringTable[18], new StringBuilder(stringTable[20]).append(startPosition).append("").toString());
			}
			HttpHelper.configureConnection(conn, false);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * A missing or non-numeric header makes Long.valueOf throw NumberFormatException, and a value
	 * of zero or less throws DownloadException; callers map both to -2.
	 */
	private static long getContentLength(HttpURLConnection conn) throws DownloadException{
		String contentLength = conn.getHeaderField(stringTable[13]);
		long length = Long.valueOf(contentLength);
		if (length <= 0) {
			throw new DownloadException(stringTable[14]);
		}else{
			return length;
		}
	}
	
	private static int getTryCount(long length){
		int tryCount;
		long div = 1024 * 1024 * 10;
		// Integer division by 10 MiB (10485760 bytes), so 25 MiB gives 2 and anything under 10
		// MiB, including -1, gives 0.
		long sizeUnits = length / div;
		if(sizeUnits < 1L){  
			tryCount = 10;  
        }else if(sizeUnits > 5L){  
        	tryCount = 50;  
        }else{
        	tryCount = (int)(10 * sizeUnits);
        }
  	  
    	// The compound assignment multiplies as a double and then truncates back to int: 10
    	// becomes 11, 20 becomes 22 and the cap of 50 becomes 55.
    	tryCount *= 1.1;
    	
    	return tryCount;
	}
	
	/**
	 * Returns true only for 2 and 3; of the codes the constructor passes to onFailure, 2 and 3
	 * would count as retryable here and 1 would not.
	 */
	static public boolean isRetryable(int state){
		switch(state){
		case 2:
		case 3:
			return true;
		default:
			return false;
		}
	}
}
