/*
 * Tests directory and file helpers and package queries. DirectoryHelper returns "" for external
 * directories until storage is mounted, and paths under external storage after that. Package sub
 * directories fall back to the files dir, where the oldest is deleted once too many exist.
 * FileUtils writes and deletes files and refuses bad input. PackageUtils lists requested
 * permissions and installed apps, with or without system apps.
 */
package cn.jpush.android.util;

import static cn.jpush.android.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Test
    public void externalDirectoriesAreMadeOnlyWithStorage() {
        // Robolectric's default storage state is not mounted, so both external directories come
        // back empty.
        assertEquals("", DirectoryHelper.getExternalBaseDir(app()));
        assertEquals("", DirectoryHelper.getExternalCacheDir(app()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertTrue(DirectoryHelper.getExternalBaseDir(app()).startsWith(storage));
        assertTrue(DirectoryHelper.getExternalCacheDir(app()).startsWith(storage));
        // getPackageSubDir also creates the directory, not just its path.
        assertTrue(new File(DirectoryHelper.getPackageSubDir(app(), "msg1")).isDirectory());
    }

    // Without external storage the sub directories live under the files dir, at most ten of
    // them: past that the oldest is deleted.
    @Test
    public void packageSubDirsWithoutStorageDropTheOldest() {
        File oldest = new File(DirectoryHelper.getPackageSubDir(app(), "old"));
        assertTrue(oldest.isDirectory());
        assertTrue(oldest.getPath().startsWith(app().getFilesDir().getPath()));
        // Backdating "old" to 1000 ms makes it clearly the oldest directory.
        oldest.setLastModified(1000L);
        for (int i = 0; i < 10; i++) {
            DirectoryHelper.getPackageSubDir(app(), "dir" + i);
        }
        // After "old" and dir0 to dir9, eleven directories exist and "old" survives. Only the next
        // call removes it.
        assertTrue(oldest.exists());
        DirectoryHelper.getPackageSubDir(app(), "newest");
        assertFalse(oldest.exists());
    }

    @Test
    public void fileHelpersWriteAndDelete() throws Exception {
        File dir = new File(app().getFilesDir(), "tree/sub");
        assertTrue(dir.mkdirs());
        String path = new File(dir, "data.bin").getPath();
        assertTrue(FileUtils.writeBytesFile(path, new byte[] { 1, 2, 3 }));
        byte[] read = new byte[3];
        FileInputStream in = new FileInputStream(path);
        assertEquals(3, in.read(read));
        in.close();
        assertArrayEquals(new byte[] { 1, 2, 3 }, read);
        // An empty path gives false rather than an exception.
        assertFalse(FileUtils.writeBytesFile("", new byte[] { 1 }));

        // The whole tree is removed, including the sub directory and the file in it.
        FileUtils.deleteRecursively(new File(app().getFilesDir(), "tree").getPath());
        assertFalse(new File(app().getFilesDir(), "tree").exists());

        try {
            // A null context is refused with IllegalArgumentException.
            FileUtils.writeTextFile(path, "text", null);
            fail("a null context is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void packageInfoListsPermissionsAndApps() {
        String[] permissions = PackageUtils.getRequestedPermissions(app());
        assertTrue(java.util.Arrays.asList(permissions).contains(android.Manifest.permission.INTERNET));

        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        // FLAG_SYSTEM marks the installed package as a system app.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app().getPackageManager()).installPackage(system);

        // With false, system apps are left out. With true, the system package is listed as well.
        List<String> userApps = packageNames(PackageUtils.getInstalledApps(app(), false));
        assertTrue(userApps.contains(app().getPackageName()));
        assertFalse(userApps.contains(system.packageName));
        assertTrue(packageNames(PackageUtils.getInstalledApps(app(), true)).contains(system.packageName));
    }

    /**
     * Reduces AppInfo entries to their package names so membership can be checked.
     */
    private static List<String> packageNames(ArrayList<AppInfo> apps) {
        List<String> names = new ArrayList<String>();
        for (AppInfo info : apps) {
            names.add(info.packageName);
        }
        return names;
    }
}
