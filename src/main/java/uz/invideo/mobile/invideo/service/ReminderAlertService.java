/*
 * Runs the same camera-event check as BackgroundService, but as a GcmTaskService that
 * GcmNetworkManager runs every five minutes. scheduleRepeat registers that periodic task plus an
 * immediate one-off task. Each onRunTask reads the stored PushModel rows, and checkAlerts sends
 * one asynchronous alarm request per camera covering the last 300 seconds. Each response is parsed
 * into a timestamp-to-status map; parseAlertsMap pairs the sorted timestamps into Alerts, and
 * buildNotification posts one that opens CameraView. The devcode, name and alerts fields are
 * shared by these steps and rewritten by every response.
 */
package uz.invideo.mobile.invideo.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import io.realm.RealmResults;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uz.invideo.mobile.invideo.CameraView;
import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.api.pojo.Alert;
import uz.invideo.mobile.invideo.api.pojo.AlertList;
import uz.invideo.mobile.invideo.api.pojo.CameraInfo;
import uz.invideo.mobile.invideo.utils.db.AlertDB;
import uz.invideo.mobile.invideo.utils.db.PushModel;

public class ReminderAlertService extends GcmTaskService {

    private static final String TAG = ReminderAlertService.class.getCanonicalName();
    /**
     * These tags are what scheduleRepeat and cancelRepeat use to find the tasks; with
     * setUpdateCurrent, a new schedule under the same tag replaces the old one.
     */
    private static final String GCM_ALERTS_REPEAT_TAG = "repeat_al|[300]";
    private static final String GCM_ALERTS_ONEOFF_TAG = "oneoff_al|[0]";
    private String devcode;
    /**
     * Each response with a long enough body replaces this list, so it only holds the Alerts of the
     * response being parsed.
     */
    private AlertList alerts;
    private String name;

    @Override
    public int onRunTask(TaskParams taskParams) {
        AlertDB alertDB = new AlertDB(getApplicationContext());
        // This local list shadows the alerts field and holds the stored cameras.
        RealmResults<PushModel> alerts = alertDB.findAll();
        if(alerts != null) {
            checkAlerts(alerts);
            // Success is returned once the requests are enqueued; their outcome does not change
            // the task result.
            return GcmNetworkManager.RESULT_SUCCESS;
        }

        // A null result from findAll asks GcmNetworkManager to run the task again later.
        return GcmNetworkManager.RESULT_RESCHEDULE;

    }

    public static void scheduleRepeat(Context context) {
        try {
            PeriodicTask periodic = new PeriodicTask.Builder()
                    .setService(ReminderAlertService.class)
                    .setPeriod(5 * 60)
                    .setFlex(30)
                    .setTag(GCM_ALERTS_REPEAT_TAG)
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
        // A separate try lets the one-off task still be scheduled when the periodic one fails.
        try {
            // The one-off task runs within 0 to 10 seconds once a network is connected, giving a
            // first check right after scheduling.
            OneoffTask oneoff = new OneoffTask.Builder()
                    .setService(ReminderAlertService.class)
                    .setTag(GCM_ALERTS_ONEOFF_TAG)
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
        // Only the periodic task is cancelled; a pending one-off task still runs.
        GcmNetworkManager.getInstance(context)
                .cancelTask(GCM_ALERTS_REPEAT_TAG, ReminderAlertService.class);
    }

    private void checkAlerts(RealmResults<PushModel> alerts) {
        for(PushModel model : alerts) {
            getAlert(model.getDevcode(), model.getCameraName());
        }
    }

    private void getAlert(final String devcode, final String name) {
        Calendar calendar = Calendar.getInstance();
        // Kept in fields because parseAlertsMap and buildNotification read them. Each call
        // overwrites them, so each response sets them back to its own camera.
        this.devcode = devcode;
        this.name = name;
        // At a current time of 1,700,000,300,000 ms, start is 1,700,000,000 and end is
        // 1,700,000,300, in seconds.
        long start_time = (calendar.getTimeInMillis()/1000)-(60*5);
        long end_time = calendar.getTimeInMillis()/1000;
        BasicAPI basicAPI = new IPEYEBasicService().createServiceNewApi(BasicAPI.class, false, true);
        Call<String> callGetAlert = basicAPI.getAlarmRange(devcode, start_time, end_time);
        // Requests run asynchronously, so all cameras' requests are sent before any response is
        // handled.
        callGetAlert.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                ReminderAlertService.this.devcode = devcode;
                ReminderAlertService.this.name = name;
                try {
                    String data = response.body();
                    // Bodies of 50 characters or fewer are skipped without parsing, so they never
                    // produce a notification.
                    if (data != null && data.length() > 50) {
                        JSONObject jsonObject = new JSONObject(data);
                        alerts = new AlertList(jsonObject.getInt("code"));
                        if (jsonObject.getInt("code") == 200) {
                            HashMap<String, String> rawResponse = new HashMap<String, String>();

                            JSONObject messageObj = jsonObject.getJSONObject("message");
                            String time_stamp;
                            Iterator<?> keys = messageObj.keys();

                            while( keys.hasNext() ) {
                                time_stamp = (String)keys.next();
                                String status = messageObj.getString(time_stamp);
                                // Each "message" value is JSON text of its own; only its "s" field
                                // is stored, keyed by the timestamp.
                                rawResponse.put(time_stamp, new JSONObject(status).get("s").toString());
                            }

                            parseAlertsMap(rawResponse);

                        }
                    }
                } catch (JSONException e) {
                    // A parse failure only prints the trace and leaves that camera without a
                    // notification.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    private void parseAlertsMap(HashMap<String, String> rawResponse) {
        // Sorting is by string, which equals numeric order only when every timestamp has the same
        // digit count.
        TreeMap<String, String> treeMap = new TreeMap<String, String>(rawResponse);
        Map.Entry<String, String> first = treeMap.firstEntry();
        // A "0" status on the earliest key is removed so that the next key opens the first pair;
        // for example {100:"0", 160:"1", 220:"0"} keeps 160 and 220.
        if (first.getValue().equals("0")) {
            String key = treeMap.firstKey();
            treeMap.remove(key);
        }

        // Consecutive keys form start and end pairs regardless of their status values, and an
        // unmatched final key is skipped; keys 160, 220, 280 give one Alert and drop 280.
        Iterator<String> iterator = treeMap.keySet().iterator();
        while (iterator.hasNext()) {
            String action_time = iterator.next();
            if (!iterator.hasNext()) {
                break;
            }
            String end_time = iterator.next();
            // Seconds are multiplied by 1000, so key 160 becomes 160000 ms.
            alerts.addAlert(new Alert(this.devcode, Long.parseLong(action_time) * 1000, Long.parseLong(end_time)*1000));
        }

        if (alerts.getAlerts().size() > 0) {
            buildNotification(this.devcode, this.name);
        }
    }

    private void buildNotification(String devcode, String name) {
        Intent intent = new Intent(getApplicationContext(), CameraView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.removeExtra("camera_object");
        CameraInfo cameraInfo = new CameraInfo(devcode, name);
        intent.putExtra("camera_object", cameraInfo);
        // The devcode hash as request code keeps one PendingIntent per camera; FLAG_ONE_SHOT makes
        // it usable once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, devcode.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(name)
                .setContentText(getString(R.string.camera_action_detect))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        // Posting with id 0 replaces whatever notification this app last posted under id 0,
        // including the balance warning.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }
}
