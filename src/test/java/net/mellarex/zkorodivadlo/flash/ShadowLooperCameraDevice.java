package net.mellarex.zkorodivadlo.flash;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

/**
 * Part of the stand-in phone: gives Robolectric's camera device the platform's rule that a null
 * handler means the calling thread's looper.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class ShadowLooperCameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // Looper.myLooper() is the calling thread's looper, the main one in these tests, so
        // session callbacks run when the main looper is idled.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
