/*
 * Checks that the phone is silenced while MainActivity is in front and put back when it pauses.
 * The tests read the interruption filter and ringer mode through Robolectric's NotificationManager
 * and AudioManager. They cover both the notification-policy path and the ringer-mode path, and the
 * SDK levels where each applies.
 */
package net.mellarex.zkorodivadlo.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Build;

import net.mellarex.zkorodivadlo.flash.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LifecycleControllerTest {

    /**
     * Both managers come from the application context; each test sets its starting state through
     * them and then reads the result.
     */
    private final NotificationManager notificationManager = Phone.application().getSystemService(NotificationManager.class);
    private final AudioManager audioManager = Phone.application().getSystemService(AudioManager.class);

    @Test
    public void policyAccessSilencesWhileInFrontAndRestoresOnPause() {
        // Granting policy access sends MarshmallowLifecycleController down the interruption-filter
        // path. PRIORITY is set first so that a restored value can be told apart from the default
        // ALL.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);

        ActivityController<MainActivity> controller = Phone.launch();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.getCurrentInterruptionFilter());
        // Pausing is expected to call release, which puts back the filter that tryAcquire saved,
        // and resuming silences again.
        controller.pause();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());
        controller.resume();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void withoutPolicyAccessNothingChanges() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // On the runner's default SDK without policy access, the test expects the Modern
        // controller's check to fail before super.tryAcquire runs, so no state is saved or
        // changed.
        MainActivity activity = Phone.launch().get();
        assertFalse(activity.lifecycleAcquired);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void beforeNougatTheRingerIsSilencedAndRestored() {
        // At M without policy access, MarshmallowLifecycleController falls back to the ringer
        // mode, so both levels take the same path. Each pass pauses its activity before the next,
        // so the ringer is restored to VIBRATE between them.
        for (int sdk : new int[]{Build.VERSION_CODES.KITKAT, Build.VERSION_CODES.M}) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

            ActivityController<MainActivity> controller = Phone.launch();
            assertEquals("SDK " + sdk, AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
            controller.pause();
            assertEquals("SDK " + sdk, AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
        }
    }
}
