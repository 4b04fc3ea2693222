/*
 * Status listener whose onSuccess does nothing, used where a subscribe result is ignored.
 */
package app.events;

import com.milatro.listener.StatusListener;

public class EmptyStatusListener extends StatusListener {
    @Override
    public void onSuccess() {

    }
}
