/*
 * Completes a block request by telling the status listener stored under the requestId in
 * SdkState.statusListeners. It runs inside handle, and r 0 means success while any other code
 * becomes an error with a fixed message.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import app.core.SdkState;
import socket.packet.Packet;

public class BlockResultHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient client, Packet packet) {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener listener = SdkState.statusListeners.get(requestId);
            if (r == 0) {
                // A non-zero r becomes the error code, for example r 3 gives a MilatroError with
                // code 3 and Fail to block.
                listener.onSuccess();
            } else {
                listener.onError(new MilatroError(r, "Fail to block"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
