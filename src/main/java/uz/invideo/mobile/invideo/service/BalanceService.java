/*
 * Warns the user when the account balance minus the cost from getAllcost is zero or below.
 * scheduleRepeat registers a daily periodic task and an immediate one-off task with
 * GcmNetworkManager, both running onRunTask. Each run loads the saved login, fetches the balance
 * asynchronously, and on a low result buildNotification posts a notification that opens
 * CameraListNewActivity. cancelRepeat removes only the periodic task.
 */
package uz.invideo.mobile.invideo.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uz.invideo.mobile.invideo.CameraListNewActivity;
import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.api.pojo.UserBalance;
import uz.invideo.mobile.invideo.utils.pref.AuthData;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;

public class BalanceService extends GcmTaskService {

    public static final String TAG = BalanceService.class.getCanonicalName();
    /**
     * The tags identify the tasks to GcmNetworkManager; because setUpdateCurrent is true,
     * scheduling again with the same tag replaces the existing task.
     */
    public static final String GCM_REPEAT_TAG = "repeat|[1440]";
    public static final String GCM_ONEOFF_TAG = "oneoff|[0]";

    @Override
    public int onRunTask(TaskParams taskParams) {

        PreferencesController controller = PreferencesController.getInstance(getApplicationContext());
        AuthData authData = controller.loadAuth();

        // Without saved auth there is no user id to query, so the run asks to be rescheduled.
        if(authData != null) {
            BasicAPI basicAPI = new IPEYEBasicService().createService(BasicAPI.class, true,true);
            Call<UserBalance> callGetBalance = basicAPI.getUserBalance(authData.getId());
            callGetBalance.enqueue(new Callback<UserBalance>() {
                @Override
                public void onResponse(Call<UserBalance> call, Response<UserBalance> response) {
                    if (response.isSuccessful()) {
                        UserBalance balance = response.body();
                        double currentBalance = balance.getBalanceInDouble();
                        double perDay = Double.valueOf(balance.getAllcost());

                        // Example: balance 5.0 and cost "5" give 0, which posts the warning; 10.0
                        // and "3" give 7, which does not.
                        if ((currentBalance - perDay) <= 0)
                            buildNotification(balance);
                    }
                }

                @Override
                public void onFailure(Call<UserBalance> call, Throwable t) {

                }
            });
            // Success is reported as soon as the request is enqueued, so a request that later
            // fails is not retried before the next scheduled run.
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        return GcmNetworkManager.RESULT_RESCHEDULE;
    }

    private void buildNotification(UserBalance balance) {
        Intent nIntent = new Intent(getApplicationContext(), CameraListNewActivity.class);
        nIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the UserBalance hash; FLAG_ONE_SHOT lets the PendingIntent
        // fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, balance.hashCode(), nIntent, PendingIntent.FLAG_ONE_SHOT);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.balance_info_title))
                .setContentText(getString(R.string.balance_info_warning))
                .setSubText(getString(R.string.balance_info_fill))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);
        // Id 0 is also used by the camera-event notifications, so whichever is posted last
        // replaces the other.
        notificationManager.notify(0, notificationBuilder.build());
    }

    public static void scheduleRepeat(Context context) {
        try {
            // The period is 86,400 seconds, one day; setPersisted keeps the task across reboots,
            // and the 30-second flex lets each run start up to 30 seconds before the period ends.
            PeriodicTask periodic = new PeriodicTask.Builder()
                    .setService(BalanceService.class)
                    .setPeriod(60*60*24)
                    .setFlex(30)
                    .setTag(GCM_REPEAT_TAG)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setRequiresCharging(false)
                    .build();
            GcmNetworkManager.getInstance(context).
                    schedule(periodic);
            Log.e(TAG, "Reapiting task scheduled");
        } catch (Exception e) {
            Log.e(TAG, "schedule failed");
            e.printStackTrace();
        }
        // A separate try lets the one-off task still be scheduled when scheduling the periodic
        // task throws.
        try {
            // The one-off task runs within 0 to 10 seconds once a network is connected, so the
            // first check does not wait a full day.
            OneoffTask oneoff = new OneoffTask.Builder()
                    .setService(BalanceService.class)
                    .setTag(GCM_ONEOFF_TAG)
                    .setExecutionWindow(0L, 10L)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(false)
                    .setUpdateCurrent(true)
                    .build();
            GcmNetworkManager.getInstance(context).schedule(oneoff);
            Log.v(TAG, "oneoff task scheduled");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void cancelRepeat(Context context) {
        // Only the periodic tag is cancelled; a one-off task already scheduled still runs.
        GcmNetworkManager.getInstance(context)
                .cancelTask(GCM_REPEAT_TAG, BalanceService.class);
    }
}
