/*
 * Starts FikUpdateService on every broadcast it receives, without reading anything from the
 * received intent.
 */
package cz.jalrato.fikupdater.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.jalrato.fikupdater.FikUpdateService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, FikUpdateService.class));
    }
}
