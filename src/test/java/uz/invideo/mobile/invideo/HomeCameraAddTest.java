/*
 * Drives the home camera add screen end to end. openStep1 opens it from the camera list's add
 * sheet with fixed Wi-Fi scan results and waits for the snapshots of the camera access points.
 * openStep2 taps one camera and waits for the home network list, and sendNetwork answers a network
 * row's password dialog. Every wait goes through this class's waitFor, which idles the main looper
 * and also completes a pending Wi-Fi join, so the screen's connect dialogs can finish. Each test
 * starts its WifiCamera and stopCamera stops it, while manager, controller and activity are filled
 * by openStep1 and shared by the later steps.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.WifiCamera;
import uz.invideo.mobile.invideo.ui.HomeCameraAddActivity;

/**
 * Job 9: adding a home Wi-Fi camera. Robolectric's Wi-Fi shadows play the phone's Wi-Fi (scan
 * results, joining a network, its DHCP server 127.0.0.1); the WifiCamera stand-in is the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCameraAddTest {

    private WifiCamera camera;
    private WifiManager manager;
    /**
     * The controller is kept so a test can drive the screen's lifecycle to destroy.
     */
    private ActivityController<HomeCameraAddActivity> controller;
    private HomeCameraAddActivity activity;

    @After
    public void stopCamera() {
        camera.stop();
    }

    @Test
    public void addsTheCameraToTheHomeNetwork() throws Exception {
        camera = WifiCamera.start();
        RecyclerView cameras = openStep1();
        // The count of two snapshots matches the two camera access points in the scan, IPC-A and
        // IPC-B.
        assertEquals(2, camera.snapshotCount());
        assertEquals("IPC-B", text(cameras.getChildAt(1), R.id.camera_one_item_title));

        // Tapping a camera joins its access point (saved under its name quoted, as Wi-Fi reads
        // plain names) and finds it by discovery.
        RecyclerView networks = openStep2(cameras.getChildAt(1));
        boolean saved = false;
        for (WifiConfiguration c : manager.getConfiguredNetworks()) saved |= "\"IPC-B\"".equals(c.SSID);
        assertTrue(saved);
        View screen = activity.getWindow().getDecorView();
        // The step 2 header shows the joined access point and the device name that discovery
        // returned.
        assertEquals("Step 2: connect the camera", text(screen, R.id.camera_wifi_toolbar_title));
        assertEquals("IPC-B", text(screen, R.id.fragment_home_s2_ssid));
        assertEquals("IPC-T12000", text(screen, R.id.fragment_home_s2_device_name));

        // Step 2 lists the home networks. The camera refuses the hidden one (no name) and the
        // screen stays; the home network's password goes to the camera, the phone joins it and
        // the screen closes.
        assertEquals(2, networks.getAdapter().getItemCount());
        // Of the scan, only two networks are listed: the nameless one as row 0 and HomeNet as row
        // 1.
        assertEquals("HomeNet", text(networks.getChildAt(1), R.id.wifi_one_item_ssid));
        // The nameless network is sent with the dummy password "x". The camera rejects it, a toast
        // reports this and the activity stays open.
        sendNetwork(networks.getChildAt(0), "x");
        // This waitFor is the class's own, which keeps completing Wi-Fi joins, and its first
        // argument is a timeout in seconds.
        waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return "The camera did not accept the network settings".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(activity.isFinishing());
        sendNetwork(networks.getChildAt(1), "home pass");
        waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The camera received the home network's name and password exactly as typed, and the
        // phone's connection info now names HomeNet, quoted.
        assertEquals("HomeNet", camera.lastSsid());
        assertEquals("home pass", camera.lastPassword());
        assertEquals("\"HomeNet\"", manager.getConnectionInfo().getSSID());
    }

    /**
     * A device of another name answers discovery: after the join's time is up, step 2 says the
     * camera was not found and sends it nothing.
     */
    @Test
    public void cameraOfAnotherNameIsNotFound() throws Exception {
        // This camera answers discovery as IPC-T13000 instead of the IPC-T12000 shown in the first
        // test.
        camera = WifiCamera.start("IPC-T13000", 80, 3702);
        RecyclerView networks = openStep2(openStep1().getChildAt(0));
        View screen = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_home_s2_not_found).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fragment_home_s2_device_name).getVisibility());

        // A tap on a network with no camera found shows a toast, and nothing reaches the camera.
        networks.getChildAt(1).performClick();
        assertEquals("The camera was not found on its network", ShadowToast.getTextOfLatestToast());
        assertNull(camera.lastSsid());
        assertFalse(activity.isFinishing());
    }

    /**
     * Two pulls to refresh before the phone's scan answers, then the user leaves while the
     * snapshots are fetched: the pass still ends, no receiver of the screen stays registered, and
     * a later scan of the phone reaches none.
     */
    @Test
    public void refreshTwiceThenLeaveDuringThePass() throws Exception {
        camera = WifiCamera.start();
        openStep1();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.fragment_home_s1_refresh);
        // The refresh listener is taken from the layout's private field and called twice in a row,
        // without waiting for scan results in between.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        pull.onRefresh();
        pull.onRefresh();
        // A third snapshot, after the two from openStep1, shows that a later pass has begun, and
        // the screen is torn down at that moment.
        waitFor(30, new Callable<Boolean>() {
            public Boolean call() {
                return camera.snapshotCount() == 3;
            }
        });
        // The lifecycle runs pause, stop, destroy in order, as when the user leaves the screen.
        controller.pause().stop().destroy();
        // The pass goes on to the second camera's network (a fourth saved network) and ends.
        waitFor(30, new Callable<Boolean>() {
            public Boolean call() {
                // An empty receiver list means the screen's receivers are gone once the pass has
                // ended after destroy.
                return manager.getConfiguredNetworks().size() == 4 && screenReceivers().isEmpty();
            }
        });
        // A late scan broadcast after destroy must find no step 1 receiver left to handle it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(screenReceivers().isEmpty());
    }

    /** The receivers of step 1 that are registered now. */
    private static List<String> screenReceivers() {
        List<String> names = new ArrayList<String>();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            String name = w.getBroadcastReceiver().getClass().getName();
            // Receivers match by a class name containing HomeAddingStep1Fragment, so inner and
            // anonymous classes of that fragment count too.
            if (name.contains("HomeAddingStep1Fragment")) names.add(name);
        }
        return names;
    }

    /**
     * Opens the screen from the camera list's add sheet and waits for the camera snapshots.
     */
    private RecyclerView openStep1() throws Exception {
        // The discovery address is set to the local machine, where the WifiCamera answers.
        System.setProperty("invideo.discovery.address", "127.0.0.1");
        Host.service();
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location is granted because Android returns Wi-Fi scan results only under a
        // location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(manager).setScanResults(scan());

        // The intent names no component, which buildActivity fills in from the class given.
        Intent intent = new Intent().putExtra("user_id", 42).putExtra("sub_user", -1);
        CameraListNewActivity list = Robolectric.buildActivity(CameraListNewActivity.class, intent).setup().get();
        ((ViewGroup) list.findViewById(R.id.cameras_nav)).getChildAt(2).performClick();
        // Child 2 of the bottom bar opens the add sheet, whose home camera button starts
        // HomeCameraAddActivity. The started intent is then built through a controller kept for
        // later lifecycle calls.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_camera_home).performClick();
        controller = Robolectric.buildActivity(HomeCameraAddActivity.class, shadowOf(list).getNextStartedActivity())
                .setup();
        activity = controller.get();

        final RecyclerView cameras = (RecyclerView) activity.findViewById(R.id.fragment_home_s1_rv);
        waitFor(30, new Callable<Boolean>() {
            public Boolean call() {
                // This step is done when both snapshots are listed and the latest dialog is gone.
                return cameras.getAdapter().getItemCount() == 2 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return cameras;
    }

    /**
     * Taps a camera (the phone has scanned again meanwhile) and waits for step 2's network list.
     */
    private RecyclerView openStep2(View cameraRow) throws Exception {
        shadowOf(manager).setScanResults(scan());
        cameraRow.performClick();
        // The longest wait of the class, because step 2 follows the access point join and the
        // discovery.
        waitFor(60, new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView networks = (RecyclerView) activity.findViewById(R.id.fragment_home_s2_rv);
                return networks != null && networks.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (RecyclerView) activity.findViewById(R.id.fragment_home_s2_rv);
    }

    private static void sendNetwork(View networkRow, String password) {
        networkRow.performClick();
        // The row's click shows a MaterialDialog with an input field; the password is typed there
        // and sent with the positive button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Two camera access points, a hidden network and the home network, in a list the app may
     * change in place.
     */
    private static List<ScanResult> scan() {
        List<ScanResult> results = new ArrayList<ScanResult>();
        results.add(ShadowScanResult.newInstance("IPC-A", "02:00:00:00:00:0a", "[WPA2-PSK-CCMP][ESS]", -60, 2412));
        // The empty SSID is the hidden network.
        results.add(ShadowScanResult.newInstance("", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -80, 2437));
        results.add(ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        results.add(ShadowScanResult.newInstance("IPC-B", "02:00:00:00:00:0b", "[WPA2-PSK-CCMP][ESS]", -70, 2462));
        return results;
    }

    /**
     * Runs the main looper until done, playing the phone's Wi-Fi meanwhile. The shadow joins a
     * network the app enables at once, with a DHCP info that names no server; once the app shows
     * that it waits for that network, the join is reported complete with the camera's DHCP server
     * 127.0.0.1.
     */
    private void waitFor(int seconds, Callable<Boolean> done) throws Exception {
        // The timeout is a wall-clock deadline, and each failed check asserts it has not passed,
        // so a stuck screen fails with "timed out".
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            DhcpInfo dhcp = manager.getDhcpInfo();
            // The connection SSID is unquoted to compare it with the dialog text, which ends with
            // the plain network name while the app waits.
            String ssid = manager.getConnectionInfo().getSSID().replace("\"", "");
            Dialog shown = ShadowDialog.getLatestDialog();
            // A serverAddress of 0 marks a join the shadow made but did not complete. The dialog
            // check keeps completion until the app shows it waits for that SSID, and once it is
            // completed the condition stops matching.
            if (dhcp != null && dhcp.serverAddress == 0 && shown != null && shown.isShowing()
                    && ((MaterialDialog) shown).getContentView().getText().toString().endsWith(ssid)) {
                Thread.sleep(300);
                // A copy is changed and then set, so the manager's current info object is not
                // edited in place.
                dhcp = new DhcpInfo(dhcp);
                dhcp.serverAddress = 0x0100007f;
                shadowOf(manager).setDhcpInfo(dhcp);
                // A supplicant broadcast carrying COMPLETED reaches the app's registered receivers
                // as the end of the join.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
            }
            // Idling and then sleeping 20 ms lets main-looper work run and gives the background
            // work with the camera time between checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
