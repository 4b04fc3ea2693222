/*
 * Reports a failed publish of the local track to the call listener with code -1; a successful
 * publish does nothing.
 */
package com.milatro.video;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public class PublishStatusListener extends StatusListener {
    public final PublishAndSubscribeTask task;

    public PublishStatusListener(PublishAndSubscribeTask task) {
        this.task = task;
    }
    @Override
    public void onSuccess() {
    }
    @Override
    public void onError(MilatroError error) {
        // The MilatroError detail is not passed on; the listener gets only a fixed message.
        if (task.connectListener.listener != null) {
            task.connectListener.listener.onError(task.connectListener.call, -1, "Can not publish the local video track");
        }
    }
}
