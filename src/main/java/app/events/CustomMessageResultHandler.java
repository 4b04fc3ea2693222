/*
 * Completes a custom-message send by calling the matching `StatusListener` with success when `r`
 * is 0 and with an error carrying `r` otherwise. The listener comes from
 * `SdkState.statusListeners` by request id. It is removed after the callback, so each request is
 * answered once. The work runs in a task passed to execute.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class CustomMessageResultHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new CustomMessageResultTask(packet));
    }

    private static class CustomMessageResultTask implements Runnable {
        private final Packet packet;

        private CustomMessageResultTask(Packet packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            packet.parseData();
            try {
                int r = packet.getInt("r");
                int requestId = packet.getInt("requestId");
                StatusListener listener = SdkState.statusListeners.get(requestId);
                // When no listener is registered under the id, nothing is called and nothing is
                // removed.
                if (listener != null) {
                    if (r == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onError(new MilatroError(r, "Failed to send a custom message."));
                    }
                    // Removal follows the callback, so the listener is still registered while
                    // onSuccess or onError runs.
                    SdkState.statusListeners.remove(Integer.valueOf(requestId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
