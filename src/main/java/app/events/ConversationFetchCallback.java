/*
 * Turns a fetched conversation into an UPDATE change event. One constructor fixes the listener;
 * the other keeps the client and looks up its change listener only when onSuccess runs.
 */
package app.events;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

public class ConversationFetchCallback extends CallbackListener {
    private final ChangeEventListenter listener;
    private final MilatroClient client;

    public ConversationFetchCallback(ChangeEventListenter listener) {
        this.listener = listener;
        this.client = null;
    }

    // Built with the client, the callback reads the client's change listener when it runs.
    public ConversationFetchCallback(MilatroClient client) {
        this.listener = null;
        this.client = client;
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a Conversation; any other type throws ClassCastException.
        Conversation newConv = (Conversation) result;
        // A stored client takes precedence over the stored listener; when neither gives a
        // listener, no event is sent.
        ChangeEventListenter listener = client != null ? client.getChangeEventListener() : this.listener;
        if (listener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, newConv);
            listener.onChangeEvent(change);
        }
    }
}
