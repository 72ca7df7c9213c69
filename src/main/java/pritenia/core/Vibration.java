/*
 * Plays a vibration pattern once through the system Vibrator, using the waveform API or the older
 * long[] call depending on the platform version.
 */
package pritenia.core;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Vibration patterns for notifications (off/on durations in ms, starting with a delay).
 */
public class Vibration {

    /**
     * Read as off, on, off, on: no delay, then two 250 ms buzzes with a 250 ms gap.
     */
    public static final long[] VIBRATION_PATTERN_DEFAULT = {0, 250, 250, 250};
    public static final long[] VIBRATION_PATTERN_SHORT = {0, 150};
    public static final long[] VIBRATION_PATTERN_LONG = {0, 1000};

    private final Vibrator vibrator;

    public Vibration(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(long[] pattern) {
        // With no vibrator service, or no vibrator hardware, the call does nothing.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once. VibrationEffect is used from API 26 on.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }
}
