/*
 * Orders Conversation objects by getUpdateAt descending, so a sort puts the most recently updated
 * first; equal times compare as 0.
 */
package app.events;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public class UpdateTimeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Conversation t1 = (Conversation) o1;
        Conversation t2 = (Conversation) o2;

        // Example: update times 200 and 100 return -1, which places the 200 conversation ahead.
        if (t1.getUpdateAt() > t2.getUpdateAt()) {
            return -1;
        } else if (t1.getUpdateAt() < t2.getUpdateAt()) {
            return 1;
        } else {
            return 0;
        }
    }
}
