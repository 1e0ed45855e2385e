package app.flash.core.torch.controller;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.util.List;

import camera.flash.CameraFlashController.State;
import camera.flash.FlashControl;

/**
 * Drives the torch of the old android.hardware.Camera, for phones before camera2. One camera is
 * used, the first that offers FLASH_MODE_TORCH, and its torch takes effect only while its hidden
 * preview runs.
 */
@SuppressWarnings("deprecation")
public class LegacyFlashController implements FlashControl {

    public final Activity activity;
    public final FrameLayout container;
    @Nullable
    public Camera camera; // null until a camera with a torch mode is open
    public boolean cameraFound; // a camera could be opened, whether or not it has a torch mode
    @Nullable
    public SurfaceView preview;
    public boolean previewRunning;
    /**
     * Lifecycle calls set this first. surfaceCreated starts the preview only in STATE_PREPARED.
     */
    public State state = State.STATE_UNINITIALIZED;
    @Nullable
    public StatusListener listener;
    public boolean torchEnabled;

    public LegacyFlashController(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    //region public
    @Override
    public void setListener(@Nullable StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void create() {
        // The state is set before the permission check, so a grant arriving later finds the
        // controller created.
        state = State.STATE_CREATED;
        // Request code 1 must match the check in onRequestPermissionsResult; when permission is
        // requested, the camera opens only after the grant comes back.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            openCamera();
        }
    }

    @Override
    public void prepare() {
        state = State.STATE_PREPARED;
        // With no torch camera, no hidden preview is added, so surfaceCreated never runs and the
        // status stays the missing-camera one.
        if (camera == null) {
            if (listener != null) {
                listener.onStatusChanged(missingCameraStatus());
            }
        } else {
            if (listener != null) {
                listener.onStatusChanged(Status.CAMERA_REFRESHING);
            }
            // A 1x1 view at alpha 0 stays invisible, but the camera still has a live surface to
            // send its preview to.
            preview = new SurfaceView(activity);
            preview.getHolder().addCallback(new PreviewCallback());
            preview.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            preview.setAlpha(0);
            container.addView(preview);
        }
    }

    @Override
    public void enableTorch() {
        // The wish is kept even while the preview is down, and surfaceCreated applies it later.
        torchEnabled = true;
        applyTorch();
    }

    @Override
    public void disableTorch() {
        torchEnabled = false;
        applyTorch();
    }

    @Override
    public void close() {
        state = State.STATE_CLOSED;
        // The camera stays open until destroy, as the camera2 controller keeps its devices.
        if (previewRunning) {
            previewRunning = false;
            try {
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (preview != null) {
            container.removeView(preview);
            preview = null;
        }
    }

    @Override
    public void destroy() {
        state = State.STATE_DESTROYED;
        // After this the camera is null, and only another openCamera can bring one back.
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. The current permission is read, and grantResults is not
        // used.
        if (requestCode == 1) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                if (listener != null) {
                    listener.onStatusChanged(Status.CAMERA_ACCESS_DENIED);
                }
            }
        }
    }
    //endregion

    //region internals
    public final void openCamera() {
        try {
            // The search stops at the first camera with a torch mode. Cameras tried before it are
            // released. An exception from any open ends the whole search.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera candidate = Camera.open(id);
                // This is set before the torch check, so a camera without a torch mode still
                // counts as found for missingCameraStatus.
                cameraFound = true;
                List<String> flashModes = candidate.getParameters().getSupportedFlashModes();
                // getSupportedFlashModes returns null when the camera has no flash.
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    camera = candidate;
                } else {
                    candidate.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera == null) {
            if (listener != null) {
                listener.onStatusChanged(missingCameraStatus());
            }
        }
    }

    /**
     * Without the permission no camera was looked for; otherwise a camera that was found means
     * none of them had a torch mode.
     */
    public final Status missingCameraStatus() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return Status.CAMERA_ACCESS_DENIED;
        }
        return cameraFound ? Status.CAMERA_NO_SUITABLE_FLASH_FOUND : Status.CAMERA_UNAVAILABLE;
    }

    public final void applyTorch() {
        // Flash modes take effect only while the preview runs; surfaceCreated applies the state
        // remembered until then.
        if (camera != null && previewRunning) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(torchEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region internal
    public class PreviewCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            // A surface created after close or destroy starts no preview, because the state is no
            // longer PREPARED.
            if (camera != null && state == State.STATE_PREPARED) {
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                    // This must be set before applyTorch, which does nothing while the preview is
                    // down. A torch requested earlier takes effect here.
                    previewRunning = true;
                    applyTorch();
                    if (listener != null) {
                        // CAMERA_AVAILABLE is sent only once the preview runs. If starting fails,
                        // the CAMERA_REFRESHING sent by prepare stays.
                        listener.onStatusChanged(Status.CAMERA_AVAILABLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * Nothing is done here. close stops the preview and removes the view.
         */
        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        }
    }
    //endregion
}
