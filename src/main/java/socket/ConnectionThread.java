/*
 * Runs one client socket connection on its own thread: it connects, optionally over TLS with a
 * hostname check, queues an authentication packet on the client's signaling handler, then reads
 * bytes into a buffer that the manager parses into packets. Outgoing packets are written directly
 * by send as frames with an 8-byte header. When reading ends, the thread closes the socket and
 * reports the disconnect. While the manager is active, it then backs off and starts a replacement
 * thread for the same or the next server address, pointing the client, signaling handler and chat
 * manager at it. The backoff delay and retry counters live on the manager and client, so each
 * thread picks up the state left by the one before.
 */
package socket;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import app.chat.util.ChatUtils;
import app.core.SdkState;
import app.core.ServerAddresses;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import socket.packet.ChatRequestType;
import socket.packet.Packet;

public class ConnectionThread extends Thread {

    /**
     * Resolved when the constructor builds it; run connects the socket to this address.
     */
    public InetSocketAddress address;
    public long lastActivityTime = System.currentTimeMillis();
    public boolean connected = false;
    /**
     * Milliseconds that run waits for the TCP connect.
     */
    public int connectTimeout = 15 * 1000;
    public ConnectionManager manager;
    /**
     * Holds the SSL-accepted name passed to the constructor, not the connect host; run checks the
     * server's session against it.
     */
    public String host;
    public Socket socket;
    public boolean secure;
    /**
     * Shared by every instance and built by the first secure constructor call; the hostname
     * verifier is set at the same time.
     */
    public static SSLSocketFactory sslSocketFactory;
    public static HostnameVerifier hostnameVerifier;

    /**
     * Both streams stay null until run connects, so send refuses to write before then.
     */
    public OutputStream output;
    public InputStream input;
    /**
     * Reads accumulate here across calls to parse, which sees the buffer flipped for reading.
     * Unconsumed bytes are compacted back to the front, so a partial frame waits for the next
     * read. If more than 5 MB stays unconsumed, the next put overflows.
     */
    public final ByteBuffer buffer = ByteBuffer.allocateDirect(5 * 1024 * 1024);

    /**
     * A packet with json and a length of zero is encoded to UTF-8 here. A packet whose length was
     * already set is sent with its existing data, which must be exactly length bytes.
     */
    public boolean send(final Packet msg) {
        if (msg.json != null && msg.length == 0) {
            try {
                msg.data = msg.json.toString().getBytes("UTF-8");
                msg.length = msg.data.length;
            } catch (UnsupportedEncodingException ex) {
                return false;
            }
        }
        // Frame layout: 2 magic bytes, a 4-byte big-endian length, a 2-byte service code, then the
        // payload; a 10-byte payload gives an 18-byte frame.
        final ByteBuffer frame = ByteBuffer.allocate(8 + msg.length);
        frame.put(Packet.magic);
        frame.putInt(msg.length);
        frame.putShort(msg.service);
        frame.put(msg.data);
        frame.flip();
        // Send
        boolean sent = false;
        // The frame is a heap buffer, so array() returns its backing array; after flip, remaining
        // is the full 8 + length bytes.
        byte[] bytes = frame.array();
        int length = frame.remaining();
        // Returns false without writing before run has connected; an IOException is logged and
        // also yields false.
        if (output != null && socket.isConnected()) {
            try {
                output.write(bytes, 0, length);
                sent = true;
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        String message = "Send: " + msg;
        return sent;
    }

    @Override
    public void run() {
        boolean connect;
        try {
            // Blocks for up to connectTimeout; any failure lands in the catches below and skips
            // straight to the disconnect handling.
            socket.connect(address, connectTimeout);
            if (secure) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.addHandshakeCompletedListener(new HandshakeListener());
                sslSocket.startHandshake();
                String peerPrincipal = "PeerPrincipal" + sslSocket.getSession().getPeerPrincipal();
                // Checked against host, the SSL-accepted name, rather than the address connected
                // to; a mismatch closes the socket and is handled like a connect failure.
                boolean valid = hostnameVerifier.verify(host, sslSocket.getSession());
                if (!valid) {
                    if (socket.isConnected() && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            Logger.getLogger(ConnectionThread.class.getName()).log(
                                    Level.SEVERE, null, ex);
                        }
                    }
                    throw new IOException("SSL/TLS - Hostname not valid: " + host + "; PeerPrincipal: " + sslSocket.getSession().getPeerPrincipal());
                }
            }
            input = socket.getInputStream();
            output = socket.getOutputStream();
            // connected is set only after both streams exist, so isReady stays false during
            // connect and handshake.
            connected = true;
            connect = true;
        } catch (IOException ex) {
            connect = false;
            String error = "+++++++Error 1: " + address.getHostName() + " :" + address.getPort();
        } catch (IllegalArgumentException ex) {
            connect = false;
            String error = "+++++++Error 2: " + ex.getMessage();
        }
        if (connect && socket.isConnected()) {
            // Authenticate on the new connection
            manager.timeout = 500;
            manager.client.setReconnectAttempts(0);
            MilatroClient client = manager.client;
            Packet packet = new Packet(ChatRequestType.AUTHEN);
            packet.put("accesstoken", client.getSessionId());
            synchronized (SdkState.lock) {
                // requestId is a shared counter, bumped under SdkState.lock so concurrent packets
                // get distinct values.
                packet.put("requestId", ++SdkState.startTime);
            }
            packet.put("sdkVersion", "1.1.8");
            Display defaultDisplay = ((WindowManager) client.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            // Sent as the default display's size in pixels, for example 1080x1920.
            defaultDisplay.getSize(point);
            packet.put("screenSize", point.x + "x" + point.y);
            packet.put("platformVersion", Build.VERSION.RELEASE);
            packet.put("deviceName", Build.MODEL);
            packet.put("platform", 2);
            packet.put("deviceId", client.getDeviceId());
            String sessionId;
            // The session token is created once per client as deviceId-currentMillis, and later
            // connections reuse it.
            if (client.getSessionToken() == null) {
                sessionId = client.getDeviceId() + "-" + System.currentTimeMillis();
                client.setSessionToken(sessionId);
            } else {
                sessionId = client.getSessionToken();
            }
            packet.put("sessionId", sessionId);
            // The packet is queued on the signaling handler rather than written here; with no
            // handler, no authentication is sent.
            if (client.getSignaling() != null) {
                client.getSignaling().enqueue(packet);
            }
            while (socket.isConnected()) {
                try {
                    int bytesRead;
                    byte[] tmp = new byte[4096];
                    // read blocks until data arrives; a return of 0 just loops again, and -1 means
                    // the peer closed the stream.
                    bytesRead = input.read(tmp);
                    if (bytesRead > 0) {
                        // Bytes are appended at the buffer's position, flipped so parse reads from
                        // the start, then compacted so a partial frame left by parse is kept for
                        // the next read.
                        buffer.put(tmp, 0, bytesRead);
                        buffer.flip();
                        manager.parse(this, buffer);
                        buffer.compact();
                    } else if (bytesRead < 0) {
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // Every exit path reaches this close and the reconnect logic, whether connect failed or
        // the read loop ended.
        close();
        // Report the disconnection and, if enabled, reconnect to the next server address
        synchronized (SdkState.connectionLock) {
            manager.client.setConnected(false);
            MilatroConnectionListener listener = manager.client.getConnectionListener();
            if (listener != null) {
                listener.onConnectionDisconnected(manager.client, manager.active);
            }
            if (manager.active) {
                long delay = manager.timeout;
                try {
                    // The sleep runs while connectionLock is held, so other code that needs that
                    // lock waits through the backoff.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, e);
                }
                // The sleep uses the value from before doubling, so successive delays are 500,
                // 1000, 2000 and 4000, then 5000 ms on each later retry until a connection
                // succeeds.
                if ((manager.timeout *= 2) > 5000) {
                    manager.timeout = 5000;
                }
                int index = manager.client.getServerIndex();
                // Trace: after a successful connect, attempts is 0, and the next two failures
                // retry the same server (attempts 1, then 2). The third failure moves on, and
                // setting -1 here makes the increment at the end leave the count at 0.
                if (manager.client.getReconnectAttempts() >= 2) {
                    // Index -1 and the last index both wrap to 0; with three servers, index 2
                    // exceeds 1 and becomes 0.
                    if (index == -1 || index > ServerAddresses.servers.size() - 2) {
                        index = 0;
                    } else {
                        index++;
                    }
                    manager.client.setServerIndex(index);
                    manager.client.setReconnectAttempts(-1);
                }
                SocketAddress serverAddress;
                // Index -1 selects ServerAddresses.activeServer instead of an entry in the list.
                if (index == -1) {
                    serverAddress = ServerAddresses.activeServer;
                } else {
                    serverAddress = ServerAddresses.servers.get(index);
                }
                String ip = serverAddress.getIp();
                int port = serverAddress.getPort();
                String sslAcceptedIP = serverAddress.getSslAcceptedIP();
                String ipv4Address = "";
                String ipv6Address = "";
                try {
                    // Keeps the last IPv4 and the last IPv6 address returned; if resolution
                    // throws, both stay empty and ip keeps the original name.
                    InetAddress[] allByName = InetAddress.getAllByName(ip);
                    if (allByName != null) {
                        for (InetAddress inetAddress : allByName) {
                            if (inetAddress != null) {
                                if (inetAddress instanceof Inet4Address) {
                                    ipv4Address = inetAddress.getHostAddress();
                                } else if (inetAddress instanceof Inet6Address) {
                                    ipv6Address = inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An address string shorter than 17 characters means the device has an IPv4 address
                boolean hasIpv4 = false;
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    if (networkInterfaces != null) {
                        while (networkInterfaces.hasMoreElements()) {
                            Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                            if (inetAddresses != null) {
                                while (inetAddresses.hasMoreElements()) {
                                    InetAddress inetAddress = inetAddresses.nextElement();
                                    String hostAddress = inetAddress.getHostAddress();
                                    if (hostAddress != null && !inetAddress.isLoopbackAddress() && hostAddress.length() < 17) {
                                        hasIpv4 = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the preferred family resolved nothing, ip keeps its original value; it does
                // not fall back to the other family.
                if (hasIpv4) {
                    if (ipv4Address.length() > 0) {
                        ip = ipv4Address;
                    }
                } else if (ipv6Address.length() > 0) {
                    ip = ipv6Address;
                }
                // The replacement keeps this thread's secure setting and receives the server's
                // SSL-accepted name for hostname verification.
                ConnectionThread thread = new ConnectionThread(manager, ip, port, this.secure, sslAcceptedIP);
                // The client, signaling handler and chat manager are pointed at the new thread
                // before it starts, so later sends go to it rather than to this closed one.
                manager.client.setSocket(thread);
                ConnectionHandler sender = manager.client.getSignaling();
                if (sender != null) {
                    sender.connection = thread;
                }
                ConnectionRef holder = manager.client.getChatManager();
                if (holder != null) {
                    holder.connection = thread;
                }
                try {
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted after the new thread starts, so it records attempts begun rather than
                // connections made.
                int attempts = manager.client.getReconnectAttempts() + 1;
                manager.client.setReconnectAttempts(attempts);
            }
        }
    }

    /**
     * The InetSocketAddress resolves host right away; the socket is created unconnected here and
     * connected later in run.
     */
    public ConnectionThread(ConnectionManager manager, String host, int port,
            boolean secure, String sslAcceptedIP) {
        super("io-thread");
        this.address = new InetSocketAddress(host, port);
        this.manager = manager;
        this.secure = secure;
        this.host = sslAcceptedIP;
        if (secure) {
            // Only the first secure construction builds the factory and verifier; later instances
            // reuse both.
            if (sslSocketFactory == null) {
                try {
                    sslSocketFactory = ChatUtils.createTrustedSocketFactory();
                } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                    Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
                }
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
            try {
                this.socket = sslSocketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            this.socket = new Socket();
        }
    }

    /**
     * Closes the socket only while it is connected and open, then each stream that was obtained;
     * IOExceptions are logged rather than thrown.
     */
    public void close() {
        // Close socket
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Close input and output streams
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Check if connection thread is ready to use
     */
    public boolean isReady() {
        return socket != null && connected && socket.isConnected() && !socket.isClosed();
    }
}
