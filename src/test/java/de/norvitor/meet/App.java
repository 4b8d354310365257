package de.norvitor.meet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app as Android starts it, seen from its page: plugin calls go through the bridge as the page's JavaScript sends them. */
final class App {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int nextCallbackId = 0;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent, as the home screen sends it. */
    static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    static App launch() {
        return launch(launcherIntent());
    }

    /** Static state lives as long as the app's process; each test is a new one. */
    static void newProcess() {
        MainActivity.isInForeground = false;
        AudioRoutingPlugin.isCallActive = false;
        CallNotificationPlugin.pendingCallAction = null;
        NativeAuthBridgePlugin.pendingNavPath = null;
        try {
            // FileProvider keeps its roots, which lie in each test's own folder
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static App launch(Intent intent) {
        newProcess();
        // A device has a WebView package; Robolectric has none until one is set.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        RecordingWebView.scripts.clear();
        App app = new App(Robolectric.buildActivity(MainActivity.class, intent).setup());
        idle();
        return app;
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a message to the bridge as the page's JavaScript does, and gives its callback id. */
    String send(String pluginId, String methodName, JSONObject options) {
        String callbackId = "cb" + (++nextCallbackId);
        try {
            JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options);
            MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success: false, error}. */
    JSONObject call(String pluginId, String methodName, JSONObject options) {
        return await(send(pluginId, methodName, options), 1).get(0);
    }

    JSONObject call(String pluginId, String methodName) {
        return call(pluginId, methodName, new JSONObject());
    }

    /** The message of a rejected call's answer. */
    static String error(JSONObject answer) {
        try {
            return answer.getJSONObject("error").getString("message");
        } catch (Exception e) {
            throw new AssertionError(answer.toString(), e);
        }
    }

    /** Waits for the activity a plugin starts for a result, answers it as that activity would, and gives its intent. */
    Intent finishStartedActivity(int resultCode, Intent data) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        return started;
    }

    /** Listens for a plugin's event as the page does; its events arrive under the returned id. */
    String listen(String pluginId, String eventName) {
        try {
            String callbackId = send(pluginId, "addListener", new JSONObject().put("eventName", eventName));
            // Plugin calls run in order on the bridge's thread: once this has run, the listener is in place.
            CountDownLatch added = new CountDownLatch(1);
            activity.getBridge().execute(added::countDown);
            added.await(10, TimeUnit.SECONDS);
            return callbackId;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The answers sent so far for a callback id. */
    static List<JSONObject> answers(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : scripts()) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            try {
                JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) answers.add(answer);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return answers;
    }

    /** Waits until a callback id has at least count answers. */
    static List<JSONObject> await(String callbackId, int count) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            passTime();
            List<JSONObject> answers = answers(callbackId);
            if (answers.size() >= count) return answers;
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer for " + callbackId + ": " + scripts());
            pause(10);
        }
    }

    /** The data of a listener's events so far. */
    static List<JSONObject> events(String callbackId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject answer : answers(callbackId)) {
            events.add(answer.optJSONObject("data"));
        }
        return events;
    }

    static List<String> scripts() {
        synchronized (RecordingWebView.scripts) {
            return new ArrayList<>(RecordingWebView.scripts);
        }
    }

    static final String DISTRIBUTOR = "org.example.distributor";

    /** Installs a UnifiedPush distributor app, as a user installs one. */
    static void installDistributor() {
        DeviceKeyStore.install();
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        PackageInfo distributor = new PackageInfo();
        distributor.packageName = DISTRIBUTOR;
        distributor.applicationInfo = new ApplicationInfo();
        distributor.applicationInfo.packageName = DISTRIBUTOR;
        pm.installPackage(distributor);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = DISTRIBUTOR;
        receiver.activityInfo.name = DISTRIBUTOR + ".RegisterReceiver";
        receiver.activityInfo.exported = true;
        pm.addResolveInfoForIntent(new Intent("org.unifiedpush.android.distributor.REGISTER"), receiver);
    }

    /** The token of the app's last registration, as the distributor receives it. */
    static String registrationToken() {
        String token = null;
        for (Intent intent : shadowOf(context()).getBroadcastIntents()) {
            if ("org.unifiedpush.android.distributor.REGISTER".equals(intent.getAction())) token = intent.getStringExtra("token");
        }
        return token;
    }

    /** Sends the connector's broadcast, as the distributor does, and lets the app's receiver take it. */
    static void fromDistributor(String action, String token, Intent extras) {
        Intent intent = new Intent(action).setPackage(context().getPackageName()).putExtras(extras).putExtra("token", token);
        context().sendBroadcast(intent);
        idle();
    }

    /** A data message, as Firebase hands it to the app's messaging service. */
    static void fcm(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "000000000000");
        intent.putExtra("google.message_id", UUID.randomUUID().toString());
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        Robolectric.setupService(FcmService.class).handleIntent(intent);
    }

    /** Stores the chat server's address and a token, as the page does after its login. */
    void logIn(String serverUrl) {
        try {
            call("NativeAuthBridgePlugin", "storeCredentials",
                new JSONObject().put("serverUrl", serverUrl).put("authToken", "token-1"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The view showing this text, under root. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits up to ten seconds for a condition that another thread brings about. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            passTime();
            pause(10);
        }
    }

    /** Lets 10 ms pass on the device's clock, for work that other threads schedule with delays. */
    static void passTime() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
