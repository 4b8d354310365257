/*
 * Foreground service that holds the process during a voice call and shows an ongoing call-style
 * notification with mute, deafen and hang-up buttons. Every command arrives as an Intent action in
 * onStartCommand. ACTION_START must come first: it calls startForeground and sets isForeground,
 * and most other actions only redraw or change the service type once that flag is set. Button taps
 * come back to this same service as PendingIntents. The service flips its own mute/deaf state and
 * forwards a string event to the static CallActionListener. Screen sharing widens the foreground
 * type and then runs a one-shot starter handed in from outside.
 */
package de.norvitor.meet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

/**
 * Foreground Service that keeps the app process alive during active voice calls.
 * <p>
 * Uses a CallStyle notification for the call UI.
 */
public class CallForegroundService extends Service {

    private static final String TAG = "CallForegroundService";
    public static final String CHANNEL_ID = "call_channel";
    public static final int NOTIFICATION_ID = 1001;

    public static final String ACTION_START = "de.norvitor.meet.START_CALL";
    public static final String ACTION_UPDATE = "de.norvitor.meet.UPDATE_CALL";
    public static final String ACTION_STOP = "de.norvitor.meet.STOP_CALL";
    public static final String ACTION_TOGGLE_MUTE = "de.norvitor.meet.TOGGLE_MUTE";
    public static final String ACTION_TOGGLE_DEAF = "de.norvitor.meet.TOGGLE_DEAF";
    public static final String ACTION_DISCONNECT = "de.norvitor.meet.DISCONNECT";
    public static final String ACTION_SET_STATE = "de.norvitor.meet.SET_STATE";
    public static final String ACTION_START_SCREEN_SHARE = "de.norvitor.meet.START_SCREEN_SHARE";
    public static final String ACTION_STOP_SCREEN_SHARE = "de.norvitor.meet.STOP_SCREEN_SHARE";

    /**
     * Static so the plugin can register it before the service exists; only one listener is held
     * and each set replaces the previous one. Null means taps change local state but reach no one.
     */
    private static CallActionListener actionListener;
    /** Set by ScreenCapturePlugin: takes the projection once this service may hold it. */
    static Runnable screenShareStarter;
    private String currentChannelName = "Sprachkanal";
    private int currentParticipants = 0;
    private boolean isMuted = false;
    private boolean isDeafened = false;
    /**
     * Zero means no call has started yet; buildNotification then uses the current time as the
     * chronometer base.
     */
    private long callStartTime = 0;
    /**
     * True only between ACTION_START and a stop or disconnect. It guards every notify and
     * startForeground call that assumes a running foreground notification.
     */
    private boolean isForeground = false;

    public interface CallActionListener {
        void onCallAction(String action);
    }

    public static void setCallActionListener(CallActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before the first startForeground posts to CHANNEL_ID.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted after its process was killed receives a null intent. No call
        // state survives that, so the service stops instead of showing an empty call.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);

        if (ACTION_STOP.equals(action)) {
            isForeground = false;
            // Passing true also removes the call notification.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_TOGGLE_MUTE.equals(action)) {
            isMuted = !isMuted;
            if (isForeground) {
                updateNotification();
            }
            // Sent after the local flip and redraw, so the button icon changes even if no listener
            // is registered.
            if (actionListener != null) actionListener.onCallAction("toggle-mute");
            return START_STICKY;
        }

        if (ACTION_TOGGLE_DEAF.equals(action)) {
            isDeafened = !isDeafened;
            // Deafening forces mute, but undeafening leaves mute on. For example, starting from
            // unmuted and undeafened, two deaf taps end with muted true and deafened false.
            if (isDeafened) isMuted = true;
            if (isForeground) {
                updateNotification();
            }
            if (actionListener != null) actionListener.onCallAction("toggle-deaf");
            return START_STICKY;
        }

        if (ACTION_DISCONNECT.equals(action)) {
            // The listener is told before the service stops, while it still holds foreground.
            if (actionListener != null) actionListener.onCallAction("disconnect");
            isForeground = false;
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_SET_STATE.equals(action)) {
            // The current values serve as defaults, so a missing extra keeps the existing state.
            // Unlike the toggle, this path does not force mute when deafened.
            isMuted = intent.getBooleanExtra("muted", isMuted);
            isDeafened = intent.getBooleanExtra("deafened", isDeafened);
            if (isForeground) {
                updateNotification();
            }
            return START_STICKY;
        }

        if (ACTION_START_SCREEN_SHARE.equals(action)) {
            // Android 10+: Promote foreground service to include mediaProjection type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isForeground) {
                // Calling startForeground again on the same id changes the declared service types;
                // the microphone type is kept beside media projection.
                startForeground(NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE |
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            }
            // On Android 10+ the starter runs only once the service is foreground with the
            // projection type. Otherwise it stays stored for a later ACTION_START_SCREEN_SHARE. It
            // is cleared after running so a repeat action does not start capture twice.
            if (screenShareStarter != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isForeground)) {
                screenShareStarter.run();
                screenShareStarter = null;
            }
            return START_STICKY;
        }

        if (ACTION_STOP_SCREEN_SHARE.equals(action)) {
            // Android 10+: Remove mediaProjection type from foreground service,
            // keeping only microphone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isForeground) {
                // Drops the projection type but keeps the service in the foreground for the
                // microphone.
                startForeground(NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }
            return START_STICKY;
        }

        // ACTION_START or ACTION_UPDATE
        currentChannelName = intent.getStringExtra("channelName");
        if (currentChannelName == null) currentChannelName = "Sprachkanal";
        currentParticipants = intent.getIntExtra("participants", 0);

        if (ACTION_START.equals(action)) {
            // A new call resets the timer base and both flags, so state from an earlier call never
            // leaks into its notification.
            callStartTime = System.currentTimeMillis();
            isMuted = false;
            isDeafened = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            isForeground = true;
        } else if (ACTION_UPDATE.equals(action) && isForeground) {
            updateNotification();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // Reposting under the same NOTIFICATION_ID replaces the foreground notification in
            // place.
            nm.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // Open app intent
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each PendingIntent has its own request code and action, and FLAG_UPDATE_CURRENT
        // refreshes any existing one rather than creating duplicates.
        PendingIntent openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Disconnect intent
        Intent disconnectIntent = new Intent(this, CallForegroundService.class);
        disconnectIntent.setAction(ACTION_DISCONNECT);
        PendingIntent disconnectPending = PendingIntent.getService(
            this, 1, disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Toggle mute intent
        Intent muteIntent = new Intent(this, CallForegroundService.class);
        muteIntent.setAction(ACTION_TOGGLE_MUTE);
        PendingIntent mutePending = PendingIntent.getService(
            this, 2, muteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Toggle deaf intent
        Intent deafIntent = new Intent(this, CallForegroundService.class);
        deafIntent.setAction(ACTION_TOGGLE_DEAF);
        PendingIntent deafPending = PendingIntent.getService(
            this, 3, deafIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Caller person (the channel/group being called)
        Person caller = new Person.Builder()
            .setName(currentChannelName)
            .setImportant(true)
            .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher_round))
            .build();

        // Zero or negative counts show the connected text instead of a participant number; for
        // example, 3 gives "3 Teilnehmer".
        String contentText = currentParticipants > 0
            ? currentParticipants + " Teilnehmer"
            : "Verbunden";

        // Mute icon: mic_off when muted
        int muteIcon = isMuted ? R.drawable.ic_mic_off : R.drawable.ic_mic;
        // Both button titles name the action the tap will perform, so each is the opposite of the
        // current state.
        String muteTitle = isMuted ? "Mikro an" : "Mikro aus";
        int deafIcon = isDeafened ? R.drawable.ic_headset_off : R.drawable.ic_headset;
        String deafTitle = isDeafened ? "Ton an" : "Ton aus";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setWhen(callStartTime > 0 ? callStartTime : System.currentTimeMillis())
            .setContentText(contentText);

        // CallStyle for the call UI
        builder.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, disconnectPending));

        // Mute/Unmute action
        builder.addAction(new NotificationCompat.Action.Builder(
            muteIcon, muteTitle, mutePending
        ).build());

        // Deafen action
        builder.addAction(new NotificationCompat.Action.Builder(
            deafIcon, deafTitle, deafPending
        ).build());

        return builder.build();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8. Low importance makes the ongoing call notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Aktiver Anruf",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Zeigt den aktiven Sprachanruf an");
            channel.setShowBadge(false);

            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }
}
