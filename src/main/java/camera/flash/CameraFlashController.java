/*
 * Uses camera2 to run a camera flash as a torch. `create` checks the CAMERA permission, then opens
 * every front or back camera that has a flash, with one `CameraSlot` per camera. `prepare` adds a
 * hidden `SurfaceView` for each slot. When the surface and the device both exist, the surface
 * becomes the request target and a capture session starts. Once a slot holds a device, builder,
 * session and preview, `activateSlot` sends a repeating request carrying the current torch flag.
 * `pendingSlots` tracks slots still opening or waiting for a session, and the listener gets
 * CAMERA_AVAILABLE when that set empties. Every asynchronous callback first checks that its slot
 * is still in `slots` and that `state` allows it, so results that arrive after `close` or
 * `destroy` are dropped.
 */
package camera.flash;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;

public class CameraFlashController implements FlashControl {

    public final Activity activity;
    public final FrameLayout container;
    @Nullable
    public LinkedHashSet<CameraSlot> slots;
    @Nullable
    public HashSet<CameraSlot> pendingSlots; // null once all pending cameras are ready
    /**
     * Gates the callbacks: `onOpened` accepts CREATED or PREPARED, while the session and surface
     * callbacks act only in PREPARED.
     */
    public State state = State.STATE_UNINITIALIZED;
    @Nullable
    public StatusListener listener;
    /**
     * Read by `applyRepeatingRequest`, so a slot that becomes ready later still picks up the last
     * torch setting.
     */
    public boolean torchEnabled;

    public CameraFlashController(Activity activity, FrameLayout container) {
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
        state = State.STATE_CREATED;
        // The request code 1 must match the check in `onRequestPermissionsResult`, which is the
        // only path to `openCameras` when permission is granted later.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            openCameras();
        }
    }

    @Override
    public void prepare() {
        state = State.STATE_PREPARED;
        // A null slots means the CAMERA permission is missing, or the camera service or id list
        // could not be read, while an empty set means no camera qualified, so each case reports a
        // different status.
        if (slots == null || slots.isEmpty()) {
            if (listener != null) {
                listener.onStatusChanged(slots != null ? Status.CAMERA_NO_SUITABLE_FLASH_FOUND
                        : ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        ? Status.CAMERA_ACCESS_DENIED : Status.CAMERA_UNAVAILABLE);
            }
        } else {
            if (listener != null) {
                listener.onStatusChanged(Status.CAMERA_REFRESHING);
            }
            Iterator<CameraSlot> it = slots.iterator();
            while (it.hasNext()) {
                CameraSlot slot = it.next();
                // reopen, maybe
                if (slot.device == null && !slot.opening) {
                    // If the camera service is missing, `requireNonNull` throws, and the catch
                    // below drops the slot.
                    CameraManager manager = Objects.requireNonNull((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE));
                    try {
                        // Marks the slot as opening and pending again; adding it to `slots` is a
                        // no-op because it is already there.
                        openCamera(manager, slot);
                    } catch (Exception e) {
                        e.printStackTrace();
                        slot = null; // prevents this slot from receiving a preview request
                        // Removing through the iterator keeps the ongoing loop over `slots` valid.
                        it.remove();
                        if (slots.isEmpty()) {
                            if (listener != null) {
                                listener.onStatusChanged(Status.CAMERA_NO_SUITABLE_FLASH_FOUND);
                            }
                        }
                    }
                }
                // attach a hidden preview surface to opened cameras and to those still pending
                if (slot != null && (slot.device != null || pendingSlots != null && pendingSlots.contains(slot))) {
                    // the slot is pending until its new session is up, so CAMERA_AVAILABLE follows
                    if (pendingSlots == null) {
                        pendingSlots = new HashSet<>();
                    }
                    pendingSlots.add(slot);
                    // A slot still opening gets a surface too. If the surface is created first,
                    // `surfaceCreated` does nothing until `onOpened` makes the builder, then adds
                    // the target and starts the session itself.
                    SurfaceView preview = new SurfaceView(activity);
                    preview.getHolder().addCallback(new PreviewCallback(slot, preview));
                    // At 1x1 pixels and zero alpha the view stays out of sight. Its surface
                    // callbacks only begin after it is added to the container.
                    preview.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
                    preview.setAlpha(0);
                    container.addView(preview);
                }
            }
        }
    }

    @Override
    public void enableTorch() {
        // With no slots the flag is left unchanged. Slots that are not ready get the flag later
        // through `activateSlot`.
        if (slots != null) {
            torchEnabled = true;
            for (CameraSlot slot : slots) {
                if (slot.isReady()) {
                    applyRepeatingRequest(slot);
                }
            }
        }
    }

    @Override
    public void disableTorch() {
        if (slots != null) {
            torchEnabled = false;
            for (CameraSlot slot : slots) {
                if (slot.isReady()) {
                    applyRepeatingRequest(slot);
                }
            }
        }
    }

    @Override
    public void close() {
        // Closes sessions and previews but keeps devices open and keeps request builders, so the
        // next `prepare` only needs new surfaces and sessions.
        state = State.STATE_CLOSED;
        if (slots != null) {
            for (CameraSlot slot : slots) {
                try {
                    if (slot.session != null) {
                        try {
                            slot.session.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        slot.session = null;
                    }
                    if (slot.preview != null) {
                        try {
                            if (slot.requestBuilder != null) {
                                // Removes the old surface from the builder; otherwise the builder
                                // would still target it after the next `prepare` adds a fresh one.
                                slot.requestBuilder.removeTarget(slot.preview.getHolder().getSurface());
                            }
                            container.removeView(slot.preview);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        slot.preview = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void destroy() {
        state = State.STATE_DESTROYED;
        if (slots != null) {
            for (CameraSlot slot : slots) {
                slot.requestBuilder = null;
                final CameraDevice device = slot.device;
                if (device != null) {
                    // Clearing the slot's device before closing it makes `onDisconnected` ignore
                    // the close, because that method only acts when `slot.device` matches.
                    slot.setDevice(null);
                    try {
                        device.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // With `slots` null, every later callback finds no slot and discards its result.
            slots = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCameras();
            } else {
                if (listener != null) {
                    listener.onStatusChanged(Status.CAMERA_ACCESS_DENIED);
                }
            }
        }
    }
    //endregion

    //region internals
    public final void openCameras() {
        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null) {
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                if (cameraIds.length > 0) {
                    pendingSlots = new HashSet<>();
                    slots = new LinkedHashSet<>();
                    for (String id : cameraIds) {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                        // requireNonNull throws if either key is missing, which the outer catch
                        // turns into the status check below.
                        int facing = Objects.requireNonNull(characteristics.get(CameraCharacteristics.LENS_FACING));
                        boolean flash = Objects.requireNonNull(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
                        // only front and back cameras that have a flash unit are used
                        if ((facing == CameraMetadata.LENS_FACING_BACK || facing == CameraMetadata.LENS_FACING_FRONT) && flash) {
                            openCamera(cameraManager, new CameraSlot(id));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null `slots` means the service was missing, the id list was empty, or a failure came
        // before the sets were made. An empty set means no camera was opened.
        if (slots == null || slots.isEmpty()) {
            if (listener != null) {
                listener.onStatusChanged(slots == null ? Status.CAMERA_UNAVAILABLE : Status.CAMERA_NO_SUITABLE_FLASH_FOUND);
            }
        }
    }

    public final void openCamera(CameraManager cameraManager, CameraSlot slot) throws CameraAccessException {
        // The call comes before the bookkeeping, so if it throws, the slot is never added to
        // `slots` or `pendingSlots`. A null handler delivers callbacks on the calling thread's
        // looper.
        cameraManager.openCamera(slot.cameraId, new DeviceCallback(slot), null);
        slots.add(slot);
        // Keeps `prepare` from opening the same camera again before `onOpened` arrives.
        slot.opening = true;
        if (pendingSlots == null) {
            pendingSlots = new HashSet<>();
        }
        pendingSlots.add(slot);
    }

    /**
     * Closes everything the slot holds and removes it. CAMERA_NO_SUITABLE_FLASH_FOUND is sent only
     * when the last slot goes while prepared, and only if the slot was pending or nothing was
     * pending; CAMERA_AVAILABLE is sent when the last pending slot goes and ready ones are left.
     */
    public final void releaseSlot(CameraSlot slot) {
        if (slots != null) {
            if (slots.contains(slot)) {
                if (slot.preview != null) {
                    container.removeView(slot.preview);
                }
                if (slot.session != null) {
                    try {
                        slot.session.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (slot.device != null) {
                    try {
                        slot.device.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The slot leaves `slots` before any status is sent, so callbacks still in flight
                // for it see that it is gone and stop.
                slots.remove(slot);
                // A ready slot released while other slots are still pending sends nothing. For
                // example, with A ready and B pending, releasing A leaves `pendingSlots` as {B}
                // and no status goes out.
                if (pendingSlots == null || pendingSlots.contains(slot)) {
                    if (pendingSlots != null) {
                        pendingSlots.remove(slot);
                        // no slot is left waiting, as when activateSlot readies the last one
                        if (pendingSlots.isEmpty() && !slots.isEmpty()) {
                            pendingSlots = null;
                            if (state == State.STATE_PREPARED && listener != null) {
                                listener.onStatusChanged(Status.CAMERA_AVAILABLE);
                            }
                        }
                    }
                    if (slots.isEmpty() && state == State.STATE_PREPARED) {
                        if (listener != null) {
                            listener.onStatusChanged(Status.CAMERA_NO_SUITABLE_FLASH_FOUND);
                        }
                    }
                }
            }
        }
    }

    /**
     * The status listener gets CAMERA_AVAILABLE when the last pending slot becomes ready; prepare
     * makes the slots it attaches previews to pending again, so it follows each prepare. Until the
     * next prepare, pendingSlots is null and later calls just apply the torch state.
     */
    public final void activateSlot(CameraSlot slot) {
        if (slot.isReady()) {
            if (pendingSlots != null && pendingSlots.contains(slot)) {
                pendingSlots.remove(slot);
                // are we good to go?
                if (pendingSlots.isEmpty()) {
                    pendingSlots = null;
                    if (state == State.STATE_PREPARED) {
                        if (listener != null) {
                            listener.onStatusChanged(Status.CAMERA_AVAILABLE);
                        }
                    }
                }
            }
            // Runs on every activation of a ready slot, so a slot that comes back after `prepare`
            // picks up the current torch flag.
            applyRepeatingRequest(slot);
        }
    }
    //endregion

    //region internal
    public static class CameraSlot {
        public final String cameraId;

        @Nullable
        public CameraDevice device;
        public boolean opening;
        @Nullable
        public CameraCaptureSession session;
        @Nullable
        public CaptureRequest.Builder requestBuilder;
        @Nullable
        public SurfaceView preview;

        public CameraSlot(String cameraId) {
            this.cameraId = cameraId;
        }

        public void setDevice(CameraDevice device) {
            this.device = device;
            // Ends the opening phase, so a slot whose device is null can be reopened by `prepare`.
            opening = false;
        }

        public boolean isReady() {
            return device != null && requestBuilder != null && session != null && preview != null;
        }
    }

    /**
     * Receives device results for one slot and turns a successful open into a builder, a preview
     * target and a session.
     */
    public class DeviceCallback extends CameraDevice.StateCallback {
        public final CameraSlot slot;

        public DeviceCallback(CameraSlot slot) {
            this.slot = slot;
        }

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // slot was released or the controller is no longer active; the slot ends its opening
            // phase, so the next prepare reopens it
            if (slots == null || !slots.contains(slot) || (state != State.STATE_CREATED && state != State.STATE_PREPARED)) {
                slot.setDevice(null);
                cameraDevice.close();
                return;
            }
            // The builder must exist before `addPreviewTarget`. If the preview is not yet set,
            // both following calls do nothing and `surfaceCreated` finishes the work.
            // `createSession` is asynchronous, so `activateSlot` usually waits for `onConfigured`.
            slot.setDevice(cameraDevice);
            try {
                slot.requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                addPreviewTarget(slot);
                createSession(slot);
                activateSlot(slot);
            } catch (Exception e) {
                e.printStackTrace();
                releaseSlot(slot);
                cameraDevice.close();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            if (slots != null && slots.contains(slot)) {
                // Compares by identity, so an event from a device this slot no longer holds is
                // ignored.
                if (slot.device == cameraDevice) {
                    // While closed, the slot is kept with no device and is not opening, so the
                    // next `prepare` reopens it instead of losing it.
                    if (state == State.STATE_CLOSED) {
                        slot.setDevice(null);
                    } else {
                        releaseSlot(slot);
                    }
                }
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            // Every error is handled the same way as a disconnect.
            onDisconnected(cameraDevice);
        }
    }

    /**
     * Receives session results for one slot. A configured session completes the slot's readiness.
     */
    public class SessionCallback extends CameraCaptureSession.StateCallback {
        public final CameraSlot slot;

        public SessionCallback(CameraSlot slot) {
            this.slot = slot;
        }

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // A session that arrives after `close` or `destroy`, or for a released slot, is closed
            // here rather than stored.
            if (slots != null && slots.contains(slot) && state == State.STATE_PREPARED) {
                slot.session = session;
                activateSlot(slot);
            } else {
                try {
                    session.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            if (slots != null && slots.contains(slot) && state == State.STATE_PREPARED) {
                releaseSlot(slot);
            }
        }
    }

    public class PreviewCallback implements SurfaceHolder.Callback {
        public final CameraSlot slot;
        /**
         * The view is held weakly; if it has already been collected, `surfaceCreated` skips the
         * slot.
         */
        public final WeakReference<SurfaceView> viewRef;

        public PreviewCallback(CameraSlot slot, SurfaceView view) {
            this.slot = slot;
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            if (slots != null && slots.contains(slot) && state == State.STATE_PREPARED) {
                try {
                    final SurfaceView view = viewRef.get();
                    if (view != null) {
                        // On a `prepare` after `close`, the device and builder are still set, so
                        // this call both adds the target and starts the session.
                        slot.preview = view;
                        addPreviewTarget(slot);
                        createSession(slot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    releaseSlot(slot);
                }
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        }
    }

    /**
     * Needs both the builder and the preview. It is called from `onOpened` and from
     * `surfaceCreated`, and whichever of the two runs second does the work.
     */
    public final void addPreviewTarget(CameraSlot slot) {
        if (slots != null && slots.contains(slot)) {
            if (slot.requestBuilder != null && slot.preview != null) {
                slot.requestBuilder.addTarget(slot.preview.getHolder().getSurface());
            }
        }
    }

    public final void createSession(CameraSlot slot) {
        if (slots != null && slots.contains(slot)) {
            // The null-session check stops a second session for the same slot. The session's only
            // output is the preview surface, which matches the request's target.
            if (slot.device != null && slot.preview != null && slot.session == null) {
                try {
                    //noinspection deprecation
                    slot.device.createCaptureSession(Collections.singletonList(slot.preview.getHolder().getSurface()), new SessionCallback(slot), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    releaseSlot(slot);
                }
            }
        }
    }

    /**
     * FLASH_MODE only takes effect while auto-exposure is ON or OFF, so AE mode is set to ON
     * first. Any failure, including a missing builder or session, releases the slot.
     */
    public final void applyRepeatingRequest(CameraSlot slot) {
        try {
            slot.requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            slot.requestBuilder.set(CaptureRequest.FLASH_MODE, torchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            slot.session.setRepeatingRequest(slot.requestBuilder.build(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
            releaseSlot(slot);
        }
    }
    //endregion

    public enum State {
        STATE_UNINITIALIZED, STATE_CREATED, STATE_PREPARED, STATE_CLOSED, STATE_DESTROYED
    }
}
