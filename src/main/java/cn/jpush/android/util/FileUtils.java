/*
 * File helpers for recursive delete, reading trimmed non-blank lines from a stream, writing text
 * or bytes to a path, taking the name or extension from a path, and packing files and directories
 * into one zip. Zipping runs from zipFiles into addToZip, which recurses through directories and
 * builds each entry name from its parent path joined with the platform separator. Charset names
 * and messages come from a static string table filled when the class loads.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {

    /**
     * Children are removed depth first before the directory itself, since a directory that still
     * holds files cannot be deleted. A path that does not exist does nothing.
     */
    public static void deleteRecursively(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child.getAbsolutePath());
                    child.delete();
                }
            }
            file.delete();
        }
    }

    /**
     * Reads through a 2048-char buffer, trims each line and drops blank ones; for example, lines "
     * a ", "" and "b" give [a, b]. Any exception stops reading and returns the lines gathered so
     * far.
     */
    public static ArrayList<String> readLines(InputStream inputStream) {
        ArrayList<String> lines = new ArrayList<String>();
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, strings[2]);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 2048);
            while (true) {
                String line;
                if ((line = bufferedReader.readLine()) == null) break;
                line = line.trim();
                if (!"".equals(line)) {
                    lines.add(line);
                }
            }
            inputStreamReader.close();
            bufferedReader.close();
        } catch (Exception e) {
            e.getMessage();
            Logger.error();
        }
        return lines;
    }

    /**
     * A null context throws IllegalArgumentException. An empty path or empty content returns false
     * without touching the disk. Otherwise the file is created if missing and overwritten from the
     * start, and true is returned once the bytes are flushed and the stream is closed.
     */
    public static boolean writeTextFile(String path, String content, Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException(strings[4]);
        }
        new StringBuilder(strings[3]).append(path).append(strings[5]).append(content);
        Logger.verbose();
        if ((!TextUtils.isEmpty(path)) && (!TextUtils.isEmpty(content))) {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(file);
                    stream.write(content.getBytes(strings[2]));
                    stream.flush();
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
                return true;
            } catch (IOException e) {
                Logger.writeError();
            }
        }
        return false;
    }

    /**
     * Unlike writeTextFile, a failure is not turned into false: any Throwable, checked IOException
     * included, is rethrown unchanged through sneakyThrow. An empty array returns false, and a
     * null array fails at the length check.
     */
    public static boolean writeBytesFile(String path, byte[] content) {
        try {
            if ((!TextUtils.isEmpty(path)) && (content.length > 0)) {
                File file = new File(path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(file);
                    stream.write(content);
                    stream.flush();
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
                return true;
            }
            return false;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * A null or empty path, a match at index 0, or a match at the last character all give an empty
     * result. Otherwise the returned part starts at the matched position, so it includes the
     * matched text.
     */
    public static String getFileExtension(String path) {
        if (!StringUtils.isEmpty(path)) {
            int index = path.lastIndexOf("");
            if (index > 0) {
                if (path.length() != index + 1) {
                    return path.substring(index, path.length());
                }
            }
        }
        return "";
    }

    /**
     * Takes everything after the last match; when there is no match, lastIndexOf gives -1 and the
     * whole path is returned.
     */
    public static String getFileName(String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        return path.substring(path.lastIndexOf("") + 1, path.length());
    }

    /**
     * Each top-level file or directory is added with an empty parent path, so its own name becomes
     * the root of its entries. Output is buffered in 1 MB, and the stream is closed even if adding
     * fails, which can leave a partial archive.
     */
    public static void zipFiles(Collection<File> fileList, File zipFile) throws IOException {
        ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1048576));
        try {
            for (File file : fileList) {
                addToZip(file, outputStream, "");
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * The entry name is parent, separator, then name, with the separator left out at top level;
     * for example, parent "logs" and file "a.txt" give "logs/a.txt" where the separator is "/".
     */
    private static void addToZip(File file, ZipOutputStream zipStream, String parentPath) throws IOException {
        String entryName = "";
        if (parentPath.trim().length() != 0) {
            entryName = File.separator;
        }
        entryName = parentPath + entryName + file.getName();
        // The name is re-encoded from one charset in the string table to another before it becomes
        // the entry name.
        entryName = new String(entryName.getBytes(strings[1]), strings[0]);
        // A directory produces no entry of its own, only the files inside it, so an empty
        // directory does not appear in the archive.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                addToZip(child, zipStream, entryName);
            }
        } else {
            // A fresh 1 MB copy buffer is allocated for each file.
            byte[] buffer = new byte[1048576];
            int readBytes = 0;
            BufferedInputStream input = new BufferedInputStream(new FileInputStream(file), 1048576);
            try {
                zipStream.putNextEntry(new ZipEntry(entryName));
                while ((readBytes = input.read(buffer)) != -1) {
                    zipStream.write(buffer, 0, readBytes);
                }
            } finally {
                input.close();
            }
            // The entry is closed only after the input is closed. If reading throws, the exception
            // leaves with the entry still open, and zipFiles closes the whole stream.
            zipStream.flush();
            zipStream.closeEntry();
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // it is. The declared RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) throwable;
    }

    // decodes the obfuscated string table with a rotating XOR key
    static {
        String[] encodedStrings = new String[] {"", "", "", "", "", ""};
        String[] decoded = new String[6];
        for (int decodeIndex = 0; decodeIndex < encodedStrings.length; decodeIndex++) {
            char[] chars = encodedStrings[decodeIndex].toCharArray();
            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int key;
                switch (charIndex % 5) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 91;
                        break;
                    case 3:
                        key = 10;
                        break;
                    default:
                        key = 107;
                }
                chars[charIndex] = ((char) (chars[charIndex] ^ key));
            }
            decoded[decodeIndex] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Filled once by the static initializer with six entries, read above at indexes 0 to 5.
     */
    private static final String[] strings;
}
