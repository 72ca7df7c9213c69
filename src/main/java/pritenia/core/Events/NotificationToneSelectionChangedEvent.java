/*
 * Event payload bundling an integer notification type, an Android Uri and a tone title string, all
 * public and set by the constructor.
 */
package pritenia.core.Events;

import android.net.Uri;

public class NotificationToneSelectionChangedEvent {

    public int notificationType;
    public Uri uri;
    public String toneTitle;

    public NotificationToneSelectionChangedEvent(int notificationType, Uri uri, String toneTitle) {
        this.notificationType = notificationType;
        this.uri = uri;
        this.toneTitle = toneTitle;
    }

}
