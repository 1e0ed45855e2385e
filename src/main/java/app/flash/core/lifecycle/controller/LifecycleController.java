package app.flash.core.lifecycle.controller;

/**
 * Silences the phone while the flash screen is in front. release is called only after tryAcquire
 * returned true, and puts back what tryAcquire changed.
 */
public interface LifecycleController {
    /**
     * True means the phone was silenced and release must follow.
     */
    boolean tryAcquire();
    void release();
}
