package app.flash.core.lifecycle.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * From Android M the interruption filter silences the phone, given notification-policy access.
 * Without that access M still lets an app set the ringer mode, so the legacy way is taken.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MarshmallowLifecycleController extends LegacyLifecycleController {

    public final NotificationManager notificationManager;
    public int previousInterruptionFilter;
    public boolean filterChanged; // whether tryAcquire set the filter rather than the ringer mode

    public MarshmallowLifecycleController(Activity activity) {
        super(activity);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean tryAcquire() {
        // This is recorded on each call, so release undoes whichever of filter or ringer mode this
        // acquire changed, even if access changes in between.
        filterChanged = notificationManager.isNotificationPolicyAccessGranted();
        if (!filterChanged) {
            return super.tryAcquire();
        }
        // The filter is saved before it is set to NONE, and release restores it. For example,
        // PRIORITY comes back as PRIORITY.
        previousInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        return true;
    }

    @Override
    public void release() {
        if (filterChanged) {
            notificationManager.setInterruptionFilter(previousInterruptionFilter);
        } else {
            super.release();
        }
    }
}
