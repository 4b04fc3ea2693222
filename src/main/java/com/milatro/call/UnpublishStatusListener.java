/*
 * Callback passed to room unpublishing in MilatroCall2; it takes no action on success.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

public class UnpublishStatusListener extends StatusListener {
    @Override
    public void onSuccess() {
    }
}
