/*
 * Orders chat requests newest first by getUpdatedAt, so a request updated at 500 precedes one
 * updated at 300.
 */
package app.chat.db;

import com.milatro.messaging.ChatRequest;

import java.util.Comparator;

public class ChatRequestUpdatedAtComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        ChatRequest first = (ChatRequest) o1;
        ChatRequest second = (ChatRequest) o2;
        return Long.compare(second.getUpdatedAt(), first.getUpdatedAt());
    }
}
