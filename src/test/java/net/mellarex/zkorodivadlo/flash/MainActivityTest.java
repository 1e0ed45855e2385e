/*
 * Drives MainActivity through Robolectric on the camera2 path. Cameras and the permission come
 * from Phone, and the hidden previews get their surfaces only when a test creates them. Tests
 * check the button's text and enabled state, and the FLASH_MODE in each CameraFlashController
 * slot's request builder. They also check what happens to slots, sessions and devices across
 * pause, resume, camera loss and destroy. Pulse timing is checked on the wall clock, because the
 * reset runs on a real timer before reaching the main thread.
 */
package net.mellarex.zkorodivadlo.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import camera.flash.CameraFlashController;
import camera.flash.FallbackFlashControl;
import camera.flash.FlashControl.Status;

import java.util.ArrayList;
import java.util.List;

import net.mellarex.zkorodivadlo.flash.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A back and a front camera with a flash, and a front one without, all previews up. */
    private static ActivityController<MainActivity> launchReady() {
        // Two of the three cameras have a flash, and the tests below expect exactly two slots, so
        // the flashless front camera gets none.
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        Phone.addCamera("1", CameraMetadata.LENS_FACING_FRONT, true);
        Phone.addCamera("2", CameraMetadata.LENS_FACING_FRONT, false);
        Phone.grantCamera();
        ActivityController<MainActivity> controller = Phone.launch();
        // Sessions need the preview surfaces. Without this step the button stays at "Checking
        // camera", as startShowsLogoAndChecksCamera shows.
        Phone.createSurfaces(controller.get());
        return controller;
    }

    private static List<CameraFlashController.CameraSlot> slots(MainActivity activity) {
        // The slots are copied into a new list, so assertions iterate a snapshot rather than the
        // controller's own collection.
        return new ArrayList<>(((CameraFlashController) activity.flashController).slots);
    }

    private static void assertFlashMode(MainActivity activity, int mode) {
        for (CameraFlashController.CameraSlot slot : slots(activity)) {
            // The mode is boxed so assertEquals compares it with the Integer that the request
            // builder returns. Every slot must match, so a single camera left dark fails the
            // check.
            assertEquals(Integer.valueOf(mode), slot.requestBuilder.get(CaptureRequest.FLASH_MODE));
        }
    }

    /** The pulse's reset runs on a real timer and then on the main thread. */
    static void waitAndIdle(long millis) throws InterruptedException {
        // The sleep lets the real timer fire, and idling the main looper then runs the reset it
        // posted there.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsLogoAndChecksCamera() {
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        Phone.grantCamera();
        MainActivity activity = Phone.launch().get();

        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
        assertEquals("Checking camera, disabled", Phone.button(activity));
    }

    @Test
    public void buttonFollowsStatus() {
        MainActivity activity = launchReady().get();
        // Each row holds a Status name and the button text expected for it. The test calls
        // onStatusChanged directly, so no camera event is needed.
        String[][] shown = {
                {"CAMERA_AVAILABLE", "Flash, enabled"},
                {"CAMERA_UNAVAILABLE", "No camera, disabled"},
                {"CAMERA_NO_SUITABLE_FLASH_FOUND", "No flash, disabled"},
                {"CAMERA_ACCESS_DENIED", "Camera access denied, disabled"},
                {"CAMERA_REFRESHING", "Checking camera, disabled"}};
        for (String[] status : shown) {
            activity.onStatusChanged(Status.valueOf(status[0]));
            assertEquals(status[0], status[1], Phone.button(activity));
        }
    }

    @Test
    public void everyFlashCameraOpensAndBecomesReady() {
        MainActivity activity = launchReady().get();

        assertEquals("Flash, enabled", Phone.button(activity));
        List<CameraFlashController.CameraSlot> slots = slots(activity);
        assertEquals(2, slots.size());
        for (CameraFlashController.CameraSlot slot : slots) {
            // The camera id is the failure message, so a failing assert names the camera that was
            // not ready.
            assertTrue(slot.cameraId, slot.isReady());
        }
        // Once ready, every camera is expected to start with its torch off.
        assertFlashMode(activity, CaptureRequest.FLASH_MODE_OFF);
    }

    @Test
    public void tapKeepsTorchOnUntilAfterTheLastTap() throws InterruptedException {
        MainActivity activity = launchReady().get();

        // First tap at 0 ms, second at 700 ms. At 1500 ms, 800 ms after the second tap, the torch
        // is still on. At 2200 ms it is off and no pulses are pending, so only the last tap's
        // pulse ends it.
        activity.flashButton.performClick();
        assertFlashMode(activity, CaptureRequest.FLASH_MODE_TORCH);
        waitAndIdle(700);
        activity.flashButton.performClick();
        waitAndIdle(800);
        assertFlashMode(activity, CaptureRequest.FLASH_MODE_TORCH);
        waitAndIdle(700);
        assertFlashMode(activity, CaptureRequest.FLASH_MODE_OFF);
        assertEquals(0, activity.pendingPulses);
    }

    @Test
    public void volumeUpPulsesAndOtherKeysPassOn() {
        MainActivity activity = launchReady().get();

        // Volume-down returns false so the system still handles it, and the flash is left
        // unchanged. Volume-up is consumed and starts a pulse.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFlashMode(activity, CaptureRequest.FLASH_MODE_OFF);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFlashMode(activity, CaptureRequest.FLASH_MODE_TORCH);
    }

    @Test
    public void refusalBetweenPauseAndResumeShowsAccessDenied() {
        // No permission is granted here, so launching requests CAMERA with request code 1. The
        // result that comes back must carry that same code.
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The refusal arrives while paused, and the button must still show it after resume.
        controller.pause();
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        assertEquals("Camera access denied, disabled", Phone.button(activity));
    }

    @Test
    public void grantBetweenPauseAndResumeOpensTheCameras() {
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();

        // The grant arrives while paused, and resume with fresh surfaces must bring the flash
        // back.
        controller.pause();
        Phone.grantCamera();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        Phone.createSurfaces(activity);
        assertEquals("Flash, enabled", Phone.button(activity));
    }

    @Test
    public void noCameraFeatureUsesTheFallback() {
        // No camera is added, so FEATURE_CAMERA_ANY is never set. Idling delivers the fallback's
        // status to the button.
        MainActivity activity = Phone.launch().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.flashController instanceof FallbackFlashControl);
        assertEquals("No camera, disabled", Phone.button(activity));
    }

    @Test
    public void camerasWithoutFlashShowWhatIsMissing() {
        // With the feature but no camera, the expected status is CAMERA_UNAVAILABLE.
        shadowOf(Phone.application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Phone.grantCamera();
        assertEquals("No camera, disabled", Phone.button(Phone.launch().get()));

        // A flashless back camera plus an external camera with a flash is expected to give "No
        // flash". So the external camera's flash is not counted, and the flashless back camera is
        // what was found.
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, false);
        Phone.addCamera("1", CameraMetadata.LENS_FACING_EXTERNAL, true);
        assertEquals("No flash, disabled", Phone.button(Phone.launch().get()));
    }

    @Test
    public void lostCameraIsReleased() {
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        Phone.grantCamera();
        MainActivity activity = Phone.launch().get();
        Phone.createSurfaces(activity);
        CameraDevice device = slots(activity).get(0).device;

        // After the disconnect callbacks run, the lost camera's slot is expected to be gone. Its
        // device is expected closed, which createCaptureRequest's IllegalStateException confirms.
        shadowOf(activity.getSystemService(CameraManager.class)).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(slots(activity).isEmpty());
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertEquals("No flash, disabled", Phone.button(activity));
    }

    @Test
    public void pauseClosesSessionsAndResumeBringsFlashBack() {
        ActivityController<MainActivity> controller = launchReady();
        MainActivity activity = controller.get();

        controller.pause();
        // Pausing is expected to remove the hidden previews and drop every session while keeping
        // the slots. Resume then waits again for new surfaces.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildCount());
        for (CameraFlashController.CameraSlot slot : slots(activity)) {
            assertNull(slot.session);
        }
        controller.resume();
        assertEquals("Checking camera, disabled", Phone.button(activity));
        Phone.createSurfaces(activity);
        assertEquals("Flash, enabled", Phone.button(activity));
        activity.flashButton.performClick();
        assertFlashMode(activity, CaptureRequest.FLASH_MODE_TORCH);
    }

    @Test
    public void lastPendingCameraLostLeavesTheReadyOneInUse() {
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        Phone.addCamera("1", CameraMetadata.LENS_FACING_FRONT, true);
        Phone.grantCamera();
        MainActivity activity = Phone.launch().get();
        // Only the first preview gets a surface, so one camera becomes ready while the other still
        // waits. The disconnect is expected to leave one slot, and the flash stays enabled.
        Phone.createSurface((SurfaceView) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0));

        shadowOf(activity.getSystemService(CameraManager.class)).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, slots(activity).size());
        assertEquals("Flash, enabled", Phone.button(activity));
    }

    @Test
    public void pauseWhileCamerasOpenStillBringsFlashBack() {
        Phone.addCamera("0", CameraMetadata.LENS_FACING_BACK, true);
        Phone.grantCamera();
        // Built without setup's later steps, then paused before the main looper idles. The
        // camera-open callbacks therefore run while the activity is paused, and resume must still
        // end in a usable flash.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        Phone.createSurfaces(controller.get());
        assertEquals("Flash, enabled", Phone.button(controller.get()));
    }

    @Test
    public void destroyCancelsThePulseAndClosesTheCameras() {
        ActivityController<MainActivity> controller = launchReady();
        MainActivity activity = controller.get();
        List<CameraDevice> devices = new ArrayList<>();
        for (CameraFlashController.CameraSlot slot : slots(activity)) {
            devices.add(slot.device);
        }
        activity.flashButton.performClick();

        // The full teardown must cancel the pending pulse, drop the timer and controller, and
        // close each device recorded before it.
        controller.pause().stop().destroy();
        assertEquals(0, activity.pendingPulses);
        assertNull(activity.timer);
        assertNull(activity.flashController);
        for (CameraDevice device : devices) {
            assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        }
    }
}
