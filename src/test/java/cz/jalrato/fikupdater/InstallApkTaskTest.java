/*
 * Runs InstallApkTask on a minimal zip that holds only an AndroidManifest.xml entry and expects
 * true, with the task's log opening on the disabled-permission message and ending on exit status
 * 0. Then it overwrites the file with text that is not a zip and expects false.
 */
package cz.jalrato.fikupdater;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// pm is the stand-in in stubs/, which the build puts on the PATH
@RunWith(RobolectricTestRunner.class)
public class InstallApkTaskTest {
    @Test
    public void installsTheApkThroughPm() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File apk = new File(app.getExternalCacheDir(), "fik-tmp.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        // get() blocks until the task's background work has produced its Boolean result.
        assertTrue(new InstallApkTask(app).execute(apk).get());
        final List<String> log = ShadowLog.getLogsForTag("InstallApkTask").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals("Install Package Permissions is Disabled", log.get(0));
        assertEquals("Executing result=0", log.get(log.size() - 1));
        Files.write(apk.toPath(), "not an apk".getBytes());
        assertFalse(new InstallApkTask(app).execute(apk).get());
    }
}
