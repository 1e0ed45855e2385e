package net.mellarex.zkorodivadlo.flash;

import android.hardware.camera2.CameraMetadata;

import net.mellarex.zkorodivadlo.flash.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the stand-in phone, with one back camera that has a flash, and prints what the
 * screen shows. Run by the README's start command; Surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        Phone.grantCamera();
        MainActivity activity = Phone.launch().get();
        // Before the surfaces exist, the button shows the camera check.
        System.out.println("Launched: " + Phone.button(activity));
        Phone.createSurfaces(activity);
        // After the surfaces and an idle, the camera is ready and the flash should be enabled.
        System.out.println("Previews up: " + Phone.button(activity));
    }
}
