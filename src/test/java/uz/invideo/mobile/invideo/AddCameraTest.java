package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.VideoService;

/**
 * Jobs 7 and 8: the add tab's bottom sheet adds a camera by RTSP address (with the live URL
 * preview) and an ONVIF camera whose RTSP URL the service composes; the service then lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {

    private static VideoService service;

    @BeforeClass
    public static void startOwnService() {
        service = VideoService.start(0);
        service.pointAppHere();
    }

    @AfterClass
    public static void stopOwnService() {
        service.stop();
        Host.service();
    }

    @Test
    public void rtspDialogPreviewsAndAddsTheCamera() {
        openAddSheet();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_camera).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.add_device_ip, "10.1.2.3");
        type(dialog, R.id.add_device_port, "554");
        type(dialog, R.id.add_device_storage, "stream1");
        type(dialog, R.id.add_device_login, "admin");
        type(dialog, R.id.add_device_pass, "p4ss");
        String url = "rtsp://admin:p4ss@10.1.2.3:554/stream1";
        assertEquals(url, ((TextView) dialog.findViewById(R.id.add_device_full_path)).getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast("Camera added: Camera 10.1.2.3");
        assertTrue(urls().contains(url));
    }

    @Test
    public void onvifDialogAddsTheServicesUrlOrShowsTheError() {
        CameraListNewActivity activity = openAddSheet();
        Dialog sheet = ShadowDialog.getLatestDialog();
        int before = urls().size();

        sheet.findViewById(R.id.btn_add_camera_onvif).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.add_device_onif_ip, "10.1.2.4");
        type(dialog, R.id.add_device_onif_port, "80");
        type(dialog, R.id.add_device_onif_login, "admin");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast(activity.getString(R.string.error_text));
        assertEquals(before, urls().size());

        sheet.findViewById(R.id.btn_add_camera_onvif).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        type(dialog, R.id.add_device_onif_ip, "10.1.2.4");
        type(dialog, R.id.add_device_onif_port, "80");
        type(dialog, R.id.add_device_onif_login, "admin");
        type(dialog, R.id.add_device_onif_pass, "onv1f");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitForToast("Camera added: Camera 10.1.2.4");
        assertTrue(urls().contains("rtsp://admin:onv1f@10.1.2.4:80/onvif1"));
    }

    /** The camera screen of user 42 with the third tab tapped, which shows the add sheet. */
    private static CameraListNewActivity openAddSheet() {
        Intent intent = new Intent().putExtra("user_id", 42).putExtra("sub_user", -1);
        CameraListNewActivity activity = Robolectric.buildActivity(CameraListNewActivity.class, intent).setup().get();
        ((ViewGroup) activity.findViewById(R.id.cameras_nav)).getChildAt(2).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static void waitForToast(final String text) {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The RTSP URLs of the cameras the service keeps for the account "user". */
    private static List<String> urls() {
        List<String> urls = new ArrayList<>();
        JsonArray cameras = service.account("user").getAsJsonArray("cameras");
        for (JsonElement c : cameras) urls.add(c.getAsJsonObject().get("url").getAsString());
        return urls;
    }
}
