/*
 * Exposes device biometric checks and a system authentication prompt to JavaScript as the
 * "Biometric" plugin. isAvailable asks BiometricManager whether the shared AUTHENTICATORS mask can
 * be used and reports a coarse biometry type from the device's hardware features. authenticate
 * shows a BiometricPrompt on the UI thread and settles the call from the prompt's callbacks.
 * Neither method rejects; failures come back as resolved objects with success false and an error
 * code.
 */
package de.norvitor.meet;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {

    /**
     * Strong biometrics with the device PIN, pattern or password as a fallback. Android 9 and 10
     * take the device credential only beside weak biometrics. isAvailable and authenticate share
     * this mask, so availability reports exactly what the prompt will accept.
     */
    private static final int AUTHENTICATORS =
        (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
            ? BiometricManager.Authenticators.BIOMETRIC_WEAK
            : BiometricManager.Authenticators.BIOMETRIC_STRONG)
        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        BiometricManager bm = BiometricManager.from(getContext());
        // canAuthenticate returns a status code, and only BIOMETRIC_SUCCESS counts as available;
        // states such as no enrolled biometric and no lock screen both report false.
        int result = bm.canAuthenticate(AUTHENTICATORS);

        JSObject ret = new JSObject();
        ret.put("available", result == BiometricManager.BIOMETRIC_SUCCESS);

        // Determine biometry type
        String type = "none";
        if (result == BiometricManager.BIOMETRIC_SUCCESS) {
            PackageManager pm = getContext().getPackageManager();
            // Face is checked before fingerprint, so a device with both features reports "faceId".
            // The type comes from hardware features, not from which method the user enrolled.
            if (pm.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                type = "faceId";
            } else if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                type = "touchId";
            } else {
                // Available, but with neither face nor fingerprint hardware, for example when only
                // the device credential passes the mask.
                type = "biometric";
            }
        }
        ret.put("biometryType", type);
        call.resolve(ret);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        String reason = call.getString("reason", "Bitte authentifiziere dich, um die App zu entsperren");
        FragmentActivity activity = getActivity();

        // Without an attached activity no prompt can be shown, so the call resolves at once with
        // errorCode -1, a value outside the prompt's own error codes.
        if (activity == null) {
            JSObject ret = new JSObject();
            ret.put("success", false);
            ret.put("cancelled", false);
            ret.put("errorCode", -1);
            call.resolve(ret);
            return;
        }

        // BiometricPrompt must be created and started on the main thread, and plugin methods may
        // arrive on another thread.
        activity.runOnUiThread(() -> {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("3DNS Meet")
                .setSubtitle(reason)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build();

            BiometricPrompt biometricPrompt = new BiometricPrompt(activity,
                ContextCompat.getMainExecutor(getContext()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        JSObject ret = new JSObject();
                        ret.put("success", true);
                        // Success resolves with only the success key; cancelled and errorCode are
                        // absent rather than false.
                        call.resolve(ret);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        JSObject ret = new JSObject();
                        ret.put("success", false);
                        // Only user cancel, the negative button and a system cancel count as
                        // cancelled. Errors such as lockout give cancelled false and pass the raw
                        // errorCode through.
                        ret.put("cancelled", errorCode == BiometricPrompt.ERROR_USER_CANCELED
                            || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                            || errorCode == BiometricPrompt.ERROR_CANCELED);
                        ret.put("errorCode", errorCode);
                        call.resolve(ret);
                    }

                    // A single non-matching attempt leaves the prompt open, so the call stays
                    // pending until success or a terminal error arrives.
                    @Override
                    public void onAuthenticationFailed() {
                        // Biometric didn't match - user can retry
                        // Don't reject, let the system handle retries
                    }
                });

            biometricPrompt.authenticate(promptInfo);
        });
    }
}
