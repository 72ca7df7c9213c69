/*
 * Plays short alert sounds. Notification tones go through a Ringtone cached in a static field,
 * while the beep uses a fresh MediaPlayer each time that frees itself when playback ends.
 */
package pritenia.zoleo.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;

import pritenia.core.L;
import pritenia.core.Prefs;

public class SoundUtils {
    private final static String TAG = SoundUtils.class.getSimpleName();
    /**
     * Shared by all callers and created lazily on the first playNotificationSound call. Later
     * calls reuse it and do not read the tone preference again.
     */
    private static Ringtone ringtone;

    public static void playNotificationSound(Prefs prefs, Context context){
        if(ringtone == null){
            String tone = prefs.getString("messageNotificationTone", "");

            Uri tonePath;
            // An empty "messageNotificationTone" preference means the system default notification
            // sound. Otherwise the stored string is parsed as a URI.
            if(tone.equals(""))
                tonePath = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else
                tonePath = Uri.parse(tone);

            ringtone = RingtoneManager.getRingtone(context, tonePath);
        }
        ringtone.play();
    }

    public static void playBeep(Context context) {
        L.d(TAG, "Playing beep");
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // The raw resource is looked up by name at runtime.
            int source = context.getResources().getIdentifier("alert10", "raw", context.getPackageName());
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(source);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            // Preparing asynchronously keeps the caller's thread unblocked. Playback starts only
            // once preparation has finished.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.setOnCompletionListener(player -> {
                player.reset();
                player.release();
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Only release on failure; on success the completion listener releases the player
            mediaPlayer.release();
        }
    }

}
