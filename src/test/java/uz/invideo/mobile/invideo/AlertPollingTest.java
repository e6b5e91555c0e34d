package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import standin.VideoService;
import uz.invideo.mobile.invideo.service.BackgroundService;
import uz.invideo.mobile.invideo.service.ReminderAlertService;
import uz.invideo.mobile.invideo.utils.db.AlertDB;
import uz.invideo.mobile.invideo.utils.db.PushModel;

/**
 * Job 15: the cameras stored in AlertDB are polled for alarms of the last five minutes, by the
 * periodic task the camera list schedules and by the service the broadcast receiver starts at boot;
 * an alarm posts a notification named after its camera that opens the camera. The seeded alarms lie
 * 60 to 120 s before the video service starts, so each test runs its own instance.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertPollingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VideoService service;

    @Before
    public void startService() {
        service = VideoService.start(0);
        service.pointAppHere();
    }

    @After
    public void stopService() {
        service.stop();
        Host.service();
    }

    @Test
    public void reminderTaskFromCameraListPostsAlarm() {
        store("dm0001", "Amir Temur Square");
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.start_demo_button).performClick();
        Robolectric.buildActivity(CameraListNewActivity.class, shadowOf(start).getNextStartedActivity()).setup();

        run(ReminderAlertService.class);
        assertEquals("Amir Temur Square", shadowOf(waitForNotification()).getContentTitle());
    }

    @Test
    public void broadcastStartsServiceWhoseNotificationOpensCamera() throws Exception {
        store("us4201", "Gate PTZ");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        run(BackgroundService.class);
        Notification notification = waitForNotification();
        assertEquals("Gate PTZ", shadowOf(notification).getContentTitle());
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        CameraView camera = Robolectric.buildActivity(CameraView.class, opened).setup().get();
        assertEquals("Gate PTZ", ((Toolbar) camera.findViewById(R.id.camera_view_toolbar)).getTitle());
    }

    /** Of two stored cameras only the one with an alarm in the window is named, by both services. */
    @Test
    public void cameraWithoutRecentAlarmPostsNothing() {
        store("dm0001", "Amir Temur Square");
        store("us4202", "Yard");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(BackgroundService.class);
        assertEquals("Amir Temur Square", shadowOf(waitForNotification()).getContentTitle());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ReminderAlertService.scheduleRepeat(app);
        run(ReminderAlertService.class);
        assertEquals("Amir Temur Square", shadowOf(waitForNotification()).getContentTitle());
    }

    private void store(String devcode, String name) {
        new AlertDB(app).beginTransaction().addCamera(new PushModel(devcode, name)).commit().close();
    }

    /** Runs the service the way Android does with the intent the app last started it with. */
    private void run(Class<? extends Service> cls) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(cls.getSimpleName() + " not started", intent);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits for the notification, then a little longer so that the other answers arrive too. */
    private Notification waitForNotification() {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications().size() > 0;
            }
        });
        final long until = System.currentTimeMillis() + 500;
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
        return notifications().getAllNotifications().get(0);
    }
}
