/*
 * Launches MainActivity through the App helper and checks the wiring around its Capacitor bridge
 * and WebView. The tests cover which plugins are registered and which URL loads, which requests
 * the bridge serves, and how view links and notification taps reach the page. They also cover how
 * insets become padding and how back is offered to the page first. Cold starts pass their intent
 * to App.launch, while warm starts go through controller.newIntent followed by App.idle.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: the README's start command runs this and prints what was loaded. */
    @Test
    public void launchRegistersThePluginsAndLoadsTheWebApp() {
        App app = App.launch();
        String url = shadowOf(app.webView()).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        // TreeSet keeps the printed list sorted and free of duplicates, so the output is the same
        // on every run.
        TreeSet<String> plugins = new TreeSet<>();
        // Each of these 14 ids is looked up on the bridge. Only ids it returns a plugin for are
        // counted, and the assertion below requires all of them.
        for (String id : new String[]{"CallNotification", "AudioRouting", "VoicePlayback", "ThemeBridge",
                "ScreenCapture", "ShareReceiver", "UnifiedPushPlugin", "FcmPlugin", "VideoConverter",
                "NativeAuthBridgePlugin", "Biometric", "LocationTracking", "FileDownload", "AppUpdater"}) {
            if (app.activity.getBridge().getPlugin(id) != null) plugins.add(id);
        }
        System.out.println("Plugins (" + plugins.size() + "): " + String.join(", ", plugins));

        assertEquals("https://app.example", url.replaceAll("/$", ""));
        assertEquals(14, plugins.size());
    }

    @Test
    public void apiRequestsBypassTheBridgeAndOthersGoThroughIt() throws Exception {
        App app = App.launch();
        WebViewClient client = shadowOf(app.webView()).getWebViewClient();
        // A real file in the cache directory, read back through the _capacitor_file_ prefix
        // followed by its absolute path.
        File file = new File(app.activity.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        // Returning null lets the WebView load /api/ URLs itself instead of through the bridge.
        assertNull(client.shouldInterceptRequest(app.webView(), request("https://app.example/api/channels")));
        // Capacitor serves the app's own files to the page
        WebResourceResponse served = client.shouldInterceptRequest(app.webView(),
            request("https://app.example/_capacitor_file_" + file.getAbsolutePath()));
        assertEquals("hello", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * A minimal main-frame GET request with no headers, in which only the URL varies.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void inviteLinksLoadTheirPageWhenTheAppRunsAndAfterItsFirstPage() {
        App app = App.launch();
        // A warm start: the link arrives as a new intent and loads straight away.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/space-invite/s1")));
        App.idle();
        assertEquals("https://app.example/space-invite/s1", shadowOf(app.webView()).getLastLoadedUrl());

        // A link that starts the app waits until the web app has loaded
        App cold = App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/invite/abc")));
        WebView webView = cold.webView();
        // Called directly to mark the first page as loaded. The held link is then loaded within
        // the next 800 ms of looper time.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://app.example/");
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("https://app.example/invite/abc", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aNotificationTapNavigatesThePage() throws Exception {
        App app = App.launch();
        // The apostrophe checks escaping: in the dispatched script it becomes \' inside the
        // single-quoted string.
        app.controller.newIntent(new Intent().putExtra("navPath", "/dm/4'2"));
        App.idle();

        assertTrue(App.scripts().contains(
            "window.dispatchEvent(new CustomEvent('notification-navigate',{detail:'/dm/4\\'2'}))"));
        // The path is handed out only once, so the second call returns data without navPath.
        assertEquals("/dm/4'2", app.call("NativeAuthBridgePlugin", "getPendingNavigation").getJSONObject("data").getString("navPath"));
        assertFalse(app.call("NativeAuthBridgePlugin", "getPendingNavigation").getJSONObject("data").has("navPath"));

        // A tap that starts the app: the page asks for the path once
        App cold = App.launch(new Intent(App.launcherIntent()).putExtra("navPath", "/dm"));
        assertEquals("/dm", cold.call("NativeAuthBridgePlugin", "getPendingNavigation").getJSONObject("data").getString("navPath"));
        assertFalse(cold.call("NativeAuthBridgePlugin", "getPendingNavigation").getJSONObject("data").has("navPath"));
    }

    @Test
    public void systemBarAndKeyboardInsetsBecomePadding() {
        App app = App.launch();
        View content = app.activity.findViewById(android.R.id.content);
        // System bars give 60 on top and 40 at the bottom, and the keyboard gives 700 at the
        // bottom. The bottom padding is 700 while the keyboard is shown and falls back to 40 once
        // only the bars remain.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700))
            .build();

        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(Arrays.asList(0, 60, 0, 700),
            Arrays.asList(content.getPaddingLeft(), content.getPaddingTop(), content.getPaddingRight(), content.getPaddingBottom()));

        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40)).build());
        assertEquals(40, content.getPaddingBottom());
    }

    @Test
    public void backAsksThePageFirst() {
        App app = App.launch();
        WebView webView = app.webView();

        // Back first evaluates a script calling __onNativeBack, and the value handed to its
        // callback decides the outcome: true keeps the activity open, false finishes it.
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__onNativeBack"));
        // The page's answer is passed to the callback by hand.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        App.idle();
        assertFalse(app.activity.isFinishing());

        app.activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        App.idle();
        assertTrue(app.activity.isFinishing());
    }
}
