/*
 * Taps each start-screen button in turn on one StartActivity and checks which class the resulting
 * intent names. Buttons and expected screens are paired by array index.
 */
package uz.invideo.mobile.invideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the start screen's three buttons open sign-in, registration and the demo camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void buttonsOpenTheirScreens() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        int[] buttons = {R.id.start_signin_button, R.id.start_create_button, R.id.start_demo_button};
        Class<?>[] screens = {SignInActivity.class, RegisterActivity.class, CameraListNewActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each pass takes one intent off the started queue, so an earlier button's intent
            // never satisfies a later check. No service is started, because only intents are
            // checked.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
