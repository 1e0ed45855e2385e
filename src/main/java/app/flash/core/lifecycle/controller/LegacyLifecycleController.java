package app.flash.core.lifecycle.controller;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Below Android M the ringer mode is the only way to silence the phone, and any app may set it.
 */
public class LegacyLifecycleController implements LifecycleController {

    public final AudioManager audioManager;
    public int previousRingerMode;

    public LegacyLifecycleController(Activity activity) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean tryAcquire() {
        // The mode is saved before silencing, so release puts back exactly what was there. For
        // example, vibrate comes back as vibrate.
        previousRingerMode = audioManager.getRingerMode();
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        return true;
    }

    @Override
    public void release() {
        audioManager.setRingerMode(previousRingerMode);
    }
}
