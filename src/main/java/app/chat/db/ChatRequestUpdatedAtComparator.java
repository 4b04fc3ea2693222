/*
 * Orders chat requests newest first by getUpdatedAt, so a request updated at 500 precedes one
 * updated at 300.
 */
package app.chat.db;

import com.milatro.messaging.ChatRequest;

import java.util.Comparator;

public class ChatRequestUpdatedAtComparator implements Comparator {

    @Override
    public int compare(Object cr1, Object cr2) {
        ChatRequest cr1New = (ChatRequest) cr1;
        ChatRequest cr2New = (ChatRequest) cr2;
        return Long.compare(cr2New.getUpdatedAt(), cr1New.getUpdatedAt());
    }
}
