package net.mellarex.zkorodivadlo.flash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import net.mellarex.zkorodivadlo.flash.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The stand-in phone's side of the start and the tests: its cameras, the CAMERA permission and the
 * display that creates preview surfaces.
 */
public final class Phone {

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the phone the camera feature and a camera2 camera. */
    public static void addCamera(String id, int facing, boolean flash) {
        // The camera feature is set only here, so a test that adds no camera has no camera
        // feature.
        shadowOf(application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(application().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    public static void grantCamera() {
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
    }

    public static ActivityController<MainActivity> launch() {
        // setup runs create through resume, but no preview surface is created until
        // createSurfaces.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Creates the surface of each hidden preview in camera_preview, as the display would. */
    public static void createSurfaces(MainActivity activity) {
        ViewGroup previews = activity.findViewById(R.id.camera_preview);
        for (int i = 0; i < previews.getChildCount(); i++) {
            // Only SurfaceView children are expected in camera_preview. Any other child would fail
            // the cast.
            createSurface((SurfaceView) previews.getChildAt(i));
        }
        // The main looper is idled once after all surfaces, so the camera callbacks posted to it
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates one preview's surface; its camera callbacks wait for the main looper. */
    public static void createSurface(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Every registered callback is called, as the display would, without a real surface.
            callback.surfaceCreated(holder);
        }
    }

    /** The button as the screen shows it: its text, and whether it can be tapped. */
    public static String button(MainActivity activity) {
        // For example, "Flash, enabled". The text is trimmed so layout spacing does not matter.
        return activity.flashButton.getText().toString().trim() + (activity.flashButton.isEnabled() ? ", enabled" : ", disabled");
    }
}
