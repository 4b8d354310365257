package de.norvitor.meet;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    // Tracks whether the activity is in the foreground
    static volatile boolean isInForeground = false;

    @Override
    public void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
    }

    // Holds launch intent until WebView page is fully loaded
    private Intent pendingLaunchIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate() initializes the bridge
        registerPlugin(CallNotificationPlugin.class);
        registerPlugin(AudioRoutingPlugin.class);
        registerPlugin(VoicePlaybackPlugin.class);
        registerPlugin(ThemeBridgePlugin.class);
        registerPlugin(ScreenCapturePlugin.class);
        registerPlugin(ShareReceiverPlugin.class);
        registerPlugin(UnifiedPushPlugin.class);
        registerPlugin(FcmPlugin.class);
        registerPlugin(VideoConverterPlugin.class);
        registerPlugin(NativeAuthBridgePlugin.class);
        registerPlugin(BiometricPlugin.class);
        registerPlugin(LocationTrackingPlugin.class);
        registerPlugin(FileDownloadPlugin.class);
        registerPlugin(AppUpdaterPlugin.class);

        super.onCreate(savedInstanceState);

        // Store launch intent if it has navigation/deep-link data — don't process yet,
        // the WebView page isn't ready at this point
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            String callAction = launchIntent.getStringExtra("callAction");
            String navPath = launchIntent.getStringExtra("navPath");
            Uri data = launchIntent.getData();
            if (callAction != null || navPath != null || data != null) {
                pendingLaunchIntent = launchIntent;
            }
        }

        // Custom WebViewClient that lets /api/ requests bypass Capacitor's
        // interception, so the WebView fetches them directly from the network.
        Bridge bridge = getBridge();
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                String path = request.getUrl().getPath();
                if (path != null && path.startsWith("/api/")) {
                    // Let the system WebView fetch API requests directly
                    return null;
                }
                // All other requests go through Capacitor (plugin bridge, etc.)
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Page is fully loaded — NOW process pending deep-link or nav intent
                if (pendingLaunchIntent != null) {
                    Intent pending = pendingLaunchIntent;
                    pendingLaunchIntent = null;
                    // Small delay so the page's event listeners are attached
                    webView.postDelayed(() -> processIntent(pending), 800);
                }
            }
        });

        // ── Edge-to-Edge insets ──
        // Apply padding to prevent content from being hidden behind status/nav bars
        // and to push content above the keyboard when it appears.
        final View contentView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Apply system bar insets as padding; use max(navBar, ime) for bottom
            v.setPadding(systemBars.left, systemBars.top, systemBars.right,
                    Math.max(systemBars.bottom, ime.bottom));
            return WindowInsetsCompat.CONSUMED;
        });

        // ── Custom Back-Button handler ──
        // Asks JS whether it consumed the back press; otherwise falls back
        // to the default back handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                if (bridge == null || bridge.getWebView() == null) return;

                bridge.getWebView().evaluateJavascript(
                    "typeof window.__onNativeBack==='function'?window.__onNativeBack():'false'",
                    value -> {
                        boolean consumed = "true".equals(value) || "\"true\"".equals(value);
                        if (!consumed) {
                            // Not consumed by JS — use default back handling
                            runOnUiThread(() -> {
                                setEnabled(false);
                                getOnBackPressedDispatcher().onBackPressed();
                                setEnabled(true);
                            });
                        }
                    }
                );
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // When app is already running and a new intent arrives (deep link or notification),
        // process it immediately — the WebView is already loaded
        processIntent(intent);
    }

    /**
     * Process intent data: deep links, call answers, and notification navigation.
     */
    private void processIntent(Intent intent) {
        // Handle invite deep links
        Uri data = intent.getData();
        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            String path = data.getPath();
            if (path != null && (path.startsWith("/invite/") || path.startsWith("/space-invite/"))) {
                Log.i("MainActivity", "[DeepLink] Loading invite path: " + path);
                // Navigate the WebView directly
                getBridge().getWebView().post(() -> {
                    getBridge().getWebView().loadUrl("https://app.example" + path);
                });
                return; // Don't process further — we're navigating to a new URL
            }
        }

        // Handle call answer from notification action
        String callAction = intent.getStringExtra("callAction");
        if ("answer".equals(callAction)) {
            intent.removeExtra("callAction");
            // Cancel incoming-call notification
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel("incoming_call", UnifiedPushReceiver.INCOMING_CALL_NOTIF_ID);
            dispatchCallAnswerToJS(intent);
            return;
        }

        // Handle notification tap — navigation path
        String navPath = intent.getStringExtra("navPath");
        if (navPath != null && !navPath.isEmpty()) {
            intent.removeExtra("navPath");
            // Store in a static field for the JS plugin to poll
            NativeAuthBridgePlugin.pendingNavPath = navPath;
            // Also dispatch immediately if WebView is ready
            String escaped = navPath.replace("\\", "\\\\").replace("'", "\\'");
            getBridge().getWebView().post(() -> {
                getBridge().getWebView().evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('notification-navigate',{detail:'" + escaped + "'}))",
                    null
                );
            });
        }
    }

    /**
     * Dispatches the native-call-answer event directly to JS via evaluateJavascript().
     * Also sets CallNotificationPlugin.pendingCallAction as fallback for when
     * the JS listener is not yet attached.
     */
    private void dispatchCallAnswerToJS(Intent intent) {
        String callType = intent.getStringExtra("callType");
        String callerName = intent.getStringExtra("callerName");
        String callerId = intent.getStringExtra("callerId");
        String dmChannelId = intent.getStringExtra("dmChannelId");
        String callerAvatar = intent.getStringExtra("callerAvatar");
        String callId = intent.getStringExtra("callId");
        String roomName = intent.getStringExtra("roomName");
        String phoneNumber = intent.getStringExtra("phoneNumber");

        // Build JSON detail for the CustomEvent
        StringBuilder json = new StringBuilder("{\"callType\":\"");
        json.append(safeJson(callType)).append("\"");
        if (callerName != null) json.append(",\"callerName\":\"").append(safeJson(callerName)).append("\"");
        if (callerId != null) json.append(",\"callerId\":\"").append(safeJson(callerId)).append("\"");
        if (dmChannelId != null) json.append(",\"dmChannelId\":\"").append(safeJson(dmChannelId)).append("\"");
        if (callerAvatar != null) json.append(",\"callerAvatar\":\"").append(safeJson(callerAvatar)).append("\"");
        if (callId != null) json.append(",\"callId\":\"").append(safeJson(callId)).append("\"");
        if (roomName != null) json.append(",\"roomName\":\"").append(safeJson(roomName)).append("\"");
        if (phoneNumber != null) json.append(",\"phoneNumber\":\"").append(safeJson(phoneNumber)).append("\"");
        json.append("}");
        String detail = json.toString();

        // Also set pendingCallAction in the plugin as fallback
        try {
            JSObject pending = new JSObject();
            pending.put("action", "answer");
            if (callType != null) pending.put("callType", callType);
            if (callerName != null) pending.put("callerName", callerName);
            if (callerId != null) pending.put("callerId", callerId);
            if (dmChannelId != null) pending.put("dmChannelId", dmChannelId);
            if (callerAvatar != null) pending.put("callerAvatar", callerAvatar);
            if (callId != null) pending.put("callId", callId);
            if (roomName != null) pending.put("roomName", roomName);
            if (phoneNumber != null) pending.put("phoneNumber", phoneNumber);
            CallNotificationPlugin.pendingCallAction = pending;
        } catch (Exception e) {
            // If JSObject construction fails, the direct event dispatch is the primary path
            Log.w("MainActivity", "Could not set pendingCallAction: " + e.getMessage());
        }

        // Dispatch directly to the existing JS
        final String js = "window.dispatchEvent(new CustomEvent('native-call-answer',"
                + "{detail:" + detail + "}))";
        getBridge().getWebView().post(() -> {
            getBridge().getWebView().evaluateJavascript(js, null);
        });
    }

    /** Minimal JSON string escaping for embedding values in raw JSON strings. */
    private static String safeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n");
    }
}
