/*
 * Acts as the client-side entry point of a chat and calling SDK. It holds the socket connection,
 * the request bookkeeping and in-memory maps of calls, rooms and conversations, and offers chat
 * operations that send socket packets, call REST endpoints or read the local SQLite store. Most
 * socket operations take a fresh request id from SdkState under its lock and store the caller's
 * listener under that id, either in callbacks or, for status-only calls, in the static
 * SdkState.statusListeners. They then enqueue a Packet on the ConnectionHandler or hand the work
 * to ChatUtils. connect(), disconnect(), clearDb, the list-style database reads and the listener
 * setter run on one single-thread executor, so they run one at a time in submission order. REST
 * calls go through Volley against ApiConfig's base URL and treat r == 0 as success.
 */
package com.milatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.call.TextPair;
import app.core.ApiConfig;
import app.core.PrefsStore;
import app.core.SdkState;
import app.core.ServerAddresses;
import app.chat.db.ChatDatabase;
import app.chat.db.ChatRequestUpdatedAtComparator;
import app.chat.db.ConversationRecencyComparator;
import app.chat.db.ConversationUpdateComparator;
import app.core.queue.ChatQueue;
import socket.ConnectionHandler;
import socket.ConnectionManager;
import socket.ConnectionRef;
import socket.ConnectionThread;
import socket.packet.ChatRequestType;
import socket.packet.Packet;
import app.chat.util.ChatUtils;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import com.android.volley.toolbox.Volley;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MilatroClient {
    /**
     * Static, so every client instance in the process shares these rooms, and disconnect() on any
     * instance empties it.
     */
    public static final ConcurrentHashMap<Integer, MilatroRoom> roomsById = new ConcurrentHashMap<>();
    /**
     * Written by setConnectionListener on the executor thread rather than on the caller's thread.
     */
    public MilatroConnectionListener connectionListener;
    public ChangeEventListenter changeEventListener;
    /**
     * Set to 0 by connect() each time a connection attempt starts; apart from that it is only read
     * and written through its accessors here.
     */
    public int requestCounter;
    public String sessionToken;
    /**
     * Created in the constructor, set to null by disconnect() and re-created by connect() when
     * null. Packet-sending methods check it for null and skip the enqueue when it is.
     */
    public ConnectionHandler signaling;
    /**
     * The connection thread from the latest connect(). Its reference is also placed in the
     * connection fields of signaling and chatManager, and disconnect() sets it to null.
     */
    public ConnectionThread socket;
    /**
     * Calls are indexed both by integer id and by uuid string, with separate maps for each call
     * type.
     */
    public final ConcurrentHashMap<Integer, MilatroCall> callsById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroCall2> calls2ById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall> callsByUuid = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> calls2ByUuid = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Packet> peerConnections = new ConcurrentHashMap<>();
    /**
     * Per call id, the non-sdp TextPairs in arrival order, filled by enqueueMessage().
     */
    public final ConcurrentHashMap<String, LinkedBlockingQueue<TextPair>> pendingCandidates = new ConcurrentHashMap<>();
    /**
     * Per call id, only the most recent TextPair whose first element is "sdp".
     */
    public final ConcurrentHashMap<String, TextPair> sdpMessages = new ConcurrentHashMap<>();
    /**
     * Keyed by the local id built in createConversation(), not by a server id. The entry is added
     * before the create packet is sent.
     */
    public final ConcurrentHashMap<String, Conversation> conversations = new ConcurrentHashMap<>();
    /**
     * Pending result callbacks keyed by request id. The same id travels with the request, which
     * ties the reply to its callback.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, Message> messages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroVideoTrack> videoTracks = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    /**
     * Shares the socket through its connection field with signaling. connect() re-creates it when
     * disconnect() has set it to null.
     */
    public ConnectionRef chatManager;
    public int reconnectAttempts;
    public int projectId;
    /**
     * Loaded from, or created into, private SharedPreferences in the constructor. It is also used
     * as the prefix of local conversation ids.
     */
    public String deviceId;
    public String sessionId;
    public String userId;
    /**
     * connected, connecting and authenticated are plain non-volatile fields. They are written on
     * the executor thread and read on callers' threads. connect() does nothing while either of the
     * first two is true.
     */
    public boolean connected;
    public boolean connecting;
    public boolean authenticated;
    public boolean hasConnectedBefore;
    /**
     * Only stored and returned here; connect() uses entry 0 of ServerAddresses.servers whatever
     * this value is.
     */
    public int serverIndex;
    public JSONObject connectionInfo;
    /**
     * A single thread, so queued tasks never overlap and run in the order they were submitted.
     */
    public final ScheduledExecutorService executor;
    public Context context;

    /**
     * Builds a GET URL with key, username, email and note percent-encoded by Uri.encode, plus a
     * fresh random UUID as userId. The outcome reaches the listener on Volley's delivery thread,
     * which is the main thread by default. Example: username "Ann Lee" is sent as "Ann%20Lee".
     */
    public void createLiveChatTicket(String key, String username, String email, String note, final StatusListener statusListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(ApiConfig.getInstance().baseUrl).append("/v1/chatcustomer/generateticket?key=");
        sb.append(Uri.encode(key));
        sb.append("&username=");
        sb.append(Uri.encode(username));
        sb.append("&email=");
        sb.append(Uri.encode(email));
        sb.append("&userId=");
        // A new UUID is made on every call and kept nowhere else, so the server sees a different
        // user id each time.
        String userId = UUID.randomUUID().toString();
        sb.append(userId);
        sb.append("&note=");
        sb.append(Uri.encode(note));
        String strUrl = sb.toString();

        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, strUrl,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        jsonObject.toString();
                        try {
                            // A missing "r", or a missing "msg" on failure, throws JSONException
                            // and is reported as code -1 instead.
                            int r = jsonObject.getInt("r");
                            // r is the server status. 0 means success; any other value is passed
                            // to onError together with the server's own message.
                            if (r == 0) {
                                statusListener.onSuccess();
                            } else {
                                String msg = jsonObject.getString("msg");
                                statusListener.onError(new MilatroError(r, msg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            statusListener.onError(new MilatroError(-1, "Invalid response: " + e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport failures, timeouts and non-2xx replies all arrive here and are
                // reported as code -1 with the VolleyError text.
                statusListener.onError(new MilatroError(-1, "Request failed: " + volleyError));
            }
        });

        // A new RequestQueue is built from the context on every call, and the request is
        // dispatched once it is added.
        Volley.newRequestQueue(context).add(jor);
    }

    /**
     * This fetches the live-chat profile and its queues for a key. A failed request, or a reply
     * lacking a field read here, reaches onError with code -1.
     */
    public void getChatProfile(String key, final CallbackListener<ChatProfile> callbackListener) {
        String strUrl = ApiConfig.getInstance().baseUrl + "/v1/chatcustomer/getsettingandqueues?key=";
        strUrl = strUrl + Uri.encode(key);

        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, strUrl,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        jsonObject.toString();
                        try {
                            int r = jsonObject.getInt("r");
                            if (r == 0) {
                                ChatProfile chatProfile = new ChatProfile();
                                JSONObject chatProfileJson = jsonObject.getJSONObject("chatProfile");
                                if (chatProfileJson != null) {
                                    chatProfile.setId(chatProfileJson.getString("id"));
                                    chatProfile.setPortalId(chatProfileJson.getString("portal"));
                                    chatProfile.setProjectId(chatProfileJson.getInt("project_id"));
                                    chatProfile.setLanguage(chatProfileJson.getString("language"));
                                    chatProfile.setBackground(chatProfileJson.getString("background"));

                                    // Only the value 1 turns the flag on; 0, 2 or any other number
                                    // leaves it false.
                                    int autoCreateTicket = chatProfileJson.getInt("auto_create_ticket");
                                    if (autoCreateTicket == 1) {
                                        chatProfile.setAutoCreateTicket(true);
                                    } else {
                                        chatProfile.setAutoCreateTicket(false);
                                    }

                                    chatProfile.setPopupAnswerUrl(chatProfileJson.getString("popup_answer_url"));
                                    chatProfile.setNumberOfAgents(chatProfileJson.getInt("agent_max_serve"));

                                    // enabled is the one optional field. If it is absent or not a
                                    // number, the business-hour flag becomes false rather than the
                                    // whole profile failing.
                                    try {
                                        int enabled = chatProfileJson.getInt("enabled");
                                        if (enabled == 1) {
                                            chatProfile.setEnabledBusinessHour(true);
                                        } else {
                                            chatProfile.setEnabledBusinessHour(false);
                                        }
                                    } catch (JSONException e) {
                                        chatProfile.setEnabledBusinessHour(false);
                                    }

                                    // Unlike enabled, these two fields are required; a missing one
                                    // aborts parsing with code -1.
                                    chatProfile.setBusinessHourId(chatProfileJson.getString("business_hour_id"));
                                    chatProfile.setBusinessHour(chatProfileJson.getString("hour"));
                                }

                                // queues is required as well. The list is only set when the array
                                // has at least one entry, so an empty array leaves the profile's
                                // default queues.
                                JSONArray queuesJson = jsonObject.getJSONArray("queues");
                                if (queuesJson != null && queuesJson.length() > 0) {
                                    ArrayList<ChatQueue> queues = new ArrayList<>();
                                    for (int i = 0; i < queuesJson.length(); i++) {
                                        JSONObject queueJson = queuesJson.getJSONObject(i);
                                        ChatQueue queue = new ChatQueue();
                                        queue.setId(queueJson.getString("id"));
                                        queue.setName(queueJson.getString("name"));
                                        queues.add(queue);
                                    }
                                    chatProfile.setQueues(queues);
                                }

                                // Reached only after every required field has parsed, so a
                                // partially filled profile never goes to onSuccess.
                                callbackListener.onSuccess(chatProfile);
                            } else {
                                String msg = jsonObject.getString("msg");
                                callbackListener.onError(new MilatroError(r, msg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callbackListener.onError(new MilatroError(-1, "Invalid response: " + e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callbackListener.onError(new MilatroError(-1, "Request failed: " + volleyError));
            }
        });

        Volley.newRequestQueue(context).add(jor);
    }

    /**
     * Uses the same request pattern as createLiveChatTicket, without the note. On r == 0 the
     * "access_token" string is passed to onSuccess.
     */
    public void getLiveChatToken(String key, String username, String email, final CallbackListener<String> callbackListener) {
        StringBuilder sb = new StringBuilder();
        sb.append(ApiConfig.getInstance().baseUrl).append("/v1/chatcustomer?key=");
        sb.append(Uri.encode(key));
        sb.append("&username=");
        sb.append(Uri.encode(username));
        sb.append("&email=");
        sb.append(Uri.encode(email));
        sb.append("&userId=");
        String userId = UUID.randomUUID().toString();
        sb.append(userId);
        String strUrl = sb.toString();

        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, strUrl,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        jsonObject.toString();
                        try {
                            int r = jsonObject.getInt("r");
                            if (r == 0) {
                                // A reply with r == 0 but no access_token becomes a -1 error
                                // through the JSONException path.
                                String token = jsonObject.getString("access_token");
                                callbackListener.onSuccess(token);
                            } else {
                                String msg = jsonObject.getString("msg");
                                callbackListener.onError(new MilatroError(r, msg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callbackListener.onError(new MilatroError(-1, "Invalid response: " + e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callbackListener.onError(new MilatroError(-1, "Request failed: " + volleyError));
            }
        });

        Volley.newRequestQueue(context).add(jor);
    }

    /**
     * Requires connected; otherwise it reports -1 and returns without storing or sending anything.
     * When connected, it appends a record of the token to a JSON list kept under
     * "push_unregister", then sends the unregister request with a new request id.
     */
    public void unregisterPushToken(final String token, final StatusListener statusListener) {
        if (!connected) {
            if (statusListener != null)
                statusListener.onError(new MilatroError(-1, "MilatroClient not connected."));
            return;
        }
        final String packageName = context.getPackageName();

        StringBuilder keyBuffer = new StringBuilder();
        // Joins package, project and user with dots. Example: package com.example.app, project 7
        // and user u1 give "com.example.app.7.u1".
        keyBuffer.append(packageName).append(".").append(projectId).append(".").append(userId);
        final String userName = keyBuffer.toString();

        // Called only for its effect, before the static PrefsStore.prefs and PrefsStore.editor are
        // used below.
        PrefsStore.getInstance(context);
        SharedPreferences preferences = PrefsStore.prefs;
        JSONArray jsonArray = null;
        String storedTokens = preferences.getString("push_unregister", null);
        // An existing list is extended, so a list holding one record now holds two. If the stored
        // text is not valid JSON, jsonArray stays null and nothing is written back.
        if (storedTokens != null) {
            try {
                jsonArray = new JSONArray(storedTokens);
                JSONObject tokenJson = new JSONObject();
                tokenJson.put("token", token);
                tokenJson.put("user_id", userId);
                tokenJson.put("project_id", projectId);
                tokenJson.put("user_name", userName);
                jsonArray.put(tokenJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            jsonArray = new JSONArray();
            JSONObject tokenJson = new JSONObject();
            try {
                tokenJson.put("token", token);
                tokenJson.put("user_id", userId);
                tokenJson.put("project_id", projectId);
                tokenJson.put("user_name", userName);
                jsonArray.put(tokenJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonArray != null) {
            PrefsStore.editor.putString("push_unregister", jsonArray.toString());
            // commit() writes synchronously on the calling thread, before the request is sent.
            PrefsStore.editor.commit();
        }

        int requestId = 0;
        // The SdkState counter is incremented and read under one static lock, so concurrent
        // callers get distinct ids, even when they use different client instances.
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        // Status listeners go into the static SdkState map, not into this client's callbacks map.
        SdkState.statusListeners.put(requestId, statusListener);
        ChatUtils.sendUnregisterPushToken(this, token, packageName, userId, projectId, requestId);
    }

    /**
     * Reads or creates the persistent device id, then builds the signaling handler and the chat
     * connection holder. Nothing is started here; connect() does that later.
     */
    public MilatroClient(Context context) {
        this.context = context;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        SharedPreferences preferences = this.context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        this.deviceId = preferences.getString("device_id", null);
        // First run only: the id becomes "android-" followed by a random UUID and is committed.
        // Later instances and app restarts reuse it until the app's data is cleared.
        if (this.deviceId == null) {
            this.deviceId = new StringBuilder().append("android-").append(UUID.randomUUID().toString()).toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("device_id", this.deviceId);
            editor.commit();
        }
        this.signaling = new ConnectionHandler(this);
        this.chatManager = new ConnectionRef();
        // The result is discarded; the ChatDatabase instance for this context is only obtained up
        // front.
        ChatDatabase.getInstance(context);
    }

    public int getRequestCounter() {
        return requestCounter;
    }

    public void setRequestCounter(int requestCounter) {
        this.requestCounter = requestCounter;
    }

    /**
     * Replaces this reference only. signaling and chatManager keep the socket that connect() gave
     * them.
     */
    public void setSocket(ConnectionThread socket) {
        this.socket = socket;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Buffers signaling text for a call. A pair whose first element is "sdp" replaces any earlier
     * sdp for that call id; every other pair is appended to that call's FIFO queue, which is
     * created on first use. Example: sdp, cand1, sdp, cand2 for "c1" leaves the second sdp stored
     * and a queue of cand1 then cand2.
     */
    public void enqueueMessage(String callId, TextPair textPair) {
        if (textPair.first.equals("sdp")) {
            sdpMessages.put(callId, textPair);
        } else {
            LinkedBlockingQueue<TextPair> queue = pendingCandidates.get(callId);
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                queue.add(textPair);
                pendingCandidates.put(callId, queue);
            } else {
                queue.add(textPair);
            }
        }
    }

    public void onMessage(JSONObject message) {
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Sends an accepting (true) agent response for convId with the given strategy.
     * rejectChatRequest sends the same message with false. The callback waits in callbacks under
     * the new request id.
     */
    public void acceptChatRequest(String convId, int strategy, CallbackListener<Conversation> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        ChatUtils.sendAgentResponse(this, requestId, convId, true, strategy);
    }

    /**
     * Returns the map itself rather than a copy, so changes made by callers are seen here.
     */
    public ConcurrentHashMap<String, Packet> getPeerConnections() {
        return peerConnections;
    }

    public void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Only the flag changes. connect() checks it together with connecting to decide whether to
     * start.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Uses the same block request as preventAddingToGroup, but fills the user id and leaves the
     * conversation id null.
     */
    public void blockUser(final String userId, final StatusListener statusListener) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);
        ChatUtils.sendBlockUser(this, requestId, userId, null);
    }

    public ConcurrentHashMap<String, MilatroCall> getCallsByUuid() {
        return callsByUuid;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * Sets one named attribute to a value through a CHANGE_ATTRIBUTE packet. The listener is
     * registered before the packet is built. If signaling is null, the packet is not enqueued.
     */
    public void changeAttribute(String key, String value, final StatusListener statusListener) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);

        Packet packet = new Packet(ChatRequestType.CHANGE_ATTRIBUTE);
        packet.put("requestId", requestId);
        packet.put("attribute", key);
        packet.put("value", value);
        if (getSignaling() != null) getSignaling().enqueue(packet);
    }

    /**
     * Empties the five chat tables on the executor thread and returns at once, with no completion
     * callback. Tasks submitted afterwards on the same executor, such as getLocalConversations,
     * see the emptied tables. In-memory maps such as conversations are left as they are.
     */
    public void clearDb() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                SQLiteDatabase db = chatDatabase.getWritableDatabase();
                String conversationsTbl = "conversations";
                String messagesTbl = "messages";
                String participantsTbl = "participants";
                String usersTbl = "users";
                String chatRequestsTbl = "chatRequest";
                db.execSQL("DELETE FROM " + conversationsTbl);
                db.execSQL("DELETE FROM " + messagesTbl);
                db.execSQL("DELETE FROM " + participantsTbl);
                db.execSQL("DELETE FROM " + usersTbl);
                db.execSQL("DELETE FROM " + chatRequestsTbl);
            }
        });
    }

    /**
     * Starts a connection on the executor thread. If a connection is already up or in progress,
     * the call does nothing and the uuid is ignored. Otherwise it picks the first configured
     * server and resolves it to an IPv4 and an IPv6 literal. It chooses between them by checking
     * the device's own addresses, then starts the signaling thread and a new socket thread on the
     * chosen host.
     */
    public void connect(final String uuid) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!connecting && !connected) {
                    connecting = true;
                    // ServerAddresses.servers is static, so this default is added once and then
                    // seen by every client until setHost() replaces it.
                    if (ServerAddresses.servers.isEmpty()) {
                        ServerAddresses.servers.add(new SocketAddress("v1.milatro.com", 9879, "v1.milatro.com"));
                    }

                    // Always entry 0; serverIndex is not read here.
                    SocketAddress server = ServerAddresses.servers.get(0);
                    // Request numbering restarts at 0 for each new connection attempt.
                    requestCounter = 0;
                    setSessionId(uuid);

                    String hostname = server.getIp();
                    String hostIpv4 = "";
                    String hostIpv6 = "";
                    try {
                        // A resolution failure, such as no network or an unknown host, is caught
                        // below. Both literals then stay empty, so the configured hostname is used
                        // as it is.
                        InetAddress[] inetAddresses = InetAddress.getAllByName(hostname);
                        if (inetAddresses != null) {
                            InetAddress inetAddress;
                            for (int i = 0; i < inetAddresses.length; i++) {
                                inetAddress = inetAddresses[i];
                                if (inetAddress != null) {
                                    // When several addresses of one family resolve, the last one
                                    // in the array is kept.
                                    if (inetAddress instanceof Inet4Address) {
                                        hostIpv4 = inetAddresses[i].getHostAddress();
                                    } else {
                                        if (inetAddress instanceof Inet6Address) {
                                            hostIpv6 = inetAddresses[i].getHostAddress();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // a non-loopback address shorter than 17 characters is taken as an IPv4 address
                    boolean hasIpv4Address = false;
                    try {
                        NetworkInterface networkInterface;
                        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                        if (networkInterfaces != null) {
                            while (networkInterfaces.hasMoreElements()) {
                                networkInterface = networkInterfaces.nextElement();
                                Enumeration<InetAddress> interfaceAddresses = networkInterface.getInetAddresses();
                                if (interfaceAddresses != null) {
                                    InetAddress interfaceAddress;
                                    String hostAddress;
                                    while (interfaceAddresses.hasMoreElements()) {
                                        interfaceAddress = interfaceAddresses.nextElement();
                                        hostAddress = interfaceAddress.getHostAddress();
                                        if ((hostAddress != null) && (!interfaceAddress.isLoopbackAddress())) {
                                            if (hostAddress.length() < 17) {
                                                hasIpv4Address = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (hasIpv4Address) {
                        if (hostIpv4.length() > 0)
                            hostname = hostIpv4;
                    } else {
                        if (hostIpv6.length() > 0)
                            hostname = hostIpv6;
                    }

                    // disconnect() sets both holders to null, so they are rebuilt here before the
                    // new socket is attached to them.
                    if (signaling == null) {
                        signaling = new ConnectionHandler(MilatroClient.this);
                    }
                    if (getChatManager() == null) {
                        chatManager = new ConnectionRef();
                    }

                    // A fresh manager and socket thread are made on every attempt. The server's
                    // sslAcceptedIP is passed along with the chosen host and the server's port.
                    ConnectionManager manager = new ConnectionManager(MilatroClient.this);
                    socket = new ConnectionThread(manager, hostname, server.getPort(), true, server.getSslAcceptedIP());
                    // Both holders get the same socket object, so they share the one connection
                    // created here.
                    signaling.connection = socket;
                    chatManager.connection = socket;
                    try {
                        // The running flag keeps the handler thread from being started twice. Java
                        // throws if start() is called again on the same Thread.
                        if (!signaling.running)
                            signaling.start();
                    } catch (Exception e) {
                        // connecting is reset only when a start fails. On success it stays true
                        // until setConnecting or disconnect() clears it, and further connect()
                        // calls do nothing in the meantime.
                        connecting = false;
                        e.printStackTrace();
                    }
                    try {
                        socket.start();
                    } catch (Exception e) {
                        connecting = false;
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shortcut with no options: an empty name, not a group and not distinct.
     */
    public void createConversation(List<User> participants, CallbackListener<Conversation> callback) {
        createConversation(participants, null, callback);
    }

    /**
     * Requires a user id from an earlier connection; otherwise onError gets -1 and nothing is
     * sent. It makes sure the current user is among the participants, and caches a Conversation
     * under a local id based on the device id. It then registers the callback under a new request
     * id and enqueues the create packet.
     */
    public void createConversation(List<User> participants, ConversationOptions options, final CallbackListener<Conversation> callback) {
        if (userId == null) {
            callback.onError(new MilatroError(-1, "MilatroClient has not connected yet."));
            return;
        }

        String name = "";
        boolean isGroup = false;
        boolean isDistinct = false;

        if (options != null) {
            name = options.getName();
            isGroup = options.isGroup();
            isDistinct = options.isDistinct();
        }
        // Options may return a null name; the name sent in the packet is always a string.
        if (name == null) name = "";

        // The caller's own list is changed: the current user is appended if missing. Example:
        // userId "u1" with [u2] becomes [u2, u1].
        boolean found = false;
        for (int i = 0; i < participants.size(); i++) {
            User participant = participants.get(i);
            String participantId = participant.getUserId();
            if (participantId != null && participantId.equals(this.userId)) {
                found = true;
                break;
            }
        }
        if (!found) {
            participants.add(new User(userId));
        }

        // Example: device "android-abc" at millisecond 5000 gives "android-abc-conversation-5000".
        String localDbId = deviceId + "-conversation-" + System.currentTimeMillis();

        Conversation conversation = new Conversation();
        conversation.setClientId(this.userId);
        conversation.setName(name);
        conversation.setDistinct(isDistinct);
        conversation.setGroup(isGroup);
        conversation.setParticipants(participants);
        conversation.setLocalId(localDbId);

        // Stored before sending, so the pending conversation can be found by its local id, which
        // the packet also carries as localDbId.
        this.conversations.put(localDbId, conversation);

        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        this.callbacks.put(requestId, callback);

        Packet packet = new Packet(ChatRequestType.CHAT_CREATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("localDbId", conversation.getLocalId());
        packet.put("distinct", conversation.isDistinct());
        packet.put("isGroup", conversation.isGroup());

        String convName = conversation.getName();
        if (convName == null) convName = "";
        packet.put("name", convName);
        JSONArray jsonArray = new JSONArray();

        JSONArray participantsIdJsonArray = new JSONArray();

        String clientId = conversation.getClientId();
        // participantsInfo lists everyone, including the owner, with display name and avatar.
        // participants holds ids only and skips the owner. Example: owner u1 and member u2 give
        // participantsInfo entries for both and participants ["u2"].
        for (User participant : conversation.getParticipants()) {
            String participantId = participant.getUserId();

            JSONObject userJson = new JSONObject();
            try {
                userJson.put("userId", participantId);
                userJson.put("display_name", participant.getName());
                userJson.put("avatar_url", participant.getAvatarUrl());
                jsonArray.put(userJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (participantId != null && clientId != null && participantId.equals(clientId)) //avoid owner
                continue;
            participantsIdJsonArray.put(participant.getUserId());
        }
        packet.put("participants", participantsIdJsonArray);
        packet.put("participantsInfo", jsonArray);
        if (getSignaling() != null) getSignaling().enqueue(packet);
    }

    public ConcurrentHashMap<String, MilatroCall2> getCalls2ByUuid() {
        return calls2ByUuid;
    }

    /**
     * Deletes the listed message ids in one conversation through a DELETE_MESSAGES packet. The
     * status listener waits in SdkState.statusListeners.
     */
    public void deleteMessages(String convId, JSONArray messagesId, final StatusListener statusListener) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);

        Packet packet = new Packet(ChatRequestType.DELETE_MESSAGES);
        packet.put("requestId", requestId);
        packet.put("convId", convId);
        packet.put("messageIds", messagesId);
        if (getSignaling() != null) getSignaling().enqueue(packet);
    }

    /**
     * Tears down on the executor thread, so it runs after any connect() queued before it. The uuid
     * call maps, callsById, peerConnections, rooms and the static roomsById shared by all
     * instances are emptied. The conversations, callbacks and messages maps and the queued sdp and
     * candidate data are kept.
     */
    public void disconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callsByUuid.clear();
                calls2ByUuid.clear();
                callsById.clear();
                peerConnections.clear();
                roomsById.clear();
                rooms.clear();
                // Holding SdkState.messageLock while the handler, chat manager and socket are
                // stopped and released means code that takes the same lock never sees them half
                // torn down.
                synchronized (SdkState.messageLock) {
                    if (signaling != null) {
                        // running is cleared before the reference is dropped. Because the field
                        // becomes null, the next connect() builds and starts a new handler instead
                        // of reusing this one.
                        signaling.running = false;
                        signaling = null;
                    }
                    if (chatManager != null) {
                        chatManager.running = false;
                        chatManager = null;
                    }
                    if (socket != null) {
                        ConnectionManager manager = socket.manager;
                        if (manager != null) {
                            // This is the same active flag that setReconnectEnabled writes; it is
                            // cleared before the socket is closed.
                            manager.active = false;
                        }
                        // close() is only called on a socket that reports ready; otherwise the
                        // reference is simply dropped.
                        if (socket.isReady()) {
                            socket.close();
                        }
                        socket = null;
                    }
                }
                // connected, connecting and authenticated are all reset here.
                connected = false;
                connecting = false;
                authenticated = false;
            }
        });
    }

    public ConcurrentHashMap<Integer, MilatroCall> getCallsById() {
        return callsById;
    }

    /**
     * Ends a conversation through ChatUtils. The status is reported through
     * SdkState.statusListeners under the new id.
     */
    public void endChat(String convId, StatusListener statusListener) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);
        ChatUtils.sendEndChat(this, requestId, convId);
    }

    public ConcurrentHashMap<Integer, MilatroCall2> getCalls2ById() {
        return calls2ById;
    }

    /**
     * Returns the map itself rather than a copy.
     */
    public ConcurrentHashMap<Integer, CallbackListener> getCallbacks() {
        return callbacks;
    }

    /**
     * Reads pending chat requests for userId from the local database on the executor thread, and
     * hands them to the callback on that thread, not the caller's. Joined member rows are grouped
     * into one ChatRequest per conversation. The list is sorted with
     * ChatRequestUpdatedAtComparator, and requests last updated more than 15 seconds ago are
     * reported as rejected.
     */
    public void getChatRequests(final String userId, final CallbackListener<List<ChatRequest>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                List<ChatRequest> chatRequests = new ArrayList<>();
                String[] args = new String[]{userId, String.valueOf(ChatRequest.STATE_PENDING)};
                // Column positions below depend on this select list and on the table layouts: 0 to
                // 10 come from chatRequest, 12 is the member role, and 14 to 16 are the user id,
                // name and avatar. Changing the tables or the select list shifts these indexes.
                Cursor cursor = chatDatabase.readableDb.rawQuery("SELECT chatRequest.*,members.* FROM chatRequest LEFT JOIN (SELECT participants.conversation_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON chatRequest.conversation_id = members.conversation_id  WHERE chatRequest.user_id = ?  AND chatRequest.state = ? ORDER BY chatRequest.conversation_id,members.user_id ASC",
                        args);
                // A request with no participant rows still yields one row from the LEFT JOIN. That
                // row gives a single member whose id, role, name and avatar are all null.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String conversationId = cursor.getString(1);
                            String memberId = cursor.getString(14);
                            // rows of the same request follow each other; add the member to the last request
                            if (chatRequests.size() > 0) {
                                // Example: rows (c1,u1), (c1,u2), (c2,u3) give two requests, c1
                                // with members u1 and u2 and c2 with member u3. This grouping
                                // depends on the ORDER BY conversation_id in the query.
                                ChatRequest lastRequest = chatRequests.get(chatRequests.size() - 1);
                                if (conversationId.equals(lastRequest.getConversationId())) {
                                    User member = new User(memberId);
                                    member.setRole(cursor.getString(12));
                                    member.setName(cursor.getString(15));
                                    member.setAvatarUrl(cursor.getString(16));
                                    lastRequest.addParticipants(member);
                                    continue;
                                }
                            }
                            ChatRequest chatRequest = new ChatRequest();
                            chatRequest.setId(cursor.getString(0));
                            chatRequest.setConversationId(conversationId);
                            chatRequest.setState(cursor.getInt(2));
                            chatRequest.setName(cursor.getString(3));
                            chatRequest.setCreatedAt(cursor.getLong(4));
                            chatRequest.setUpdatedAt(cursor.getLong(5));
                            chatRequest.setUserId(cursor.getString(6));
                            chatRequest.setCustomerId(cursor.getString(7));
                            chatRequest.setChannelType(cursor.getInt(8));
                            chatRequest.setRequestType(cursor.getInt(9));
                            chatRequest.setTransferFrom(cursor.getString(10));
                            ArrayList<User> members = new ArrayList<>();
                            User member = new User(memberId);
                            member.setRole(cursor.getString(12));
                            member.setName(cursor.getString(15));
                            member.setAvatarUrl(cursor.getString(16));
                            members.add(member);
                            chatRequest.setParticipants(members);
                            chatRequests.add(chatRequest);
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                Collections.sort(chatRequests, new ChatRequestUpdatedAtComparator());

                for (int i = 0; i < chatRequests.size(); i++) {
                    // Only the in-memory copies change; the database rows keep their stored state.
                    // Example: with now at 100000 and updatedAt at 80000 the gap is 20000 ms, over
                    // 15000, so the request is returned as rejected. With updatedAt at 90000 the
                    // gap is 10000 and it stays pending.
                    long gap = System.currentTimeMillis() - chatRequests.get(i).getUpdatedAt();
                    if (gap > 15000 && chatRequests.get(i).getState() == ChatRequest.STATE_PENDING) {
                        chatRequests.get(i).setState(ChatRequest.STATE_REJECTED);
                    }
                }

                // With a null callback the work still runs and the result is discarded.
                if (callback != null) {
                    callback.onSuccess(chatRequests);
                }
            }
        });
    }

    /**
     * Looks in the local database first when a user id is known, and asks the server only when
     * nothing is found there. The request id and callback are registered before the lookup so the
     * server fallback can use them. A local hit calls onSuccess on the executor thread.
     */
    public void getConversation(final String convId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = 0;
                synchronized (SdkState.lock) {
                    SdkState.startTime++;
                    requestId = SdkState.startTime;
                }
                callbacks.put(requestId, callback);

                Conversation conversation = null;
                if (userId != null) {
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                    conversation = chatDatabase.getConversation(convId, userId);
                }
                if (conversation != null) {
                    callback.onSuccess(conversation);
                } else {
                    ChatUtils.sendGetConversation(requestId, MilatroClient.this, convId);
                }
            }
        });
    }

    /**
     * Asks the server for the conversation between the current user and userId; the participants
     * array is [current user, userId]. Without a current user it fails at once with -1.
     */
    public void getConversationByUserId(String userId, CallbackListener<Conversation> callback) {
        if (this.userId == null) {
            callback.onError(new MilatroError(-1, "MilatroClient is not connected yet."));
            return;
        }
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }

        this.callbacks.put(requestId, callback);
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(this.userId);
        jsonArray.put(userId);

        Packet packet = new Packet(ChatRequestType.CHAT_CONVERSATION_FOR_USERS);
        packet.put("requestId", requestId);
        packet.put("participants", jsonArray);
        if (getSignaling() != null) getSignaling().enqueue(packet);
    }

    /**
     * Works like getConversation without the local lookup, so the server is always asked.
     */
    public void getConversationFromServer(final String convId, final CallbackListener<Conversation> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = 0;
                synchronized (SdkState.lock) {
                    SdkState.startTime++;
                    requestId = SdkState.startTime;
                }
                callbacks.put(requestId, callback);
                ChatUtils.sendGetConversation(requestId, MilatroClient.this, convId);
            }
        });
    }

    /**
     * Each loader passes a time window after..before and a count. The After methods open the upper
     * bound with Long.MAX_VALUE, the Before methods use 0 as the lower bound, and the Last methods
     * use both. The two trailing flags are includeEnded and a flag that is true only in the Unread
     * methods; both are false here.
     */
    public void getConversationsAfter(long datetime, int count, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long before = Long.MAX_VALUE;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, datetime, before, count, false, false);
    }

    /**
     * Same as the three-argument form, except that includeEnded is passed through.
     */
    public void getConversationsAfter(long datetime, int count, boolean includeEnded, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long before = Long.MAX_VALUE;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, datetime, before, count, includeEnded, false);
    }

    /**
     * The lower bound is 0, so datetime is the only limit on the time range.
     */
    public void getConversationsBefore(long datetime, int count, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long after = 0;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, after, datetime, count, false, false);
    }

    public void getConversationsBefore(long datetime, int count, boolean includeEnded, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long after = 0;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, after, datetime, count, includeEnded, false);
    }

    /**
     * Covers the full range from 0 to Long.MAX_VALUE with both flags false.
     */
    public void getLastConversations(int count, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long after = 0;
        long before = Long.MAX_VALUE;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, after, before, count, false, false);
    }

    public void getLastConversations(int count, boolean includeEnded, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long after = 0;
        long before = Long.MAX_VALUE;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, after, before, count, includeEnded, false);
    }

    /**
     * Same full range as getLastConversations, but with the last flag set to true.
     */
    public void getLastUnreadConversations(int count, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long after = 0;
        long before = Long.MAX_VALUE;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, after, before, count, false, true);
    }

    /**
     * Reads local conversations for userId whose ended column matches the flag (1 for true, 0 for
     * false). Joined member rows are grouped into Conversation objects and sorted with
     * ConversationRecencyComparator. A null userId gives onError -1 on the executor thread,
     * without touching the database.
     */
    public void getLiveChat(final String userId, final boolean ended, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                int endedValue = ended ? 1 : 0;
                List<Conversation> conversations = new ArrayList<>();
                String[] args = {userId, String.valueOf(endedValue)};
                // The indexes below assume conversations has 25 columns (0 to 24). The member part
                // then starts at 25 with its conversation id, 26 is the user id and 27 the role,
                // and users.* follows from 28, with 30 and 31 read as name and avatar. A schema
                // change to any joined table shifts these.
                Cursor cursor = chatDatabase.readableDb.rawQuery("SELECT conversations.*,members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id  WHERE conversations.user_id = ? AND ended = ? ORDER BY conversations.conversation_id,members.user_id ASC",
                        args);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // As in getChatRequests, a conversation without participant rows gets
                            // one member whose fields are all null.
                            String conversationId = cursor.getString(2);
                            String memberId = cursor.getString(26);
                            // rows of the same conversation follow each other; add the member to the last one
                            if (conversations.size() > 0) {
                                Conversation lastConversation = conversations.get(conversations.size() - 1);
                                if (conversationId.equals(lastConversation.getId())) {
                                    User member = new User(memberId);
                                    member.setRole(cursor.getString(27));
                                    member.setName(cursor.getString(30));
                                    member.setAvatarUrl(cursor.getString(31));
                                    lastConversation.addParticipant(member);
                                    continue;
                                }
                            }
                            Conversation conversation = new Conversation();
                            conversation.setDbId(cursor.getInt(0));
                            conversation.setLocalId(cursor.getString(1));
                            conversation.setConversationId(conversationId);
                            conversation.setName(cursor.getString(3));
                            conversation.setGroup(cursor.getInt(4) == 1);
                            conversation.setDistinct(cursor.getInt(5) == 1);
                            conversation.setClientId(cursor.getString(6));
                            conversation.setUpdateAt(cursor.getLong(7));
                            conversation.setText(cursor.getString(8));
                            conversation.setLastMsgSender(cursor.getString(9));
                            conversation.setLastMsgType(cursor.getInt(10));
                            conversation.setTotalUnread(cursor.getInt(11));
                            conversation.setCreator(cursor.getString(12));
                            conversation.setLastTimeNewMsg(cursor.getLong(13));
                            conversation.setLastMsgState(cursor.getInt(14));
                            conversation.setCategory(cursor.getInt(15));
                            conversation.setState(cursor.getInt(16));
                            conversation.setLastMessageSeq(cursor.getInt(17));
                            conversation.setLastMsgId(cursor.getString(18));
                            conversation.setCreateAt(cursor.getLong(19));
                            conversation.setLastMsg(cursor.getString(20));
                            conversation.setLastMsgSeqReceived(cursor.getLong(21));
                            conversation.setPinnedMsgId(cursor.getString(22));
                            conversation.setChannelType(cursor.getInt(23));
                            conversation.setEnded(cursor.getInt(24) == 1);
                            ArrayList<User> members = new ArrayList<>();
                            User member = new User(memberId);
                            member.setRole(cursor.getString(27));
                            member.setName(cursor.getString(30));
                            member.setAvatarUrl(cursor.getString(31));
                            members.add(member);
                            conversation.setParticipants(members);
                            conversations.add(conversation);
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // Live-chat results use ConversationRecencyComparator, while getLocalConversations
                // uses ConversationUpdateComparator; both put the latest update first.
                Collections.sort(conversations, new ConversationRecencyComparator());

                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            }
        });
    }

    /**
     * Runs the same query and row mapping as getLiveChat without the ended filter, so ended and
     * open conversations are both returned. The result is sorted with
     * ConversationUpdateComparator.
     */
    public void getLocalConversations(final String userId, final CallbackListener<List<Conversation>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The check runs on the executor thread, so the error arrives there, just like a
                // successful result.
                if (userId == null) {
                    callback.onError(new MilatroError(-1, "User id is null."));
                    return;
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                List<Conversation> conversations = new ArrayList<>();
                String[] args = {userId};
                // Uses the same column layout as getLiveChat, so both methods must change together
                // if the tables change.
                Cursor cursor = chatDatabase.readableDb.rawQuery("SELECT conversations.*,members.* FROM conversations LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id  WHERE conversations.user_id = ? ORDER BY conversations.conversation_id,members.user_id ASC",
                        args);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String conversationId = cursor.getString(2);
                            String memberId = cursor.getString(26);
                            // rows of the same conversation follow each other; add the member to the last one
                            if (conversations.size() > 0) {
                                Conversation lastConversation = conversations.get(conversations.size() - 1);
                                if (conversationId.equals(lastConversation.getId())) {
                                    User member = new User(memberId);
                                    member.setRole(cursor.getString(27));
                                    member.setName(cursor.getString(30));
                                    member.setAvatarUrl(cursor.getString(31));
                                    lastConversation.addParticipant(member);
                                    continue;
                                }
                            }
                            Conversation conversation = new Conversation();
                            conversation.setDbId(cursor.getInt(0));
                            conversation.setLocalId(cursor.getString(1));
                            conversation.setConversationId(conversationId);
                            conversation.setName(cursor.getString(3));
                            conversation.setGroup(cursor.getInt(4) == 1);
                            conversation.setDistinct(cursor.getInt(5) == 1);
                            conversation.setClientId(cursor.getString(6));
                            conversation.setUpdateAt(cursor.getLong(7));
                            conversation.setText(cursor.getString(8));
                            conversation.setLastMsgSender(cursor.getString(9));
                            conversation.setLastMsgType(cursor.getInt(10));
                            conversation.setTotalUnread(cursor.getInt(11));
                            conversation.setCreator(cursor.getString(12));
                            conversation.setLastTimeNewMsg(cursor.getLong(13));
                            conversation.setLastMsgState(cursor.getInt(14));
                            conversation.setCategory(cursor.getInt(15));
                            conversation.setState(cursor.getInt(16));
                            conversation.setLastMessageSeq(cursor.getInt(17));
                            conversation.setLastMsgId(cursor.getString(18));
                            conversation.setCreateAt(cursor.getLong(19));
                            conversation.setLastMsg(cursor.getString(20));
                            conversation.setLastMsgSeqReceived(cursor.getLong(21));
                            conversation.setPinnedMsgId(cursor.getString(22));
                            conversation.setChannelType(cursor.getInt(23));
                            conversation.setEnded(cursor.getInt(24) == 1);
                            ArrayList<User> members = new ArrayList<>();
                            User member = new User(memberId);
                            member.setRole(cursor.getString(27));
                            member.setName(cursor.getString(30));
                            member.setAvatarUrl(cursor.getString(31));
                            members.add(member);
                            conversation.setParticipants(members);
                            conversations.add(conversation);
                        } while (cursor.moveToNext());
                    }
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                Collections.sort(conversations, new ConversationUpdateComparator());

                if (callback != null) {
                    callback.onSuccess(conversations);
                }
            }
        });
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * Asks the server for the unread conversation count. The Integer result comes through the
     * callback registered under the new id.
     */
    public void getTotalUnread(CallbackListener<Integer> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        Packet packet = new Packet(ChatRequestType.CHAT_UNREAD_CONVERSATION_COUNT);
        packet.put("requestId", requestId);
        if (getSignaling() != null) getSignaling().enqueue(packet);
    }

    /**
     * Unread counterpart of getConversationsAfter: only the last flag differs.
     */
    public void getUnreadConversationsAfter(long datetime, int count, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long before = Long.MAX_VALUE;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, datetime, before, count, false, true);
    }

    /**
     * Unread counterpart of getConversationsBefore: only the last flag differs.
     */
    public void getUnreadConversationsBefore(long datetime, int count, CallbackListener<List<Conversation>> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        long after = 0;
        ChatUtils.sendLoadConversations(requestId, MilatroClient.this, after, datetime, count, false, true);
    }

    /**
     * Reads the database synchronously on the caller's thread, unlike the list queries, which go
     * through the executor.
     */
    public User getUser(String userId) {
        return ChatDatabase.getInstance(context).getUser(userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns the live map, so callers see and change the same queues that enqueueMessage fills.
     */
    public ConcurrentHashMap<String, LinkedBlockingQueue<TextPair>> getPendingCandidates() {
        return pendingCandidates;
    }

    public ChangeEventListenter getChangeEventListener() {
        return changeEventListener;
    }

    public boolean isConnected() {
        return connected;
    }

    public ConnectionRef getChatManager() {
        return chatManager;
    }

    public int getReconnectAttempts() {
        return reconnectAttempts;
    }

    public MilatroConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public Context getContext() {
        return context;
    }

    public ConcurrentHashMap<String, Conversation> getConversations() {
        return conversations;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Tasks submitted here queue behind connect, disconnect, clearDb and the local list reads.
     */
    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * Uses the same block request as blockUser, with the user id null and the conversation id
     * filled.
     */
    public void preventAddingToGroup(String convId, final StatusListener statusListener) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);
        ChatUtils.sendBlockUser(this, requestId, null, convId);
    }

    public ConcurrentHashMap<Integer, MilatroVideoTrack> getVideoTracks() {
        return videoTracks;
    }

    public ConcurrentHashMap<Integer, Message> getMessages() {
        return messages;
    }

    public void registerPushToken(final String token, final StatusListener statusListener) {
        if (!connected) {
            if (statusListener != null)
                statusListener.onError(new MilatroError(-1, "MilatroClient not connected."));
        }
        // The status key is "push_register_" plus the package name, for example
        // "push_register_com.example.app". The token is marked as registering there before the
        // request goes out.
        final String packageName = context.getPackageName();
        String statusKey = "push_register_" + packageName;
        PrefsStore.getInstance(context).saveStatus(statusKey, token, "registering");

        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);
        ChatUtils.sendRegisterPushToken(MilatroClient.this, token, packageName, requestId);
    }

    public void rejectChatRequest(String convId, int userStrategy, CallbackListener<ChatRequest> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);
        ChatUtils.sendAgentResponse(this, requestId, convId, false, userStrategy);
    }

    /**
     * Revokes messages in one conversation. The callback receives a JSONArray result and is stored
     * under the new request id.
     */
    public void revokeMessages(String conversationId, JSONArray messagesId, boolean isDeleteAll, CallbackListener<JSONArray> callback) {
        if (messagesId == null || messagesId.length() == 0) {
            callback.onError(new MilatroError(-1, "No message id found."));
        }

        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);

        // The boolean is sent as the number 1 for true and 0 for false.
        if (isDeleteAll) {
            ChatUtils.sendRevokeMessage(this, requestId, conversationId, messagesId, 1);
        } else {
            ChatUtils.sendRevokeMessage(this, requestId, conversationId, messagesId, 0);
        }
    }

    public ConnectionHandler getSignaling() {
        return signaling;
    }

    /**
     * Sends an arbitrary JSON object to one user as a CUSTOM_MESSAGE packet, placing the object
     * under "message".
     */
    public void sendCustomMessage(String userId, JSONObject message, final StatusListener statusListener) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);
        Packet packet = new Packet(ChatRequestType.CUSTOM_MESSAGE);
        packet.put("requestId", requestId);
        packet.put("toUser", userId);
        packet.put("message", message);
        if (getSignaling() != null) getSignaling().enqueue(packet);
    }

    /**
     * Changes the singleton ApiConfig, so every later REST call from any client instance uses the
     * new base URL. URLs already built keep the old one.
     */
    public void setBaseAPIUrl(String baseAPIUrl) {
        ApiConfig.getInstance().baseUrl = baseAPIUrl;
    }

    public void setChangeEventListenter(ChangeEventListenter changeEventListenter) {
        this.changeEventListener = changeEventListenter;
    }

    /**
     * The assignment runs on the executor, so it takes effect only after tasks queued before it,
     * such as a pending connect(). Reading the listener right after this call may still return the
     * previous one.
     */
    public void setConnectionListener(final MilatroConnectionListener connectionListener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroClient.this.connectionListener = connectionListener;
            }
        });
    }

    /**
     * Replaces the contents of the static server list shared by all instances; connect() uses only
     * the first entry. Passing an empty list makes the next connect() add the default server.
     */
    public void setHost(List<SocketAddress> servers) {
        if (!ServerAddresses.servers.isEmpty())
            ServerAddresses.servers.clear();
        ServerAddresses.servers.addAll(servers);
    }

    /**
     * Creates a live-chat conversation: a non-distinct group named after the topic, with an empty
     * participant list. Unlike createConversation, it needs no user id and stores no Conversation
     * in the conversations map; the local id only travels in the packet.
     */
    public void startLiveChat(String topic, CallbackListener<Conversation> callback) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        callbacks.put(requestId, callback);

        String localDbId = deviceId + "-conversation-" + System.currentTimeMillis();

        Packet packet = new Packet(ChatRequestType.CHAT_CREATE_CONVERSATION);
        packet.put("requestId", requestId);
        packet.put("localDbId", localDbId);
        packet.put("distinct", false);
        packet.put("isGroup", true);
        packet.put("name", topic);
        packet.put("participants", new JSONArray());
        if (signaling != null)
            signaling.enqueue(packet);
    }

    public ConcurrentHashMap<String, MilatroRoom> getRooms() {
        return rooms;
    }

    public ConcurrentHashMap<String, TextPair> getSdpMessages() {
        return sdpMessages;
    }

    /**
     * Writes the message's file data to the database synchronously, then, if a listener is set,
     * reports the message as an UPDATE change on the caller's thread.
     */
    public void updateAttachment(Message message) {
        ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
        chatDatabase.updateMessageFiles(message);

        if (changeEventListener != null) {
            MilatroChange milatroChange = new MilatroChange(MilatroChange.Type.UPDATE, message);
            changeEventListener.onChangeEvent(milatroChange);
        }
    }

    /**
     * Sends the new display name, email and avatar URL together in one CHAT_USER_UPDATE_INFO
     * packet. The listener is stored under the new id.
     */
    public void updateUser(String name, String email, String avatarUrl, final StatusListener statusListener) {
        int requestId = 0;
        synchronized (SdkState.lock) {
            SdkState.startTime++;
            requestId = SdkState.startTime;
        }
        SdkState.statusListeners.put(requestId, statusListener);

        Packet packet = new Packet(ChatRequestType.CHAT_USER_UPDATE_INFO);
        packet.put("requestId", requestId);
        packet.put("display_name", name);
        packet.put("avatar_url", avatarUrl);
        packet.put("email", email);
        if (signaling != null) {
            signaling.enqueue(packet);
        }
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public ConnectionThread getSocket() {
        return socket;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public boolean hasConnectedBefore() {
        return hasConnectedBefore;
    }

    public void setHasConnectedBefore(boolean hasConnectedBefore) {
        this.hasConnectedBefore = hasConnectedBefore;
    }

    /**
     * Index into ServerAddresses.servers of the server in use; -1 is ServerAddresses.activeServer.
     */
    public int getServerIndex() {
        return serverIndex;
    }

    /**
     * Stored only; in this class the value is read by nothing but its getter.
     */
    public void setServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    /**
     * Stored only; no other member here reads it.
     */
    public void setConnectionInfo(JSONObject connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    /**
     * Whether the socket reconnects by itself once it is closed.
     */
    public void setReconnectEnabled(boolean enabled) {
        // Only the current socket's manager changes, and a null socket makes this a no-op.
        // connect() builds a new manager, so the setting has to be applied again after each
        // connect().
        if (socket != null) {
            socket.manager.active = enabled;
        }
    }
}
