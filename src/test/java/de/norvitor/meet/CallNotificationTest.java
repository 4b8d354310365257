/*
 * Drives the call notification end to end under Robolectric. Page calls to the CallNotification
 * plugin start CallForegroundService. Robolectric only records startService calls, so the test
 * hands each recorded intent to a single ServiceController itself. deliver() must therefore follow
 * every call that starts the service. shown() then reads the notification the service posted.
 * Pressing or sending an action loops back through deliver() and App.idle(), so the resulting
 * callAction events reach the page listener. The tests cover the mute and deafen rules, the
 * participant text, hang-up, dismissal, and the foreground types screen capture needs.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;


/** The ongoing call: CallNotification starts CallForegroundService, whose buttons reach the page. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {
    private final NotificationManager nm = App.context().getSystemService(NotificationManager.class);
    /**
     * Created by the first deliver and reused afterwards, so every later intent reaches the same
     * service instance, as repeated startService calls do on a device.
     */
    private ServiceController<CallForegroundService> service;
    /**
     * Incremented before each delivery, so the start ids run 1, 2, 3 and so on.
     */
    private int startId = 0;

    /** Runs the service with what was last started, as Android does. */
    private void deliver() {
        // getNextStartedService takes the oldest recorded intent off the queue, so each started
        // intent is delivered once.
        Intent intent = shadowOf(App.context()).getNextStartedService();
        if (service == null) {
            // The first delivered intent also becomes the creation intent, and create() runs
            // onCreate once.
            service = Robolectric.buildService(CallForegroundService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** The call notification as it shows now: first as the service started it, then as redrawn. */
    private Notification shown() {
        // After the service redraws the notification under NOTIFICATION_ID, that copy is newer
        // than the one passed to startForeground; until then, only the foreground notification
        // exists.
        Notification redrawn = shadowOf(nm).getNotification(CallForegroundService.NOTIFICATION_ID);
        return redrawn != null ? redrawn : shadowOf(service.get()).getLastForegroundNotification();
    }

    private static Notification.Action action(Notification notification, String title) {
        // Matches the exact title. The mute button's title flips between states, so looking it up
        // also asserts the current state, and a missing title fails the test.
        for (Notification.Action action : notification.actions) {
            if (title.equals(action.title.toString())) return action;
        }
        throw new AssertionError("no action " + title);
    }

    /** Presses a button of the call notification. */
    private void press(String title) throws Exception {
        // Sending the PendingIntent only records a service start; deliver runs it, and idle lets
        // queued work and page events finish.
        action(shown(), title).actionIntent.send();
        deliver();
        App.idle();
    }

    /**
     * Sends the service one of its notification actions. CallStyle shows the hang-up button and
     * one more, so the deafen button is built but not shown; its intent is sent as it would be.
     */
    private void send(String action) {
        App.context().startService(new Intent(App.context(), CallForegroundService.class).setAction(action));
        deliver();
        App.idle();
    }

    private App startedCall() throws Exception {
        App app = App.launch();
        // Three participants gives the text the first test checks.
        app.call("CallNotification", "startCall", new JSONObject().put("channelName", "Team").put("participants", 3));
        deliver();
        return app;
    }

    @Test
    public void startCallShowsTheCallAndItsButtonsReachThePage() throws Exception {
        App app = App.launch();
        String actions = app.listen("CallNotification", "callAction");
        app.call("CallNotification", "startCall", new JSONObject().put("channelName", "Team").put("participants", 3));
        deliver();

        Notification call = shadowOf(service.get()).getLastForegroundNotification();
        // With participants 3 the text reads "3 Teilnehmer". While unmuted, the mute button is
        // titled "Mikro aus" and uses ic_mic.
        assertEquals("3 Teilnehmer", call.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_mic, action(call, "Mikro aus").getIcon().getResId());

        press("Mikro aus");
        // After one press, the title flips to "Mikro an" and the icon to ic_mic_off, so the title
        // names the action the button will take.
        assertEquals(R.drawable.ic_mic_off, action(shown(), "Mikro an").getIcon().getResId());
        // Each button or sent action yields one callAction event, and they arrive in order:
        // toggle-mute, then toggle-deaf.
        send(CallForegroundService.ACTION_TOGGLE_DEAF);
        App.await(actions, 2);
        assertEquals("toggle-mute", App.events(actions).get(0).getString("action"));
        assertEquals("toggle-deaf", App.events(actions).get(1).getString("action"));
    }

    @Test
    public void muteDeafenAndStateFollowTheirRules() throws Exception {
        App app = startedCall();

        // Deafening mutes; undeafening leaves the microphone muted
        send(CallForegroundService.ACTION_TOGGLE_DEAF);
        // action() throws when the title is missing, so this bare call asserts that deafening also
        // muted.
        action(shown(), "Mikro an");
        send(CallForegroundService.ACTION_TOGGLE_DEAF);
        // Undeafening leaves the "Mikro an" title, meaning the microphone stays muted.
        action(shown(), "Mikro an");
        // Only an explicit mute press unmutes.
        press("Mikro an");
        action(shown(), "Mikro aus");

        // The page's state wins, and an omitted field clears its flag
        app.call("CallNotification", "setMuteState", new JSONObject().put("muted", true).put("deafened", true));
        // setMuteState replaces the service's flags with the page's values.
        deliver();
        action(shown(), "Mikro an");
        // Here muted is omitted and reads as false, so the title returns to "Mikro aus" even
        // though deafened is true; the deafen-mutes rule of the buttons does not apply to state
        // set by the page.
        app.call("CallNotification", "setMuteState", new JSONObject().put("deafened", true));
        deliver();
        action(shown(), "Mikro aus");

        // A participant count of 0 shows "Verbunden" instead of a number.
        app.call("CallNotification", "updateCall", new JSONObject().put("channelName", "Team").put("participants", 0));
        deliver();
        assertEquals("Verbunden", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A new start clears the flags
        press("Mikro aus");
        // startCall after a mute press, with no participants given, starts unmuted again.
        app.call("CallNotification", "startCall", new JSONObject().put("channelName", "Team"));
        deliver();
        // Reads the foreground notification directly, so the check does not depend on the copy
        // redrawn by the earlier press.
        action(shadowOf(service.get()).getLastForegroundNotification(), "Mikro aus");
    }

    @Test
    public void hangingUpFromTheNotificationTellsThePageAndStops() throws Exception {
        App app = startedCall();
        // Registered after the start, so the only event counted is the hang-up.
        String actions = app.listen("CallNotification", "callAction");

        Notification call = shown();
        Intent hangUp = null;
        // The hang-up button is found by the saved intent's action rather than by its title. If no
        // action matches, hangUp stays null.
        for (Notification.Action action : call.actions) {
            Intent saved = shadowOf(action.actionIntent).getSavedIntent();
            if (CallForegroundService.ACTION_DISCONNECT.equals(saved.getAction())) hangUp = saved;
        }
        // The saved intent is started as the system would start it on a tap.
        App.context().startService(hangUp);
        deliver();

        App.await(actions, 1);
        assertEquals("disconnect", App.events(actions).get(0).getString("action"));
        // Hanging up both tells the page and stops the service, with stopSelf and with the
        // foreground state removed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    /** Android gives a projection only to an app whose foreground service has the mediaProjection type. */
    @Test
    public void screenSharingInACallStartsOnceTheServiceMayHoldTheProjection() throws Exception {
        shadowOf(App.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        App app = startedCall();
        // Collects the names of the methods called on the projection, in call order.
        List<String> system = new ArrayList<>();
        Binder token = new Binder();
        // The proxy throws from start unless the running service's foreground type includes the
        // mediaProjection bit, so the capture can only start after the service has been promoted.
        // Every other call is logged and answered with true, 0 or null, depending on its return
        // type.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                if (method.getName().equals("start") && (service.get().getForegroundServiceType()
                        & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) == 0) {
                    throw new SecurityException("Media projections require a foreground service of type mediaProjection");
                }
                system.add(method.getName());
                // asBinder returns the token, and attachInterface makes the token's
                // queryLocalInterface hand back this proxy, so code reading the binder from the
                // result gets the proxy without any IPC.
                if (method.getName().equals("asBinder")) return token;
                return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
            });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle granted = new Bundle();
        granted.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);

        // Unlike call, send returns a key for an answer that comes later, after the consent
        // activity has returned RESULT_OK and deliver has run the service start.
        String request = app.send("ScreenCapture", "requestScreenCapture", new JSONObject());
        app.finishStartedActivity(Activity.RESULT_OK, new Intent().putExtras(granted));
        deliver();

        // The answer reports the capture size, whose width equals the display's width in pixels.
        JSONObject size = App.await(request, 1).get(0).getJSONObject("data");
        assertEquals(App.context().getResources().getDisplayMetrics().widthPixels, size.getInt("width"));
        assertTrue(system.contains("start"));
        // stopScreenCapture reaches the projection's stop.
        app.call("ScreenCapture", "stopScreenCapture");
        assertTrue(system.contains("stop"));
    }

    @Test
    public void stopCallScreenShareAndDismissReachTheService() throws Exception {
        App app = startedCall();

        // The share action alone widens the foreground type to microphone plus mediaProjection,
        // keeping the microphone type held during the call.
        App.context().startService(new Intent(App.context(), CallForegroundService.class)
            .setAction(CallForegroundService.ACTION_START_SCREEN_SHARE));
        deliver();
        assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());

        // A second notification is posted under a tag and id 5, reusing the call's content.
        // Dismissing by that tag removes it and leaves only the call notification.
        nm.notify("dm-call-started", 5, shown());
        app.call("CallNotification", "dismissNotification", new JSONObject().put("tag", "dm-call-started"));
        assertEquals(1, nm.getActiveNotifications().length);

        // stopCall reaches the service as another start intent, so deliver has to run it.
        app.call("CallNotification", "stopCall");
        deliver();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
