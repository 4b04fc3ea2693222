/*
 * Stand-in backend (for running and testing on this machine): a stand-in for the project's
 * signalling server (v1.milatro.com:9879). A TLS socket server on loopback that speaks the SDK's
 * framing: "ST", a big-endian int body length, a big-endian short service code
 * (socket.packet.ChatRequestType) and a UTF-8 JSON body. It answers AUTHEN from the access token
 * (see Tokens), sends PING to idle authenticated connections, keeps the connected users so that
 * calls and messages can be routed between clients on this machine, and stores push tokens.
 * Other service codes get a handler with handle(type, handler).
 */
package backend;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocket;

import socket.packet.ChatRequestType;

public class SignalServer {

    public static final int DEFAULT_PORT = 9879;
    public static final long DEFAULT_PING_INTERVAL_MS = 20000;
    /** The project of tokens whose payload names none. */
    public static final int DEFAULT_PROJECT_ID = 1;
    /** The largest body accepted; the SDK's own read buffer is 5 MB. */
    public static final int MAX_BODY = 5 * 1024 * 1024;

    /** Handles one frame of a given service code from an authenticated connection. */
    public interface Handler {
        void handle(Connection connection, Map<String, Object> body) throws IOException;
    }

    /** Sees every frame the server receives (tests use it to watch the client). */
    public interface FrameListener {
        void onFrame(Connection connection, short service, Map<String, Object> body);
    }

    /** A push token stored by PUSH_DEVICE_TOKEN_REGISTER. */
    public static final class PushToken {
        public final int projectId;
        public final String userId;
        public final String packageName;
        public final String deviceToken;
        public final int deviceType;
        public final boolean production;
        public final boolean voip;

        PushToken(int projectId, String userId, String packageName, String deviceToken, int deviceType,
                  boolean production, boolean voip) {
            this.projectId = projectId;
            this.userId = userId;
            this.packageName = packageName;
            this.deviceToken = deviceToken;
            this.deviceType = deviceType;
            this.production = production;
            this.voip = voip;
        }

        boolean sameAs(int projectId, String userId, String packageName, String deviceToken) {
            return this.projectId == projectId && this.userId.equals(userId)
                    && this.packageName.equals(packageName) && this.deviceToken.equals(deviceToken);
        }

        @Override
        public String toString() {
            return "PushToken{" + projectId + "/" + userId + ", " + packageName + ", " + deviceToken + "}";
        }
    }

    /** One client connection. */
    public final class Connection {
        public final int id;
        private final Socket socket;
        private final OutputStream out;
        private volatile String userId;
        private volatile int projectId;
        private volatile boolean authenticated;
        private volatile long lastSent = System.currentTimeMillis();
        private final AtomicInteger pingsReceived = new AtomicInteger();

        Connection(int id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public String getUserId() {
            return userId;
        }

        public int getProjectId() {
            return projectId;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }

        /** PING frames the client sent (its answers to the server's PING). */
        public int getPingsReceived() {
            return pingsReceived.get();
        }

        /** Sends one frame; body null sends an empty body. Returns false when the socket is gone. */
        public boolean send(ChatRequestType type, Map<String, Object> body) {
            byte[] data = body == null ? new byte[0] : Json.write(body).getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(8 + data.length);
            frame.put((byte) 'S').put((byte) 'T');
            frame.putInt(data.length);
            frame.putShort(type.code);
            frame.put(data);
            synchronized (out) {
                try {
                    out.write(frame.array());
                    out.flush();
                    lastSent = System.currentTimeMillis();
                    log("-> " + this + " " + type + " " + (body == null ? "" : Json.write(body)));
                    return true;
                } catch (IOException e) {
                    close();
                    return false;
                }
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            forget(this);
        }

        @Override
        public String toString() {
            return "#" + id + (userId == null ? "" : "(" + userId + ")");
        }
    }

    private final int requestedPort;
    private volatile long pingIntervalMs;
    private final Map<ChatRequestType, Handler> handlers = new ConcurrentHashMap<>();
    private final Set<Connection> connections = new CopyOnWriteArraySet<>();
    private final Map<String, Set<Connection>> users = new ConcurrentHashMap<>();
    private final List<PushToken> pushTokens = new CopyOnWriteArrayList<>();
    private final List<FrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextConnectionId = new AtomicInteger(1);
    private SSLServerSocket serverSocket;
    private ScheduledExecutorService pinger;
    private volatile boolean running;

    /** Port and PING interval from backend.signalPort and backend.pingIntervalMs. */
    public SignalServer() {
        this(Integer.getInteger("backend.signalPort", DEFAULT_PORT),
                Long.getLong("backend.pingIntervalMs", DEFAULT_PING_INTERVAL_MS));
    }

    /** port 0 picks a free port (see getPort). */
    public SignalServer(int port, long pingIntervalMs) {
        this.requestedPort = port;
        this.pingIntervalMs = pingIntervalMs;
        handle(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER, this::registerPushToken);
        handle(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER, this::unregisterPushToken);
    }

    /** Sets (or replaces) the handler of a service code. */
    public void handle(ChatRequestType type, Handler handler) {
        handlers.put(type, handler);
    }

    public void addFrameListener(FrameListener listener) {
        frameListeners.add(listener);
    }

    public void setPingInterval(long ms) {
        this.pingIntervalMs = ms;
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        if (running) {
            return;
        }
        serverSocket = (SSLServerSocket) Tls.serverContext().getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-signal-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-signal-ping");
            t.setDaemon(true);
            return t;
        });
        long tick = Math.max(10, Math.min(1000, pingIntervalMs / 4));
        pinger.scheduleWithFixedDelay(this::pingIdle, tick, tick, TimeUnit.MILLISECONDS);
        log("signalling stand-in listening on " + serverSocket.getLocalSocketAddress());
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    public synchronized void stop() {
        running = false;
        if (pinger != null) {
            pinger.shutdownNow();
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        for (Connection c : connections) {
            c.close();
        }
    }

    /** The users with at least one authenticated connection. */
    public Set<String> connectedUsers() {
        return Collections.unmodifiableSet(users.keySet());
    }

    /** The authenticated connections of a user (empty when none). */
    public List<Connection> connectionsOf(String userId) {
        Set<Connection> set = users.get(userId);
        return set == null ? Collections.emptyList() : new ArrayList<>(set);
    }

    /** All open connections, authenticated or not. */
    public List<Connection> connections() {
        return new ArrayList<>(connections);
    }

    /** Closes every connection of a user (the client sees the server drop it); returns how many. */
    public int dropUser(String userId) {
        List<Connection> list = connectionsOf(userId);
        for (Connection c : list) {
            c.close();
        }
        return list.size();
    }

    /** Sends a frame to every authenticated connection of a user; returns how many got it. */
    public int sendToUser(String userId, ChatRequestType type, Map<String, Object> body) {
        int n = 0;
        for (Connection c : connectionsOf(userId)) {
            if (c.send(type, body)) {
                n++;
            }
        }
        return n;
    }

    /** The push tokens stored now. */
    public List<PushToken> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    private void acceptLoop() {
        while (running) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
                continue;
            }
            try {
                Connection c = new Connection(nextConnectionId.getAndIncrement(), socket);
                connections.add(c);
                Thread reader = new Thread(() -> readLoop(c), "stand-in-signal-conn-" + c.id);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    /** Reads whole frames: readFully joins a frame split across reads and separates frames sent together. */
    private void readLoop(Connection c) {
        log("connected " + c + " from " + c.socket.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (running) {
                byte m1 = in.readByte();
                byte m2 = in.readByte();
                if (m1 != 'S' || m2 != 'T') {
                    log("bad magic from " + c + ", closing");
                    break;
                }
                int length = in.readInt();
                short service = in.readShort();
                if (length < 0 || length > MAX_BODY) {
                    log("bad length " + length + " from " + c + ", closing");
                    break;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                Map<String, Object> body = null;
                if (length > 0) {
                    body = Json.parseObject(new String(data, StandardCharsets.UTF_8));
                    if (body == null) {
                        log("<- " + c + " service " + service + ": body is not a JSON object, ignored");
                        continue;
                    }
                }
                dispatch(c, service, body);
            }
        } catch (EOFException | SocketException e) {
            // the client closed or the server dropped the connection
        } catch (IOException e) {
            log("read failed on " + c + ": " + e);
        } finally {
            c.close();
            log("closed " + c);
        }
    }

    private void dispatch(Connection c, short service, Map<String, Object> body) throws IOException {
        ChatRequestType type = ChatRequestType.byCode.get((int) service);
        log("<- " + c + " " + (type != null ? type : "service " + service) + " " + (body == null ? "" : Json.write(body)));
        for (FrameListener listener : frameListeners) {
            listener.onFrame(c, service, body);
        }
        if (type == ChatRequestType.PING) {
            // The client answers each server PING with PING; it is never echoed.
            c.pingsReceived.incrementAndGet();
            return;
        }
        if (type == ChatRequestType.AUTHEN) {
            authenticate(c, body);
            return;
        }
        if (!c.authenticated) {
            // Nothing but AUTHEN is answered before authentication.
            return;
        }
        Handler handler = type == null ? null : handlers.get(type);
        if (handler != null) {
            handler.handle(c, body);
        }
    }

    private void authenticate(Connection c, Map<String, Object> body) {
        int requestId = Json.getInt(body, "requestId", 0);
        Tokens.Check check = Tokens.check(Json.getString(body, "accesstoken"));
        if (check.r != Tokens.OK) {
            // The connection stays open: the client closes it itself and stops reconnecting.
            c.send(ChatRequestType.AUTHEN, Json.obj("r", check.r, "requestId", requestId, "message", check.message));
            return;
        }
        if (c.authenticated) {
            forgetUser(c);
        }
        c.userId = check.userId;
        c.projectId = check.projectId != null ? check.projectId : DEFAULT_PROJECT_ID;
        c.authenticated = true;
        users.computeIfAbsent(c.userId, k -> new CopyOnWriteArraySet<>()).add(c);
        c.send(ChatRequestType.AUTHEN, Json.obj(
                "r", 0,
                "requestId", requestId,
                "message", "Success",
                "userId", c.userId,
                "projectId", c.projectId,
                "connectionId", c.id,
                "ice_servers", Collections.singletonList(iceServer(c.userId))));
    }

    /** A STUN entry on this machine with a time-limited user name and its HMAC credential. */
    static Map<String, Object> iceServer(String userId) {
        String username = (System.currentTimeMillis() / 1000 + 86400) + ":" + userId;
        String credential = Base64.getEncoder().encodeToString(Tokens.hmac("HmacSHA1", Tokens.secret(), username));
        return Json.obj("urls", System.getProperty("backend.iceUrl", "stun:127.0.0.1:3478"),
                "username", username, "credential", credential);
    }

    private void registerPushToken(Connection c, Map<String, Object> body) {
        int requestId = Json.getInt(body, "requestId", 0);
        String packageName = Json.getString(body, "packageName");
        String deviceToken = Json.getString(body, "deviceToken");
        int r;
        String message;
        if (packageName == null || packageName.isEmpty() || deviceToken == null || deviceToken.isEmpty()) {
            r = 1;
            message = "packageName and deviceToken are required.";
        } else {
            synchronized (pushTokens) {
                boolean stored = false;
                for (PushToken t : pushTokens) {
                    if (t.sameAs(c.projectId, c.userId, packageName, deviceToken)) {
                        stored = true;
                    }
                }
                if (stored) {
                    r = 2;
                    message = "Device token is already registered.";
                } else {
                    pushTokens.add(new PushToken(c.projectId, c.userId, packageName, deviceToken,
                            Json.getInt(body, "deviceType", 0), Boolean.TRUE.equals(body.get("production")),
                            Boolean.TRUE.equals(body.get("voip"))));
                    r = 0;
                    message = "Success";
                }
            }
        }
        c.send(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER, Json.obj("r", r, "requestId", requestId, "message", message));
    }

    private void unregisterPushToken(Connection c, Map<String, Object> body) {
        int requestId = Json.getInt(body, "requestId", 0);
        String packageName = Json.getString(body, "packageName");
        String deviceToken = Json.getString(body, "deviceToken");
        // A queued unregistration names the user and project the token was stored for.
        String userId = body.get("userId") != null ? String.valueOf(body.get("userId")) : c.userId;
        int projectId = Json.getInt(body, "projectId", c.projectId);
        int r;
        String message;
        if (packageName == null || packageName.isEmpty()) {
            r = 1;
            message = "Package name is not configured.";
        } else {
            PushToken found = null;
            synchronized (pushTokens) {
                for (PushToken t : pushTokens) {
                    if (t.sameAs(projectId, userId, packageName, deviceToken == null ? "" : deviceToken)) {
                        found = t;
                    }
                }
                if (found != null) {
                    pushTokens.remove(found);
                }
            }
            r = found != null ? 0 : 2;
            message = found != null ? "Success" : "Device token does not exist.";
        }
        c.send(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER, Json.obj("r", r, "requestId", requestId,
                "projectId", projectId, "userId", userId, "message", message));
    }

    private void pingIdle() {
        long now = System.currentTimeMillis();
        for (Connection c : connections) {
            if (c.authenticated && now - c.lastSent >= pingIntervalMs) {
                c.send(ChatRequestType.PING, null);
            }
        }
    }

    private void forget(Connection c) {
        connections.remove(c);
        forgetUser(c);
    }

    private void forgetUser(Connection c) {
        String userId = c.userId;
        if (userId != null) {
            users.computeIfPresent(userId, (k, set) -> {
                set.remove(c);
                return set.isEmpty() ? null : set;
            });
        }
    }

    static void log(String line) {
        if (Boolean.getBoolean("backend.verbose")) {
            System.out.println("[stand-in] " + line);
        }
    }
}
