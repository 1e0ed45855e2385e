package app.flash.core.lifecycle.controller;

import android.app.Activity;

/**
 * From Android N setting the ringer mode without notification-policy access throws
 * SecurityException, so without that access nothing is changed and tryAcquire fails.
 */
public class ModernLifecycleController extends MarshmallowLifecycleController {

    public ModernLifecycleController(Activity activity) {
        super(activity);
    }

    @Override
    public boolean tryAcquire() {
        // With short-circuit evaluation, the ringer mode is never touched without access. False
        // means release is not due.
        return notificationManager.isNotificationPolicyAccessGranted() && super.tryAcquire();
    }
}
