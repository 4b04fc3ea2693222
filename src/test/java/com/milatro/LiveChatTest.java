/*
 * Runs several real clients against a backend started on port 443 to check live-chat flows. A
 * customer fetches a widget profile and a token over HTTP, connects, files a ticket and starts a
 * chat; agents are offered requests, decline, accept, let an offer time out, take a transfer and
 * end a chat; clients also exchange custom and topic messages and read updated user names. Each
 * Party bundles a client with queues that its change listener and message callbacks fill. HTTP
 * answers come on the main looper, which http drives while it waits; other answers are awaited
 * through MessagingTest's ask, change and Status helpers.
 */
package com.milatro;

import static com.milatro.MessagingTest.ask;
import static com.milatro.MessagingTest.change;
import static com.milatro.MessagingTest.userIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.ApiConfig;
import app.core.queue.ChatQueue;
import backend.Backend;
import backend.Json;
import backend.Tokens;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Live chat between a customer (a token from the widget key) and agents, custom and topic messages
 * and user profiles, run through MilatroClient against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    /**
     * The widget key the backend knows; tests also use unknown keys and a key without business
     * hours to reach its error replies.
     */
    static final String KEY = "widget-demo";

    private Backend backend;
    /**
     * Every party connected in a test, so tearDown can disconnect each one even when an assertion
     * fails midway.
     */
    private final List<Party> parties = new ArrayList<>();

    /** A connected client with the changes and the custom and topic messages it got. */
    static class Party {
        final MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        final BlockingQueue<MilatroChange> changes = new LinkedBlockingQueue<>();
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    }

    @Before
    public void setUp() throws Exception {
        SdkRun.reset();
        // Clears the static configuration so that none carries over from an earlier test.
        ApiConfig.instance = null;
        backend = SdkRun.backend(443);
    }

    @After
    public void tearDown() throws Exception {
        for (Party party : parties) {
            SdkRun.disconnect(party.client);
        }
        backend.stop();
    }

    private Party connect(Party party, String token) throws Exception {
        // Recorded before connecting, so tearDown still disconnects this client if the connect
        // fails.
        parties.add(party);
        // Set before connect, so changes the server sends right after login are queued too.
        party.client.setChangeEventListenter(party.changes::add);
        party.client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient client, boolean isReconnecting) { }
            public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) { }
            public void onIncomingCall(MilatroCall call) { }
            public void onIncomingCall2(MilatroCall2 call) { }
            public void onConnectionError(MilatroClient client, MilatroError error) { }
            public void onRequestNewToken(MilatroClient client) { }

            public void onCustomMessage(String from, JSONObject message) {
                party.messages.add("custom " + from + " " + message);
            }

            public void onTopicMessage(String from, JSONObject message) {
                // Only the message's text field is kept, so a test checks the sender and the plain
                // text, e.g. "topic agent1 hello".
                party.messages.add("topic " + from + " " + message.optJSONObject("message").optString("text"));
            }
        });
        SdkRun.connect(party.client, token, "connects");
        return party;
    }

    private Party agent(String user) throws Exception {
        return connect(new Party(), Tokens.issueValidFor(user, 3600));
    }

    /** A customer's client connected with the token it got for the widget key. */
    private Party customer(Party party, String name) throws Exception {
        // The same client that fetches the token over HTTP then connects with it; an error answer
        // fails here at the cast to String.
        return connect(party, (String) LiveChatTest.<String>http(cb -> party.client.getLiveChatToken(KEY, name, name + "@example.com", cb)));
    }

    /** The answer (result or MilatroError) of an HTTP call; Volley answers on the main looper. */
    static <T> Object http(Consumer<MessagingTest.Answer<T>> request) throws InterruptedException {
        MessagingTest.Answer<T> answer = new MessagingTest.Answer<>();
        request.accept(answer);
        // Polls the answer queue every 20 ms and idles the main looper between polls, because
        // Robolectric runs queued main-looper work only when it is driven; it fails the test after
        // 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        Object got;
        while ((got = answer.answers.poll(20, TimeUnit.MILLISECONDS)) == null) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        return got;
    }

    static String error(Object answer) {
        // Formats an error answer as code and message, e.g. "2 Widget key not found."; any other
        // answer makes the cast throw.
        return ((MilatroError) answer).getCode() + " " + ((MilatroError) answer).getMessage();
    }

    static ChatRequest request(Party agent, MilatroChange.Type type, Conversation chat) throws InterruptedException {
        // Waits on the agent's change queue for a change of this type that carries a ChatRequest
        // for the given conversation.
        return change(agent.changes, type, ChatRequest.class, r -> chat.getId().equals(r.getConversationId()));
    }

    static List<String> sorted(String... ids) {
        List<String> list = Arrays.asList(ids);
        // Arrays.asList gives a fixed-size list that can still be sorted in place; a null
        // comparator sorts the ids in natural String order.
        list.sort(null);
        return list;
    }

    static String status(Consumer<MessagingTest.Status> request) throws InterruptedException {
        MessagingTest.Status status = new MessagingTest.Status();
        request.accept(status);
        return status.next();
    }

    @Test
    public void customerGetsProfileTokenTicketAndStartsChat() throws Exception {
        Party carol = new Party();
        ChatProfile profile = (ChatProfile) LiveChatTest.<ChatProfile>http(cb -> carol.client.getChatProfile(KEY, cb));
        assertEquals("profile-1", profile.getId());
        assertTrue(profile.isAutoCreateTicket());
        List<String> queues = new ArrayList<>();
        for (ChatQueue queue : profile.getQueues()) {
            queues.add(queue.getId() + " " + queue.getName());
        }
        assertEquals(Arrays.asList("queue-sales Sales", "queue-support Support"), queues);
        // HTTP error replies reach the callbacks.
        assertEquals("2 Widget key not found.", error(LiveChatTest.<ChatProfile>http(cb -> carol.client.getChatProfile("no-such-key", cb))));
        // A profile without business hours lacks fields the SDK reads.
        assertTrue(error(LiveChatTest.<ChatProfile>http(cb -> carol.client.getChatProfile("widget-no-hours", cb))).startsWith("-1 Invalid response"));
        // The token call reports an unknown key the same way as the profile call; the status form
        // puts the word "error" in front.
        assertEquals("2 Widget key not found.", error(LiveChatTest.<String>http(cb -> carol.client.getLiveChatToken("no-such-key", "Carol", "c@example.com", cb))));
        assertEquals("error 2 Widget key not found.", status(s -> carol.client.createLiveChatTicket("no-such-key", "Carol", "c@example.com", "later", s)));
        // With an extra path on the base URL, the request fails and the callback gets code -1; the
        // base URL is then set back for the rest of the test.
        carol.client.setBaseAPIUrl("https://api.milatro.com/v0");
        assertTrue(error(LiveChatTest.<ChatProfile>http(cb -> carol.client.getChatProfile(KEY, cb))).startsWith("-1 Request failed"));
        carol.client.setBaseAPIUrl("https://api.milatro.com");

        // carol is connected only now, after the HTTP-only checks, which needed no socket.
        customer(carol, "Carol Jones");
        assertEquals("ok", status(s -> carol.client.createLiveChatTicket(KEY, "Carol Jones", "carol@example.com", "Call me back", s)));
        Conversation chat = ask(cb -> carol.client.startLiveChat("Billing", cb));
        assertEquals("Billing", chat.getName());
        // A new live chat is a group whose only participant at first is the customer.
        assertTrue(chat.isGroup());
        assertEquals(Collections.singletonList(carol.client.getUserId()), userIds(chat));
    }

    @Test
    public void agentsDeclineAcceptAndEndChat() throws Exception {
        Party agent1 = agent("agent1");
        Party agent2 = agent("agent2");
        Party dan = customer(new Party(), "Dan Brown");
        Conversation chat = ask(cb -> dan.client.startLiveChat("Order", cb));
        ChatRequest offered = request(agent1, MilatroChange.Type.INSERT, chat);
        assertEquals("Dan Brown", offered.getName());
        assertEquals(dan.client.getUserId(), offered.getCustomerId());
        assertEquals(ChatRequest.REQUEST_TYPE_NORMAL, offered.getRequestType());
        List<ChatRequest> pending = ask(cb -> agent1.client.getChatRequests("agent1", cb));
        assertEquals(chat.getId(), pending.get(0).getConversationId());
        assertEquals(1, pending.size());

        // Only the agent it is offered to answers it.
        MessagingTest.Answer<Conversation> notOffered = new MessagingTest.Answer<>();
        // While the request is still with agent1, agent2's accept gets code 3.
        agent2.client.acceptChatRequest(chat.getId(), 1, notOffered);
        assertTrue(notOffered.error().startsWith("error 3 "));

        ChatRequest declined = ask(cb -> agent1.client.rejectChatRequest(chat.getId(), 1, cb));
        assertEquals(chat.getId(), declined.getConversationId());
        // After the decline, agent1 sees the request deleted and its pending list empty; the chat
        // is then offered to agent2.
        request(agent1, MilatroChange.Type.DELETE, chat);
        assertTrue(ask((MessagingTest.Answer<List<ChatRequest>> cb) -> agent1.client.getChatRequests("agent1", cb)).isEmpty());

        request(agent2, MilatroChange.Type.INSERT, chat);
        Conversation served = ask(cb -> agent2.client.acceptChatRequest(chat.getId(), 1, cb));
        assertEquals(chat.getId(), served.getId());
        // Accepting adds the agent to the conversation, so its participants become that agent and
        // the customer.
        assertEquals(sorted("agent2", dan.client.getUserId()), userIds(served));

        assertEquals("ok", status(s -> agent2.client.endChat(chat.getId(), s)));
        // The customer sees the end as an UPDATE of the conversation with the ended flag set, and
        // the ended chat still appears in the customer's live-chat list.
        change(dan.changes, MilatroChange.Type.UPDATE, Conversation.class, c -> chat.getId().equals(c.getId()) && c.isEnded());
        assertTrue(ask((MessagingTest.Answer<Conversation> cb) -> agent2.client.getConversation(chat.getId(), cb)).isEnded());
        assertEquals(Collections.singletonList(chat.getId()), MessagingTest.ids(ask(cb -> dan.client.getLiveChat(dan.client.getUserId(), true, cb))));
    }

    @Test
    public void unansweredRequestTimesOutAndServedChatIsTransferred() throws Exception {
        Party agent1 = agent("agent1");
        Party agent2 = agent("agent2");
        Party erin = customer(new Party(), "Erin");
        // One timeout for both offers: agent1's expires, agent2 answers within its own.
        backend.liveChats.setRouteTimeout(5000);
        Conversation chat = ask(cb -> erin.client.startLiveChat("Refund", cb));
        request(agent1, MilatroChange.Type.INSERT, chat);
        // agent1 never declines, so this DELETE comes from the timeout; only after it is agent2
        // offered the chat.
        request(agent1, MilatroChange.Type.DELETE, chat);
        request(agent2, MilatroChange.Type.INSERT, chat);
        Conversation first = ask(cb -> agent2.client.acceptChatRequest(chat.getId(), 1, cb));
        assertEquals(chat.getId(), first.getId());
        backend.liveChats.setRouteTimeout(60000);

        // transfer returns true when the backend hands the served chat to agent1, who then gets a
        // request of transfer type that names agent2 as the source.
        assertTrue(backend.liveChats.transfer(chat.getId(), "agent1"));
        request(agent1, MilatroChange.Type.INSERT, chat);
        List<ChatRequest> pending = ask(cb -> agent1.client.getChatRequests("agent1", cb));
        assertEquals(ChatRequest.REQUEST_TYPE_TRANSFER, pending.get(0).getRequestType());
        assertEquals("agent2", pending.get(0).getTransferFrom());
        assertEquals(ChatRequest.CHANNEL_TYPE_SUPPORT, pending.get(0).getChannelType());
        Conversation served = ask(cb -> agent1.client.acceptChatRequest(chat.getId(), 1, cb));
        assertEquals(sorted("agent1", erin.client.getUserId()), userIds(served));
    }

    @Test
    public void customAndTopicMessagesArrive() throws Exception {
        Party agent1 = agent("agent1");
        Party agent2 = agent("agent2");
        JSONObject json = new JSONObject().put("action", "typing");
        // A custom message goes to a user by id; the receiver gets the sender's id and the JSON as
        // it was sent.
        assertEquals("ok", status(s -> agent1.client.sendCustomMessage("agent2", json, s)));
        assertEquals("custom agent1 {\"action\":\"typing\"}", agent2.messages.poll(20, TimeUnit.SECONDS));
        // A recipient unknown to the server makes the status callback report error 3.
        assertEquals("error 3 Failed to send a custom message.", status(s -> agent1.client.sendCustomMessage("nobody", json, s)));

        backend.liveChats.publish("news", "agent1", Json.obj("text", "hello"));
        assertEquals("topic agent1 hello", agent2.messages.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void updatedNameIsWhatOthersRead() throws Exception {
        Party agent1 = agent("agent1");
        Party agent2 = agent("agent2");
        assertEquals("ok", status(s -> agent1.client.updateUser("Ann Agent", "ann@example.com", "https://example.com/ann.png", s)));
        assertEquals("ok", status(s -> agent1.client.changeAttribute("status", "busy", s)));
        // agent2 creates a conversation with agent1, so the server returns agent1's participant
        // record, whose name must be the one updateUser set.
        Conversation conv = ask(cb -> agent2.client.createConversation(new ArrayList<>(Collections.singletonList(new User("agent1"))), cb));
        for (User user : conv.getParticipants()) {
            if (user.getUserId().equals("agent1")) {
                assertEquals("Ann Agent", user.getName());
                return;
            }
        }
        // Reached only if no participant is agent1, since a match returns from the test.
        throw new AssertionError("agent1 is no participant");
    }
}
