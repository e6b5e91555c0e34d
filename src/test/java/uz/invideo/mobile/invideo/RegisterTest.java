/*
 * Exercises the registration screen reached through the start screen's create button. fill() sets
 * the login, password and e-mail fields and taps submit; each test then checks the toast, the next
 * started screen and the account the local VideoService holds. The success path waits for any
 * toast. The taken-login path waits for the exact error text, because the empty-field refusal just
 * before it is shown at once while the taken-login refusal comes after a network answer.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import uz.invideo.mobile.invideo.utils.helpers.Crypto;

/**
 * Job 3: create an account from the start screen; the service gets the login, the MD5 of the
 * password and the e-mail, and the sign-in screen opens. Empty fields and a taken login are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void newAccountOpensSignIn() {
        RegisterActivity activity = openRegister();
        fill(activity, "ta_newcomer", "pass123", "newcomer@example.com");
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast ends the wait. Its text is checked next, so a wrong message fails the
                // assertion instead of timing out.
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        // Reads the stored account straight from the service. The password field must equal
        // Crypto.md5 of what was typed, not the typed text.
        JsonObject account = Host.service().account("ta_newcomer");
        assertEquals(Crypto.md5("pass123"), account.get("password").getAsString());
        assertEquals("newcomer@example.com", account.get("email").getAsString());
    }

    @Test
    public void emptyFieldsAndTakenLoginAreRefused() {
        final RegisterActivity activity = openRegister();
        fill(activity, "someone", "pass123", "");
        // No wait: with an empty e-mail the refusal toast is already the latest right after the
        // click.
        assertEquals(activity.getString(R.string.register_empty_fields), ShadowToast.getTextOfLatestToast());

        fill(activity, "user", "pass123", "other@example.com");
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for this exact text, because the empty-field toast stays the latest until
                // the answer arrives.
                return activity.getString(R.string.register_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The existing account "user" keeps its own e-mail, so the refused request did not change
        // it.
        assertEquals("user@example.com", Host.service().account("user").get("email").getAsString());
    }

    private RegisterActivity openRegister() {
        // Every test that uses this helper has the service running and the app pointed at it.
        Host.service();
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.start_create_button).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /** Fills the form and taps create. */
    private void fill(RegisterActivity activity, String login, String password, String email) {
        ((EditText) activity.findViewById(R.id.register_login_field)).setText(login);
        ((EditText) activity.findViewById(R.id.register_password_field)).setText(password);
        ((EditText) activity.findViewById(R.id.register_email_field)).setText(email);
        // All three fields are set before the click, so the screen sees them together.
        activity.findViewById(R.id.register_submit).performClick();
    }
}
