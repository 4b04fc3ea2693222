/*
 * Stand-in backend (for running and testing on this machine): the signalling server's chat side,
 * a stand-in for the project's conversation and message service. Conversations and messages are
 * held in memory with their ids and per-conversation sequence numbers; each CHAT_* / conversation /
 * message service code is answered from what is held, and the other participants get the
 * _FROM_SERVER notices the SDK handles. Also takes /v1/file/upload on the HTTPS API (multipart:
 * the "file" part is stored and the answer names the stored file). Other stand-in code creates
 * conversations and sends messages into them with create() and send(), names users with setUser()
 * and writes a conversation as a client reads it with toJson().
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import socket.packet.ChatRequestType;

public class Conversations {

    /** One member of a conversation with the sequences it has received and seen. */
    public static final class Participant {
        public final String user;
        public String role;
        public long seqReceived;
        public long seqSeen;
        /** Deleted from this member's list (CHAT_DELETE_CONVERSATION) until a new message comes. */
        public boolean hidden;
        /** Messages this member deleted for itself. */
        public final Set<String> deletedMsgs = new HashSet<>();

        Participant(String user, String role, long seq) {
            this.user = user;
            this.role = role;
            this.seqReceived = seq;
            this.seqSeen = seq;
        }
    }

    public static final class Msg {
        public final String id;
        public final String convId;
        public final long seq;
        public final int type;
        public final String user;
        public final long created;
        public final String localDbId;
        /** The message object as the sender's client sent it (content, text, photo, ...). */
        public Map<String, Object> content;
        public boolean revoked;

        Msg(String id, String convId, long seq, int type, String user, long created, String localDbId, Map<String, Object> content) {
            this.id = id;
            this.convId = convId;
            this.seq = seq;
            this.type = type;
            this.user = user;
            this.created = created;
            this.localDbId = localDbId;
            this.content = content;
        }
    }

    public static final class Conv {
        public final String id;
        public final String creator;
        public long created;
        public final boolean isGroup;
        public final boolean distinct;
        public String localDbId;
        public String name;
        public String imageUrl;
        public long lastUpdate;
        public long lastTimeNewMsg;
        public long lastSeq;
        public String pinMsgId = "";
        public int channelType;
        public boolean ended;
        public final Map<String, Participant> participants = new LinkedHashMap<>();
        public final List<Msg> messages = new ArrayList<>();

        Conv(String id, String creator, long created, boolean isGroup, boolean distinct) {
            this.id = id;
            this.creator = creator;
            this.created = created;
            this.isGroup = isGroup;
            this.distinct = distinct;
        }

        Msg message(String msgId) {
            for (Msg m : messages) {
                if (m.id.equals(msgId)) {
                    return m;
                }
            }
            return null;
        }

        Msg last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    private interface Request {
        Map<String, Object> answer(SignalServer.Connection c, Map<String, Object> body);
    }

    private final SignalServer signal;
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    /** displayName and avatarUrl of the users named in participantsInfo. */
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, Set<String>> blockedUsers = new HashMap<>();
    private final Map<String, Set<String>> blockedInvites = new HashMap<>();
    private final Path uploads;
    private long lastTime;
    private int nextId;

    public Conversations(SignalServer signal, ApiServer api) {
        this.signal = signal;
        try {
            uploads = Files.createTempDirectory("stand-in-uploads");
            uploads.toFile().deleteOnExit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        on(ChatRequestType.CHAT_CREATE_CONVERSATION, this::createConversation);
        on(ChatRequestType.GET_CONVERSATION, this::getConversation);
        on(ChatRequestType.CHAT_CONVERSATION_FOR_USERS, this::conversationForUsers);
        on(ChatRequestType.CHAT_CONVERSATION_LOAD, this::loadConversations);
        on(ChatRequestType.CHAT_UNREAD_CONVERSATION_COUNT, this::unreadCount);
        on(ChatRequestType.UPDATE_CONVERSATION, this::updateConversation);
        on(ChatRequestType.CHAT_DELETE_CONVERSATION, this::deleteConversation);
        on(ChatRequestType.ADD_PARTICIPANTS, this::addParticipants);
        on(ChatRequestType.REMOVE_PARTICIPANTS, this::removeParticipants);
        on(ChatRequestType.CHAT_SET_ROLE, this::setRole);
        on(ChatRequestType.CHAT_BLOCK_USER, this::block);
        on(ChatRequestType.CHAT_MESSAGE, this::message);
        on(ChatRequestType.CHAT_MESSAGE_LOAD, this::loadMessages);
        on(ChatRequestType.GET_MESSAGES_INFO, this::messagesInfo);
        on(ChatRequestType.CHAT_MESSAGE_REPORT, this::report);
        on(ChatRequestType.CHAT_EDIT_MESSAGE, this::edit);
        on(ChatRequestType.CHAT_PIN_MESSAGE, this::pin);
        on(ChatRequestType.CHAT_REVOKE_MESSAGE, this::revoke);
        on(ChatRequestType.DELETE_MESSAGES, this::deleteMessages);
        api.route("/v1/file/upload", this::upload);
    }

    /** Each request is answered under its own code with its requestId; the store is used by one request at a time. */
    private void on(ChatRequestType type, Request request) {
        signal.handle(type, (c, body) -> {
            Map<String, Object> answer;
            synchronized (this) {
                answer = request.answer(c, body == null ? new HashMap<>() : body);
            }
            answer.put("requestId", Json.getInt(body, "requestId", 0));
            // Some replies are read for their convId before their r.
            if (body != null && body.get("convId") != null) {
                answer.putIfAbsent("convId", body.get("convId"));
            }
            c.send(type, answer);
        });
    }

    private static Map<String, Object> error(int r, String message) {
        return Json.obj("r", r, "message", message);
    }

    private static final int BAD_REQUEST = 1;
    private static final int NOT_FOUND = 3;
    private static final int NOT_ALLOWED = 4;
    private static final int BLOCKED = 5;

    /** A time in ms after every earlier one, so that conversations keep a strict order. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** Sets the name and avatar that conversations and messages show for a user (null keeps one). */
    public synchronized void setUser(String userId, String displayName, String avatarUrl) {
        Map<String, Object> known = users.computeIfAbsent(userId, k -> new HashMap<>());
        if (displayName != null) {
            known.put("displayName", displayName);
        }
        if (avatarUrl != null) {
            known.put("avatarUrl", avatarUrl);
        }
    }

    public synchronized Conv get(String convId) {
        return convId == null ? null : convs.get(convId);
    }

    /**
     * Creates a conversation of the creator and the given users (the creator is added when
     * missing, as admin) with its creation message (type 7), which the other members get.
     */
    public synchronized Conv create(String creator, List<String> members, String name, boolean isGroup, boolean distinct, String localDbId) {
        Conv conv = new Conv("conv-" + (++nextId), creator, now(), isGroup, distinct);
        conv.name = name == null ? "" : name;
        conv.localDbId = localDbId;
        conv.participants.put(creator, new Participant(creator, "admin", 0));
        for (String user : members) {
            conv.participants.putIfAbsent(user, new Participant(user, "member", 0));
        }
        convs.put(conv.id, conv);
        send(conv, creator, 7, Json.obj("creator", creator, "groupName", conv.name,
                "participants", new ArrayList<Object>(conv.participants.keySet())), null, null);
        // The creator's client takes the first lastUpdate as the creation time.
        conv.created = conv.lastUpdate;
        return conv;
    }

    /**
     * Stores a message from a member with the next sequence number and sends it to the other
     * members' connections (CHAT_MESSAGE_FROM_SERVER).
     */
    public synchronized Msg send(Conv conv, String from, int type, Map<String, Object> message, String localDbId, SignalServer.Connection except) {
        long created = now();
        Msg m = new Msg("msg-" + (++nextId), conv.id, ++conv.lastSeq, type, from, created, localDbId, message);
        conv.messages.add(m);
        conv.lastUpdate = created;
        conv.lastTimeNewMsg = created;
        for (Participant p : conv.participants.values()) {
            p.hidden = false;
        }
        Participant sender = conv.participants.get(from);
        if (sender != null) {
            sender.seqReceived = m.seq;
            sender.seqSeen = m.seq;
        }
        Map<String, Object> user = users.getOrDefault(from, Collections.emptyMap());
        notice(conv, from, except, ChatRequestType.CHAT_MESSAGE_FROM_SERVER, Json.obj("from", from, "convId", conv.id,
                "msgId", m.id, "createdTime", created, "seq", m.seq, "type", type, "message", message,
                "displayName", user.getOrDefault("displayName", ""), "avatarUrl", user.getOrDefault("avatarUrl", ""),
                "convName", conv.name));
        return m;
    }

    /** Sends to every connection of the members but the sender's own (except). */
    private void notice(Conv conv, String from, SignalServer.Connection except, ChatRequestType type, Map<String, Object> body) {
        for (String user : conv.participants.keySet()) {
            for (SignalServer.Connection c : signal.connectionsOf(user)) {
                if (c != except && !(user.equals(from) && except == null)) {
                    c.send(type, body);
                }
            }
        }
    }

    private int unread(Conv conv, Participant p) {
        int n = 0;
        for (Msg m : conv.messages) {
            if (m.seq > p.seqSeen && !m.user.equals(p.user) && !m.revoked && !p.deletedMsgs.contains(m.id)
                    && m.type != 7 && m.type != 8 && m.type != 100) {
                n++;
            }
        }
        return n;
    }

    private List<Object> members(Conv conv, boolean seqs) {
        List<Object> list = new ArrayList<>();
        for (Participant p : conv.participants.values()) {
            Map<String, Object> user = users.getOrDefault(p.user, Collections.emptyMap());
            Map<String, Object> o = Json.obj("user", p.user, "role", p.role,
                    "displayName", user.getOrDefault("displayName", ""), "avatarUrl", user.getOrDefault("avatarUrl", ""));
            if (seqs) {
                o.put("lastMsgSeqReceived", p.seqReceived);
                o.put("lastMsgSeqSeen", p.seqSeen);
            }
            list.add(o);
        }
        return list;
    }

    /** A conversation as one member's client reads it. */
    public synchronized Map<String, Object> toJson(Conv conv, String userId) {
        Participant p = conv.participants.get(userId);
        Msg last = null;
        for (Msg m : conv.messages) {
            if (!p.deletedMsgs.contains(m.id)) {
                last = m;
            }
        }
        return Json.obj("convId", conv.id, "localDbId", conv.localDbId, "convName", conv.name, "imageUrl", conv.imageUrl,
                "creator", conv.creator, "created", conv.created, "isGroup", conv.isGroup, "isDistinct", conv.distinct,
                "lastUpdate", conv.lastUpdate, "lastTimeNewMsg", conv.lastTimeNewMsg, "convLastSeq", conv.lastSeq,
                "lastMsgType", last == null ? 0 : last.type, "lastMsgSender", last == null ? "" : last.user,
                "lastMsgId", last == null ? "" : last.id, "lastMsg", last == null || last.revoked ? Json.obj() : last.content,
                "unread", unread(conv, p), "lastMsgSeqReceived", p.seqReceived, "pinMsgId", conv.pinMsgId,
                "channelType", conv.channelType, "ended", conv.ended, "participants", members(conv, true));
    }

    private Map<String, Object> toJson(Msg m, boolean withContent) {
        return Json.obj("id", m.id, "convId", m.convId, "localDbId", m.localDbId, "created", m.created, "user", m.user,
                "seq", m.seq, "type", m.type, "content", withContent ? m.content : Json.obj(), "deletedStatus", m.revoked ? 1 : 0);
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                list.add(String.valueOf(o));
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            list.addAll(Arrays.asList(((String) value).split(",")));
        }
        return list;
    }

    private static long getLong(Map<String, Object> body, String key, long fallback) {
        Object value = body.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    /** The conversation named by convId when the connection's user is in it, else null. */
    private Conv member(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = convs.get(Json.getString(body, "convId"));
        return conv != null && conv.participants.containsKey(c.getUserId()) ? conv : null;
    }

    private static Map<String, Object> notMember() {
        return error(NOT_FOUND, "Conversation not found.");
    }

    private boolean isAdmin(Conv conv, String userId) {
        return "admin".equals(conv.participants.get(userId).role);
    }

    private Map<String, Object> createConversation(SignalServer.Connection c, Map<String, Object> body) {
        String me = c.getUserId();
        Object info = body.get("participantsInfo");
        if (info instanceof List) {
            for (Object o : (List<?>) info) {
                if (o instanceof Map) {
                    Map<String, Object> u = (Map<String, Object>) o;
                    String id = Json.getString(u, "userId");
                    if (id != null) {
                        setUser(id, Json.getString(u, "display_name"), Json.getString(u, "avatar_url"));
                    }
                }
            }
        }
        List<String> members = strings(body.get("participants"));
        boolean isGroup = Boolean.TRUE.equals(body.get("isGroup"));
        boolean distinct = Boolean.TRUE.equals(body.get("distinct"));
        if (!isGroup && members.size() != 1) {
            return error(BAD_REQUEST, "A one-to-one conversation has one other participant.");
        }
        Set<String> all = new HashSet<>(members);
        all.add(me);
        if (distinct) {
            for (Conv conv : convs.values()) {
                if (conv.distinct && conv.isGroup == isGroup && conv.participants.keySet().equals(all)) {
                    conv.participants.get(me).hidden = false;
                    Msg last = conv.last();
                    return Json.obj("r", 2, "group", conv.id, "distinct", true, "isGroup", conv.isGroup,
                            "localDbId", Json.getString(body, "localDbId"), "seq", conv.lastSeq, "lastMsgId", last.id,
                            "lastMsgType", last.type, "lastMsgSender", last.user, "lastMsg", last.content,
                            "info", Json.obj("lastUpdate", conv.lastUpdate, "creator", conv.creator, "created", conv.created,
                                    "name", conv.name, "isGroup", conv.isGroup, "participants", members(conv, true)));
                }
            }
        }
        Conv conv = create(me, members, Json.getString(body, "name"), isGroup, distinct, Json.getString(body, "localDbId"));
        Msg first = conv.last();
        return Json.obj("r", 0, "convId", conv.id, "localDbId", conv.localDbId, "distinct", distinct, "isGroup", isGroup,
                "lastUpdate", conv.lastUpdate, "lastMsgType", first.type, "lastMsgSender", me,
                "lastMsg", Json.obj("content", first.content, "type", first.type, "seq", first.seq, "id", first.id),
                "participants", members(conv, false));
    }

    private Map<String, Object> getConversation(SignalServer.Connection c, Map<String, Object> body) {
        List<Object> list = new ArrayList<>();
        for (String id : strings(body.get("convIds"))) {
            Conv conv = convs.get(id);
            if (conv != null && conv.participants.containsKey(c.getUserId())) {
                list.add(toJson(conv, c.getUserId()));
            }
        }
        return list.isEmpty() ? notMember() : Json.obj("r", 0, "listConvs", list);
    }

    private Map<String, Object> conversationForUsers(SignalServer.Connection c, Map<String, Object> body) {
        Set<String> wanted = new HashSet<>(strings(body.get("participants")));
        List<Object> list = new ArrayList<>();
        for (Conv conv : convs.values()) {
            if (conv.participants.containsKey(c.getUserId()) && conv.participants.keySet().equals(wanted)) {
                list.add(toJson(conv, c.getUserId()));
            }
        }
        return Json.obj("r", 0, "conversations", list);
    }

    /** The member's visible conversations, newest first. */
    private List<Conv> visible(String userId) {
        List<Conv> list = new ArrayList<>();
        for (Conv conv : convs.values()) {
            Participant p = conv.participants.get(userId);
            if (p != null && !p.hidden) {
                list.add(conv);
            }
        }
        list.sort(Comparator.comparingLong((Conv conv) -> conv.lastUpdate).reversed());
        return list;
    }

    private Map<String, Object> loadConversations(SignalServer.Connection c, Map<String, Object> body) {
        long greater = getLong(body, "lastUpdateGreater", 0);
        long smaller = getLong(body, "lastUpdateSmaller", Long.MAX_VALUE);
        int limit = Json.getInt(body, "limit", 20);
        boolean unreadOnly = Boolean.TRUE.equals(body.get("unread"));
        boolean withEnded = Boolean.TRUE.equals(body.get("loadAllConversations"));
        List<Conv> list = visible(c.getUserId());
        // Conversations after a time are the ones closest to it; the others the newest.
        if (greater > 0) {
            Collections.reverse(list);
        }
        List<Object> out = new ArrayList<>();
        for (Conv conv : list) {
            if (out.size() < limit && conv.lastUpdate > greater && conv.lastUpdate < smaller && (withEnded || !conv.ended)
                    && (!unreadOnly || unread(conv, conv.participants.get(c.getUserId())) > 0)) {
                out.add(toJson(conv, c.getUserId()));
            }
        }
        return Json.obj("r", 0, "listConvs", out);
    }

    private Map<String, Object> unreadCount(SignalServer.Connection c, Map<String, Object> body) {
        int count = 0;
        for (Conv conv : visible(c.getUserId())) {
            if (unread(conv, conv.participants.get(c.getUserId())) > 0) {
                count++;
            }
        }
        return Json.obj("r", 0, "count", count);
    }

    private Map<String, Object> updateConversation(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        if (body.get("groupName") != null) {
            conv.name = String.valueOf(body.get("groupName"));
        }
        if (body.get("imageUrl") != null) {
            conv.imageUrl = String.valueOf(body.get("imageUrl"));
        }
        conv.lastUpdate = now();
        return Json.obj("r", 0, "convId", conv.id);
    }

    private Map<String, Object> deleteConversation(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        conv.participants.get(c.getUserId()).hidden = true;
        return Json.obj("r", 0, "convId", conv.id);
    }

    private Map<String, Object> addParticipants(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        if (!conv.isGroup) {
            return error(NOT_ALLOWED, "Participants are added to group conversations only.");
        }
        List<Object> added = new ArrayList<>();
        for (String user : strings(body.get("userIds"))) {
            if (!conv.participants.containsKey(user)
                    && !blockedInvites.getOrDefault(user, Collections.emptySet()).contains(conv.id)) {
                conv.participants.put(user, new Participant(user, "member", conv.lastSeq));
                Map<String, Object> u = users.getOrDefault(user, Collections.emptyMap());
                added.add(Json.obj("user", user, "displayName", u.getOrDefault("displayName", ""),
                        "avatarUrl", u.getOrDefault("avatarUrl", "")));
            }
        }
        conv.lastUpdate = now();
        return Json.obj("r", 0, "convId", conv.id, "added", added);
    }

    private Map<String, Object> removeParticipants(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        List<String> users = strings(body.get("userIds"));
        if (!isAdmin(conv, c.getUserId()) && !users.equals(Collections.singletonList(c.getUserId()))) {
            return error(NOT_ALLOWED, "Only an admin removes other participants.");
        }
        List<Object> removed = new ArrayList<>();
        for (String user : users) {
            if (conv.participants.remove(user) != null) {
                removed.add(Json.obj("user", user));
            }
        }
        conv.lastUpdate = now();
        return Json.obj("r", 0, "convId", conv.id, "removed", removed);
    }

    private Map<String, Object> setRole(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        String role = Json.getString(body, "role");
        Participant target = conv.participants.get(Json.getString(body, "userId"));
        if (!isAdmin(conv, c.getUserId())) {
            return error(NOT_ALLOWED, "Only an admin sets roles.");
        }
        if (target == null || !("admin".equals(role) || "member".equals(role))) {
            return error(BAD_REQUEST, "No such participant or role.");
        }
        target.role = role;
        return Json.obj("r", 0, "message", "Success");
    }

    private Map<String, Object> block(SignalServer.Connection c, Map<String, Object> body) {
        String user = Json.getString(body, "blockUser");
        String convId = Json.getString(body, "block_group_invite");
        if (user == null && convId == null) {
            return error(BAD_REQUEST, "Nothing to block.");
        }
        if (user != null) {
            blockedUsers.computeIfAbsent(c.getUserId(), k -> new HashSet<>()).add(user);
        }
        if (convId != null) {
            blockedInvites.computeIfAbsent(c.getUserId(), k -> new HashSet<>()).add(convId);
        }
        return Json.obj("r", 0, "message", "Success");
    }

    private Map<String, Object> message(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        Object message = body.get("message");
        if (!(message instanceof Map)) {
            return error(BAD_REQUEST, "No message.");
        }
        if (!conv.isGroup) {
            for (String other : conv.participants.keySet()) {
                if (blockedUsers.getOrDefault(other, Collections.emptySet()).contains(c.getUserId())) {
                    return error(BLOCKED, "You are blocked by " + other + ".");
                }
            }
        }
        String localDbId = Json.getString(body, "localDbId");
        Msg m = send(conv, c.getUserId(), Json.getInt(body, "type", 1), (Map<String, Object>) message, localDbId, c);
        return Json.obj("r", 0, "convId", conv.id, "localDbId", localDbId, "msgId", m.id, "seq", m.seq, "created", m.created);
    }

    private Map<String, Object> loadMessages(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        Participant p = conv.participants.get(c.getUserId());
        long greater = getLong(body, "seqGreater", 0);
        long smaller = getLong(body, "seqSmaller", Long.MAX_VALUE);
        int limit = Json.getInt(body, "limit", 20);
        boolean withDeleted = Json.getInt(body, "loadDeletedMessage", 0) == 1;
        boolean withDeletedContent = Json.getInt(body, "loadDeletedMessageContent", 0) == 1;
        List<Msg> list = new ArrayList<>(conv.messages);
        boolean desc = "DESC".equalsIgnoreCase(Json.getString(body, "sort"));
        if (desc) {
            Collections.reverse(list);
        }
        List<Object> msgs = new ArrayList<>();
        for (Msg m : list) {
            if (msgs.size() < limit && m.seq > greater && m.seq < smaller && !p.deletedMsgs.contains(m.id)
                    && (withDeleted || !m.revoked)) {
                msgs.add(toJson(m, !m.revoked || withDeletedContent));
            }
        }
        return Json.obj("r", 0, "convId", conv.id, "msgs", msgs);
    }

    private Map<String, Object> messagesInfo(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        List<Object> list = new ArrayList<>();
        for (String id : strings(body.get("msgIds"))) {
            Msg m = conv.message(id.trim());
            if (m != null && !conv.participants.get(c.getUserId()).deletedMsgs.contains(m.id)) {
                list.add(toJson(m, !m.revoked));
            }
        }
        return Json.obj("r", 0, "listMsgs", list);
    }

    private Map<String, Object> report(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        int status = Json.getInt(body, "status", 1);
        long seq = Math.min(getLong(body, "lastMsgSeq", 0), conv.lastSeq);
        Participant p = conv.participants.get(c.getUserId());
        p.seqReceived = Math.max(p.seqReceived, seq);
        if (status == 2) {
            p.seqSeen = Math.max(p.seqSeen, seq);
        }
        notice(conv, c.getUserId(), null, ChatRequestType.CHAT_MESSAGE_REPORT_FROM_SERVER,
                Json.obj("convId", conv.id, "status", status, "lastMsgSeq", seq, "from", c.getUserId()));
        return Json.obj("r", 0);
    }

    /** The sender's own message of the conversation named in the request, or null. */
    private Msg own(Conv conv, SignalServer.Connection c, Map<String, Object> body) {
        Msg m = conv.message(Json.getString(body, "msgId"));
        return m != null && m.user.equals(c.getUserId()) && !m.revoked ? m : null;
    }

    private Map<String, Object> edit(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        Msg m = own(conv, c, body);
        Object newContent = body.get("newContent");
        if (m == null || !(newContent instanceof Map)) {
            return error(NOT_ALLOWED, "Only the sender edits a message.");
        }
        Object text = ((Map<?, ?>) newContent).get("content");
        m.content = new LinkedHashMap<>(m.content);
        m.content.put("content", text);
        m.content.put("text", text);
        conv.lastUpdate = now();
        notice(conv, c.getUserId(), c, ChatRequestType.CHAT_EDIT_MESSAGE_FROM_SERVER,
                Json.obj("convId", conv.id, "msgId", m.id, "newContent", Json.write(Json.obj("content", text))));
        return Json.obj("r", 0);
    }

    private Map<String, Object> pin(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        Msg m = conv.message(Json.getString(body, "msgId"));
        boolean isPin = Boolean.TRUE.equals(body.get("isPin"));
        if (m == null || m.revoked) {
            return Json.obj("r", NOT_FOUND, "isPin", isPin, "message", "Message not found.");
        }
        conv.pinMsgId = isPin ? m.id : "";
        conv.lastUpdate = now();
        notice(conv, c.getUserId(), c, ChatRequestType.CHAT_PIN_MESSAGE_FROM_SERVER,
                Json.obj("convId", conv.id, "msgId", m.id, "isPin", isPin));
        return Json.obj("r", 0, "isPin", isPin);
    }

    /** delete 1 revokes the sender's messages for everyone; 0 removes them for the sender only. */
    private Map<String, Object> revoke(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        boolean forAll = Json.getInt(body, "delete", 0) == 1;
        List<Object> ids = new ArrayList<>();
        for (String id : strings(body.get("msgIds"))) {
            Msg m = conv.message(id);
            if (m == null || !m.user.equals(c.getUserId())) {
                return error(NOT_ALLOWED, "Only the sender revokes a message: " + id);
            }
            ids.add(id);
        }
        for (Object id : ids) {
            if (forAll) {
                conv.message((String) id).revoked = true;
            } else {
                conv.participants.get(c.getUserId()).deletedMsgs.add((String) id);
            }
        }
        conv.lastUpdate = now();
        if (forAll && !ids.isEmpty()) {
            notice(conv, c.getUserId(), c, ChatRequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER, Json.obj("convId", conv.id, "msgIds", ids));
        }
        return Json.obj("r", 0, "convId", conv.id, "msgIds", ids);
    }

    private Map<String, Object> deleteMessages(SignalServer.Connection c, Map<String, Object> body) {
        Conv conv = member(c, body);
        if (conv == null) {
            return notMember();
        }
        List<Object> ids = new ArrayList<>();
        for (String id : strings(body.get("messageIds"))) {
            if (conv.message(id) == null) {
                return error(NOT_FOUND, "Message not found: " + id);
            }
            ids.add(id);
        }
        for (Object id : ids) {
            conv.participants.get(c.getUserId()).deletedMsgs.add((String) id);
        }
        return Json.obj("r", 0, "convId", conv.id, "messageIds", ids);
    }

    /** POST /v1/file/upload: stores the multipart "file" part and answers with the stored name. */
    private void upload(HttpExchange exchange) throws IOException {
        Tokens.Check check = Tokens.check(exchange.getRequestHeaders().getFirst("X-MILATRO-AUTH"));
        if (check.r != Tokens.OK) {
            ApiServer.sendJson(exchange, 401, Json.obj("r", check.r, "message", check.message));
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] data = exchange.getRequestBody().readAllBytes();
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the data.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String boundary = at < 0 ? null : "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        int part = boundary == null ? -1 : text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
        if (end < 0) {
            ApiServer.sendJson(exchange, 400, Json.obj("r", BAD_REQUEST, "message", "No file part."));
            return;
        }
        String header = text.substring(part, start);
        int fn = header.indexOf("filename=\"");
        String original = fn < 0 ? "file" : header.substring(fn + 10, header.indexOf('"', fn + 10));
        String name = UUID.randomUUID() + "-" + original.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(uploads.resolve(name), Arrays.copyOfRange(data, start + 4, end)).toFile().deleteOnExit();
        ApiServer.sendJson(exchange, 200, Json.obj("r", 0, "filename", name));
    }

    /** A stored upload's bytes, or null. */
    public byte[] uploaded(String name) throws IOException {
        Path file = uploads.resolve(name);
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }
}
