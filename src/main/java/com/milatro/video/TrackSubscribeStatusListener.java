/*
 * Ignores successful subscriptions of tracks added after joining; onError comes from
 * StatusListener.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

public class TrackSubscribeStatusListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
