/*
 * Sends every Timber log call at INFO level or above to a monthly text file in the app's external
 * "Logs" directory. The application plants the tree at startup. FileLoggingTree opens one
 * appending writer in its constructor. It passes each accepted entry to a single-thread executor,
 * so lines are written and flushed in the order they were logged, away from the caller's thread.
 * If the directory is missing or read-only, or the file cannot be opened, the writer stays null
 * and every log call is dropped.
 */
package cz.jalrato.fikupdater;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class App extends MultiDexApplication {
    public void onCreate() {
        super.onCreate();
        initLoggingTree(this, false);
    }

    public static void initLoggingTree(Context context, boolean enableFabric) {
        // All trees are removed before planting, so calling this again replaces the file tree
        // instead of adding a second one that would write each line twice.
        Timber.uprootAll();
        Timber.plant(new FileLoggingTree(context, Log.INFO));
    }

    public static class FileLoggingTree extends Timber.Tree {
        /**
         * The log file name uses only year and month, giving names like app.YYYY-MM.log. The month
         * is read once, when the tree is built, so a long-running process keeps writing to the
         * month in which it started.
         */
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
        SimpleDateFormat dfDet = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        private final ExecutorService executor;
        private BufferedWriter mFileWriter;
        private final int minPriority;

        public FileLoggingTree(Context context, int minPriority) {
            this.minPriority = minPriority;
            // With one worker thread, entries keep their order. It is also the only thread that
            // touches mFileWriter and dfDet, which matters because SimpleDateFormat is not safe to
            // share between threads.
            this.executor = Executors.newSingleThreadExecutor();
            File logsDir = context.getExternalFilesDir("Logs");

            File logFile = new File(logsDir, String.format("app.%s.log", df.format(new Date())));

            // getExternalFilesDir returns null when external storage is unavailable; in that case
            // the null writer makes log() skip everything.
            if (logsDir == null || !logsDir.canWrite()) {
                this.mFileWriter = null;
            } else {
                try {
                    // Append mode, so restarts within the same month add to the existing file
                    // rather than truncating it.
                    this.mFileWriter = new BufferedWriter(new FileWriter(logFile, true));
                } catch (IOException e) {
                }
            }
        }

        protected void log(final int priority, final String tag, final String message, final Throwable t) {
            // Log.INFO is 4, so DEBUG (3) and VERBOSE (2) are filtered out here, while WARN (5),
            // ERROR (6) and ASSERT (7) pass.
            if (this.mFileWriter != null && this.executor != null && priority >= this.minPriority) {
                this.executor.submit(new Runnable() {
                    public void run() {
                        try {
                            // Each entry becomes one line of the form "timestamp > [I] tag:
                            // message". A throwable's toString is appended straight after the
                            // message, with no separator.
                            mFileWriter.append(dfDet.format(new Date()));
                            mFileWriter.append(" > ");
                            switch (priority) {
                                case Log.INFO:
                                    mFileWriter.append("[I] ");
                                    break;
                                case Log.WARN:
                                    mFileWriter.append("[W] ");
                                    break;
                                case Log.DEBUG:
                                    mFileWriter.append("[D] ");
                                    break;
                                case Log.ERROR:
                                    mFileWriter.append("[E] ");
                                    break;
                                case Log.VERBOSE:
                                    mFileWriter.append("[V] ");
                                    break;
                                case Log.ASSERT:
                                    mFileWriter.append("[A] ");
                                    break;
                                default:
                                    break;
                            }
                            if (tag != null) {
                                mFileWriter.append(tag);
                            }
                            mFileWriter.append(": ");
                            mFileWriter.append(message);
                            if (t != null) {
                                mFileWriter.append(t.toString());
                            }
                            mFileWriter.append("\n");
                            // Flushing after every entry puts each line on disk right away, so it
                            // is not lost if the process dies with text still in the buffer.
                            mFileWriter.flush();
                        } catch (IOException e) {
                            // A write failure drops only this entry; later entries still try the
                            // same writer.
                            return;
                        }
                    }
                });
            }
        }
    }
}
