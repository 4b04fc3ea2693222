/*
 * Ignores successful subscriptions made at connect time; onError comes from StatusListener.
 */
package com.milatro.video;

import com.milatro.listener.StatusListener;

public class RoomSubscribeStatusListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
