/*
 * Builds and posts one notification per call from a push payload, choosing a channel from the
 * action string: a messages channel with a bundled sound, or a general channel. On Android 8+ both
 * channels are registered again on every call. A navigation path, taken from the caller or derived
 * from action, sourceKey and actionData and optionally given a thread query, travels as the
 * "navPath" extra of the tap intent to MainActivity. Message notifications with actionData also
 * get mark-read and inline-reply buttons that broadcast to NotificationActionReceiver with the
 * same id and tag later passed to notify.
 */
package de.norvitor.meet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

public class NotificationHelper {
    /**
     * Package-visible, unlike the other channel id; the older id "push_messages" is deleted on
     * every call on Android 8+.
     */
    static final String CHANNEL_ID_MESSAGES = "push_messages_v2";
    private static final String CHANNEL_ID_OTHER = "push_other";
    private static final String CHANNEL_NAME_MESSAGES = "Nachrichten";
    private static final String CHANNEL_NAME_OTHER = "Benachrichtigungen";

    /**
     * The typed reply lands in the reply broadcast's remote-input results under this key, so
     * whoever reads it must use the same constant.
     */
    static final String KEY_REPLY_TEXT = "key_reply_text";

    /**
     * Passes null path and thread, so the target is always derived from the action and never gets
     * a thread suffix.
     */
    public static void showNotification(Context context, String title, String body,
                                         String action, String actionData,
                                         String channelType, String sourceKey, int notificationId) {
        showNotification(context, title, body, action, actionData, channelType, sourceKey, null, null, notificationId);
    }

    /**
     * Show a notification with optional path and thread.
     * Detects notification type (messages vs other) and creates the
     * notification channels on Android 8+.
     */
    public static void showNotification(Context context, String title, String body,
                                         String action, String actionData,
                                         String channelType, String sourceKey,
                                         String path, String thread, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only these two actions count as messages; a null action does not. This flag picks the
        // channel, the tag format and whether the action buttons are added.
        boolean isMessage = "new-message".equals(action) || "dm-message".equals(action);
        String channelId = isMessage ? CHANNEL_ID_MESSAGES : CHANNEL_ID_OTHER;

        // Create notification channels on Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Clean up old channel
            nm.deleteNotificationChannel("push_messages");

            Uri soundUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + context.getPackageName() + "/" + R.raw.message);

            // Message channel - with custom sound
            NotificationChannel msgChannel = new NotificationChannel(
                    CHANNEL_ID_MESSAGES,
                    CHANNEL_NAME_MESSAGES,
                    NotificationManager.IMPORTANCE_HIGH
            );
            msgChannel.setDescription("Nachrichten aus Channels und DMs");
            msgChannel.enableVibration(true);
            msgChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Android keeps the user's settings for a channel id that already exists, so calling
            // this again mainly refreshes name and description.
            nm.createNotificationChannel(msgChannel);

            // Other channel - default sound
            NotificationChannel otherChannel = new NotificationChannel(
                    CHANNEL_ID_OTHER,
                    CHANNEL_NAME_OTHER,
                    NotificationManager.IMPORTANCE_HIGH
            );
            otherChannel.setDescription("Anrufe, Freundschaftsanfragen und andere Benachrichtigungen");
            otherChannel.enableVibration(true);
            nm.createNotificationChannel(otherChannel);
        }

        // Determine nav path, falling back to action-based mapping
        String navPath = path;
        // An empty path is not null, so it is kept as is. Example: action "new-message", sourceKey
        // "s1", actionData "c9" gives "/space/s1/c9". An unmatched action or missing data leaves
        // navPath null, and the tap then just opens MainActivity.
        if (navPath == null) {
            if ("new-message".equals(action) && sourceKey != null && actionData != null) {
                // Channel-Nachricht → Space-Route (sourceKey = spaceId)
                navPath = "/space/" + sourceKey + "/" + actionData;
            } else if ("dm-message".equals(action) && actionData != null) {
                navPath = "/dm/" + actionData;
            } else if ("dm-call-started".equals(action) && actionData != null) {
                // Calls and direct messages open the same conversation route.
                navPath = "/dm/" + actionData;
            } else if ("space-invite-pending".equals(action)) {
                // Not a route but an "action:" string for whoever reads the navPath extra.
                navPath = "action:discover-spaces";
            } else if ("friend-request".equals(action)) {
                navPath = "/dm";
            } else if ("space-request-accepted".equals(action) && sourceKey != null) {
                navPath = "/space/" + sourceKey;
            }
        }

        // Example: "/dm/abc" with thread "t1" becomes "/dm/abc?thread=t1"; the thread value is
        // appended without encoding.
        if (navPath != null && thread != null && !thread.isEmpty()) {
            navPath = navPath + "?thread=" + thread;
        }

        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity instance to the front instead of stacking a
        // new one on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (navPath != null) {
            intent.putExtra("navPath", navPath);
        }

        // The request codes id*10, id*10+1 and id*10+2 keep the three PendingIntents apart, so
        // FLAG_UPDATE_CURRENT only refreshes the extras of its own kind. Example: id 7 uses 70, 71
        // and 72.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId * 10, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Tag for tracking notifications per channel (used for mark-read/dismiss)
        String notificationTag = (isMessage && actionData != null && !actionData.isEmpty())
                ? action + "-" + actionData : (action != null && !action.isEmpty() ? action : null);

        // Priority and defaults apply on devices before Android 8; from Android 8 on, the
        // channel's settings govern instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // Add action buttons for message notifications with actionData (channelId)
        if (isMessage && actionData != null && !actionData.isEmpty()) {
            // "Mark as Read" action
            Intent readIntent = new Intent(context, NotificationActionReceiver.class);
            // Both buttons target the same receiver and are told apart only by this action string.
            readIntent.setAction("de.norvitor.meet.ACTION_MARK_READ");
            readIntent.putExtra("channelId", actionData);
            readIntent.putExtra("channelType", channelType);
            readIntent.putExtra("notifId", notificationId);
            // The id and tag match the later notify call, so the receiver can address exactly this
            // notification.
            readIntent.putExtra("notifTag", notificationTag);
            PendingIntent readPendingIntent = PendingIntent.getBroadcast(
                    context, notificationId * 10 + 1, readIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Icon 0 means the button shows its label only.
            builder.addAction(0, "Gelesen", readPendingIntent);

            // "Reply" action with inline text input
            RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY_TEXT)
                    .setLabel("Antwort eingeben...")
                    .build();

            Intent replyIntent = new Intent(context, NotificationActionReceiver.class);
            replyIntent.setAction("de.norvitor.meet.ACTION_REPLY");
            replyIntent.putExtra("channelId", actionData);
            replyIntent.putExtra("channelType", channelType);
            replyIntent.putExtra("notifId", notificationId);
            replyIntent.putExtra("notifTag", notificationTag);
            // Must be mutable, because the system writes the remote-input results into this intent
            // when the reply is sent.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                    context, notificationId * 10 + 2, replyIntent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    0, "Antworten", replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .build();
            builder.addAction(replyAction);
        }

        // Tag plus id identify the notification. Example: "dm-message" with actionData "abc" gives
        // tag "dm-message-abc", "friend-request" gives tag "friend-request", and a null action
        // gives a null tag, keyed by id alone. A later call with the same pair replaces this one.
        nm.notify(notificationTag, notificationId, builder.build());
    }
}
