/*
 * Orders conversations newest first by getUpdateAt: one updated at 200 sorts ahead of one updated
 * at 100.
 */
package app.chat.db;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public class ConversationRecencyComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Conversation first = (Conversation) o1, second = (Conversation) o2;
        return Long.compare(second.getUpdateAt(), first.getUpdateAt());
    }
}
