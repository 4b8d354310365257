/*
 * Drives live location sharing through the LocationTracking bridge calls and then plays the
 * resulting service starts into LocationForegroundService by hand. A startTracking or stopTracking
 * call only records a started-service intent, so deliver must follow each one. deliver takes that
 * intent and runs onStartCommand on a single service controller, which is built on first use and
 * kept in the service field. startedSharing grants fine location, sets the session cookie and
 * starts a share. fix builds GPS locations that the shadow LocationManager hands to the service,
 * and the tests then check its updates, POSTs, notification and stopping.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Live location sharing: LocationTracking and LocationForegroundService. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Its shadow simulates fixes, seeds last-known positions and lists the registered update
     * listeners.
     */
    private final LocationManager locationManager = App.context().getSystemService(LocationManager.class);
    /**
     * JUnit builds a new test instance for each test, so this field starts null in every test and
     * is set by the first deliver.
     */
    private ServiceController<LocationForegroundService> service;

    private void deliver() {
        // Takes the oldest recorded service start; the intent is null when nothing was started.
        Intent intent = shadowOf(App.context()).getNextStartedService();
        // Built once and then reused, so a later stop command reaches the same instance the start
        // command set up, which is the instance whose notification and stopping are asserted.
        if (service == null) service = Robolectric.buildService(LocationForegroundService.class, intent).create();
        // withIntent swaps in the current intent, so each command sees its own action and extras.
        service.withIntent(intent).startCommand(0, 1);
        App.idle();
    }

    private App startedSharing(String apiBase) throws Exception {
        App app = App.launch();
        // The web app's login cookie
        CookieManager.getInstance().setCookie(apiBase, "session=abc");
        // Granted before startTracking, because withoutThePermissionNothingStarts shows the call
        // is refused without it.
        shadowOf(App.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // sessionId s1 under this api base gives the POST path /api/location/s1. messageId and
        // channelType come back in each POST body.
        JSONObject answer = app.call("LocationTracking", "startTracking", new JSONObject()
            .put("duration", 2).put("sessionId", "s1").put("apiBase", apiBase)
            .put("messageId", "m1").put("channelType", "dm"));
        assertTrue(answer.getBoolean("success"));
        // Without this the service never sees the start command.
        deliver();
        return app;
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void sharingRunsInTheForegroundAndSendsEachFix() throws Exception {
        try (ChatServer server = new ChatServer()) {
            String apiBase = server.url() + "/api";
            App app = startedSharing(apiBase);
            // Registered before the fix is simulated, so the first recorded event belongs to that
            // fix.
            String updates = app.listen("LocationTracking", "locationUpdate");

            // Action 0 is the stop button that beendenAndTheEndOfTheDurationStopAndTellThePage
            // presses.
            Notification sharing = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Standort wird geteilt", sharing.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Beenden", sharing.actions[0].title.toString());

            // Reaches the service only because starting the share registered a listener with the
            // LocationManager.
            shadowOf(locationManager).simulateLocation(fix(52.52, 13.405, 8f));

            App.await(updates, 1);
            JSONObject update = App.events(updates).get(0);
            assertEquals(52.52, update.getDouble("lat"), 1e-9);
            assertEquals(8.0, update.getDouble("accuracy"), 1e-9);
            ChatServer.Request sent = server.next();
            assertEquals("POST /api/location/s1", sent.method + " " + sent.path);
            // startsWith allows further cookies after the session one, and the full header serves
            // as the failure message.
            assertTrue(sent.cookie, sent.cookie.startsWith("session=abc"));
            JSONObject body = new JSONObject(sent.body);
            assertEquals(13.405, body.getDouble("lng"), 1e-9);
            assertEquals("m1", body.getString("messageId"));
            assertEquals("dm", body.getString("channelType"));
        }
    }

    @Test
    public void stopTrackingStopsTheService() throws Exception {
        // No ChatServer is started here, because this test simulates no fix.
        App app = startedSharing("http://127.0.0.1:9/api");

        app.call("LocationTracking", "stopTracking");
        deliver();

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // An empty list shows that the service removed its location updates when it stopped.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void beendenAndTheEndOfTheDurationStopAndTellThePage() throws Exception {
        App app = startedSharing("http://127.0.0.1:9/api");
        String actions = app.listen("LocationTracking", "locationAction");

        // Firing the PendingIntent of the first notification action records a service start, just
        // as a plugin call does, so deliver passes it on.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        deliver();
        App.await(actions, 1);
        assertEquals("stop", App.events(actions).get(0).getString("action"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // With duration 2 the share ends at 120 seconds. After 119 seconds only the earlier stop
        // has been recorded, and one more second brings expired.
        app.call("LocationTracking", "startTracking", new JSONObject().put("duration", 2));
        deliver();
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertEquals(1, App.answers(actions).size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        App.await(actions, 2);
        assertEquals("expired", App.events(actions).get(1).getString("action"));
    }

    @Test
    public void getCurrentPositionGivesTheLastFix() throws Exception {
        App app = App.launch();
        shadowOf(App.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Standort nicht verfügbar",
            App.error(app.call("LocationTracking", "getCurrentPosition")));

        // Only the network provider has a last-known fix, so the answer shows that this provider
        // is consulted too.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(48.1, 11.6, 30f));
        JSONObject position = app.call("LocationTracking", "getCurrentPosition").getJSONObject("data");
        assertEquals(48.1, position.getDouble("lat"), 1e-9);
        assertEquals(11.6, position.getDouble("lng"), 1e-9);
    }

    @Test
    public void withoutThePermissionNothingStarts() throws Exception {
        App app = App.launch();
        shadowOf(App.context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        JSONObject answer = app.call("LocationTracking", "startTracking", new JSONObject().put("sessionId", "s1"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("Standortberechtigung erforderlich", App.error(answer));
        assertEquals("Standortberechtigung erforderlich",
            App.error(app.call("LocationTracking", "getCurrentPosition")));
        // null here means no service start was recorded at all.
        assertEquals(null, shadowOf(App.context()).getNextStartedService());
    }
}
