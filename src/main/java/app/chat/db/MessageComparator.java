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
        Message oe1 = (Message) o1;
        Message oe2 = (Message) o2;
        // messages without a creation time are ordered by their fallback time
        long id1 = oe1.getCreatedAt() == 0 ? oe1.getTimestamp() : oe1.getCreatedAt();
        long id2 = oe2.getCreatedAt() == 0 ? oe2.getTimestamp() : oe2.getCreatedAt();
        // Ascending order: keys 100 and 250 return -1, which keeps the message keyed 100 ahead of
        // the one keyed 250; equal keys return 0.
        return Long.compare(id1, id2);
    }

}
