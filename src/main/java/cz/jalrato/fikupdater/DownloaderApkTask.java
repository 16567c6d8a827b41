/*
 * Downloads an APK into the external cache directory as fik-tmp.apk and reports progress in
 * percent to a ProgressListener. Callers use downloadApkObservable, which wraps downloadApk in a
 * deferred Observable. Both download methods return the written file on success. On any exception
 * they log it and return null. downloadApkOld does the same with HttpURLConnection and reads the
 * size from the Content-Length header.
 */
package cz.jalrato.fikupdater;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;

import timber.log.Timber;

public class DownloaderApkTask {
    private static final String TAG = DownloaderApkTask.class.getSimpleName();

    private static File downloadApk(Context context, URL url, ProgressListener progressListener) {
        File cacheDir = context.getExternalCacheDir();
        // Redirects are followed, so a URL that answers with a redirect still reaches the file.
        OkHttpClient client = RestClient.enableTls13OnPreLollipop(new OkHttpClient.Builder().followRedirects(true)).build();
        Request request = new Request.Builder().url(url).build();
        try {
            Response response = client.newCall(request).execute();
            // A non-2xx status closes the response and throws. The catch below then logs it, and
            // the caller receives null.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            long fileSize;
            if (response.body() != null) {
                // OkHttp reports -1 when the length is unknown. The fileSize > 0 check below then
                // suppresses progress callbacks instead of dividing by a negative number.
                fileSize = response.body().contentLength();
            } else {
                fileSize = 4000000;
            }
            // A fixed name: each download truncates and overwrites the previous temporary APK.
            File outputFile = new File(cacheDir, "fik-tmp.apk");
            FileOutputStream outstr = new FileOutputStream(outputFile);

            // begin to download with progress indicator now
            long downloaded = 0;
            InputStream is = response.body().byteStream();
            byte[] buff = new byte[1024];
            int read;
            while ((read = is.read(buff)) != -1) {
                outstr.write(buff, 0, read);
                downloaded += read;
                if (fileSize > 0) {
                    // The cast to double avoids integer division, which would give 0 until the
                    // end. For example, 1,500,000 of 3,000,000 bytes gives 0.5 × 100 = 50.
                    progressListener.onProgress((int) Math.round((double) downloaded / fileSize * 100.0d));
                }
            }

            outstr.flush();
            outstr.close();
            is.close();
            return outputFile;
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Error getting JSON %s", ex.getMessage());
        }
        return null;
    }

    private static File downloadApkOld(Context context, URL url, final ProgressListener progressListener) {
        File cacheDir = context.getExternalCacheDir();
        try {
            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            uc.setRequestMethod("GET");

            uc.connect();
            // A fallback total, used only when no Content-Length header is found below.
            int fileSizeTotal = 5909257; // 6MB
            File outputFile = new File(cacheDir, "fik-tmp.apk");
            Timber.tag(TAG).d("Saving file to %s", outputFile);

            OutputStream output = new FileOutputStream(outputFile);
            Map<String, List<String>> headers = uc.getHeaderFields();
            for (String key : headers.keySet()) {
                Timber.tag(TAG).d("headers: %s", key);
                // HttpURLConnection stores the status line under a null key, so the null check
                // keeps equalsIgnoreCase from failing on it.
                if (key != null && key.equalsIgnoreCase("Content-Length")) {
                    Timber.tag(TAG).d("headers2: %s", key);
                    List<String> lsst = uc.getHeaderFields().get(key);
                    Timber.tag(TAG).d("lsst: %s", lsst);
                    String sLength = lsst.get(0);
                    Timber.tag(TAG).d("sLength: %s", sLength);
                    if (sLength != null) {
                        // A malformed length makes parseInt throw. The catch then logs it and
                        // returns null.
                        fileSizeTotal = Integer.parseInt(sLength);
                        Timber.tag(TAG).d("Detected file size: %s", fileSizeTotal);
                    }
                }
            }

            InputStream input = uc.getInputStream();

            // begin to download with progress indicator now
            int fileSizePartial = 0;
            byte[] dataBuffer = new byte[1024];
            int bytes_read;
            while ((bytes_read = input.read(dataBuffer)) != -1) {
                output.write(dataBuffer, 0, bytes_read);
                fileSizePartial += bytes_read;

                if (fileSizeTotal > 0) {
                    progressListener.onProgress((int) Math.round((double) fileSizePartial / fileSizeTotal * 100.0d));
                }
            }
            output.flush();
            output.close();
            input.close();
            return outputFile;

        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Error");
        }
        return null;
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public static Observable<File> downloadApkObservable(final Context context, final URL url, final ProgressListener progressListener) {
        // Nothing downloads until a subscriber subscribes, and the work runs on whatever scheduler
        // that subscriber picks.
        return Observable.fromCallable(() -> downloadApk(context, url, progressListener));
    }
}
