package com.milatro.stringeeapp.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio routing for a call: puts the framework AudioManager in communication mode while the call
 * lasts and tells the call screen which output is in use (a wired headset when one is plugged
 * in, else the earpiece on a phone, else the loudspeaker). stop() puts back the mode and
 * speakerphone state found at start().
 */
public class MilatroAudioManager {

    public enum AudioDevice {SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH}

    /**
     * Told the selected output and every output on offer, at start() and whenever a headset is
     * plugged in or out.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private AudioDevice selectedAudioDevice;
    private Set<AudioDevice> availableAudioDevices;

    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            updateAudioDeviceState();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            updateAudioDeviceState();
        }
    };

    private MilatroAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static MilatroAudioManager create(Context context) {
        return new MilatroAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        this.audioManagerEvents = audioManagerEvents;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        updateAudioDeviceState();
        // The framework first calls back with the devices already present; that reports nothing
        // new, because the route has just been reported above.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
    }

    public void stop() {
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        audioManagerEvents = null;
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
    }

    public void setSpeakerphoneOn(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    private void updateAudioDeviceState() {
        if (audioManagerEvents == null) {
            return;
        }
        Set<AudioDevice> available = new HashSet<>();
        available.add(AudioDevice.SPEAKER_PHONE);
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            available.add(AudioDevice.EARPIECE);
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                available.add(AudioDevice.WIRED_HEADSET);
            }
        }
        AudioDevice selected;
        if (available.contains(AudioDevice.WIRED_HEADSET)) {
            selected = AudioDevice.WIRED_HEADSET;
        } else if (available.contains(AudioDevice.EARPIECE)) {
            selected = AudioDevice.EARPIECE;
        } else {
            selected = AudioDevice.SPEAKER_PHONE;
        }
        if (selected != selectedAudioDevice || !available.equals(availableAudioDevices)) {
            selectedAudioDevice = selected;
            availableAudioDevices = available;
            audioManagerEvents.onAudioDeviceChanged(selected, available);
        }
    }
}
