/*
 * Checks the app's file logging: after Timber calls at debug, info and error level, the current
 * month's log file in the external Logs directory should hold only the info and error lines, each
 * with a millisecond timestamp, a level letter, the tag and the message.
 */
package cz.jalrato.fikupdater;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void logsInfoAndAboveToTheMonthsFile() throws Exception {
        Timber.tag("Test").d("not logged");
        Timber.tag("Test").i("logged %d", 1);
        Timber.tag("Test").e("failed");
        final File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Logs"),
                "app." + new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(new Date()) + ".log");
        // The file may be written after the calls return, so the test waits until the error line
        // appears.
        TestServer.waitFor(() -> log.length() > 0 && new String(readAll(log)).contains("failed"));
        final String[] lines = new String(readAll(log)).split("\n");
        // Exactly two lines means the debug call was not written.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} > \\[I\\] Test: logged 1"));
        assertTrue(lines[1], lines[1].endsWith(" > [E] Test: failed"));
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
