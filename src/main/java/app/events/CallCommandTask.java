/*
 * Turns the server's reply to a call command into a callback on the StatusListener that was
 * registered in SdkState.statusListeners under the same requestId. Result code 0 calls onSuccess.
 * Any other code is mapped to a fixed message and passed to onError as a MilatroError. The
 * listener is then removed so it fires once.
 */
package app.events;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import app.core.SdkState;
import socket.packet.Packet;

import org.json.JSONException;

public class CallCommandTask implements Runnable {
    private final Packet packet;

    public CallCommandTask(Packet packet) {
        this.packet = packet;
    }

    @Override
    public void run() {
        packet.parseData();
        try {
            int r = packet.getInt("r");
            int requestId = packet.getInt("requestId");
            StatusListener statusListener = SdkState.statusListeners.get(requestId);
            // A reply whose requestId has no listener is ignored and the map is left unchanged.
            if (statusListener != null) {
                if (r == 0) {
                    statusListener.onSuccess();
                } else {
                    String message;
                    // Codes 1 to 6 have their own text, for example r = 3 gives "User not in
                    // call."; any other value, such as 9, gives "Unknown error.".
                    switch (r) {
                        case 1:
                            message = "Call not found.";
                            break;
                        case 2:
                            message = "User is null.";
                            break;
                        case 3:
                            message = "User not in call.";
                            break;
                        case 4:
                            message = "Json error";
                            break;
                        case 5:
                            message = "User id is null";
                            break;
                        case 6:
                            message = "This is not a call.";
                            break;
                        default:
                            message = "Unknown error.";
                            break;
                    }
                    statusListener.onError(new MilatroError(r, message));
                }
                // The listener is removed after either outcome, so a later packet with the same
                // requestId finds nothing.
                SdkState.statusListeners.remove(Integer.valueOf(requestId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
