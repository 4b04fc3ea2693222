/*
 * Callback for a conversation fetch. It casts the result to Conversation and sends it to the
 * client's current change listener as an UPDATE. With no listener registered, the result is
 * discarded.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

public class ConversationFetchCallback extends CallbackListener {

    public final MilatroClient client;

    public ConversationFetchCallback(MilatroClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(Object o) {
        // The fetched object must be a Conversation, otherwise the cast throws ClassCastException.
        Conversation conversation = (Conversation) o;
        ChangeEventListenter changeEventListener = client.getChangeEventListener();
        if (changeEventListener != null) {
            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
        }
    }
}
