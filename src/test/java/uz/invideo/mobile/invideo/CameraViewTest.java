/*
 * Exercises the camera screen that Host.openCamera opens, and watches the GiraffePlayer in the
 * screen's private player field to see which URL plays. playing polls until the player plays a URL
 * with a given prefix that differs from the previous one, so each step waits for a new stream
 * instead of reading the old one. assertArchive builds on it and decodes the archive URL's start
 * and duration. setUp shifts the default time zone so that local time is near midday. tearDown
 * restores the zone and the default camera settings, because the stream setting persists across
 * screens.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tcking.github.com.giraffeplayer.GiraffePlayer;
import uz.invideo.mobile.invideo.custom.ITimeSeekerListener;
import uz.invideo.mobile.invideo.utils.db.AlertDB;
import uz.invideo.mobile.invideo.utils.pref.CameraSettings;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;

/**
 * Job 11: the camera screen opened from the camera list: live stream by the stream setting, archive
 * from the date and time pickers and from a range on the time ruler, today's alerts (list, badge,
 * playing one) and the push switch.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * The zone of the run, restored in tearDown.
     */
    private TimeZone zone;

    /**
     * The device clock reads 12:30 to 13:30 whatever the hour of the run, in a zone that is never
     * GMT: "today" holds the seeded alarms and 10:00 - 11:00 lies in the past.
     */
    @Before
    public void setUp() {
        Host.service();
        zone = TimeZone.getDefault();
        // The offset makes local time UTC plus (12 − utcHour) hours and 30 minutes. At 03:10 UTC
        // the offset is ((12−3)·60+30)·60000 = 34,200,000 ms, and local time reads 12:40. At 20:10
        // UTC it is −450 minutes, which again gives 12:40.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone(((12 - utcHour) * 60 + 30) * 60000, "Noon"));
    }

    /** Back to the default camera settings and zone. */
    @After
    public void tearDown() {
        // RTMP, speed 1 and hold mode are the settings the tests start from, and saving them keeps
        // an HLS choice from reaching the next test.
        PreferencesController.getInstance(RuntimeEnvironment.getApplication())
                .saveCameraSettings(new CameraSettings(CameraSettings.RTMP_TYPE, 1f, CameraSettings.HOLD_MODE));
        TimeZone.setDefault(zone);
    }

    @Test
    public void liveStreamFollowsTheStreamSetting() {
        // The live RTMP URL is built from the service's host and port, while the HLS and archive
        // URLs hang off its base URL, all under the camera code us4204.
        String base = Host.service().baseUrl();
        CameraView view = Host.openCamera("Kitchen");
        assertEquals("rtmp://127.0.0.1:" + Host.service().port() + "/live/us4204", playing(view, "rtmp", null));
        // isLive tells live play from archive play, and assertArchive checks that it is false.
        assertTrue(player(view).isLive());

        // Camera settings (overflow menu): choose HLS and apply.
        menu(view, R.id.action_streamType);
        MaterialDialog settings = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) settings.getView().findViewById(R.id.hlss_check)).setChecked(true);
        // Checking the HLS radio button only selects it; the positive button applies it and
        // restarts the stream.
        settings.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(base + "hls/us4204/index.m3u8", playing(view, "http", null));

        // The setting is kept: the camera opens on HLS next time.
        view.finish();
        // A new screen for the same camera reads the stored setting and plays HLS from the start.
        assertEquals(base + "hls/us4204/index.m3u8", playing(Host.openCamera("Kitchen"), "http", null));
    }

    @Test
    public void archiveFromPickersAndFromARangeOnTheRuler() {
        CameraView view = Host.openCamera("Kitchen");
        // Live play is awaited first, so the archive URL below is a change from a known state.
        playing(view, "rtmp", null);

        askTodayTenToEleven(view);
        // old is null here, so any archive URL of us4204 counts. It must start at 10:00 local time
        // and last 3600 s.
        String url = assertArchive(view, "us4204", "10:00", 3600, null);

        // A range from 10:00 to 10:30 selected on the time ruler, which reports seconds of the day.
        final View timeRuler = view.findViewById(R.id.camera_view_timeseek);
        // The ruler's private listener is fetched and called directly, as the ruler itself would
        // call it.
        ITimeSeekerListener ruler = ReflectionHelpers.getField(timeRuler, "mListener");
        // The values are seconds of the day, 36000 (10:00) to 37800 (10:30), with a length of
        // 1800. The previous URL is passed so that the archive already playing does not satisfy
        // the wait.
        ruler.onRangeSelected(10 * 3600, 10 * 3600 + 1800, 1800);
        url = assertArchive(view, "us4204", "10:00", 1800, url);

        // Half speed: the ruler's time still moves on.
        ruler.onPlaybackSpeedClick(1.0f);
        MaterialDialog speeds = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 0 of the speed dialog is selected and confirmed; the test then checks only that
        // mCurrentTime keeps rising, not how fast.
        speeds.setSelectedIndex(0);
        speeds.getActionButton(DialogAction.POSITIVE).performClick();
        // The ruler's time is read once and then polled until it grows, which proves the ruler
        // advances after the speed change.
        final int at = ReflectionHelpers.getField(timeRuler, "mCurrentTime");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (int) ReflectionHelpers.getField(timeRuler, "mCurrentTime") > at;
            }
        });
    }

    /** Yard's tariff keeps no archive: the service refuses it and the live stream plays on. */
    @Test
    public void refusedArchiveKeepsTheLiveStream() {
        CameraView view = Host.openCamera("Yard");
        String live = playing(view, "rtmp", null);
        askTodayTenToEleven(view);
        // After Host.settle the player must still hold the same live URL: the refusal leaves the
        // stream as it was.
        Host.settle();
        assertEquals(live, player(view).getUrl());
    }

    /**
     * Native graphics give the badged icon a real bitmap, so hasColor can find its pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void alertsOfTodayListBadgePlayAndPush() {
        final CameraView view = Host.openCamera("Gate PTZ");
        playing(view, "rtmp", null);
        // The alerts field stays null until today's alerts are loaded, so the badge and dialog are
        // checked only after that.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(view, "alerts") != null;
            }
        });

        // The alerts icon: a red badge with the count, and the list of today's alerts.
        menu(view, R.id.action_alerts);
        Menu menu = ((Toolbar) view.findViewById(R.id.camera_view_toolbar)).getMenu();
        // The badge is found by scanning the icon bitmap for an exact bsp_red pixel.
        assertTrue(hasColor(menu.findItem(R.id.action_alerts).getIcon(), ContextCompat.getColor(view, R.color.bsp_red)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alerts in the last day: 3", ((TextView) dialog.findViewById(R.id.camera_view_alarm_hour)).getText().toString());
        RecyclerView rv = (RecyclerView) dialog.findViewById(R.id.camera_view_alarm_rv);
        assertEquals(3, rv.getChildCount());
        View first = rv.getChildAt(0);
        // The shown date text is kept for replay; its first eight characters are taken as the
        // alert's start in HH:mm:ss.
        String shown = ((TextView) first.findViewById(R.id.alert_one_item_date)).getText().toString();
        // A duration of 02:00 matches the 120 s archive length asserted when the alert plays.
        assertEquals("02:00", ((TextView) first.findViewById(R.id.alert_one_item_duration)).getText().toString());

        // The push switch stores the camera for alert polling, and removes it.
        SwitchCompat push = (SwitchCompat) dialog.findViewById(R.id.camera_view_push);
        // The switch starts off, and each click toggles whether AlertDB holds us4201, the code
        // that the replayed alert's archive URL uses.
        assertFalse(push.isChecked());
        push.performClick();
        assertTrue(new AlertDB(view).checkCamera("us4201"));
        push.performClick();
        assertFalse(new AlertDB(view).checkCamera("us4201"));

        // Tapping the alert plays it from the archive.
        first.performClick();
        // Tapping the alert closes the dialog before its archive plays.
        assertFalse(dialog.isShowing());
        assertArchive(view, "us4201", shown.substring(0, 8), 120, null);
    }

    /** Asserts that the player plays the archive of devcode from start (local time) for duration s. */
    private static String assertArchive(CameraView view, String devcode, String start, int duration, String old) {
        // The prefix fixes the service base and the device code, and old excludes the archive
        // already playing, so a new range is awaited.
        String url = playing(view, Host.service().baseUrl() + "archive/" + devcode + "/", old);
        // The two path parts before index.m3u8 are the start in Unix seconds and the duration in
        // seconds.
        Matcher m = Pattern.compile(".*/(\\d+)/(\\d+)/index.m3u8").matcher(url);
        assertTrue(url, m.matches());
        // A five-character start is compared to the minute and an eight-character one to the
        // second. The formatter uses the default zone from setUp, so 10:00 means local time.
        String format = start.length() == 5 ? "HH:mm" : "HH:mm:ss";
        assertEquals(start, new SimpleDateFormat(format).format(Long.parseLong(m.group(1)) * 1000));
        assertEquals(duration, Integer.parseInt(m.group(2)));
        assertFalse(player(view).isLive());
        return url;
    }

    private static boolean hasColor(Drawable icon, int color) {
        // The icon must be a BitmapDrawable, because any other drawable makes this cast throw.
        Bitmap b = ((BitmapDrawable) icon).getBitmap();
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Colours are compared as exact ARGB values, and a single matching pixel is
                // enough.
                if (b.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Calendar: today, then from 10:00 to 11:00. */
    private static void askTodayTenToEleven(CameraView view) {
        menu(view, R.id.action_calendar);
        // An hour of -1 marks the date dialog, which is confirmed on its preset day; the class
        // comment takes that day to be today.
        pick(view, "CameraView_Date", -1, 0);
        pick(view, "CameraView_Time_After", 10, 0);
        pick(view, "CameraView_Time_Before", 11, 0);
    }

    /** Presses OK on the picker dialog shown under tag, after setting its time (hour -1: a date picker). */
    private static void pick(CameraView view, String tag, int hour, int minute) {
        // Idling first runs the pending fragment transaction, so findFragmentByTag finds the
        // dialog.
        ShadowLooper.idleMainLooper();
        // The picker dialog's view: header, picker, OK.
        ViewGroup dialog = (ViewGroup) ((DialogFragment) view.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        // Child 1 of the dialog's view is the TimePicker, between the header and OK.
        if (hour >= 0) {
            ((TimePicker) dialog.getChildAt(1)).setHour(hour);
            ((TimePicker) dialog.getChildAt(1)).setMinute(minute);
        }
        // button1 is the platform id of the positive button.
        dialog.findViewById(android.R.id.button1).performClick();
    }

    private static void menu(CameraView view, int id) {
        ((Toolbar) view.findViewById(R.id.camera_view_toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idling runs whatever the menu action posted, such as showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the player plays a URL that starts with prefix other than old, and gives it. */
    private static String playing(final CameraView view, final String prefix, final String old) {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                GiraffePlayer p = player(view);
                // The player must exist, be playing and have a URL, so a player that is still
                // preparing is not taken.
                return p != null && p.isPlaying() && p.getUrl() != null && p.getUrl().startsWith(prefix)
                        && !p.getUrl().equals(old);
            }
        });
        return player(view).getUrl();
    }

    private static GiraffePlayer player(CameraView view) {
        // The private field may be null before the screen creates the player, and playing allows
        // for that.
        return ReflectionHelpers.getField(view, "player");
    }
}
