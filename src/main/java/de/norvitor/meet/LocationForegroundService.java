/*
 * Shares the device position with the server for a set number of minutes. ACTION_START carries the
 * session, API base, cookies, message id, channel type and duration; it makes the service
 * foreground, subscribes to the GPS and network providers and arms the expiry timer on the main
 * handler. Each fix goes first to the static update listener and then to the server on its own
 * thread. Ending through the notification button or the timer reports "stop" or "expired" to the
 * static action listener before tracking stops. ACTION_STOP stops without any report.
 */
package de.norvitor.meet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Foreground Service that shares the device's location with the server while a live location
 * message is active, and ends by itself after the chosen duration.
 */
public class LocationForegroundService extends Service implements LocationListener {

    private static final String TAG = "LocationForegroundService";
    public static final String CHANNEL_ID = "location_channel";
    public static final int NOTIFICATION_ID = 1003;

    public static final String ACTION_START = "de.norvitor.meet.START_LOCATION";
    public static final String ACTION_STOP = "de.norvitor.meet.STOP_LOCATION";
    /** The notification's "Beenden" button. */
    public static final String ACTION_END = "de.norvitor.meet.END_LOCATION";

    /** Static so that LocationTrackingPlugin can register before the service exists. */
    private static LocationUpdateListener updateListener;
    /**
     * Receives the reason passed to end: "stop" from the notification button, "expired" from the
     * timer.
     */
    private static LocationActionListener actionListener;

    private LocationManager locationManager;
    /**
     * Bound to the main looper, so the expiry runs on the main thread, like onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable instance, so removeCallbacks can cancel exactly the pending expiry.
     */
    private final Runnable expire = () -> end("expired");

    /**
     * Session fields are set only by ACTION_START and are read later by sendLocation on worker
     * threads.
     */
    private String sessionId;
    private String apiBase;
    private String cookies;
    private String messageId;
    private String channelType;

    public interface LocationUpdateListener {
        void onLocationUpdate(double lat, double lng, float accuracy);
    }

    public interface LocationActionListener {
        void onLocationAction(String action);
    }

    /**
     * Replaces any earlier listener; being static, it stays set across service instances until
     * replaced.
     */
    public static void setLocationUpdateListener(LocationUpdateListener listener) {
        updateListener = listener;
    }

    public static void setLocationActionListener(LocationActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand, so every later path can rely on
        // locationManager being set.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system has lost the session, so the service stops.
        if (intent == null) {
            // With START_NOT_STICKY the system does not restart the service again after this stop.
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);

        // Unlike ACTION_END, this path tells no listener; it is for stops the JS side started
        // itself.
        if (ACTION_STOP.equals(action)) {
            stopTracking();
            return START_NOT_STICKY;
        }

        if (ACTION_END.equals(action)) {
            end("stop");
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            // The duration is in minutes and defaults to 15. The long literal below keeps the
            // product in long: 15 × 60_000L = 900,000 ms.
            int duration = intent.getIntExtra("duration", 15);
            // A second START overwrites these fields and re-arms the timer, so the newest session
            // and duration win.
            sessionId = intent.getStringExtra("sessionId");
            apiBase = intent.getStringExtra("apiBase");
            cookies = intent.getStringExtra("cookies");
            messageId = intent.getStringExtra("messageId");
            channelType = intent.getStringExtra("channelType");

            // From Android Q on, startForeground takes the location service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }

            // Called after startForeground, so location is requested while the service is already
            // in the foreground.
            requestLocationUpdates();
            // Removing the old expiry first makes a repeated START reset the timer instead of
            // adding a second one.
            handler.removeCallbacks(expire);
            handler.postDelayed(expire, duration * 60_000L);
        }

        return START_NOT_STICKY;
    }

    private void requestLocationUpdates() {
        // Clearing earlier registrations keeps a repeated START from registering the listener
        // twice per provider.
        locationManager.removeUpdates(this);
        // Each provider is tried on its own: a missing provider or permission is logged and
        // skipped, so the other can still deliver. If both fail, the service stays up until the
        // timer or a stop.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Updates come at most every 10 s, and only after a move of at least 10 m.
                locationManager.requestLocationUpdates(provider, 10_000L, 10f, this);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "No updates from " + provider + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float accuracy = location.getAccuracy();
        // The page hears of a fix before the upload starts, whether or not the upload succeeds.
        if (updateListener != null) updateListener.onLocationUpdate(lat, lng, accuracy);
        // Network I/O may not run on the main thread, so each fix gets a new thread; the uploads
        // are not ordered among themselves.
        new Thread(() -> sendLocation(lat, lng, accuracy)).start();
    }

    /** POST {apiBase}/location/{sessionId}, authenticated with the WebView's cookies. */
    private void sendLocation(double lat, double lng, float accuracy) {
        try {
            JSONObject body = new JSONObject();
            body.put("lat", lat);
            body.put("lng", lng);
            body.put("accuracy", accuracy);
            body.put("messageId", messageId);
            body.put("channelType", channelType);

            HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + "/location/" + sessionId).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            if (!cookies.isEmpty()) conn.setRequestProperty("Cookie", cookies);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status; the reply body is never
            // read.
            Log.d(TAG, "Location response: " + conn.getResponseCode());
            conn.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "Sending location failed: " + e.getMessage());
        }
    }

    /** Ends sharing from the notification or the timer, and tells JS why. */
    private void end(String reason) {
        // The listener is told before stopTracking, while the service still exists.
        if (actionListener != null) actionListener.onLocationAction(reason);
        stopTracking();
    }

    private void stopTracking() {
        // Cancels the timer, stops updates, removes the notification, then stops the service.
        handler.removeCallbacks(expire);
        locationManager.removeUpdates(this);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Repeats the cleanup for the case where the service is destroyed without going through
        // stopTracking.
        handler.removeCallbacks(expire);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings the existing MainActivity forward instead of stacking a
        // new one.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent endIntent = new Intent(this, LocationForegroundService.class);
        // The button sends this intent back through onStartCommand, where ACTION_END calls
        // end("stop").
        endIntent.setAction(ACTION_END);
        PendingIntent endPending = PendingIntent.getService(
            this, 1, endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_location)
            .setContentTitle("Standort wird geteilt")
            .setContentIntent(openPending)
            .setOngoing(true)
            .addAction(0, "Beenden", endPending)
            .build();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O on; before that, the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Standortfreigabe",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Zeigt an, dass der Standort geteilt wird");
            channel.setShowBadge(false);

            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }
}
