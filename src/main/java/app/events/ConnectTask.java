/*
 * Handles the server's reply to a connect request, choosing a path by the result code r. On 0 it
 * marks the client connected and authenticated, stores the user, project and connection ids,
 * installs any ICE servers sent, makes sure the user row exists, moves pending packets into the
 * send queue and resends an unconfirmed push registration. It then sends queued push
 * unregistrations, notifies the connection listener and uploads stored call trace logs. On 15 it
 * builds a new ConnectionThread toward the server named in the reply and starts it. Any other code
 * closes the socket, turns reconnecting off and reports a mapped error.
 */
package app.events;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.call.IceServerConfig;
import app.chat.db.ChatDatabase;
import app.chat.util.ChatUtils;
import app.core.PrefsStore;
import app.core.SdkState;
import app.core.ServerAddresses;
import socket.ConnectionHandler;
import socket.ConnectionRef;
import socket.ConnectionThread;
import socket.packet.Packet;

public class ConnectTask implements Runnable {
    private final Packet packet;
    private final MilatroClient client;

    public ConnectTask(Packet packet, MilatroClient client) {
        this.packet = packet;
        this.client = client;
    }

    @Override
    public void run() {
        packet.parseData();
        // The listener is read once here and used by every path below; each use checks it for null
        // first.
        MilatroConnectionListener listener = client.getConnectionListener();
        packet.parseData();
        try {
            // Codes 15 and the failure codes both return early, so the push unregister, listener
            // and stats steps after this if-chain run only when r is 0.
            int r = packet.getInt("r");
            if (r == 0) {
                client.setConnected(true);
                client.setAuthenticated(true);
                JSONObject info = new JSONObject();
                // With no JSON, userId is null; with JSON but no userId key, getString throws
                // JSONException and the outer catch ends the task before any client state is set.
                String userId = packet.json != null ? packet.json.getString("userId") : null;
                // projectId falls back to 0 when absent, while connectionId is read with no
                // default.
                int projectId = packet.getIntOrDefault("projectId", 0);
                int connectionId = packet.getInt("connectionId");
                info.put("userId", userId);
                info.put("connectionId", connectionId);
                // ice_servers is optional; when it is absent the shared MilatroVideo.iceServers
                // list keeps whatever it held before.
                JSONArray iceServerArr = packet.json != null ? packet.json.optJSONArray("ice_servers") : null;
                if (iceServerArr != null) {
                    LinkedList<IceServerConfig> iceServerConfigs = new LinkedList<IceServerConfig>();
                    for (int i = 0; i < iceServerArr.length(); i++) {
                        JSONObject iceServerJson = iceServerArr.getJSONObject(i);
                        // Each entry needs urls, username and credential; one missing key throws
                        // JSONException and the rest of the connect handling is skipped.
                        IceServerConfig iceServerConfig = new IceServerConfig(iceServerJson.getString("urls"), iceServerJson.getString("username"), iceServerJson.getString("credential"));
                        iceServerConfigs.add(iceServerConfig);
                    }
                    // The whole static list is replaced, not merged, so servers from an earlier
                    // connect are dropped.
                    MilatroVideo.iceServers = iceServerConfigs;
                }
                client.setUserId(userId);
                client.setProjectId(projectId);
                // The connection info object carries only userId and connectionId.
                client.setConnectionInfo(info);

                // Make sure the current user exists in the local database.
                ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
                User user = chatDb.getUser(userId);
                if (user == null) {
                    user = new User(userId);
                    chatDb.insertUser(user);
                }
                // Send pending packets
                ConnectionHandler conHandler = client.getSignaling();
                if (conHandler != null) {
                    // Moves packets from pendingQueue to queue one at a time, keeping their order;
                    // the emptiness check runs again before each take.
                    while (!conHandler.pendingQueue.isEmpty()) {
                        try {
                            Packet pendingPacket = conHandler.pendingQueue.take();
                            conHandler.queue.put(pendingPacket);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Context context = client.getContext();
                String packageName = context.getPackageName();
                // The registration record is stored per package name as a JSON object holding
                // token and status.
                String key = "push_register_" + packageName;
                String data = PrefsStore.getInstance(context).getString(key);
                if (data != null) {
                    try {
                        JSONObject dataObj = new JSONObject(data);
                        String status = dataObj.getString("status");
                        // The token is sent again on every successful connect until
                        // PushRegisterTask saves the status as registered.
                        if (status == null || !status.equals("registered")) {
                            String token = dataObj.getString("token");
                            int startTime;
                            synchronized (SdkState.lock) {
                                // The shared counter is bumped under SdkState.lock, so each
                                // increment made under that lock gives a distinct value: if it
                                // holds 4, this request uses 5.
                                startTime = ++SdkState.startTime;
                            }
                            ChatUtils.sendRegisterPushToken(client, token, packageName, startTime);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (r == 15) {
                // server migrated
                String newServer = packet.json != null ? packet.json.getString("change_to_server") : null;
                URI uri;
                try {
                    uri = new URI(newServer);
                    // The URI host is used as both the address and the last SocketAddress
                    // argument, which is later read back through getSslAcceptedIP.
                    ServerAddresses.activeServer = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                    // Server index and reconnect attempts are reset to -1 and 0 for the newly
                    // named server.
                    client.setServerIndex(-1);
                    client.setReconnectAttempts(0);

                    String incomingIp = "";
                    String incomingIpv6 = "";

                    boolean hasGlobalIpv6 = false;
                    String host = ServerAddresses.activeServer.getIp();
                    InetAddress[] addresses = null;
                    try {
                        // If resolving fails, addresses stays null, both incoming strings stay
                        // empty and the connection uses the host name itself.
                        addresses = InetAddress.getAllByName(host);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (addresses != null) {
                        // When the host resolves to several addresses, the last IPv4 and the last
                        // IPv6 address in the list are the ones kept.
                        for (InetAddress address : addresses) {
                            if (address != null) {
                                if (address instanceof Inet4Address) {
                                    incomingIp = address.getHostAddress();
                                } else if (address instanceof Inet6Address) {
                                    incomingIpv6 = address.getHostAddress();
                                }
                            }
                        }
                    }
                    Enumeration<NetworkInterface> interfaces = null;
                    try {
                        interfaces = NetworkInterface.getNetworkInterfaces();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (interfaces != null) {
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = interfaces.nextElement();
                            Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                            if (addrs != null) {
                                while (addrs.hasMoreElements()) {
                                    InetAddress inetAddress = addrs.nextElement();

                                    String addr = inetAddress.getHostAddress();
                                    if (addr != null && !inetAddress.isLoopbackAddress() && addr.length() < 17) {
                                        hasGlobalIpv6 = true;
                                    }
                                }
                            }
                        }
                    }

                    //start ConnectionThread
                    String ip = ServerAddresses.activeServer.getIp();
                    // Flag set: use the resolved IPv4 address if there is one. Flag unset: use the
                    // resolved IPv6 address if there is one. In either case, if that address is
                    // empty, the host name is kept.
                    if (hasGlobalIpv6) {
                        if (incomingIp.length() > 0) {
                            ip = incomingIp;
                        }
                    } else {
                        if (incomingIpv6.length() > 0) {
                            ip = incomingIpv6;
                        }
                    }
                    // The new thread reuses the manager and secure setting of the current socket,
                    // so client.getSocket() must be non-null on this path.
                    ConnectionThread connectionThread = new ConnectionThread(client.getSocket().manager, ip, ServerAddresses.activeServer.getPort(), client.getSocket().secure, ServerAddresses.activeServer.getSslAcceptedIP());
                    client.setSocket(connectionThread);
                    // The signaling handler and the chat manager get their connection fields
                    // pointed at the new thread before it starts.
                    ConnectionHandler handler = client.getSignaling();
                    if (handler != null)
                        handler.connection = connectionThread;
                    ConnectionRef connectionRef = client.getChatManager();
                    if (connectionRef != null)
                        connectionRef.connection = connectionThread;
                    try {
                        connectionThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // Returns without calling the connection listener or running the steps below.
                return;
            } else {
                // On failure the current socket's manager is marked inactive before the socket is
                // closed.
                ConnectionThread connectionThread = client.getSocket();
                if (connectionThread != null) {
                    if (connectionThread.manager != null)
                        connectionThread.manager.active = false;
                    connectionThread.close();
                }
                // Reconnecting is turned off for every failure code, including code 6.
                client.setReconnectEnabled(false);
                if (listener != null) {
                    // Codes 0 and 15 never reach this switch; unmapped codes such as 9, 13, 14 or
                    // anything above 15 get the generic message.
                    switch (r) {
                        case 1:
                            listener.onConnectionError(client, new MilatroError(r, "Access token is missing."));
                            break;
                        case 2:
                            listener.onConnectionError(client, new MilatroError(r, "Access token can not be decoded."));
                            break;
                        case 3:
                            listener.onConnectionError(client, new MilatroError(r, "Access token format is invalid."));
                            break;
                        case 4:
                            listener.onConnectionError(client, new MilatroError(r, "HS256 must be used to generate the access token."));
                            break;
                        case 5:
                            listener.onConnectionError(client, new MilatroError(r, "API key is not found."));
                            break;
                        case 6:
                            listener.onConnectionError(client, new MilatroError(r, "Access token is expired or invalid."));
                            // Code 6 also asks the listener for a new token; returning here has
                            // the same effect as break, since the method returns right after the
                            // switch.
                            listener.onRequestNewToken(client);
                            return;
                        case 7:
                            listener.onConnectionError(client, new MilatroError(r, "Access token payload is incorrect."));
                            break;
                        case 8:
                            listener.onConnectionError(client, new MilatroError(r, "Project is not found."));
                            break;
                        case 10:
                            listener.onConnectionError(client, new MilatroError(r, "Invalid signature."));
                            break;
                        case 11:
                            listener.onConnectionError(client, new MilatroError(r, "Account expired."));
                            break;
                        case 12:
                            listener.onConnectionError(client, new MilatroError(r, "Account deactivated."));
                            break;
                        default:
                            listener.onConnectionError(client, new MilatroError(r, "Authentication failed."));
                            break;
                    }
                }
                return;
            }

            // Send unregister push token
            Context context = client.getContext();
            String packageName = context.getPackageName();
            String unregisterKey = "push_unregister";
            // The stored value is a JSON array of objects with token, user_id and project_id; each
            // entry gets its own startTime. A malformed entry stops this loop without ending the
            // task.
            String unregisterData = PrefsStore.getInstance(context).getString(unregisterKey);
            if (unregisterData != null) {
                try {
                    JSONArray arr = new JSONArray(unregisterData);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject unregisterEntry = arr.getJSONObject(i);
                        String token = unregisterEntry.getString("token");
                        String userId = unregisterEntry.getString("user_id");
                        int projectId = unregisterEntry.getInt("project_id");
                        int startTime;
                        synchronized (SdkState.lock) {
                            startTime = ++SdkState.startTime;
                        }
                        ChatUtils.sendUnregisterPushToken(client, token, packageName, userId, projectId, startTime);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The first successful connect reports false and starts the chat manager if it is not
            // running; every later connect reports true.
            if (!client.hasConnectedBefore()) {
                client.setHasConnectedBefore(true);
                if (listener != null)
                    listener.onConnectionConnected(client, false);
                ConnectionRef connectionRef = client.getChatManager();
                if (!connectionRef.running)
                    connectionRef.start();
            } else {
                if (listener != null)
                    listener.onConnectionConnected(client, true);
            }

            // Stored stats are a JSON array; each record's first key is a call uuid that maps to
            // that call's log array.
            String json = PrefsStore.getInstance(context).getString("stats");
            if (json != null && json.length() > 0) {
                JSONArray records = new JSONArray(json);
                if (records.length() > 0) {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        String uuid = record.keys().next();
                        JSONArray logs = record.getJSONArray(uuid);
                        if (logs != null && logs.length() > 0) {
                            // A call with up to 60 logs is sent in a single batch.
                            if (logs.length() <= 60) {
                                ChatUtils.sendCallTraceLog(context, client.getSessionId(), uuid, client.getDeviceId(), logs);
                            } else {
                                JSONArray newLogs = new JSONArray();
                                // Bigger sets are sent in batches at j = 60, 120, 180 and so on,
                                // plus at the last index. With 130 logs the batches hold 61 (j
                                // 0–60), 60 (j 61–120) and 9 (j 121–129) entries.
                                for (int j = 0; j < logs.length(); j++) {
                                    newLogs.put(logs.getJSONObject(j));
                                    if ((j > 0 && j % 60 == 0) || j == logs.length() - 1) {
                                        ChatUtils.sendCallTraceLog(context, client.getSessionId(), uuid, client.getDeviceId(), newLogs);
                                        newLogs = new JSONArray();
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Any JSONException ends the task here; steps already finished, such as client state
            // or packets already sent, are not undone.
            e.printStackTrace();
        }
    }
}
