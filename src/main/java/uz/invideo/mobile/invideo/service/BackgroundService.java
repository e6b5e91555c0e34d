/*
 * Polls the server for recent camera events and posts a notification when any are found.
 * onStartCommand reads every stored PushModel, and getAlert sends one asynchronous alarm request
 * per camera covering the last five minutes. Each response becomes a timestamp-to-status map;
 * parseAlertsMap pairs the sorted timestamps into Alerts, and buildNotification opens CameraView
 * for that camera. The devcode, name and alerts fields are shared by these steps and rewritten by
 * every response.
 */
package uz.invideo.mobile.invideo.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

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

public class BackgroundService extends Service {

    private String devcode;
    /**
     * Replaced with a fresh AlertList by each response whose body is long enough, so Alerts never
     * carry over from one camera's response to the next.
     */
    private AlertList alerts;
    private String name;

    /**
     * Returning null means clients cannot bind; the service only runs through startService.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The local alerts list shadows the field of the same name; here it holds the stored
        // cameras, not parsed Alerts.
        AlertDB alertDB = new AlertDB(getApplicationContext());
        RealmResults<PushModel> alerts = alertDB.findAll();
        if(alerts != null) {
            checkAlerts(alerts);
        }
        // START_STICKY has the system recreate the service after it is killed; such a restart may
        // pass a null intent, which this method never reads.
        return START_STICKY;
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
        // The window is the 300 seconds before now, in epoch seconds: at 1,700,000,000,000 ms, end
        // is 1,700,000,000 and start is 1,699,999,700.
        long start_time = (calendar.getTimeInMillis()/1000)-(60*5);
        long end_time = calendar.getTimeInMillis()/1000;
        BasicAPI basicAPI = new IPEYEBasicService().createServiceNewApi(BasicAPI.class, false, true);
        Call<String> callGetAlert = basicAPI.getAlarmRange(devcode, start_time, end_time);
        // The request is asynchronous, so checkAlerts sends every camera's request before any
        // response is handled.
        callGetAlert.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                BackgroundService.this.devcode = devcode;
                BackgroundService.this.name = name;
                try {
                    String data = response.body();
                    // Bodies of 50 characters or fewer never reach the JSON parser and produce no
                    // notification.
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
                                // Each value under "message" is itself JSON text; only its "s"
                                // field is kept, keyed by the timestamp.
                                rawResponse.put(time_stamp, new JSONObject(status).get("s").toString());
                            }

                            parseAlertsMap(rawResponse);

                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON only prints the trace; that camera gets no notification for
                    // this run.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    private void parseAlertsMap(HashMap<String, String> rawResponse) {
        // TreeMap orders the timestamp keys as strings, which matches numeric order only while all
        // keys have the same number of digits.
        TreeMap<String, String> treeMap = new TreeMap<String, String>(rawResponse);
        Map.Entry<String, String> first = treeMap.firstEntry();
        // A leading "0" status is dropped so pairing starts on the next entry: {100:"0", 160:"1",
        // 220:"0"} leaves keys 160 and 220.
        if (first.getValue().equals("0")) {
            String key = treeMap.firstKey();
            treeMap.remove(key);
        }

        // Keys are taken two at a time as start and end, ignoring the remaining status values; an
        // odd last key is dropped. Keys 160, 220 give one Alert from 160000 to 220000 ms.
        Iterator<String> iterator = treeMap.keySet().iterator();
        while (iterator.hasNext()) {
            String action_time = iterator.next();
            if (!iterator.hasNext()) {
                break;
            }
            String end_time = iterator.next();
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
        // The devcode hash as request code keeps each camera's PendingIntent and its extra apart;
        // FLAG_ONE_SHOT lets it fire only once.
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

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);
        // With id 0, each new notification replaces the previous one, even one posted for another
        // camera.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
