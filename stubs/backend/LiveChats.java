/*
 * Stand-in backend (for running and testing on this machine): a stand-in for the project's
 * live-chat service and the user-level signalling codes. On the HTTPS API:
 * /v1/chatcustomer/getsettingandqueues (a widget key's chat profile and queues, read from the data
 * file stubs/backend/livechat.json, or the file named by backend.liveChatFile),
 * /v1/chatcustomer/generateticket (stores a ticket) and /v1/chatcustomer (an access token for a new
 * customer user of the key); errors answer with a non-zero "r" and a "msg". On the signalling
 * server: a customer's CHAT_CREATE_CONVERSATION opens a live chat through Conversations and offers
 * it to the first connected agent of the key's queues not yet asked (CHAT_ROUTE_TO_AGENT); the
 * agent answers with CHAT_AGENT_RESPONSE; an offer declined, or unanswered after
 * backend.routeTimeoutMs (TIMEOUT_ROUTE_TO_AGENT), goes to the next agent; transfer() hands a served
 * chat on (CHAT_TRANSFER_FROM_SERVER); END_CHAT ends a live chat for all its members. It also
 * relays CUSTOM_MESSAGE as CUSTOM_MESSAGE_FROM_SERVER, holds user attributes (CHANGE_ATTRIBUTE) and
 * profiles (CHAT_USER_UPDATE_INFO), and publish() sends a topic message (SUBSCRIBE_FROM_SERVER).
 */
package backend;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;

import socket.packet.ChatRequestType;

public class LiveChats {

    /** The channel type of a chat from the web widget (the SDK's ChatRequest.CHANNEL_TYPE_SUPPORT). */
    private static final int CHANNEL_SUPPORT = 1;
    private static final int BAD_REQUEST = 1;
    private static final int UNKNOWN_KEY = 2;
    private static final int NOT_FOUND = 3;
    private static final int NOT_ALLOWED = 4;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-live-chat-timer");
        t.setDaemon(true);
        return t;
    });

    /** A live chat and where its routing stands. */
    private static final class Chat {
        final Conversations.Conv conv;
        final String key;
        final Set<String> asked = new HashSet<>();
        /** The agent the chat is offered to now, its timeout, and the agent handing it on. */
        String offeredTo;
        ScheduledFuture<?> timeout;
        String from;
        /** The agent serving it. */
        String agent;

        Chat(Conversations.Conv conv, String key) {
            this.conv = conv;
            this.key = key;
        }
    }

    private interface Request {
        Map<String, Object> answer(SignalServer.Connection c, Map<String, Object> body);
    }

    private final SignalServer signal;
    private final Conversations conversations;
    private final Map<String, Object> widgets;
    /** The widget key of each customer user made by /v1/chatcustomer. */
    private final Map<String, String> customers = new ConcurrentHashMap<>();
    /** display_name, avatar_url, email and attributes of each user. */
    private final Map<String, Map<String, Object>> profiles = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private final List<Map<String, Object>> tickets = new ArrayList<>();
    private volatile long routeTimeoutMs = Long.getLong("backend.routeTimeoutMs", 15000);

    public LiveChats(SignalServer signal, ApiServer api, Conversations conversations) {
        this.signal = signal;
        this.conversations = conversations;
        Path file = Paths.get(System.getProperty("backend.liveChatFile", "stubs/backend/livechat.json"));
        try {
            Map<String, Object> read = Files.exists(file) ? Json.parseObject(Files.readString(file)) : null;
            widgets = read != null ? read : Collections.emptyMap();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        api.route("/v1/chatcustomer/getsettingandqueues", this::settings);
        api.route("/v1/chatcustomer/generateticket", this::ticket);
        api.route("/v1/chatcustomer", this::token);
        SignalServer.Handler create = signal.handler(ChatRequestType.CHAT_CREATE_CONVERSATION);
        SignalServer.Handler startChat = answering(ChatRequestType.CHAT_CREATE_CONVERSATION, this::startChat);
        signal.handle(ChatRequestType.CHAT_CREATE_CONVERSATION, (c, body) -> {
            if (customers.containsKey(c.getUserId())) {
                startChat.handle(c, body);
            } else if (create != null) {
                create.handle(c, body);
            }
        });
        signal.handle(ChatRequestType.CHAT_AGENT_RESPONSE, answering(ChatRequestType.CHAT_AGENT_RESPONSE, this::agentResponse));
        signal.handle(ChatRequestType.END_CHAT, answering(ChatRequestType.END_CHAT, this::endChat));
        signal.handle(ChatRequestType.CUSTOM_MESSAGE, answering(ChatRequestType.CUSTOM_MESSAGE, this::customMessage));
        signal.handle(ChatRequestType.CHANGE_ATTRIBUTE, answering(ChatRequestType.CHANGE_ATTRIBUTE, this::changeAttribute));
        signal.handle(ChatRequestType.CHAT_USER_UPDATE_INFO, answering(ChatRequestType.CHAT_USER_UPDATE_INFO, this::updateInfo));
    }

    /** How long an agent has to answer an offered chat. */
    public void setRouteTimeout(long ms) {
        routeTimeoutMs = ms;
    }

    /** Each request is answered under its own code with its requestId, one at a time with the chat store. */
    private SignalServer.Handler answering(ChatRequestType type, Request request) {
        return (c, body) -> {
            Map<String, Object> answer;
            synchronized (conversations) {
                answer = request.answer(c, body == null ? new HashMap<>() : body);
            }
            answer.put("requestId", Json.getInt(body, "requestId", 0));
            c.send(type, answer);
        };
    }

    private static Map<String, Object> error(int r, String message) {
        return Json.obj("r", r, "message", message);
    }

    // ---- HTTPS: /v1/chatcustomer...

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> widget(String key) {
        Object widget = key == null ? null : widgets.get(key);
        return widget instanceof Map ? (Map<String, Object>) widget : null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> queues(Map<String, Object> widget) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (widget.get("queues") instanceof List) {
            for (Object queue : (List<?>) widget.get("queues")) {
                list.add((Map<String, Object>) queue);
            }
        }
        return list;
    }

    private static boolean blank(String value) {
        return value == null || value.isEmpty();
    }

    /** Answers over HTTP 200 with r and msg, as the SDK reads them. */
    private static void reply(HttpExchange exchange, int r, String msg, Object... more) throws IOException {
        Map<String, Object> body = Json.obj(more);
        body.put("r", r);
        body.put("msg", msg);
        ApiServer.sendJson(exchange, 200, body);
    }

    private void settings(HttpExchange exchange) throws IOException {
        Map<String, Object> widget = widget(query(exchange).get("key"));
        if (widget == null) {
            reply(exchange, UNKNOWN_KEY, "Widget key not found.");
            return;
        }
        List<Object> queues = new ArrayList<>();
        for (Map<String, Object> queue : queues(widget)) {
            queues.add(Json.obj("id", queue.get("id"), "name", queue.get("name")));
        }
        reply(exchange, 0, "Success", "chatProfile", widget.get("chatProfile"), "queues", queues);
    }

    private void ticket(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        if (widget(q.get("key")) == null) {
            reply(exchange, UNKNOWN_KEY, "Widget key not found.");
        } else if (blank(q.get("username")) || blank(q.get("userId"))) {
            reply(exchange, BAD_REQUEST, "username and userId are required.");
        } else {
            String id;
            synchronized (conversations) {
                id = "ticket-" + (tickets.size() + 1);
                tickets.add(Json.obj("id", id, "key", q.get("key"), "username", q.get("username"), "email", q.get("email"),
                        "userId", q.get("userId"), "note", q.get("note"), "created", System.currentTimeMillis()));
            }
            reply(exchange, 0, "Success", "ticketId", id);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        Map<String, Object> widget = widget(q.get("key"));
        String userId = q.get("userId");
        if (widget == null) {
            reply(exchange, UNKNOWN_KEY, "Widget key not found.");
        } else if (blank(q.get("username")) || blank(userId)) {
            reply(exchange, BAD_REQUEST, "username and userId are required.");
        } else {
            synchronized (conversations) {
                customers.put(userId, q.get("key"));
                profile(userId, q.get("username"), null, q.get("email"));
            }
            @SuppressWarnings("unchecked")
            int projectId = Json.getInt((Map<String, Object>) widget.get("chatProfile"), "project_id", SignalServer.DEFAULT_PROJECT_ID);
            long exp = System.currentTimeMillis() / 1000 + Long.getLong("backend.tokenValidSeconds", 86400);
            reply(exchange, 0, "Success", "access_token", Tokens.issue(userId, exp, projectId));
        }
    }

    // ---- signalling: live chats

    private void profile(String userId, String name, String avatarUrl, String email) {
        Map<String, Object> profile = profiles.computeIfAbsent(userId, k -> new HashMap<>());
        if (name != null) profile.put("display_name", name);
        if (avatarUrl != null) profile.put("avatar_url", avatarUrl);
        if (email != null) profile.put("email", email);
        conversations.setUser(userId, name, avatarUrl);
    }

    private String name(String userId) {
        Object name = profiles.getOrDefault(userId, Collections.emptyMap()).get("display_name");
        return name != null ? String.valueOf(name) : userId;
    }

    /** startLiveChat: a group conversation of the customer alone, named by the topic, offered to an agent. */
    private Map<String, Object> startChat(SignalServer.Connection c, Map<String, Object> body) {
        String customer = c.getUserId();
        Conversations.Conv conv = conversations.create(customer, Collections.emptyList(), Json.getString(body, "name"),
                true, false, Json.getString(body, "localDbId"));
        conv.channelType = CHANNEL_SUPPORT;
        Chat chat = new Chat(conv, customers.get(customer));
        chats.put(conv.id, chat);
        route(chat);
        Conversations.Msg first = conv.last();
        Object avatar = profiles.getOrDefault(customer, Collections.emptyMap()).getOrDefault("avatar_url", "");
        return Json.obj("r", 0, "convId", conv.id, "localDbId", conv.localDbId, "distinct", false, "isGroup", true,
                "lastUpdate", conv.lastUpdate, "lastMsgType", first.type, "lastMsgSender", customer,
                "lastMsg", Json.obj("content", first.content, "type", first.type, "seq", first.seq, "id", first.id),
                "participants", Collections.singletonList(Json.obj("user", customer, "role", "admin",
                        "displayName", name(customer), "avatarUrl", avatar)));
    }

    /** Offers the chat to the first connected agent of the key's queues not asked yet; none: it waits. */
    private void route(Chat chat) {
        Set<String> agents = new LinkedHashSet<>();
        Map<String, Object> widget = widget(chat.key);
        for (Map<String, Object> queue : widget == null ? Collections.<Map<String, Object>>emptyList() : queues(widget)) {
            if (queue.get("agents") instanceof List) {
                for (Object agent : (List<?>) queue.get("agents")) {
                    agents.add(String.valueOf(agent));
                }
            }
        }
        chat.offeredTo = null;
        for (String agent : agents) {
            if (!chat.asked.contains(agent) && !chat.conv.participants.containsKey(agent) && !signal.connectionsOf(agent).isEmpty()) {
                offer(chat, agent);
                return;
            }
        }
    }

    private void offer(Chat chat, String agent) {
        chat.asked.add(agent);
        chat.offeredTo = agent;
        Map<String, Object> body = Json.obj("convId", chat.conv.id, "customerId", chat.conv.creator,
                "customerName", name(chat.conv.creator), "channelType", chat.conv.channelType);
        if (chat.from != null) {
            body.put("from", chat.from);
        }
        signal.sendToUser(agent, chat.from == null ? ChatRequestType.CHAT_ROUTE_TO_AGENT : ChatRequestType.CHAT_TRANSFER_FROM_SERVER, body);
        chat.timeout = TIMER.schedule(() -> {
            synchronized (conversations) {
                if (agent.equals(chat.offeredTo) && chats.get(chat.conv.id) == chat) {
                    signal.sendToUser(agent, ChatRequestType.TIMEOUT_ROUTE_TO_AGENT, Json.obj("convId", chat.conv.id));
                    route(chat);
                }
            }
        }, routeTimeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Hands a served chat on to another connected agent (CHAT_TRANSFER_FROM_SERVER); false when it can't. */
    public boolean transfer(String convId, String toAgent) {
        synchronized (conversations) {
            Chat chat = chats.get(convId);
            if (chat == null || chat.agent == null || chat.offeredTo != null || signal.connectionsOf(toAgent).isEmpty()) {
                return false;
            }
            chat.from = chat.agent;
            chat.asked.clear();
            offer(chat, toAgent);
            return true;
        }
    }

    private Map<String, Object> agentResponse(SignalServer.Connection c, Map<String, Object> body) {
        String agent = c.getUserId();
        String convId = Json.getString(body, "convId");
        boolean answer = Boolean.TRUE.equals(body.get("answer"));
        Chat chat = convId == null ? null : chats.get(convId);
        // answer goes back in every reply: the SDK reads it before r.
        if (chat == null || !agent.equals(chat.offeredTo)) {
            return Json.obj("r", NOT_FOUND, "answer", answer, "convId", convId, "message", "No chat request for you in this conversation.");
        }
        chat.timeout.cancel(false);
        if (!answer) {
            route(chat);
            return Json.obj("r", 0, "answer", false, "convId", convId);
        }
        chat.offeredTo = null;
        chat.conv.participants.put(agent, new Conversations.Participant(agent, "member", chat.conv.lastSeq));
        if (chat.from != null) {
            chat.conv.participants.remove(chat.from);
        }
        chat.agent = agent;
        chat.from = null;
        return Json.obj("r", 0, "answer", true, "convId", convId);
    }

    /** Ends a live chat for all its members; a pending offer is withdrawn from its agent. */
    private Map<String, Object> endChat(SignalServer.Connection c, Map<String, Object> body) {
        Conversations.Conv conv = conversations.get(Json.getString(body, "convId"));
        if (conv == null || !conv.participants.containsKey(c.getUserId())) {
            return error(NOT_FOUND, "Conversation not found.");
        }
        Chat chat = chats.remove(conv.id);
        if (chat == null) {
            return error(NOT_ALLOWED, "Not a live chat, or it has ended.");
        }
        if (chat.offeredTo != null) {
            chat.timeout.cancel(false);
            signal.sendToUser(chat.offeredTo, ChatRequestType.TIMEOUT_ROUTE_TO_AGENT, Json.obj("convId", conv.id));
        }
        conv.ended = true;
        // The other members' clients take the notice as an ended conversation (requestId 0 names no request).
        for (String user : conv.participants.keySet()) {
            for (SignalServer.Connection other : signal.connectionsOf(user)) {
                if (other != c) {
                    other.send(ChatRequestType.END_CHAT, Json.obj("r", 0, "requestId", 0, "convId", conv.id));
                }
            }
        }
        return Json.obj("r", 0, "convId", conv.id);
    }

    // ---- signalling: custom and topic messages, user attributes and profile

    private Map<String, Object> customMessage(SignalServer.Connection c, Map<String, Object> body) {
        String to = Json.getString(body, "toUser");
        Object message = body.get("message");
        if (blank(to) || !(message instanceof Map)) {
            return error(BAD_REQUEST, "toUser and message are required.");
        }
        int n = signal.sendToUser(to, ChatRequestType.CUSTOM_MESSAGE_FROM_SERVER, Json.obj("fromUser", c.getUserId(), "message", message));
        return n > 0 ? Json.obj("r", 0) : error(NOT_FOUND, to + " is not connected.");
    }

    /** Sends a topic message about a user to every connected user; returns how many connections got it. */
    public int publish(String topic, String userId, Map<String, Object> message) {
        Map<String, Object> m = new LinkedHashMap<>(message);
        m.put("userId", userId);
        int n = 0;
        for (String user : signal.connectedUsers()) {
            n += signal.sendToUser(user, ChatRequestType.SUBSCRIBE_FROM_SERVER, Json.obj("topic", topic, "message", m));
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> changeAttribute(SignalServer.Connection c, Map<String, Object> body) {
        String attribute = Json.getString(body, "attribute");
        if (blank(attribute)) {
            return error(BAD_REQUEST, "attribute is required.");
        }
        Map<String, Object> profile = profiles.computeIfAbsent(c.getUserId(), k -> new HashMap<>());
        ((Map<String, Object>) profile.computeIfAbsent("attributes", k -> new HashMap<String, Object>())).put(attribute, body.get("value"));
        return Json.obj("r", 0, "message", "Success");
    }

    private Map<String, Object> updateInfo(SignalServer.Connection c, Map<String, Object> body) {
        String name = Json.getString(body, "display_name");
        String avatarUrl = Json.getString(body, "avatar_url");
        String email = Json.getString(body, "email");
        if (name == null && avatarUrl == null && email == null) {
            return error(BAD_REQUEST, "Nothing to update.");
        }
        profile(c.getUserId(), name, avatarUrl, email);
        return Json.obj("r", 0, "message", "Success");
    }
}
