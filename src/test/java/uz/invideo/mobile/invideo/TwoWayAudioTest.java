/*
 * Checks two-way audio end to end: an AudioReceiver is started first to take what the app sends,
 * ShadowAudioRecord feeds the microphone a generated tone, and settings are saved before Host
 * starts the app. The test opens the camera, waits for the mic button and taps it, then presses
 * live mid-talk to see sending resume. It taps the mic off and checks the label, the receiver's
 * cloud id and peak, that samples stop and that the recording thread ends.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.AudioReceiver;
import uz.invideo.mobile.invideo.utils.pref.CameraSettings;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;

/**
 * Job 13: on the two-way audio camera "Yard" the player gets a mic button; tapping it (hold mode)
 * sends the microphone as u-law packets to the camera's cloud server on port 5511, tapping again
 * stops.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoWayAudioTest {

    private AudioReceiver receiver;

    @After
    public void tearDown() {
        // The tone source is static, so it is cleared to keep it from feeding AudioRecord reads in
        // later tests.
        ShadowAudioRecord.clearSource();
        // Null when the test failed before start returned.
        if (receiver != null) {
            receiver.stop();
        }
    }

    @Test
    public void micSendsSoundToTheCloudServer() throws Exception {
        receiver = AudioReceiver.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Saved before the service starts and the camera opens, so the settings are already stored
        // when the app reads them.
        PreferencesController.getInstance(RuntimeEnvironment.getApplication())
                .saveCameraSettings(new CameraSettings(CameraSettings.RTMP_TYPE, 1f, CameraSettings.HOLD_MODE));
        // The microphone hears a 500 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // With 8000 samples per second, sample i is 8000·sin(2π·500·i/8000), a 500 Hz
                    // wave of 16 samples per cycle; i=4 gives the peak of 8000.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000));
                }
                return size;
            }
        });

        Host.service();
        final CameraView view = Host.openCamera("Yard");
        // One-element array, so the anonymous Callable can hand the found view out of the wait.
        final View[] mic = new View[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<View> found = new ArrayList<>();
                view.findViewById(R.id.app_video_box).findViewsWithText(found, "Mic", View.FIND_VIEWS_WITH_TEXT);
                mic[0] = found.isEmpty() ? null : found.get(0);
                return mic[0] != null;
            }
        });

        mic[0].performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 8000 samples are one second at the 8000 Hz rate the tone assumes.
                return receiver.samplesReceived() >= 8000;
            }
        });
        // Live again while talking: the player is set up anew and the microphone goes on.
        view.findViewById(R.id.camera_view_live_btn).performClick();
        Host.settle();
        // Taken after the live press settles, so the next wait needs a further 8000 samples sent
        // after the player was rebuilt.
        final int talking = receiver.samplesReceived();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return receiver.samplesReceived() >= talking + 8000;
            }
        });
        mic[0].performClick();
        // Checked at once, with no wait, so the label has to change inside the click itself.
        assertEquals("Mic", ((TextView) mic[0]).getText().toString());
        // The id has to be a lowercase UUID: 8-4-4-4-12 hex digits.
        assertTrue(receiver.cloudId().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertTrue(receiver.peak() > 1000);

        // Stopped: no more samples arrive, and the microphone is let go.
        Thread.sleep(500);
        // The first half-second lets samples already in flight arrive; after it the count has to
        // stay the same.
        int stopped = receiver.samplesReceived();
        Thread.sleep(500);
        assertEquals(stopped, receiver.samplesReceived());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until no live thread is named RecordingThread.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("RecordingThread")) return false;
                }
                return true;
            }
        });
    }
}
