/*
 * Turns a successful asynchronous result into an UPDATE change event for a conversation.
 * MessageReceivedTask picks this callback when the conversation is already in the local database.
 */
package app.events;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

public class ConversationUpdateCallback extends CallbackListener {
    public final ChangeEventListenter changeListener;
    
    public ConversationUpdateCallback(ChangeEventListenter changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onSuccess(Object result) {
        // The cast makes any non-null result that is not a Conversation throw ClassCastException.
        // A null result or a null listener emits nothing.
        Conversation conversation = (Conversation) result;
        if (conversation != null && changeListener != null) {
            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
            changeListener.onChangeEvent(change);
        }
    }
}
