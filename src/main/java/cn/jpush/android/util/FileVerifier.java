/*
 * Checks a file against an expected MD5 hex string by streaming the file through MessageDigest in
 * 8 KB chunks.
 */
package cn.jpush.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileVerifier {
    /**
     * 未给出MD5时通过，否则比较文件的MD5
     */
    public static boolean verify(String md5, File file) {
        // With no expected value the check passes without reading the file.
        if (StringUtils.isEmpty(md5)) {
            return true;
        }
        InputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            input = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            // Compares ignoring case, since bytesToString gives lowercase while the expected value
            // may be uppercase.
            return md5.equalsIgnoreCase(DeviceInfo.bytesToString(digest.digest()));
        } catch (IOException e) {
            // A missing or unreadable file fails the check instead of throwing.
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } finally {
            // Runs on every exit path, including the returns after the stream was opened.
            JsonCache.closeQuietly(input);
        }
    }
}
