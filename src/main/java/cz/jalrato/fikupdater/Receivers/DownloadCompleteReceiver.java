/*
 * Broadcast receiver whose onReceive the Android framework calls on the main thread with each
 * matching broadcast intent.
 */
package cz.jalrato.fikupdater.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    }
}
