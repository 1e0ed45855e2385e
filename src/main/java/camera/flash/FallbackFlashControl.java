/*
 * Implements `FlashControl` without a camera. Its only effect is a CAMERA_UNAVAILABLE status,
 * which is posted when a listener is set and delivered only if `prepare` has run and `close` has
 * not.
 */
package camera.flash;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

public class FallbackFlashControl implements FlashControl {

    public boolean prepared;
    @Nullable
    public StatusListener listener;

    //region public
    @Override
    public void setListener(@Nullable StatusListener listener) {
        this.listener = listener;
        // Posting to the main looper delays the check, so a `prepare` called in the same
        // main-thread turn sets `prepared` first.
        new Handler(Looper.getMainLooper()).post(this::notifyUnavailable);
    }

    @Override
    public void create() {
    }

    @Override
    public void prepare() {
        prepared = true;
    }

    @Override
    public void enableTorch() {
    }

    @Override
    public void disableTorch() {
    }

    @Override
    public void close() {
        prepared = false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
    //endregion

    //region internal
    public final void notifyUnavailable() {
        // Sent once per `setListener` call, with no retry if `prepared` is still false at that
        // point.
        if (prepared && listener != null) {
            listener.onStatusChanged(Status.CAMERA_UNAVAILABLE);
        }
    }
    //endregion
}
