/*
 * Routes call audio for the web layer through AudioManager. startCall switches to communication
 * mode and the earpiece, stopCall restores the mode saved at start, and the other calls move
 * output between speaker, Bluetooth and built-in devices. From API 31 Bluetooth routing picks an
 * output device and passes it to setCommunicationDevice; on older releases it starts a Bluetooth
 * SCO link instead. lastCommDeviceType remembers the last requested route so turning the speaker
 * off can return to Bluetooth. audioManager is set in load, and every plugin method rejects while
 * it is null.
 */
package de.norvitor.meet;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Audio routing for calls.
 * - setSpeaker: turns the loudspeaker on or off (earpiece otherwise)
 * - setCommunicationDevice: Android 12+ Bluetooth routing, SCO fallback on older devices
 */
@CapacitorPlugin(name = "AudioRouting")
public class AudioRoutingPlugin extends Plugin {

    private static final String TAG = "AudioRouting";

    /**
     * Obtained once in load; every plugin method checks it for null before use.
     */
    private AudioManager audioManager;
    /**
     * Mode read at the first startCall and restored by stopCall; a stopCall without a prior start
     * restores MODE_NORMAL.
     */
    private int previousMode = AudioManager.MODE_NORMAL;
    /**
     * True after a Bluetooth route was accepted or SCO was started, false after any clear or a
     * failed lookup; reported by getAudioDevices and getState.
     */
    private boolean btDeviceSet = false;
    /** Last communication device type requested (e.g. bluetooth or builtin) */
    private String lastCommDeviceType = "builtin";

    /** Whether a call is currently active */
    static volatile boolean isCallActive = false;

    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    /**
     * Start a voice/video call — sets audio mode to IN_COMMUNICATION.
     * Routes to earpiece by default.
     */
    @PluginMethod
    public void startCall(PluginCall call) {
        if (audioManager == null) {
            call.reject("AudioManager not available");
            return;
        }
        // A repeated start keeps the mode saved before the call
        if (!isCallActive) previousMode = audioManager.getMode();
        // MODE_IN_COMMUNICATION is the platform mode for VoIP-style calls.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Explicitly route to earpiece
        audioManager.setSpeakerphoneOn(false);
        // Set after the mode is saved, so a second startCall sees true and leaves previousMode
        // alone.
        isCallActive = true;
        Log.d(TAG, "startCall: MODE_IN_COMMUNICATION, speaker OFF (earpiece)");
        call.resolve();
    }

    /**
     * Stop a call — restores previous audio mode, clears speaker + comm devices.
     */
    @PluginMethod
    public void stopCall(PluginCall call) {
        if (audioManager == null) {
            call.reject("AudioManager not available");
            return;
        }
        // Routes are cleared before the mode is restored; resetting lastCommDeviceType keeps a
        // later setSpeaker(false) from re-applying Bluetooth.
        clearCommunicationDeviceCompat();
        lastCommDeviceType = "builtin";
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(previousMode);
        isCallActive = false;
        Log.d(TAG, "stopCall: restored mode " + previousMode);
        call.resolve();
    }

    /**
     * Set speakerphone on/off (toggles when "enabled" is missing).
     * If Bluetooth was selected, turning the speaker off re-applies Bluetooth routing.
     */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        if (audioManager == null) {
            call.reject("AudioManager not available");
            return;
        }
        // Without an enabled argument the default is the opposite of the current state, so the
        // call toggles: speaker on yields false.
        boolean on = call.getBoolean("enabled", !audioManager.isSpeakerphoneOn());
        audioManager.setSpeakerphoneOn(on);
        // Turning the speaker off after a Bluetooth request returns to Bluetooth instead of the
        // earpiece; turning it on leaves the Bluetooth choice recorded for later.
        if (!on && "bluetooth".equals(lastCommDeviceType)) {
            // Speaker turned off but BT was selected → re-apply BT device
            reapplyBluetoothDevice();
        }
        Log.d(TAG, "setSpeaker: " + on + " (lastCommDevice=" + lastCommDeviceType + ")");
        JSObject ret = new JSObject();
        ret.put("speakerOn", on);
        call.resolve(ret);
    }

    /**
     * Set communication device (Android 12+ Bluetooth routing).
     * type: "bluetooth" or "builtin"
     * Falls back to SCO on older devices.
     */
    @PluginMethod
    public void setCommunicationDevice(PluginCall call) {
        if (audioManager == null) {
            call.reject("AudioManager not available");
            return;
        }

        // Any type other than bluetooth, including a missing one, takes the built-in path; the
        // type is stored before routing, so setSpeaker and getState see it even when routing
        // fails.
        String type = call.getString("type", "builtin");
        lastCommDeviceType = type;

        // setCommunicationDevice and clearCommunicationDevice exist from API 31 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ("bluetooth".equals(type)) {
                AudioDeviceInfo target = findBluetoothDevice();
                if (target != null) {
                    // turn off speaker first
                    if (audioManager.isSpeakerphoneOn()) {
                        // Speaker and Bluetooth are kept as separate routes, so an active speaker
                        // is switched off first.
                        audioManager.setSpeakerphoneOn(false);
                        Log.d(TAG, "setCommunicationDevice: turned off speaker first");
                    }
                    // Clearing first drops any earlier device; btDeviceSet follows the returned
                    // boolean, so a refused device leaves it false.
                    audioManager.clearCommunicationDevice();
                    boolean ok = audioManager.setCommunicationDevice(target);
                    btDeviceSet = ok;
                    Log.d(TAG, "setCommunicationDevice BT: " + (ok ? "OK" : "FAILED") +
                            " — " + target.getProductName() +
                            " (type=" + target.getType() + ", id=" + target.getId() + ")");
                    JSObject result = new JSObject();
                    result.put("success", ok);
                    result.put("deviceName", target.getProductName().toString());
                    result.put("method", "setCommunicationDevice");
                    call.resolve(result);
                } else {
                    Log.w(TAG, "setCommunicationDevice: no BT device found");
                    // A missing device resolves with success false instead of rejecting, while
                    // lastCommDeviceType still reads bluetooth.
                    JSObject result = new JSObject();
                    result.put("success", false);
                    result.put("error", "No Bluetooth audio device found");
                    call.resolve(result);
                }
            } else {
                // route back to built-in
                clearCommunicationDeviceCompat();
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("method", "clearCommunicationDevice");
                call.resolve(result);
            }
        } else {
            // Fallback: legacy SCO for Android < 12
            if ("bluetooth".equals(type)) {
                try {
                    // startBluetoothSco works asynchronously, so success here means the request
                    // was made, not that the link is up.
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    btDeviceSet = true;
                    Log.d(TAG, "setCommunicationDevice (legacy SCO fallback): started");
                    JSObject result = new JSObject();
                    result.put("success", true);
                    result.put("method", "sco_fallback");
                    call.resolve(result);
                } catch (Exception e) {
                    Log.e(TAG, "SCO fallback failed", e);
                    JSObject result = new JSObject();
                    result.put("success", false);
                    result.put("error", e.getMessage());
                    call.resolve(result);
                }
            } else {
                // Errors while stopping SCO are only logged; the result still reports success.
                try {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                } catch (Exception e) {
                    Log.w(TAG, "SCO stop error", e);
                }
                btDeviceSet = false;
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("method", "sco_fallback_clear");
                call.resolve(result);
            }
        }
    }

    /**
     * Get available audio input devices.
     * Returns list of { id, type, name, isBluetooth } objects.
     */
    @PluginMethod
    public void getAudioDevices(PluginCall call) {
        if (audioManager == null) {
            call.reject("AudioManager not available");
            return;
        }

        JSArray devices = new JSArray();

        // Available input devices
        for (AudioDeviceInfo dev : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            JSObject d = new JSObject();
            d.put("id", dev.getId());
            d.put("type", dev.getType());
            d.put("name", dev.getProductName().toString());
            d.put("isBluetooth", dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || dev.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && dev.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET));
            devices.put(d);
        }

        JSObject result = new JSObject();
        result.put("inputs", devices);
        // Adds routing state next to the list so the caller can compare them.
        result.put("btDeviceSet", btDeviceSet);
        result.put("apiLevel", Build.VERSION.SDK_INT);
        call.resolve(result);
    }

    /**
     * Get current routing state.
     */
    @PluginMethod
    public void getState(PluginCall call) {
        if (audioManager == null) {
            call.reject("AudioManager not available");
            return;
        }
        JSObject state = new JSObject();
        state.put("speakerOn", audioManager.isSpeakerphoneOn());
        state.put("mode", audioManager.getMode());
        state.put("isCallActive", isCallActive);
        state.put("btDeviceSet", btDeviceSet);
        state.put("lastCommDevice", lastCommDeviceType);
        call.resolve(state);
    }

    // ---- helpers ----

    private AudioDeviceInfo findBluetoothDevice() {
        // setCommunicationDevice takes output devices only
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Returns the first BLE headset on API 31+, else the last SCO output in list order, else
        // null; outputs [speaker, SCO A, SCO B] give SCO B.
        AudioDeviceInfo fallback = null;
        for (AudioDeviceInfo dev : devices) {
            int type = dev.getType();
            // Prefer BLE_HEADSET (API 31+), otherwise the last BT_SCO device
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                return dev; // best match — return immediately
            }
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                fallback = dev;
            }
        }
        return fallback;
    }

    /**
     * Re-apply Bluetooth as communication device.
     * Called when the speaker is turned off while Bluetooth was selected.
     */
    private void reapplyBluetoothDevice() {
        // Mirrors the Bluetooth branch of setCommunicationDevice without touching the speaker,
        // since setSpeaker has just turned it off, and reports no result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo bt = findBluetoothDevice();
            if (bt != null) {
                audioManager.clearCommunicationDevice();
                boolean ok = audioManager.setCommunicationDevice(bt);
                btDeviceSet = ok;
                Log.d(TAG, "reapplyBluetoothDevice: " + (ok ? "OK" : "FAILED") +
                        " — " + bt.getProductName());
            } else {
                Log.w(TAG, "reapplyBluetoothDevice: no BT device found");
                // Without a device btDeviceSet drops to false while lastCommDeviceType stays
                // bluetooth, so the next speaker-off tries again.
                btDeviceSet = false;
            }
        } else {
            // Legacy SCO
            try {
                // SCO errors are only logged and leave btDeviceSet unchanged.
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                btDeviceSet = true;
                Log.d(TAG, "reapplyBluetoothDevice (SCO fallback): OK");
            } catch (Exception e) {
                Log.w(TAG, "reapplyBluetoothDevice SCO error", e);
            }
        }
    }

    /**
     * Clear communication device and reset Bluetooth state.
     * Used by stopCall and setCommunicationDevice.
     */
    private void clearCommunicationDeviceCompat() {
        // Both paths end with btDeviceSet false, even when stopping SCO throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        } else {
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                Log.w(TAG, "clearCommunicationDevice legacy error", e);
            }
        }
        btDeviceSet = false;
        Log.d(TAG, "clearCommunicationDevice");
    }
}
