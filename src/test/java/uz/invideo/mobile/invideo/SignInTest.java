/*
 * Runs the sign-in screen opened from the start screen's sign-in button against the local
 * VideoService. fill() sets the login, the password and the stay-signed-in box, then taps sign in.
 * nextScreen polls Robolectric's started-activity queue until the answer starts the camera screen.
 * A refused attempt is checked with Host.settle, which waits for the HTTP dispatcher to go idle
 * before confirming that nothing started. Saved sign-in data is read back through
 * PreferencesController.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import uz.invideo.mobile.invideo.utils.pref.AuthData;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;

/**
 * Job 2: sign-in from the start screen; a wrong password opens nothing, user/secret opens the
 * camera screen for user 42, a sub-user gets "id,subId"; "stay signed in" is saved; "forgot
 * password" opens the link in a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensCameraScreen() {
        Host.service();
        SignInActivity activity = openSignIn();

        // Forgot-password starts a VIEW intent for the link. It is checked first, so its intent is
        // consumed before the sign-in attempts.
        activity.findViewById(R.id.signin_forgot).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.forgot_password_link), browser.getDataString());

        fill(activity, "user", "wrong", true);
        // A refusal gives nothing to wait for, so settle waits until the request and its answer
        // are done before checking that no screen started.
        Host.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        fill(activity, "user", "secret", true);
        // Polls because the camera screen starts only after the service answers.
        Intent started = nextScreen(activity);
        assertEquals(CameraListNewActivity.class.getName(), started.getComponent().getClassName());
        // The default 0 in getIntExtra makes a missing extra fail these checks rather than pass
        // them.
        assertEquals(42, started.getIntExtra("user_id", 0));
        assertEquals(-1, started.getIntExtra("sub_user", 0));
        AuthData saved = PreferencesController.getInstance(activity).loadAuth();
        assertEquals(42, saved.getId());
        assertEquals("user", saved.getLogin());
        assertTrue(saved.isAlive());
    }

    @Test
    public void subUserGetsBothIdsAndStaySignedInOff() {
        Host.service();
        SignInActivity activity = openSignIn();
        fill(activity, "viewer", "secret", false);
        Intent started = nextScreen(activity);
        assertEquals(42, started.getIntExtra("user_id", 0));
        // For the sub-user viewer, user_id is still 42 and sub_user is 7 instead of -1.
        assertEquals(7, started.getIntExtra("sub_user", 0));
        // Without "stay signed in" nothing new is kept and the flag is off.
        AuthData saved = PreferencesController.getInstance(activity).loadAuth();
        // Passes when nothing is saved or when saved data has the flag off.
        assertTrue(saved == null || !saved.isAlive());
    }

    private SignInActivity openSignIn() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.start_signin_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    /** Fills the form and taps sign in. */
    private void fill(SignInActivity activity, String login, String password, boolean stay) {
        ((EditText) activity.findViewById(R.id.signin_login_field)).setText(login);
        ((EditText) activity.findViewById(R.id.signin_password_field)).setText(password);
        ((CheckBox) activity.findViewById(R.id.signin_stay_alive)).setChecked(stay);
        activity.findViewById(R.id.signin_signin).performClick();
    }

    private Intent nextScreen(final SignInActivity activity) {
        final Intent[] next = new Intent[1];
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The intent is kept in next[0] because getNextStartedActivity removes it from the
                // queue.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }
}
