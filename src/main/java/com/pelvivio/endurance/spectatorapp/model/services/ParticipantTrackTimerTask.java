/*
 * TimerTask that posts an empty Message to the given Handler each time the timer fires, so the
 * periodic work runs on that Handler's thread.
 */
package com.pelvivio.endurance.spectatorapp.model.services;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class ParticipantTrackTimerTask extends TimerTask {

    private Handler mHandler;

    public ParticipantTrackTimerTask(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void run() {
        // With a null handler, each tick does nothing.
        if (mHandler != null) {
            mHandler.sendMessage(new Message());
        }
    }
}
