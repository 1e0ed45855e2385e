/*
 * Contract shared by the camera and fallback controllers: a lifecycle of `create`, `prepare`,
 * torch switching, `close` and `destroy`, with results reported through `StatusListener`. It
 * extends the permission result callback so CAMERA permission results can be forwarded to it.
 */
package camera.flash;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

public interface FlashControl extends ActivityCompat.OnRequestPermissionsResultCallback {

    enum Status {
        CAMERA_REFRESHING,
        CAMERA_UNAVAILABLE,
        CAMERA_ACCESS_DENIED,
        CAMERA_NO_SUITABLE_FLASH_FOUND,
        CAMERA_AVAILABLE
    }

    interface StatusListener {
        void onStatusChanged(Status status);
    }

    void setListener(@Nullable StatusListener listener);

    void create();
    void prepare();
    void enableTorch();
    void disableTorch();
    void close();
    void destroy();
}
