/*
 * Tracks whether a headset with a microphone is plugged in, based on broadcast intents, through
 * one shared receiver instance and a single listener. onReceive maps the intent's "state" and
 * "microphone" extras to a detected flag, and setDetected tells the listener only when that flag
 * actually changes.
 */
package com.landicorp.emv.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    private static HeadsetPlugReceiver instatce;
    private OnHeadsetDetechedChangeListener onHeadsetDetechedChangeListener;
    public boolean detected = false;

    private HeadsetPlugReceiver() {

    }

    public static final HeadsetPlugReceiver getInstance() {
        if (instatce == null) {
            instatce = new HeadsetPlugReceiver();
        }
        return instatce;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras read as -1. Only state 1 with mic 1 counts as detected; a headset without
        // a microphone, state 1 and mic 0, is treated like an unplug.
        int mic = intent.getIntExtra("microphone", -1);
        int state = intent.getIntExtra("state", -1);

        Log.d("HeadsetPlugReceiver", "STATE:" + state + " microphone:" + mic);

        if (state == 1 && mic == 1) {
            Log.d("HeadsetPlugReceiver", "Plug!");
            setDetected(true);
        } else if (state == 0 && mic == 1) {
            Log.d("HeadsetPlugReceiver", "UnPlug!");
            setDetected(false);
        } else {
            Log.d("HeadsetPlugReceiver", "Not Mic!");
            setDetected(false);
        }
    }

    public boolean isDetected() {
        return detected;
    }

    public void setListener(OnHeadsetDetechedChangeListener listener) {
        // Clearing detected without notifying means the next plug broadcast with state 1 and mic 1
        // reaches the new listener as a change to true.
        detected = false;
        this.onHeadsetDetechedChangeListener = listener;
        Log.i("HeadsetPlugReceiver", "set headsetDetechedChangeListener");
    }

    public void setDetected(boolean isdetected) {
        Log.i("HeadsetPlugReceiver", "HeadsetPlugReceiver status change,detected:" + isdetected + "  ,this.detected:" + detected);
        if (this.detected != isdetected) {
            this.detected = isdetected;

            if (onHeadsetDetechedChangeListener != null) {
                Log.i("HeadsetPlugReceiver", "HeadsetPlugReceiver onHeadsetDetectedChangeListener");
                onHeadsetDetechedChangeListener.onHeadsetDetechedChanged(isdetected);
            }
        }
    }

    public interface OnHeadsetDetechedChangeListener {
        void onHeadsetDetechedChanged(boolean detected);
    }
}
