/*
 * Resolves and creates the SDK's working directories, preferring external storage and falling back
 * to the app's private files directory. getOrCreateDirName picks a per-install directory name
 * once, keeps it in default SharedPreferences and reuses it afterwards. getExternalBaseDir and
 * getExternalCacheDir build paths from the storage root, that name and a fixed suffix, and call
 * ensureDirectories when their target is missing. getPackageSubDir builds a per-package path on
 * external storage; without external storage it trims the private root and returns a subdirectory
 * there. The static initializer prepares stringTable and rootPath before any method runs.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DirectoryHelper {
    /**
     * Wrapped in File.separator on both sides, so it can sit between getFilesDir() and a
     * subdirectory name without adding separators.
     */
    public static final String rootPath;
    /**
     * Seven strings. Slot 2 is the preference key for the directory name and slot 3 is the parent
     * prefix. Slots 5 and 6 are the suffixes for the base and download directories, slot 4 is the
     * cleanStaleFiles pattern, and slots 0 and 1 prefix log text.
     */
    private static final String[] stringTable;

    static {
        String[] decoded = new String[7];
        String text = "";
        int index = -1;
        decode:
        while (true) {
            char[] chars = text.toCharArray();
            for(int i = 0, size = chars.length; i < size; ++i) {
                char key = 0;
                // Character i uses key i % 5 from the cycle 91, 120, 85, 40, 8.
                switch (i % 5) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 85;
                        break;
                    case 3:
                        key = 40;
                        break;
                    default:
                        key = 8;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }

            text = new String(chars).intern();
            // index starts at -1, so the default branch fills slot 0 first. Case 5 fills slot 6
            // and exits, giving seven entries.
            switch (index) {
                case 0:
                    decoded[1] = text;
                    text = "";
                    index = 1;
                    break;
                case 1:
                    decoded[2] = text;
                    text = "";
                    index = 2;
                    break;
                case 2:
                    decoded[3] = text;
                    text = "";
                    index = 3;
                    break;
                case 3:
                    decoded[4] = text;
                    text = "";
                    index = 4;
                    break;
                case 4:
                    decoded[5] = text;
                    text = "";
                    index = 5;
                    break;
                case 5:
                    decoded[6] = text;
                    break decode;
                default:
                    decoded[0] = text;
                    text = "";
                    index = 0;
                    break;
            }
        }
        stringTable = decoded;

        // The root name goes through the same five-key transform as the table entries.
        char[] rootNameArray = "".toCharArray();
        for(int i = 0, size = rootNameArray.length; i < size; ++i) {
            char key = 0;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 8;
                    break;
            }
            rootNameArray[i] = (char) (rootNameArray[i] ^ key);
        }
        rootPath = new StringBuilder().append(File.separator).append(new String(rootNameArray).intern()).append(File.separator).toString();
    }

    /**
     * Creates four directories under external storage: the named directory, its base and download
     * subdirectories, and one named after the package. Existing directories are left alone. Any
     * exception is printed and swallowed, so callers still return their path strings.
     */
    private static void ensureDirectories(Context context) {
        try {
            if (DeviceInfo.hasExternalStorage()) {
                String dirName = getOrCreateDirName(context);
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                File cacheDir = new File(sdcardPath + dirName);
                if (!cacheDir.isDirectory()) {
                    cacheDir.mkdirs();
                }
                File baseDir = new File(sdcardPath + dirName + stringTable[5]);
                if (!baseDir.isDirectory()) {
                    baseDir.mkdirs();
                }
                File downloadDir = new File(sdcardPath + dirName + stringTable[6]);
                if (!downloadDir.isDirectory()) {
                    downloadDir.mkdirs();
                }

                File tempDir = new File(sdcardPath + dirName + File.separator + context.getPackageName());
                if (!tempDir.isDirectory()) {
                    tempDir.mkdirs();
                }

            } else {
                Logger.error();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates every missing level with mkdirs. Returns getFilesDir() followed by rootPath and
     * subDir, with no trailing separator, even if creation failed.
     */
    private static String getFilesSubDir(Context context, String subDir) {
        String baseFilesDir = context.getFilesDir() + rootPath + subDir;
        try {
            File baseFilesFile = new File(baseFilesDir);
            if (!baseFilesFile.exists()) {
                baseFilesFile.mkdirs();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseFilesDir + "";
    }

    /**
     * Uses mkdir, so only the last level is created. The path is getFilesDir() with dir appended
     * directly, so dir must begin with a separator to land inside the files directory.
     */
    public static String getOrCreateFilesDir(Context context, String dir) {
        String baseFilesDir = context.getFilesDir() + "" + dir;
        try {
            File cacheDirFile = new File(baseFilesDir);
            if (!cacheDirFile.exists()) {
                cacheDirFile.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseFilesDir + "";
    }

    /**
     * Returns the stored name when one exists. Otherwise it picks a name and stores it, so later
     * calls and later launches share it. Names created here start with the slot 3 prefix.
     */
    private static String getOrCreateDirName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String dirName = preferences.getString(stringTable[2], "");

        if (TextUtils.isEmpty(dirName)) {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + stringTable[3];

            dirName = null;
            File parentDir = new File(sdcardPath);
            try {
                if (parentDir.exists()) {

                    List<String> dirNames = new ArrayList<String>();

                    // If the parent is not a directory, listFiles returns null, and the resulting
                    // exception leads to the random-name branch below.
                    for (File file : parentDir.listFiles()) {
                        if (file.isDirectory()) {
                            dirNames.add(file.getName());
                            new StringBuilder(stringTable[1]).append(file.getName());
                            Logger.verbose();
                        }
                    }

                    int size = dirNames.size();

                    // Picks index size / 2 from a listing whose order File.listFiles does not
                    // guarantee. For example, five directories give index 2.
                    if (size > 0) {
                        // reuse the middle one of the existing directories
                        dirName = dirNames.get(size / 2);
                        dirName = stringTable[3] + dirName;
                    } else {
                        // Uses the first five characters of a random UUID, which are hex digits
                        // such as 3f2a9.
                        dirName = stringTable[3] + UUID.randomUUID().toString().substring(0, 5);
                    }
                } else {

                    parentDir.mkdirs();
                    dirName = stringTable[3] + UUID.randomUUID().toString().substring(0, 5);
                }

            } catch (Exception e) {
                e.printStackTrace();
                dirName = stringTable[3] + UUID.randomUUID().toString().substring(0, 5);
            }

            new StringBuilder(stringTable[0]).append(dirName);
            Logger.info();

            // commit() persists the name before returning, so any caller reading afterwards gets
            // the same name.
            preferences.edit().putString(stringTable[2], dirName).commit();

        }

        return dirName;
    }

    /**
     * Returns an empty string without external storage. Otherwise it returns the base path with a
     * trailing separator, creating the directories only when that base is missing.
     */
    public static String getExternalBaseDir(Context context) {

        if (DeviceInfo.hasExternalStorage()) {
            String sdcardPath = appendSeparator(Environment.getExternalStorageDirectory().getAbsolutePath());
            String dirName = getOrCreateDirName(context);
            String baseDir = sdcardPath + dirName + stringTable[5];

            File baseDirFile = new File(baseDir);

            if (!baseDirFile.isDirectory()) {
                ensureDirectories(context);
            }

            return baseDir + File.separator;
        } else {
            return "";
        }
    }

    /**
     * Adds a separator unless the last separator is at index 0. For example, /mnt/sdcard has its
     * last separator at 4 and becomes /mnt/sdcard/, while /sdcard has it at 0 and is returned
     * unchanged.
     */
    private static String appendSeparator(String path) {

        if (TextUtils.isEmpty(path)) {
            return "";
        } else {
            if (path.lastIndexOf(File.separator) != 0) {
                return path + File.separator;
            } else {
                return path;
            }
        }
    }

    /**
     * Works like getExternalBaseDir but uses the slot 6 suffix and returns the path without a
     * trailing separator.
     */
    public static String getExternalCacheDir(Context context) {

        if (DeviceInfo.hasExternalStorage()) {

            String sdcardPath = appendSeparator(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
            String dirName = getOrCreateDirName(context);
            String baseDir = sdcardPath + dirName + stringTable[6];

            File baseDirFile = new File(baseDir);

            if (!baseDirFile.isDirectory()) {
                ensureDirectories(context);
            }

            return baseDir + "";

        } else {
            return "";
        }
    }

    /**
     * With external storage, creates and returns the storage root plus the slot 3 prefix, package
     * name and subDir, ending in a separator. Any exception returns an empty string.
     */
    public static String getPackageSubDir(Context context, String subDir) {
        try {
            if (DeviceInfo.hasExternalStorage()) {
                String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String packageSubDir = sdcardPath + stringTable[3]
                        + context.getPackageName() + File.separator + subDir
                        + File.separator;

                File packageSubDirFile = new File(packageSubDir);

                if (!packageSubDirFile.exists()) {
                    packageSubDirFile.mkdirs();
                }

                return packageSubDir;
            } else {

                String baseFilesDir = context.getFilesDir() + rootPath;
                File baseFilesFile = new File(baseFilesDir);
                if (baseFilesFile.exists() && baseFilesFile.isDirectory()) {
                    File[] files = baseFilesFile.listFiles();
                    // The threshold is more than 10, so 11 entries trigger one deletion and 10 do
                    // not.
                    if (files.length > 10) {
                        // Only the last element after sorting is removed, so at most one entry
                        // goes per call. Which one depends on FileTimeComparator's ordering.
                        Arrays.sort(files, new FileTimeComparator());
                        deleteRecursively(files[files.length - 1]);
                    }
                }
                return getFilesSubDir(context, subDir);

            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deletes children depth first, then the directory itself. The result reflects only that final
     * delete, so a child that could not be removed makes it return false. A missing path returns
     * false, and a plain file is deleted directly.
     */
    private static boolean deleteRecursively(File dir) {
        try {
            if (!dir.exists()) {
                return false;
            }

            if (dir.isFile()) {
                return dir.delete();
            }

            for (String fileName : dir.list()) {
                File child = new File(dir, fileName);

                if (child.isDirectory()) {
                    deleteRecursively(child);
                    continue;
                }

                child.delete();
            }

            return dir.delete();

        } catch (Exception e) {
            Logger.error();

            return false;
        }

    }

    /**
     * Deletes each top-level entry of the private files directory whose whole name matches the
     * slot 4 pattern. matches() needs a full match, not a substring. A null listing throws, and
     * the exception is printed and swallowed.
     */
    public static void cleanStaleFiles(Context context) {
        try {
            File[] files = context.getFilesDir().listFiles();
            for (File file : files) {
                String name = file.getName();
                if ((!TextUtils.isEmpty(name)) &&
                        Pattern.compile(stringTable[4]).matcher(name).matches()) {
                    FileUtils.deleteRecursively(file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
