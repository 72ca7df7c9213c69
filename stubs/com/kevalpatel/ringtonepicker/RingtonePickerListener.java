// Stands in for the RingtonePicker library's listener (com.kevalpatel.ringtonepicker, not served by
// any registry): told the ringtone picked, with a null URI for the silent entry.
package com.kevalpatel.ringtonepicker;

import android.net.Uri;

public interface RingtonePickerListener {
    void onRingtoneSelected(String ringtoneName, Uri ringtoneUri);
}
