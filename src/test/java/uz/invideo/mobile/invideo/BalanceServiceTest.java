package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import uz.invideo.mobile.invideo.service.BalanceService;

/**
 * Job 16: after sign-in the camera list schedules the balance task (the balance is positive); the
 * task warns with a notification only when the balance minus the daily cost is zero or below.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtService() {
        Host.service();
    }

    /** poor: balance 0.5, one camera at 1.0 a day. */
    @Test
    public void lowBalancePostsWarning() {
        signInAndRunBalanceTask("poor");
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications().size() > 0;
            }
        });
        assertEquals(app.getString(R.string.balance_info_title),
                shadowOf(notifications().getAllNotifications().get(0)).getContentTitle());
    }

    /** user (42): balance 25, 3.0 a day; once the task's answer is in, nothing is posted. */
    @Test
    public void sufficientBalancePostsNothing() {
        signInAndRunBalanceTask("user");
        Host.settle();
        assertEquals(0, notifications().size());
    }

    /**
     * Signs in as the app does (stay signed in), opens the camera screen it starts, and runs the
     * balance task that the camera list scheduled.
     */
    private void signInAndRunBalanceTask(String login) {
        final SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.signin_login_field)).setText(login);
        ((EditText) signIn.findViewById(R.id.signin_password_field)).setText("secret");
        ((CheckBox) signIn.findViewById(R.id.signin_stay_alive)).setChecked(true);
        signIn.findViewById(R.id.signin_signin).performClick();
        final Intent[] started = new Intent[1];
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(signIn).getNextStartedActivity();
                return started[0] != null;
            }
        });
        Robolectric.buildActivity(CameraListNewActivity.class, started[0]).setup();
        started[0] = null;
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i; started[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                    if (i.getComponent().getClassName().equals(BalanceService.class.getName())) started[0] = i;
                }
                return started[0] != null;
            }
        });
        Robolectric.buildService(BalanceService.class, started[0]).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }
}
