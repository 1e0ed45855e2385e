/*
 * Pulses the camera torch from a button tap or the volume-up key and shows the camera's status on
 * that button. onCreate picks a flash controller from camera presence and API level and a
 * lifecycle controller from API level. onResume and onPause prepare and close the flash and
 * acquire and release the lifecycle controller; onDestroy tears it all down. Each pulse adds to a
 * counter and lights the torch, and a timer task 1200 ms later lowers the counter on the UI thread
 * and turns the torch off once it is no longer positive. Status callbacks from the flash
 * controller redraw the button's icon, label and enabled state.
 */
package net.mellarex.zkorodivadlo.flash.activities;

import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.flash.core.lifecycle.controller.LegacyLifecycleController;
import app.flash.core.lifecycle.controller.LifecycleController;
import app.flash.core.lifecycle.controller.MarshmallowLifecycleController;
import app.flash.core.lifecycle.controller.ModernLifecycleController;
import camera.flash.CameraFlashController;
import camera.flash.FallbackFlashControl;
import camera.flash.FlashControl;
import app.flash.core.torch.controller.LegacyFlashController;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import net.mellarex.zkorodivadlo.flash.R;

public class MainActivity extends AppCompatActivity implements FlashControl.StatusListener {
    public Button flashButton;
    public FlashControl flashController;
    public LifecycleController lifecycleController;
    public int pendingPulses;
    public Timer timer;
    public TimerTask resetTask;
    public boolean lifecycleAcquired;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize toolbar as our action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() must return the bar that setSupportActionBar(toolbar) has just
        // installed; a null here means the toolbar was never set and fails at once with this message.
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar(), "getSupportActionBar() should be set");
        actionBar.setLogo(R.drawable.ic_flash_logo);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Prepare a timer
        if (timer == null) {
            // A daemon timer, so its thread does not keep the process alive; it is created once
            // per activity instance and cancelled and nulled in onDestroy.
            timer = new Timer(true);
        }

        // Find important UI elements
        flashButton = findViewById(R.id.btn_flash);

        // Initialize status indicator
        updateFlashState(null);

        // Initialize flash controller
        FrameLayout cameraPreview = findViewById(R.id.camera_preview);
        // With no camera feature the fallback control is used; otherwise devices below Lollipop
        // (API 21) get the legacy controller and newer ones get CameraFlashController.
        final boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        flashController = hasCamera
                ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                        ? new LegacyFlashController(this, cameraPreview)
                        : new CameraFlashController(this, cameraPreview))
                : new FallbackFlashControl();

        // Flash listener
        flashController.setListener(this);

        // Let the flash controller initialize
        flashController.create();

        // Lifecycle controller
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the legacy controller is used, exactly API 23 the Marshmallow one, and
            // anything newer the modern one.
            lifecycleController = new LegacyLifecycleController(this);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            lifecycleController = new MarshmallowLifecycleController(this);
        } else {
            lifecycleController = new ModernLifecycleController(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Release the lifecycle controller when still acquired
        if (lifecycleAcquired) {
            lifecycleController.release();
            lifecycleAcquired = false;
        }

        // Prepare flash controller for pause
        flashController.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prepare flash controller for resume
        flashController.prepare();

        // Acquire the lifecycle controller when not acquired yet
        if (!lifecycleAcquired && lifecycleController.tryAcquire()) {
            // Set only when tryAcquire succeeds; a failed attempt is tried again on the next
            // resume.
            lifecycleAcquired = true;
        }
    }

    /**
     * Called from click and key handlers on the UI thread; the counter is also changed only on
     * that thread. Trace: a tap makes the count 1 and lights the torch; a second tap within 1.2 s
     * makes it 2, cancels the first task and drops it back to 1. The new task later brings it to 0
     * and turns the torch off, so the torch stays lit until 1.2 s after the last tap.
     */
    public final void startFlashPulse() {
        pendingPulses++;
        if (flashController != null) {
            // The count is normally at least 1 here, so this branch turns the torch on.
            if (pendingPulses > 0) {
                flashController.enableTorch();
            } else {
                flashController.disableTorch();
            }
        }
        // A still pending reset task is replaced, so its pulse is no longer counted
        if (resetTask != null) {
            // cancel returns true only if the task had not run yet; a task that already ran has
            // done its own decrement, so it must not be subtracted again.
            if (resetTask.cancel()) {
                pendingPulses--;
            }
            resetTask = null;
        }
        resetTask = new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so the decrement and the torch call are
                // posted to the UI thread.
                runOnUiThread(() -> {
                    pendingPulses--;
                    applyFlashMode();
                });
            }
        };
        timer.schedule(resetTask, 1200);
    }

    public final void applyFlashMode() {
        if (flashController != null) {
            if (pendingPulses > 0) {
                flashController.enableTorch();
            } else {
                flashController.disableTorch();
            }
        }
    }

    /**
     * Reads the theme's textColorPrimary and picks its enabled or disabled color, or black when
     * the theme gives none.
     */
    @SuppressWarnings("deprecation")
    public final Drawable createTintedIcon(@DrawableRes int icon, boolean enabled) {
        // Resolve current theme color
        TypedArray attrs = obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        ColorStateList colors = attrs.getColorStateList(0);
        int color;
        if (colors != null) {
            // A negated state attribute asks for the color when that state is absent, which yields
            // the disabled color.
            color = colors.getColorForState(new int[] {
                    enabled
                            ? android.R.attr.state_enabled
                            : -android.R.attr.state_enabled }, colors.getDefaultColor());
        } else {
            color = ContextCompat.getColor(this, android.R.color.black);
        }
        // The TypedArray is recycled once the color is read.
        attrs.recycle();

        // Tint the icon
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(icon));
        DrawableCompat.setTint(drawable, color);
        // ImageSpan sizes the drawable from its bounds, so without this the icon would have zero
        // size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * Builds the label as the icon, a space and the text; for a text "Flash" that is 7 characters,
     * with the image span covering only index 0 to 1.
     */
    public final void showFlashStatus(@DrawableRes int icon, @StringRes int text, boolean enabled) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ImageSpan span;
        // ALIGN_CENTER is available from API 29 (Q); older versions use the span's default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            span = new ImageSpan(createTintedIcon(icon, enabled), ImageSpan.ALIGN_CENTER);
        } else {
            span = new ImageSpan(createTintedIcon(icon, enabled));
        }
        builder.append(" ");
        builder.setSpan(span, builder.length() - 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" ");
        builder.append(getResources().getString(text));
        flashButton.setText(builder);
        flashButton.setEnabled(enabled);
    }

    @Override
    public void onStatusChanged(FlashControl.Status status) {
        updateFlashState(status);
    }

    /**
     * null (before any callback) shows the on icon with checking_camera and a disabled button.
     * CAMERA_AVAILABLE shows the flash label, enabled. The three failure statuses show the off
     * icon with their own message, disabled. Any other status keeps checking_camera, disabled.
     */
    public final void updateFlashState(FlashControl.Status status) {
        @DrawableRes int imageId = R.drawable.ic_flash_on;
        @StringRes int messageId = status == FlashControl.Status.CAMERA_AVAILABLE
                ? R.string.flash : R.string.checking_camera;
        boolean enabled = status == FlashControl.Status.CAMERA_AVAILABLE;

        // Handle failure-related changes
        if (status != null) {
            // Switching on a null enum throws, hence the surrounding null check.
            switch (status) {
                case CAMERA_UNAVAILABLE:
                    imageId = R.drawable.ic_flash_off;
                    messageId = R.string.no_camera;
                    break;
                case CAMERA_NO_SUITABLE_FLASH_FOUND:
                    imageId = R.drawable.ic_flash_off;
                    messageId = R.string.no_flash;
                    break;
                case CAMERA_ACCESS_DENIED:
                    imageId = R.drawable.ic_flash_off;
                    messageId = R.string.camera_access_denied;
                    break;
            }
        }

        // Show UI change
        showFlashStatus(imageId, messageId, enabled);
    }

    @Override
    public void onDestroy() {
        // A still pending reset task is cancelled and its pulse removed from the count, as in
        // startFlashPulse.
        super.onDestroy();

        // Cancel pending reset task
        if (resetTask != null && resetTask.cancel()) {
            pendingPulses--;
        }
        resetTask = null;

        // Release timer resources
        timer.cancel();
        timer = null;

        // Destroy flash controller
        flashController.setListener(null);
        // The listener is cleared before destroy, so the controller no longer refers to this
        // activity as its listener.
        flashController.destroy();
        flashController = null;
    }

    /**
     * Pulse the flash for 1.2 seconds.
     *
     * @param view clicked view
     */
    public void onFlash(View view) {
        startFlashPulse();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key as handled, so the default handling, such as changing the
        // volume, is skipped.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            startFlashPulse();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // flashController is null after onDestroy, so late permission results are ignored.
        if (flashController != null) {
            flashController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
