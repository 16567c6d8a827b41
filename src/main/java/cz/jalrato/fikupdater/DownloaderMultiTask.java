/*
 * Fetches the marketplace catalogue as a JSON array. The URL comes from the system property
 * fik.marketplace.url, or a built-in default, plus an app_sdk query parameter set to the device's
 * SDK level. getJson uses OkHttp and returns null on any failure. getJsonOld uses
 * HttpURLConnection and throws instead. doInBackground runs getJson on the AsyncTask worker
 * thread.
 */
package cz.jalrato.fikupdater;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

import timber.log.Timber;

public class DownloaderMultiTask extends AsyncTask<Void, Void, JSONArray> {
    private static final String TAG = DownloaderMultiTask.class.getSimpleName();

    public static JSONArray getJsonOld() throws Exception {
        // On SDK 30 with no property set, the request goes to the default URL with "?app_sdk=30"
        // appended.
        URL url = new URL(System.getProperty("fik.marketplace.url", "https://updates.appmarket.example/marketplace.json") + "?app_sdk=" + Build.VERSION.SDK_INT);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx response counts as non-200: it is logged and its
        // error stream is read.
        con.setInstanceFollowRedirects(false);
        con.setRequestMethod("GET");
        con.connect();
        int status = con.getResponseCode();
        if (status != 200) {
            Timber.tag(TAG).e("Invalid status %d", status);
        }

        // Get the content stream for the transaction response
        InputStream content = null;
        if (status != 200) {
            // On a non-200 status the error body is still parsed. If it is not a JSON array, the
            // JSONArray constructor throws to the caller.
            content = con.getErrorStream();
        } else {
            content = con.getInputStream();
        }

        // Only an 8-character buffer; lines are rejoined with "\n" before parsing.
        BufferedReader bufferreader = new BufferedReader(new InputStreamReader(content, StandardCharsets.UTF_8), 8);
        StringBuilder buffer = new StringBuilder();
        String line;
        while ((line = bufferreader.readLine()) != null) {
            buffer.append(line).append("\n");
        }

        return new JSONArray(buffer.toString());
    }

    public static JSONArray getJson()  throws Exception {
        OkHttpClient client = RestClient.enableTls13OnPreLollipop(new OkHttpClient.Builder().followRedirects(true)).build();
        Request request = new Request.Builder().url(System.getProperty("fik.marketplace.url", "https://updates.appmarket.example/marketplace.json") + "?app_sdk=" + Build.VERSION.SDK_INT).build();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            // string() reads the whole body into memory and closes it.
            return new JSONArray(response.body().string());
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Error getting JSON %s", ex.getMessage());
        }
        return null;
    }

    /**
     * Failures come back as null, whether getJson handled them itself or this catch did.
     */
    public JSONArray doInBackground(Void... params) {
        try {
            return getJson();
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Error getting JSON %s", ex.getMessage());
            return null;
        }
    }
}
