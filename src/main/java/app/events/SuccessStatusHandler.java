/*
 * Reports success for a request by calling the `StatusListener` stored in
 * `SdkState.statusListeners` under the reply's request id. The packet is parsed inside a task
 * passed to execute. `r` is never read, so any reply reaching this handler counts as success.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class SuccessStatusHandler extends CommandHandler {

    @Override
    public void handle(MilatroClient client, Packet packet) {
        client.getExecutor().execute(new SuccessStatusTask(packet));
    }

    private static class SuccessStatusTask implements Runnable {
        private final Packet packet;

        private SuccessStatusTask(Packet packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            packet.parseData();
            try {
                int requestId = packet.getInt("requestId");
                StatusListener listener = SdkState.statusListeners.get(requestId);
                // A missing request id throws JSONException and is only printed; an unknown id is
                // ignored.
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
