/*
 * Orders Conversation objects by getUpdateAt descending, so a sort puts the most recently updated
 * first; equal times compare as 0.
 */
package app.events;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public class UpdateTimeComparator implements Comparator<Conversation> {
    @Override
    public int compare(Conversation first, Conversation second) {
        // Example: update times 200 and 100 return -1, which places the 200 conversation ahead.
        if (first.getUpdateAt() > second.getUpdateAt()) {
            return -1;
        } else if (first.getUpdateAt() < second.getUpdateAt()) {
            return 1;
        } else {
            return 0;
        }
    }
}
