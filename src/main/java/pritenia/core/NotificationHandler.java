/*
 * Creates the app's Android notification channels and posts, updates and cancels its notifications
 * through one NotificationManager held in a static field. getInstance must run first, because it
 * is the only place that field is set. The three channel IDs are mutable statics. The channel init
 * methods build each one from a fixed base plus a suffix kept in Prefs, and deleteChannel swaps in
 * a fresh suffix when a channel's sound settings must change. Builders read those statics at call
 * time, so a channel should be initialised before notifications that target it are posted. Each
 * notification kind reposts under its own fixed ID, except chat messages, which get one ID per
 * sender.
 */
package pritenia.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;

public class NotificationHandler {
    private static final String TAG = NotificationHandler.class.getSimpleName();
    /**
     * Shared by the single instance and set only once, from the first context passed to
     * getInstance. It stays null until then, and every method that posts, cancels or creates a
     * channel dereferences it without a check.
     */
    private static NotificationManager mNotificationManager;

    /**
     * Fixed notification IDs. Each create or update method posts under one of them, so a later
     * call of the same kind replaces the earlier notification instead of adding another.
     */
    public static final int NOTIFICATION_BTCONNECTION_ID = 13459;
    public static final int NOTIFICATION_SIMPLE_ID = 13461;
    public static final int NOTIFICATION_BLE_LOST_ID = 13467;
    public static final int NOTIFICATION_ALERT_ID = 13468;

    /**
     * Intent extra keys read by the target activity. NOTIFICATION_ACTION carries the action code.
     * NOTIFICATION_ACTION_DETAIL holds the notification ID for the simple, lost and alert kinds,
     * but the sender's short code for chat messages.
     */
    public static final String NOTIFICATION_ACTION  = "extra_notification_action";
    public static final String NOTIFICATION_ACTION_DETAIL = "extra_action_detail";
    public static final String NOTIFICATION_ACTION_DISPLAYNAME = "extra_action_displayname";
    public static final String NOTIFICATION_ACTION_URI = "extra_action_uri";
    public static final String NOTIFICATION_ACTION_MESSAGETYPE = "extra_action_messagetype";

    /**
     * Base channel IDs; the live IDs below are these plus a suffix.
     */
    public static final String NOTIFICATION_MESSAGES_CHANNEL_ID_BASE = "Messages";
    public static final String NOTIFICATION_ALERT_CHANNEL_ID_BASE = "Alerts";
    public static final String NOTIFICATION_SERVICE_CHANNEL_ID_BASE = "ZoleoService";

    /**
     * Current channel IDs, starting as the bare bases. The init methods rebuild them from the
     * suffix saved in Prefs, and deleteChannel replaces them with a timestamped one; with no saved
     * suffix an ID stays equal to its base.
     */
    public static String NOTIFICATION_MESSAGES_CHANNEL_ID = NOTIFICATION_MESSAGES_CHANNEL_ID_BASE;
    public static String NOTIFICATION_ALERT_CHANNEL_ID = NOTIFICATION_ALERT_CHANNEL_ID_BASE;
    public static String NOTIFICATION_SERVICE_CHANNEL_ID = NOTIFICATION_SERVICE_CHANNEL_ID_BASE;

    /**
     * Action of the implicit broadcast sent by the stop button on the connection notification; a
     * receiver must register for this exact string.
     */
    public static final String BROADCAST_REQUEST_STOP_BT_CONNECTION = "stop_bt_host";

    //region SingletonImplementation

    public static synchronized NotificationHandler getInstance(Context context) {
        // Synchronized, so concurrent first calls fetch the manager once. After the first call the
        // context argument is ignored and the instance comes from Holder.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return Holder.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE the first time Holder is touched, which is the first getInstance
     * call, and class initialisation runs only once.
     */
    private static class Holder {
        static final NotificationHandler INSTANCE = new NotificationHandler();
    }
    //endregion

    //region Init Notification Channels

    public void initMessageChannel(boolean useCustomSound, Prefs prefs, String channelTitle, String channelDesc,
                                 String customSoundUri, int vibrationLevel) {
        // Channels exist only from API 26. On older versions this method does nothing, and the
        // sound and vibration set on each builder take effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Android does not let an app change a channel's sound once the channel is created. So
            // with useCustomSound the old channel is deleted and deleteChannel moves the ID to a
            // new timestamp suffix. Otherwise the ID is rebuilt from the stored suffix (a stored
            // "123" gives "Messages123"), and an existing channel with that ID is reused.
            if (useCustomSound) {
                deleteChannel(prefs,NOTIFICATION_MESSAGES_CHANNEL_ID);
            } else {
                NOTIFICATION_MESSAGES_CHANNEL_ID = NOTIFICATION_MESSAGES_CHANNEL_ID_BASE + prefs.getString("messageChannelId","");
            }

            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose ID already exists keeps that channel's sound, vibration and
            // light settings and updates only its name and description. This is why a change of
            // sound needs the new ID from deleteChannel.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_MESSAGES_CHANNEL_ID, channelTitle, importance);
            notificationChannel.setDescription(channelDesc);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.GREEN);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // A null URI makes the channel silent; there is no fallback to the system default
            // sound here.
            if (customSoundUri == null) {
                notificationChannel.setSound(null,attributes);
            } else {
                notificationChannel.setSound(Uri.parse(customSoundUri),attributes);
            }

            // 1 = default, 2 = short, 3 = long vibration
            switch (vibrationLevel) {
                case 1:
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(Vibration.VIBRATION_PATTERN_DEFAULT);
                    break;
                case 2:
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(Vibration.VIBRATION_PATTERN_SHORT);
                    break;
                case 3:
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(Vibration.VIBRATION_PATTERN_LONG);
                    break;
                // Any other level, including 0 or a negative value, turns vibration off on the
                // channel.
                default:
                    notificationChannel.enableVibration(false);
            }

            // From here on, the channel's settings, not the builder's, decide the sound and
            // vibration of notifications posted to it.
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Same steps as initMessageChannel, but for the alert channel: it uses a red light and keeps
     * its suffix under "alertChannelId". The vibration levels map to the same three patterns.
     */
    public void initAlertChannel(boolean useCustomSound, Prefs prefs, String channelTitle, String channelDesc,
                                 String customSoundUri, int vibrationLevel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // As for messages, a custom sound forces a freshly suffixed ID, because an existing
            // channel's sound cannot be replaced.
            if (useCustomSound) {
                deleteChannel(prefs,NOTIFICATION_ALERT_CHANNEL_ID);
            } else {
                NOTIFICATION_ALERT_CHANNEL_ID = NOTIFICATION_ALERT_CHANNEL_ID_BASE + prefs.getString("alertChannelId","");
            }

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_ALERT_CHANNEL_ID, channelTitle, importance);
            notificationChannel.setDescription(channelDesc);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.RED);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            if (customSoundUri == null) {
                notificationChannel.setSound(null,attributes);
            } else {
                notificationChannel.setSound(Uri.parse(customSoundUri),attributes);
            }

            switch (vibrationLevel) {
                case 1:
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(Vibration.VIBRATION_PATTERN_DEFAULT);
                    break;
                case 2:
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(Vibration.VIBRATION_PATTERN_SHORT);
                    break;
                case 3:
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(Vibration.VIBRATION_PATTERN_LONG);
                    break;
                default:
                    notificationChannel.enableVibration(false);
            }

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds the quiet channel used by the ongoing connection notification. It takes no sound
     * argument, yet useCustomSound still forces a delete and a new suffix under
     * "serviceChannelId".
     */
    public void initServiceChannel(boolean useCustomSound, Prefs prefs, String channelTitle, String channelDesc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (useCustomSound) {
                deleteChannel(prefs,NOTIFICATION_SERVICE_CHANNEL_ID);
            } else {
                NOTIFICATION_SERVICE_CHANNEL_ID = NOTIFICATION_SERVICE_CHANNEL_ID_BASE + prefs.getString(
                        "serviceChannelId","");
            }

            // IMPORTANCE_MIN shows the notification only in the shade, below the fold, and plays
            // no sound.
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_SERVICE_CHANNEL_ID, channelTitle, importance);
            notificationChannel.setDescription(channelDesc);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }
    //endregion

    //region Notifications
    public void createSimpleNotification(Context context, Class<?> targetClass, String channel_id, int icon,
                                         CharSequence title, CharSequence body, String customSoundUri, int vibrationLevel, int intentAction) {
        // The target activity gets extras only when an action is given. The detail extra holds
        // NOTIFICATION_SIMPLE_ID so the activity can tell which notification was tapped.
        Intent notificationIntent = new Intent(context, targetClass);
        if (intentAction != NotificationAction.NO_ACTION) {
            notificationIntent.putExtra(NOTIFICATION_ACTION, intentAction);
            notificationIntent.putExtra(NOTIFICATION_ACTION_DETAIL, NOTIFICATION_SIMPLE_ID);
        }

        // Request code NOTIFICATION_SIMPLE_ID with FLAG_UPDATE_CURRENT means each call rewrites
        // the extras of the one pending intent shared by all simple notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_SIMPLE_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Priority, sound and vibration on this builder apply only below API 26; from then on the
        // channel named by channel_id decides them.
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // Without a custom URI, no sound is set on the builder.
        if (customSoundUri != null) {
            notificationCompatBuilder.setSound(Uri.parse(customSoundUri), AudioManager.STREAM_NOTIFICATION);
        }
        switch (vibrationLevel) {
            case 1:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_DEFAULT);
                break;
            case 2:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_SHORT);
                break;
            case 3:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_LONG);
                break;
            default:
                // Levels outside 1 to 3 clear any vibration pattern.
                notificationCompatBuilder.setVibrate(null);
        }
        notificationCompatBuilder.setContentIntent(pendingIntent);
        // Posting under the fixed ID replaces any earlier simple notification still shown.
        mNotificationManager.notify(NOTIFICATION_SIMPLE_ID, notificationCompatBuilder.build());
    }

    /**
     * Like createSimpleNotification, but for a lost connection: the body is also set as the
     * collapsed text, and the notification is posted under NOTIFICATION_BLE_LOST_ID. It uses its
     * own pending-intent request code, so its extras do not overwrite the simple one's.
     */
    public void createConnectionLostNotification(Context context, Class<?> targetClass, String channel_id, int icon,
                                         CharSequence title, CharSequence body, String customSoundUri, int vibrationLevel, int intentAction) {
        Intent notificationIntent = new Intent(context, targetClass);
        if (intentAction != NotificationAction.NO_ACTION) {
            notificationIntent.putExtra(NOTIFICATION_ACTION, intentAction);
            notificationIntent.putExtra(NOTIFICATION_ACTION_DETAIL, NOTIFICATION_BLE_LOST_ID);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_BLE_LOST_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        if (customSoundUri != null) {
            notificationCompatBuilder.setSound(Uri.parse(customSoundUri), AudioManager.STREAM_NOTIFICATION);
        }
        switch (vibrationLevel) {
            case 1:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_DEFAULT);
                break;
            case 2:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_SHORT);
                break;
            case 3:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_LONG);
                break;
            default:
                notificationCompatBuilder.setVibrate(null);
        }
        notificationCompatBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(NOTIFICATION_BLE_LOST_ID, notificationCompatBuilder.build());
    }

    /**
     * Same as createConnectionLostNotification but under NOTIFICATION_ALERT_ID; its own request
     * code keeps its pending intent apart from the other kinds.
     */
    public void createAlertNotification(Context context, Class<?> targetClass, String channel_id, int icon,
                                         CharSequence title, CharSequence body, String customSoundUri, int vibrationLevel, int intentAction) {
        Intent notificationIntent = new Intent(context, targetClass);
        if (intentAction != NotificationAction.NO_ACTION) {
            notificationIntent.putExtra(NOTIFICATION_ACTION, intentAction);
            notificationIntent.putExtra(NOTIFICATION_ACTION_DETAIL, NOTIFICATION_ALERT_ID);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ALERT_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        if (customSoundUri != null) {
            notificationCompatBuilder.setSound(Uri.parse(customSoundUri), AudioManager.STREAM_NOTIFICATION);
        }
        switch (vibrationLevel) {
            case 1:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_DEFAULT);
                break;
            case 2:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_SHORT);
                break;
            case 3:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_LONG);
                break;
            default:
                notificationCompatBuilder.setVibrate(null);
        }
        notificationCompatBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(NOTIFICATION_ALERT_ID, notificationCompatBuilder.build());
    }

    /**
     * Posts one notification per sender showing their latest message in MessagingStyle. senderName
     * must not be null, because its hashCode builds both the intent action and the notification
     * ID.
     */
    public void createChatMessageNotification(Context context, Class<?> targetClass, String senderName, String shortCode, int messageType,
                                              String contactUri, String photoUri, int icon, CharSequence body, String customSoundUri, int vibrationLevel) {
        Intent notificationIntent = new Intent(context, targetClass);
        // Tapping always asks the target to open the conversation; the short code in the detail
        // extra and the display name identify which one.
        notificationIntent.putExtra(NOTIFICATION_ACTION, NotificationAction.OPEN_CONVERSATION);
        notificationIntent.putExtra(NOTIFICATION_ACTION_DISPLAYNAME, senderName);
        notificationIntent.putExtra(NOTIFICATION_ACTION_DETAIL, shortCode);
        notificationIntent.putExtra(NOTIFICATION_ACTION_URI, photoUri);
        notificationIntent.putExtra(NOTIFICATION_ACTION_MESSAGETYPE, messageType);
        // Intents that differ only in extras count as equal, so this per-sender action keeps each
        // sender's intent distinct. Without it, all senders would share one pending intent under
        // request code NOTIFICATION_SIMPLE_ID, and FLAG_UPDATE_CURRENT would overwrite the
        // previous sender's extras.
        notificationIntent.setAction(String.valueOf(NOTIFICATION_SIMPLE_ID) + senderName.hashCode());
        // The logged ID is the base and the hash joined as text, so 13461 and a hash of -5 log as
        // "13461-5", while notify below uses their sum, 13456.
        L.i(TAG,"Message [" + NOTIFICATION_SIMPLE_ID + senderName.hashCode() + "] notification pending intent set to: " + shortCode);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_SIMPLE_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap = null;
        L.v(TAG,"Displaying notification person with uri: " + contactUri);
        IconCompat iconCompat = null;
        Person person = null;
        Person.Builder personBuilder = new Person.Builder()
                .setUri(contactUri)
                .setName(senderName)
                .setKey(shortCode);
        // The avatar is loaded only for a non-empty photoUri. On IOException, the person has no icon
        // and the large icon stays null.
        if (photoUri != null && !photoUri.equals("")) {
            try {
                // Loads the full image through the content resolver. It is masked to a circle and
                // turned back into a bitmap, which serves as both the person icon and the large
                // icon.
                Bitmap original = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), original);
                drawable.setCircular(true);
                bitmap = BitmapUtils.drawableToBitmap(drawable);
                // When the conversion yields null, the person has no icon and the large icon stays
                // null.
                if (bitmap != null) {
                    iconCompat = IconCompat.createWithAdaptiveBitmap(bitmap);
                    personBuilder.setIcon(iconCompat);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        person = personBuilder.build();
        // The same Person is both the conversation user and the message sender. Each call builds a
        // fresh style holding one message timestamped now, so earlier messages are not appended.
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(person);
        messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(body, System.currentTimeMillis(),person));
        // Uses the static message channel ID, not a parameter, so the notification goes to
        // whichever ID initMessageChannel or deleteChannel set last.
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, NOTIFICATION_MESSAGES_CHANNEL_ID)
            .setSmallIcon(icon)
            .setLargeIcon(bitmap)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(messagingStyle)
            .setContentTitle(senderName);

        if (customSoundUri != null) {
            notificationCompatBuilder.setSound(Uri.parse(customSoundUri), AudioManager.STREAM_NOTIFICATION);
        }
        switch (vibrationLevel) {
            case 1:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_DEFAULT);
                break;
            case 2:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_SHORT);
                break;
            case 3:
                notificationCompatBuilder.setVibrate(Vibration.VIBRATION_PATTERN_LONG);
                break;
            default:
                notificationCompatBuilder.setVibrate(null);
        }

        //Intent to open when notification is clicked
        notificationCompatBuilder.setContentIntent(pendingIntent);

        L.d(TAG,"Creating notification with id: " + NOTIFICATION_SIMPLE_ID + senderName.hashCode());
        // Each sender maps to the base plus their name's hash, with int overflow wrapping. A newer
        // message from the same name replaces the older one, and names sharing a hashCode share
        // one notification.
        mNotificationManager.notify(NOTIFICATION_SIMPLE_ID + senderName.hashCode(), notificationCompatBuilder.build());
    }

    /**
     * Builds the ongoing connection notification without posting it and returns it for the caller
     * to show. It differs from the update method below in using PRIORITY_MIN and in not setting
     * only-alert-once.
     */
    public Notification createZoleoConnectionNotification(Context context, Class<?> targetClass, int icon, int actionIcon, String actionTitle,
                                                          String title, String contentText, String ticker) {
        Intent notificationIntent = new Intent(context, targetClass);
        // With request code 0 and flags 0, a matching pending intent that already exists is
        // returned as it is; this intent carries no extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // The stop button fires this broadcast. The notification itself is ongoing and not
        // auto-cancelled, so it stays until cancelled by its ID.
        Intent intentStop = new Intent(BROADCAST_REQUEST_STOP_BT_CONNECTION);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, 0, intentStop, 0);
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, NOTIFICATION_SERVICE_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setTicker(ticker)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(actionIcon,actionTitle,pendingIntentStop);

        return notificationCompatBuilder.build();
    }

    /**
     * Rebuilds the connection notification with new text and posts it under
     * NOTIFICATION_BTCONNECTION_ID, replacing whatever is shown under that ID.
     */
    public void updateZoleoConnectionNotification(Context context, Class<?> targetClass, int icon, int actionIcon, String actionTitle,
                                                  String title, String contentText, String ticker) {
        L.i(TAG, "updating notification to: " + contentText);
        Intent notificationIntent = new Intent(context, targetClass);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Intent intentStop = new Intent(BROADCAST_REQUEST_STOP_BT_CONNECTION);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, 0, intentStop, 0);
        // setOnlyAlertOnce keeps repeated text updates from sounding or vibrating again while the
        // notification is still showing.
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, NOTIFICATION_SERVICE_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setTicker(ticker)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .addAction(actionIcon, actionTitle, pendingIntentStop);
        mNotificationManager.notify(NOTIFICATION_BTCONNECTION_ID, notificationCompatBuilder.build());
    }

    /**
     * Removes all notifications
     */
    public void cancelAll() {
        // A SecurityException from the system is printed and swallowed, so the call returns
        // normally.
        try {
            mNotificationManager.cancelAll();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes notification with the given ID
     *
     * @param id  Notification ID
     */
    public void cancelById(int id) {
        L.d(TAG,"Cancelling notification by id: " + id);
        // Cancelling an ID that is not showing does nothing. For a chat notification, pass the
        // base plus the sender's name hash, as used when posting.
        try {
            mNotificationManager.cancel(id);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    //endregion Notifications

    private void deleteChannel(Prefs prefs, String channelID) {
        // Deleting a channel and recreating the same ID would restore its old settings, so the
        // message, alert and service channels also get a new suffix: the current time in
        // milliseconds. The match is against the current static IDs, so any other ID is deleted
        // without a new suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped entirely if getInstance has not run yet, so no channel is deleted and no
            // suffix is saved.
            if (mNotificationManager != null) {
                mNotificationManager.deleteNotificationChannel(channelID);
                // The match is on the live IDs, so once a suffix is in use callers must pass the
                // current ID, not the base.
                if (channelID.equals(NOTIFICATION_MESSAGES_CHANNEL_ID)) {
                    String currentTime = String.valueOf(System.currentTimeMillis());
                    // Persisting the suffix lets a later init call without a custom sound rebuild
                    // this exact ID from Prefs.
                    prefs.saveString("messageChannelId", currentTime);
                    NOTIFICATION_MESSAGES_CHANNEL_ID = NOTIFICATION_MESSAGES_CHANNEL_ID_BASE + currentTime;
                } else if (channelID.equals(NOTIFICATION_ALERT_CHANNEL_ID)) {
                    String currentTime = String.valueOf(System.currentTimeMillis());
                    prefs.saveString("alertChannelId", currentTime);
                    NOTIFICATION_ALERT_CHANNEL_ID = NOTIFICATION_ALERT_CHANNEL_ID_BASE + currentTime;
                } else if (channelID.equals(NOTIFICATION_SERVICE_CHANNEL_ID)) {
                    String currentTime = String.valueOf(System.currentTimeMillis());
                    prefs.saveString("serviceChannelId", currentTime);
                    NOTIFICATION_SERVICE_CHANNEL_ID = NOTIFICATION_SERVICE_CHANNEL_ID_BASE + currentTime;
                }
            }
        }
    }
}
