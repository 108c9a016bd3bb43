/*
 * Activity that loads the FMOD native libraries when the class loads. Its onCreate starts FMOD,
 * ads, the auto-updater, crash reporting and an ANR watchdog, and its onDestroy closes FMOD, the
 * updater and crash reporting before the base teardown. It also reports the music volume as a
 * fraction and whether Bluetooth or wired headphones are among the output devices.
 */
package com.g5e;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;

import com.g5e.crashreport.CrashReporter;
import com.g5e.g5store.AutoUpdater;

import org.fmod.FMOD;

public class MainActivity extends KDNativeActivity
{
    static {
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
    }

    public float getAudioVolume()
    {
        AudioManager audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        int streamMaxVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        // For example, volume 6 of maximum 15 gives 0.4; the float cast avoids integer division,
        // which would give 0.
        return (float)audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / streamMaxVolume;
    }

    public boolean isBluetoothHeadsetOn () {
        AudioManager audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        if (audioManager == null)
            return false;
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Only presence in the output device list is checked, not where audio is currently routed.
        for (AudioDeviceInfo deviceInfo : audioDevices) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    public boolean isWiredHeadsetOn () {
        AudioManager audioManager = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
        if (audioManager == null)
            return false;
        AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo deviceInfo : audioDevices) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FMOD.init(this);
        Ads.Create(this);
        AutoUpdater.init(this, this, "com.g5e.jewelsofmahjong.android.autoupdate.provider");
        CrashReporter.init();
        // The watchdog is a daemon thread, so it never keeps the process alive, and it stops after
        // its first report.
        new AnrWatchdog().start();
    }

    @Override
    protected void onDestroy()
    {
        // Components close before super.onDestroy, mirroring onCreate, where they start after
        // super.onCreate.
        FMOD.close();
        AutoUpdater.close();
        CrashReporter.close();
        super.onDestroy();
    }
}
