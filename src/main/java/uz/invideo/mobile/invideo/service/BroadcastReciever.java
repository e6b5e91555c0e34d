/*
 * Starts BackgroundService for every broadcast it receives, logging the requestCode extra, or -1
 * when the intent has none.
 */
package uz.invideo.mobile.invideo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Broadcast", "request" + intent.getIntExtra("requestCode", -1));
        context.startService(new Intent(context, BackgroundService.class));
    }
}
