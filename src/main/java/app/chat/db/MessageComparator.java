/*
 * Orders messages oldest first by creation time, substituting getTimestamp() for any message whose
 * getCreatedAt is 0.
 */
package app.chat.db;

import com.milatro.messaging.Message;

import java.util.Comparator;

public class MessageComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Message first = (Message) o1;
        Message second = (Message) o2;
        // messages without a creation time are ordered by their fallback time
        long firstTime = first.getCreatedAt() == 0 ? first.getTimestamp() : first.getCreatedAt();
        long secondTime = second.getCreatedAt() == 0 ? second.getTimestamp() : second.getCreatedAt();
        // Ascending order: keys 100 and 250 return -1, which keeps the message keyed 100 ahead of
        // the one keyed 250; equal keys return 0.
        return Long.compare(firstTime, secondTime);
    }

}
