/*
 * Single sender thread: other threads call enqueue, and run takes packets one at a time in order.
 * A packet is sent when the client is connected, or, for AUTHEN only, when the connection is
 * ready; everything else goes to pendingQueue in arrival order.
 */
package socket;

import socket.packet.ChatRequestType;
import socket.packet.Packet;
import com.milatro.MilatroClient;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectionHandler extends Thread {

    public ConnectionThread connection;
    public final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<Packet> pendingQueue = new LinkedBlockingQueue<>();
    public boolean running = false;

    public MilatroClient client;

    public ConnectionHandler(MilatroClient client) {
        this.client = client;
    }

    public void enqueue(Packet packet) {
        try {
            queue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Calling run a second time on a handler that is already running returns at once.
        if (running) {
            return;
        }
        running = true;
        while (running) {
            try {
                // take blocks until another thread enqueues a packet.
                Packet packet = queue.take();
                if (connection != null && client.isConnected()) {
                    connection.send(packet);
                } else {
                    // only the authentication packet may go out before the client is connected
                    if (packet.service == ChatRequestType.AUTHEN.value && (connection != null && connection.isReady())) {
                        connection.send(packet);
                    } else {
                        pendingQueue.put(packet);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
