/*
 * Watchdog thread that wakes every 15 seconds and closes a ready connection once its
 * lastActivityTime is more than SdkState.timeoutMs + 15000 ms old.
 */
package socket;

import app.core.SdkState;

public class ConnectionRef extends Thread {

    public ConnectionThread connection;
    public boolean running = false;

    @Override
    public void run() {
        running = true;
        while (running) {
            if (connection != null && connection.isReady()) {
                // ConnectionManager.dispatch resets lastActivityTime on every packet, so this
                // measures idle time; with timeoutMs 45000, a silent connection closes after 60 to
                // 75 seconds.
                if (System.currentTimeMillis() - connection.lastActivityTime > SdkState.timeoutMs + 15000) {
                    connection.close();
                }
            }

            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
