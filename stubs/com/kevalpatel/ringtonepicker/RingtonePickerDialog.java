// Stands in for the RingtonePicker library's dialog (com.kevalpatel.ringtonepicker, not served by
// any registry): lists RingtoneManager's ringtones of the asked types (after a default entry and a
// silent one when asked), with the current one checked, plays each as it is picked when asked,
// and on the positive button tells the listener the picked one.
package com.kevalpatel.ringtonepicker;

import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public final class RingtonePickerDialog {
    private RingtonePickerDialog() {
    }

    public static class Builder {
        private final FragmentActivity activity;
        private final List<Integer> types = new ArrayList<>();
        private String title;
        private String positiveButtonText;
        private String cancelButtonText;
        private Uri currentUri;
        private boolean displayDefault;
        private boolean displaySilent;
        private boolean playSample;
        private RingtonePickerListener listener;
        private Ringtone sample;

        /** The dialog is shown over the activity; it needs nothing from the fragment manager. */
        public Builder(FragmentActivity activity, FragmentManager fragmentManager) {
            this.activity = activity;
        }

        public Builder setTitle(String text) { title = text; return this; }

        /** A RingtoneManager.TYPE_* value whose ringtones are listed. */
        public Builder addRingtoneType(int type) { types.add(type); return this; }

        public Builder setPositiveButtonText(String text) { positiveButtonText = text; return this; }

        public Builder setCancelButtonText(String text) { cancelButtonText = text; return this; }

        public Builder setCurrentRingtoneUri(Uri uri) { currentUri = uri; return this; }

        public Builder displayDefaultRingtone(boolean display) { displayDefault = display; return this; }

        public Builder displaySilentRingtone(boolean display) { displaySilent = display; return this; }

        public Builder setPlaySampleWhileSelection(boolean play) { playSample = play; return this; }

        public Builder setListener(RingtonePickerListener pickerListener) { listener = pickerListener; return this; }

        public void show() {
            List<String> names = new ArrayList<>();
            List<Uri> uris = new ArrayList<>();
            if (displayDefault) {
                names.add("Default");
                uris.add(RingtoneManager.getDefaultUri(types.get(0)));
            }
            if (displaySilent) {
                names.add("Silent");
                uris.add(null);
            }
            for (int type : types) {
                RingtoneManager manager = new RingtoneManager(activity);
                manager.setType(type);
                Cursor cursor = manager.getCursor();
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    uris.add(manager.getRingtoneUri(cursor.getPosition()));
                }
            }
            // An empty current URI is how callers keep the silent choice.
            Uri current = currentUri == null || currentUri.toString().isEmpty() ? null : currentUri;
            final int[] picked = {uris.indexOf(current)};
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(names.toArray(new String[0]), picked[0], (dialog, which) -> {
                        picked[0] = which;
                        if (playSample) play(uris.get(which));
                    })
                    .setPositiveButton(positiveButtonText, (dialog, which) -> {
                        if (listener != null && picked[0] >= 0) listener.onRingtoneSelected(names.get(picked[0]), uris.get(picked[0]));
                    })
                    .setNegativeButton(cancelButtonText, null)
                    .setOnDismissListener(dialog -> play(null))
                    .show();
        }

        /** Stops the sample playing, then plays the ringtone at uri (none for null). */
        private void play(Uri uri) {
            if (sample != null) sample.stop();
            sample = uri == null ? null : RingtoneManager.getRingtone(activity, uri);
            if (sample != null) sample.play();
        }
    }
}
