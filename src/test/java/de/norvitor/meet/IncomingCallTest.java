/*
 * Tests the incoming-call flow started by a push message. App.fcm delivers the message data while
 * the main activity is paused, and the app posts a notification tagged incoming_call with id 1002.
 * The tests open IncomingCallActivity from that notification's full-screen or answer intent, as
 * the system would. Accepting forwards the call data to MainActivity, which runs a
 * native-call-answer script and keeps a pending action that is read once. Declining removes the
 * notification and posts a decline to the server when logged in. A cancel push closes the screen.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The incoming call screen: shown by the call notification, then accepted, declined or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final NotificationManager nm = App.context().getSystemService(NotificationManager.class);

    /** The app is running behind another one when Anna calls. */
    private App appBehindACall() {
        App app = App.launch();
        app.controller.pause();
        // The push data is passed as key and value pairs. callId c1 ties the later answer and
        // decline to this call.
        App.fcm("call_type", "incoming", "callerName", "Anna", "callType", "dm", "dmChannelId", "42", "callId", "c1");
        return app;
    }

    private Notification callNotification() {
        // Returns null once the notification has been removed.
        return shadowOf(nm).getNotification("incoming_call", 1002);
    }

    /** Opens the screen as the system does with the notification's full-screen intent. */
    private ActivityController<IncomingCallActivity> openScreen() {
        // The saved intent is read from the PendingIntent and started by hand, since Robolectric
        // does not launch full-screen intents itself.
        Intent fullScreen = shadowOf(callNotification().fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, fullScreen).setup();
    }

    @Test
    public void acceptAnswersTheCallInTheApp() throws Exception {
        App app = appBehindACall();
        ActivityController<IncomingCallActivity> screen = openScreen();
        // App.find looks up a view by its text below the content root.
        View content = screen.get().findViewById(android.R.id.content);
        assertNotNull(App.find(content, "Anna"));
        assertNotNull(App.find(content, "Anruf"));

        // Accept finishes the screen and starts MainActivity. That intent is then delivered to the
        // running activity through newIntent before it resumes.
        App.find(content, "Annehmen").performClick();
        assertTrue(screen.get().isFinishing());
        Intent answer = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        app.controller.newIntent(answer).resume();
        App.idle();

        // Answering removes the notification, and the script carries the call fields as JSON in
        // the order callType, callerName, dmChannelId, callId.
        assertNull(callNotification());
        String event = null;
        for (String script : App.scripts()) if (script.contains("native-call-answer")) event = script;
        assertTrue(event, event.contains("{\"callType\":\"dm\",\"callerName\":\"Anna\",\"dmChannelId\":\"42\",\"callId\":\"c1\"}"));
        // The pending action returns the answer once; a second read gives a null action.
        JSONObject pending = app.call("CallNotification", "getPendingCallAction").getJSONObject("data");
        assertEquals("answer", pending.getString("action"));
        assertEquals("c1", pending.getString("callId"));
        assertTrue(app.call("CallNotification", "getPendingCallAction").getJSONObject("data").isNull("action"));
    }

    @Test
    public void theNotificationsAnswerActionAnswersWithoutTheScreen() throws Exception {
        appBehindACall();
        Intent answer = null;
        // The answer button is taken as the action whose PendingIntent starts an activity; if
        // several do, the last one wins.
        for (Notification.Action action : callNotification().actions) {
            if (shadowOf(action.actionIntent).isActivity()) answer = shadowOf(action.actionIntent).getSavedIntent();
        }
        // Started with that intent, the screen finishes at once and forwards the answer and the
        // caller's name to MainActivity.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, answer).setup().get();
        assertTrue(screen.isFinishing());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals("answer", main.getStringExtra("callAction"));
        assertEquals("Anna", main.getStringExtra("callerName"));
    }

    @Test
    public void declineRemovesTheCallAndTellsTheServer() throws Exception {
        try (ChatServer server = new ChatServer()) {
            App app = App.launch();
            // Logging in gives the app credentials, which appear as the bearer token on the
            // decline.
            app.logIn(server.url());
            app.controller.pause();
            App.fcm("call_type", "incoming", "callerName", "Anna", "callType", "dm", "dmChannelId", "42", "callId", "c1");
            ActivityController<IncomingCallActivity> screen = openScreen();

            App.find(screen.get().findViewById(android.R.id.content), "Ablehnen").performClick();
            App.idle();

            assertTrue(screen.get().isFinishing());
            assertNull(callNotification());
            // The server's first recorded request is the decline, with the call fields in its JSON
            // body.
            ChatServer.Request decline = server.next();
            assertEquals("POST /api/calls/decline", decline.method + " " + decline.path);
            assertEquals("Bearer token-1", decline.authorization);
            JSONObject body = new JSONObject(decline.body);
            assertEquals("dm", body.getString("callType"));
            assertEquals("42", body.getString("dmChannelId"));
            assertEquals("c1", body.getString("callId"));
        }
    }

    @Test
    public void withoutCredentialsTheNotificationsDeclineOnlyCancels() throws Exception {
        try (ChatServer server = new ChatServer()) {
            appBehindACall();
            for (Notification.Action action : callNotification().actions) {
                // The broadcast action is the notification's decline; without credentials it only
                // removes the notification.
                if (shadowOf(action.actionIntent).isBroadcast()) action.actionIntent.send();
            }
            App.idle();

            assertNull(callNotification());
            // The short pause gives any request time to arrive before the test checks that none
            // did.
            App.pause(200);
            assertEquals(0, server.waiting());
        }
    }

    @Test
    public void aCancelledCallClosesTheScreen() {
        appBehindACall();
        ActivityController<IncomingCallActivity> screen = openScreen();

        // A cancel push carrying only call_type closes the open screen and removes the
        // notification.
        App.fcm("call_type", "cancel");
        App.idle();

        assertTrue(screen.get().isFinishing());
        assertNull(callNotification());
    }
}
