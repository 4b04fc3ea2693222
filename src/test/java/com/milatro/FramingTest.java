/*
 * Feeds byte slices into a ConnectionThread's read buffer and calls its manager's parse on them,
 * without opening a socket or starting a thread. frame builds a wire frame by hand: the packet
 * magic, a 4-byte body length, a 2-byte service code, then the UTF-8 body. read appends one slice,
 * flips the buffer for parse, compacts the unread tail and then waits on the client executor, so
 * handler work is done before the test asserts. Replies are read from the signaling sender's
 * queue, and error and new-token callbacks are collected in a list.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import socket.ConnectionManager;
import socket.ConnectionThread;
import socket.packet.ChatRequestType;
import socket.packet.Packet;

/**
 * ConnectionManager.parse as ConnectionThread hands it the bytes of each read: frames are cut out
 * of the stream whatever the reads look like, and each goes to the handler of its service code.
 */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    private MilatroClient client;
    private ConnectionThread connection;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient c, boolean reconnecting) {
            }

            public void onConnectionDisconnected(MilatroClient c, boolean reconnecting) {
            }

            public void onIncomingCall(MilatroCall call) {
            }

            public void onIncomingCall2(MilatroCall2 call) {
            }

            public void onConnectionError(MilatroClient c, MilatroError error) {
                events.add("error " + error.getCode());
            }

            public void onRequestNewToken(MilatroClient c) {
                events.add("new token");
            }

            public void onCustomMessage(String from, JSONObject message) {
            }

            public void onTopicMessage(String from, JSONObject message) {
            }
        });
        // Not started: only its buffer and the client's sender queue (whose thread is not started either) are used.
        connection = new ConnectionThread(new ConnectionManager(client), "v1.milatro.com", 9879, false, "v1.milatro.com");
    }

    private static byte[] frame(ChatRequestType type, String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // The 8-byte header fits a 2-byte magic plus the 4-byte length and the 2-byte service
        // code, which putInt and putShort write big-endian; a 10-byte body gives an 18-byte frame.
        return ByteBuffer.allocate(8 + data.length).put(Packet.magic).putInt(data.length).putShort(type.code)
                .put(data).array();
    }

    /** One read, handled as ConnectionThread.run handles it; then waits for the tasks it queued on the client executor. */
    private void read(byte[] bytes, int from, int to) throws Exception {
        connection.buffer.put(bytes, from, to - from);
        // flip turns the buffer from taking new bytes to reading from the start of everything
        // buffered; compact then moves an incomplete frame left unread to the front, so the next
        // read appends after it.
        connection.buffer.flip();
        connection.manager.parse(connection, connection.buffer);
        connection.buffer.compact();
        // Submitting an empty task and waiting on its Future blocks until the executor reaches it;
        // on an executor that runs tasks in order, this means the tasks queued by parse are done.
        client.getExecutor().submit(() -> { }).get();
    }

    private List<Short> sent() {
        List<Short> services = new ArrayList<>();
        // The sender thread is never started, so each packet the handlers send stays in this queue
        // and can be checked by its service code.
        for (Packet p : client.getSignaling().queue) {
            services.add(p.service);
        }
        return services;
    }

    @Test
    public void twoFramesInOneReadAreBothHandled() throws Exception {
        byte[] ping = frame(ChatRequestType.PING, "");
        byte[] both = ByteBuffer.allocate(2 * ping.length).put(ping).put(ping).array();
        read(both, 0, both.length);
        // Each PING is answered with a PING packet, so two entries show that parse went on to the
        // second frame of the same read.
        assertEquals(Arrays.asList(ChatRequestType.PING.code, ChatRequestType.PING.code), sent());
    }

    @Test
    public void frameSplitAcrossReadsIsHandledOnceComplete() throws Exception {
        byte[] authen = frame(ChatRequestType.AUTHEN, "{\"r\":6,\"requestId\":1,\"message\":\"Access token is expired.\"}");
        // Cutting at 5 and 20 bytes gives first a partial header and then a full header with a
        // partial body; no handler may run until the last read completes the frame.
        read(authen, 0, 5);
        read(authen, 5, 20);
        assertEquals(Arrays.asList(), events);
        read(authen, 20, authen.length);
        assertEquals(Arrays.asList("error 6", "new token"), events);
        // Once the whole frame is used, compact leaves nothing behind, so the write position is
        // back at zero.
        assertEquals(0, connection.buffer.position());
    }
}
