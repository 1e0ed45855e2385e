/*
 * Runs MainActivity on a KitKat-level phone so that it drives the torch through
 * LegacyFlashController and the old android.hardware.Camera API. Each test first registers old-API
 * cameras with chosen flash modes. It then checks the flash button, the camera's preview state and
 * the flash mode set in its parameters.
 */
package net.mellarex.zkorodivadlo.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import app.flash.core.torch.controller.LegacyFlashController;

import net.mellarex.zkorodivadlo.flash.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class LegacyFlashControllerTest {

    @Before
    public void kitKatPhone() {
        // Robolectric's SDK_INT is set to KitKat, and the test expects MainActivity then to choose
        // LegacyFlashController, as the cast below assumes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        // The feature is set by hand because no camera2 camera is added here, and without it
        // MainActivity falls back to FallbackFlashControl.
        shadowOf(Phone.application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Phone.grantCamera();
    }

    /** Adds an old-API back camera with the given flash modes. */
    private static void addCamera(int id, String... flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to set its supported flash modes on the shadow parameters. It
        // is released so the controller can open the same id, and the test relies on those modes
        // still being there then.
        Camera camera = Camera.open(id);
        shadowOf(camera.getParameters()).setSupportedFlashModes(flashModes);
        camera.release();
    }

    @Test
    public void torchCameraPulsesThroughThePreview() throws InterruptedException {
        addCamera(0, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        MainActivity activity = Phone.launch().get();
        // prepare reports CAMERA_REFRESHING, and CAMERA_AVAILABLE comes only from surfaceCreated,
        // so the button stays disabled until a surface exists.
        assertEquals("Checking camera, disabled", Phone.button(activity));

        Phone.createSurfaces(activity);
        assertEquals("Flash, enabled", Phone.button(activity));
        Camera camera = ((LegacyFlashController) activity.flashController).camera;
        // applyTorch changes the flash mode only while previewRunning is true, so the preview must
        // be running before the tap.
        assertTrue(shadowOf(camera).isPreviewing());
        activity.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // The pulse's reset runs on a real timer, so after 1400 ms the torch is expected to be off
        // again.
        MainActivityTest.waitAndIdle(1400);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraWithoutTorchModeShowsNoFlash() {
        // With no FLASH_MODE_TORCH, openCamera releases the camera but sets cameraFound, so
        // missingCameraStatus gives CAMERA_NO_SUITABLE_FLASH_FOUND rather than CAMERA_UNAVAILABLE.
        addCamera(0, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF);
        assertEquals("No flash, disabled", Phone.button(Phone.launch().get()));
    }
}
