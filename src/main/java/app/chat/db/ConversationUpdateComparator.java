/*
 * Sorts conversations by getUpdateAt in descending order, so a conversation updated at 900 comes
 * before one updated at 400.
 */
package app.chat.db;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public class ConversationUpdateComparator implements Comparator {

    @Override
    public int compare(Object conv1, Object conv2) {
        Conversation first = (Conversation) conv1;
        Conversation second = (Conversation) conv2;
        return Long.compare(second.getUpdateAt(), first.getUpdateAt());
    }
}
