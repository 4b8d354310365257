/*
 * Exposes two calls to the Capacitor web layer: one recolors the status bar, navigation bar and
 * content background and sets icon contrast, the other reports the installed package's version.
 * setStatusBarColor reads its options on the calling thread, posts all window work to the UI
 * thread and resolves at once. The JS promise therefore settles before any color is applied, and a
 * parse or window error inside the posted block is swallowed without reaching JS.
 */
package de.norvitor.meet;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ThemeBridge")
public class ThemeBridgePlugin extends Plugin {

    @PluginMethod
    public void setStatusBarColor(PluginCall call) {
        // Defaults: navColor falls back to whatever color resolved to, so passing only "color"
        // paints both bars the same; darkIcons defaults to true.
        String color = call.getString("color", "#f1f5f9");
        String navColor = call.getString("navColor", color);
        Boolean darkIcons = call.getBoolean("darkIcons", true);

        Activity activity = getActivity();
        // Without an activity there is no window to style, so the call still resolves but changes
        // nothing.
        if (activity == null) {
            call.resolve();
            return;
        }

        // Dark icons imply a light background, so night mode is the inverse; for example,
        // darkIcons=false selects MODE_NIGHT_YES below.
        boolean isDark = !darkIcons;

        activity.runOnUiThread(() -> {
            // Switch the app's night mode to match the requested icon contrast
            AppCompatDelegate.setDefaultNightMode(isDark
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);

            Window window = activity.getWindow();
            try {
                // Color.parseColor throws on an unparseable string, which skips every step below,
                // while night mode has already been switched above.
                int statusBarColor = Color.parseColor(color);
                int navBarColor = Color.parseColor(navColor);
                View contentView = activity.findViewById(android.R.id.content);

                // Two bands are only needed when the colors differ; equal colors take the
                // single-fill branch.
                if (contentView != null && statusBarColor != navBarColor) {
                    // Get status bar height from window insets
                    WindowInsetsCompat insets =
                        ViewCompat.getRootWindowInsets(contentView);
                    // The top system-bars inset is the status bar height in pixels; before the
                    // view has insets it stays 0 and the plain fill is used instead.
                    int statusBarHeight = insets != null
                        ? insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                        : 0;

                    if (statusBarHeight > 0) {
                        // Layer: nav color fills everything, status color covers only the top strip
                        ColorDrawable bottomBg =
                            new ColorDrawable(navBarColor);
                        ColorDrawable topBg =
                            new ColorDrawable(statusBarColor);

                        // Index 0 is drawn first, so topBg at index 1 paints over bottomBg.
                        LayerDrawable layered =
                            new LayerDrawable(
                                new Drawable[]{bottomBg, topBg}
                            );
                        // Layer 1 is pinned to the top with a fixed height; a 72 px inset, for
                        // example, gives a 72 px status-colored strip with the nav color
                        // everywhere below it.
                        layered.setLayerGravity(1, android.view.Gravity.TOP);
                        layered.setLayerHeight(1, statusBarHeight);

                        contentView.setBackground(layered);
                    } else {
                        contentView.setBackgroundColor(statusBarColor);
                    }
                } else if (contentView != null) {
                    contentView.setBackgroundColor(statusBarColor);
                }

                // Decor view background uses the navigation bar color
                window.getDecorView().setBackgroundColor(navBarColor);

                window.setStatusBarColor(statusBarColor);
                window.setNavigationBarColor(navBarColor);

                WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
                // true requests dark icons on both bars, matching the light mode chosen above.
                controller.setAppearanceLightStatusBars(darkIcons);
                controller.setAppearanceLightNavigationBars(darkIcons);
            } catch (Exception ignored) {
            }
        });

        call.resolve();
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            // A lookup failure for the app's own package, like any other exception, rejects the
            // call instead of resolving with partial data.
            PackageInfo pInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            result.put("version", pInfo.versionName);
            // The integer version code is sent to JS as a string.
            result.put("build", String.valueOf(pInfo.versionCode));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Could not get app version");
        }
    }
}
