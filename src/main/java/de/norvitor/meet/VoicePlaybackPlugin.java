/*
 * Routes audio to the earpiece while the device is held close during voice playback. startPlayback
 * registers the proximity sensor. On a near reading, onSensorChanged switches to in-communication
 * mode and takes a screen-off wake lock; on a far reading it restores the earlier mode and
 * releases the lock. stopPlayback and handleOnDestroy both use cleanup, which unregisters,
 * releases and restores in one synchronized step. Start and sensor handling both stand aside while
 * AudioRoutingPlugin reports an active call.
 */
package de.norvitor.meet;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VoicePlayback")
public class VoicePlaybackPlugin extends Plugin implements SensorEventListener {

    private static final String TAG = "VoicePlayback";

    private AudioManager audioManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;

    /**
     * isActive means the listener is registered; isEarpieceMode means the mode was switched and
     * the wake lock taken; previousMode is captured at each near transition and restored
     * afterwards.
     */
    private boolean isActive = false;
    private boolean isEarpieceMode = false;
    private int previousMode = AudioManager.MODE_NORMAL;

    /**
     * Each service may be missing, so startPlayback and cleanup check for null before use; the
     * wake lock turns the screen off while it is held and the sensor reads near.
     */
    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            proximityWakeLock = pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "de.norvitor.meet:voicePlaybackProximity"
            );
        }
    }

    @PluginMethod
    public void startPlayback(PluginCall call) {
        if (audioManager == null) { call.reject("AudioManager not available"); return; }
        // A second start while active resolves without registering again.
        if (isActive) { call.resolve(); return; }

        // Guard: Do nothing while a call is active — disable proximity sensing
        // while the call is running.
        if (AudioRoutingPlugin.isCallActive) {
            Log.d(TAG, "startPlayback: call active, skipping");
            call.resolve();
            return;
        }

        // Register proximity sensor. Audio mode is NOT changed here — it only
        // switches to the earpiece once the sensor reports the device as near.
        if (proximitySensor != null) {
            // Without a proximity sensor, playback still counts as active but never switches to
            // the earpiece.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        isActive = true;
        isEarpieceMode = false;
        Log.d(TAG, "startPlayback: proximity listening (audio mode unchanged)");
        call.resolve();
    }

    @PluginMethod
    public void stopPlayback(PluginCall call) {
        cleanup();
        Log.d(TAG, "stopPlayback: cleanup done");
        call.resolve();
    }

    // cleanup (plugin thread) and onSensorChanged (main thread) share the mode and wake lock state
    private synchronized void cleanup() {
        // Returns early unless startPlayback got past its guards, so a stop without a start, or a
        // start skipped during a call, leaves audio untouched.
        if (!isActive) return;
        if (sensorManager != null && proximitySensor != null) {
            sensorManager.unregisterListener(this);
        }
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        // The mode is restored only if a near reading changed it; otherwise it was never touched.
        if (isEarpieceMode && audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(previousMode);
        }
        isEarpieceMode = false;
        isActive = false;
    }

    // ── SensorEventListener ──────────────────────────────────────────────────

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Readings that arrive after cleanup, or during a call, change nothing.
        if (!isActive || event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;
        // Ignore proximity changes while a call is active
        if (AudioRoutingPlugin.isCallActive) return;

        float distance = event.values[0];
        // Near means a reading below 1 cm or below the sensor's maximum range, whichever is
        // smaller; e.g. with a maximum of 5, a reading of 0 counts as near and 5 as far.
        boolean isNear = distance < Math.min(proximitySensor.getMaximumRange(), 1.0f);

        // Acts only on a change of state, so repeated near readings don't overwrite previousMode
        // with the in-communication mode.
        if (isNear && !isEarpieceMode) {
            previousMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            isEarpieceMode = true;
            if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                proximityWakeLock.acquire();
            }
            Log.d(TAG, "proximity NEAR → earpiece");
            notifyListeners("proximityChanged", new JSObject().put("isNear", true));
        } else if (!isNear && isEarpieceMode) {
            // Restores the mode captured at the near transition.
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(previousMode);
            isEarpieceMode = false;
            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
            Log.d(TAG, "proximity FAR → normal mode (speaker)");
            notifyListeners("proximityChanged", new JSObject().put("isNear", false));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void handleOnDestroy() {
        cleanup();
        super.handleOnDestroy();
    }
}
