/*
 * Callback passed to room publishing in MilatroCall2; it takes no action on success.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

public class PublishStatusListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
