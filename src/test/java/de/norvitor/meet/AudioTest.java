/*
 * Checks, under Robolectric, how the AudioRouting and VoicePlayback plugin calls drive the
 * shadowed AudioManager and SensorManager. Each test launches the app and sends plugin calls by
 * name through App.call. It then checks two things: the data object of the JSON answer, and the
 * system state the call left behind (audio mode, speakerphone flag, communication device and
 * registered sensor listeners). The helpers fake connected devices by filling the shadow's input,
 * output and available-communication lists from one list of types, so each connected type appears
 * once as a source and once as a sink.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** AudioRouting during calls, and VoicePlayback's move to the earpiece. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * All tests in the class share this service, so the shadow calls below configure the same
     * manager the assertions read.
     */
    private final AudioManager audio = (AudioManager) App.context().getSystemService(Context.AUDIO_SERVICE);

    /** A device as Android lists it: a source among the inputs, a sink among the outputs. */
    private static AudioDeviceInfo device(int type, int role) {
        // The builder sets only the type.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // AudioDeviceInfo.isSink and isSource read the role of the wrapped port. Writing that
        // port's mRole is therefore what makes the same type show up as an input or as an output.
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mRole", role);
        return device;
    }

    /** Connects devices that both record and play, as headsets do. */
    private void connect(int... types) {
        // Each type yields two device objects, and both lists keep the order the types were passed
        // in. The Bluetooth test relies on the built-in mic staying first among the inputs.
        List<AudioDeviceInfo> inputs = new ArrayList<>();
        List<AudioDeviceInfo> outputs = new ArrayList<>();
        for (int type : types) {
            inputs.add(device(type, AudioPort.ROLE_SOURCE));
            outputs.add(device(type, AudioPort.ROLE_SINK));
        }
        // Each connect sets the whole device set anew, which is how the later SCO-only step leaves
        // only that device connected.
        shadowOf(audio).setInputDevices(inputs);
        shadowOf(audio).setOutputDevices(outputs);
        // Only the sinks are offered as communication devices, which matches the isSink check in
        // assertRoutedTo.
        shadowOf(audio).setAvailableCommunicationDevices(outputs);
    }

    /** Android takes only an output as the communication device. */
    private void assertRoutedTo(int type) {
        // Both the type and the sink role are checked, because connect creates a source and a sink
        // of every type; a route to the source of the same type would pass the type check alone.
        assertEquals(type, audio.getCommunicationDevice().getType());
        assertTrue(audio.getCommunicationDevice().isSink());
    }

    /**
     * Plugin answers carry their payload under "data"; unwrapping it lets the assertions read
     * fields directly.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        return answer.getJSONObject("data");
    }

    @Test
    public void aCallUsesTheEarpieceAndTheSpeakerOnDemand() throws Exception {
        App app = App.launch();

        // startCall enters MODE_IN_COMMUNICATION with the speaker off, which means the earpiece,
        // and getState then reports the call as active.
        app.call("AudioRouting", "startCall");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(data(app.call("AudioRouting", "getState")).getBoolean("isCallActive"));

        // Without "enabled" the speaker toggles
        assertTrue(data(app.call("AudioRouting", "setSpeaker")).getBoolean("speakerOn"));
        // The first call without an argument turned the speaker on; this second one turns it off
        // again. With "enabled" given, the value is set instead of flipped: here it becomes true
        // after the toggle had left it false.
        assertFalse(data(app.call("AudioRouting", "setSpeaker")).getBoolean("speakerOn"));
        assertTrue(data(app.call("AudioRouting", "setSpeaker", new JSONObject().put("enabled", true))).getBoolean("speakerOn"));

        // stopCall restores MODE_NORMAL and turns the speaker off, even though the last setSpeaker
        // left it on.
        app.call("AudioRouting", "stopCall");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(data(app.call("AudioRouting", "getState")).getBoolean("isCallActive"));
    }

    @Test
    public void bluetoothRoutingAndItsFallbacks() throws Exception {
        App app = App.launch();
        JSONObject bluetooth = new JSONObject().put("type", "bluetooth");

        // With nothing connected the call does not throw; it answers with success false and an
        // error message.
        JSONObject none = data(app.call("AudioRouting", "setCommunicationDevice", bluetooth));
        assertFalse(none.getBoolean("success"));
        assertEquals("No Bluetooth audio device found", none.getString("error"));

        // A BLE headset is preferred to a SCO one, and the call's audio goes to its output
        connect(AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET);
        // Of the three connected types, the BLE headset wins over SCO, and assertRoutedTo confirms
        // the route lands on its sink.
        assertTrue(data(app.call("AudioRouting", "setCommunicationDevice", bluetooth)).getBoolean("success"));
        assertRoutedTo(AudioDeviceInfo.TYPE_BLE_HEADSET);
        // Following connect's order, inputs[0] is the built-in mic and inputs[1] is the SCO
        // source. btDeviceSet records that a Bluetooth device has been chosen.
        JSONObject inputs = data(app.call("AudioRouting", "getAudioDevices"));
        assertFalse(inputs.getJSONArray("inputs").getJSONObject(0).getBoolean("isBluetooth"));
        assertTrue(inputs.getJSONArray("inputs").getJSONObject(1).getBoolean("isBluetooth"));
        assertTrue(inputs.getBoolean("btDeviceSet"));

        // Turning the speaker off goes back to the chosen Bluetooth device
        connect(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        app.call("AudioRouting", "setSpeaker", new JSONObject().put("enabled", true));
        // The communication device is cleared directly on the manager after the speaker goes on.
        // The route checked next can then only come from the app's own record of the chosen
        // Bluetooth device, not from a route left in place.
        audio.clearCommunicationDevice();
        app.call("AudioRouting", "setSpeaker", new JSONObject().put("enabled", false));
        assertRoutedTo(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);

        // Choosing builtin reports which AudioManager method was used and clears the Bluetooth
        // flag, and getState keeps "builtin" as the last requested type.
        JSONObject builtin = data(app.call("AudioRouting", "setCommunicationDevice", new JSONObject().put("type", "builtin")));
        assertEquals("clearCommunicationDevice", builtin.getString("method"));
        JSONObject state = data(app.call("AudioRouting", "getState"));
        assertFalse(state.getBoolean("btDeviceSet"));
        assertEquals("builtin", state.getString("lastCommDevice"));
    }

    @Test
    public void voicePlaybackMovesToTheEarpieceWhileThePhoneIsNear() throws Exception {
        SensorManager sensors = (SensorManager) App.context().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is given a maximum range of 5 and added before the app starts. The readings
        // below use 0 for near and 5, the maximum, for far.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        App app = App.launch();
        // listen returns a key under which events are collected; it is later passed to App.await
        // and App.events.
        String changes = app.listen("VoicePlayback", "proximityChanged");

        app.call("VoicePlayback", "startPlayback");
        // During playback a near reading moves the sound to the earpiece by entering
        // MODE_IN_COMMUNICATION, and a reading at the maximum range returns to MODE_NORMAL.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // The test waits for both events before reading them in arrival order: near first, then
        // far.
        App.await(changes, 2);
        assertTrue(App.events(changes).get(0).getBoolean("isNear"));
        assertFalse(App.events(changes).get(1).getBoolean("isNear"));

        app.call("VoicePlayback", "stopPlayback");
        // Stopping playback unregisters the proximity listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // During a call the sensor is left alone
        app.call("AudioRouting", "startCall");
        // With a call active, startPlayback registers no proximity listener at all.
        app.call("VoicePlayback", "startPlayback");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        app.call("AudioRouting", "stopCall");
    }
}
