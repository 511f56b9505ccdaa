package com.syrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The OneSignal SDK lives once in a process and follows the activities of the Application it was
 * first started with, while Robolectric makes a new Application for each test: this test needs the
 * SDK that its own launch starts, so it stands alone in its class, which surefire runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    /** The prompt that the SDK starts within five seconds of the site's request, or null. */
    private static Intent promptAfterRequest(MainActivity activity) throws Exception {
        Launcher.bridge(activity).requestNotificationPermission();
        Intent prompt = null;
        // Polls up to 100 times 50 ms, about five seconds, idling the main looper each time so
        // that work the SDK posts there runs.
        for (int i = 0; i < 100 && prompt == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = shadowOf(activity).getNextStartedActivity();
        }
        return prompt;
    }

    @Test
    public void requestNotificationPermissionPromptsOnlyWhenNotificationsAreOff() throws Exception {
        MainActivity activity = Launcher.launch();
        // Robolectric reports notifications as enabled by default, so no prompt may start yet.
        assertNull(promptAfterRequest(activity));

        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("com.onesignal.core.activities.PermissionsActivity",
                promptAfterRequest(activity).getComponent().getClassName());
    }
}
