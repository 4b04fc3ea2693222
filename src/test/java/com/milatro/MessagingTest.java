/*
 * Exercises the messaging API end to end with two clients, alice and bob, each connected to a
 * local backend that every test starts afresh. Callback-style calls are turned into blocking ones:
 * Answer and Status queue whatever their callback receives, and ask and status wait for it, both
 * with a 20 second limit. Change events from each client pile up in a per-client queue, and
 * change() drains that queue until a matching event turns up, so unmatched events are lost and the
 * order of waits inside a test matters. Tests compare server lists, the local store and the exact
 * error strings, then tearDown disconnects both clients and stops the backend.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.chat.db.ChatDatabase;
import backend.Backend;
import backend.Tokens;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationOptions;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Conversations and messages between two clients, alice and bob, connected to the stand-in
 * backend, run through MilatroClient, Conversation and Message as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Started in setUp before either client connects, so connect always has a server to reach;
     * stopped last in tearDown.
     */
    private Backend backend;
    private MilatroClient alice;
    private MilatroClient bob;
    /**
     * Receives every change alice's client reports, in arrival order; change() and its wrappers
     * take events off it for good, so two waits for one event cannot both succeed.
     */
    private final BlockingQueue<MilatroChange> aliceChanges = new LinkedBlockingQueue<>();
    /**
     * bob's counterpart of aliceChanges, fed by the listener set in connect and consumed the same
     * way.
     */
    private final BlockingQueue<MilatroChange> bobChanges = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Runs before the backend and clients are made, so SdkRun holds nothing from an earlier
        // test when this one connects.
        SdkRun.reset();
        backend = SdkRun.backend(443);
        alice = connect("alice", aliceChanges);
        bob = connect("bob", bobChanges);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects both clients before the backend stops, so neither is still connected while
        // the server shuts down.
        for (MilatroClient client : Arrays.asList(alice, bob)) {
            SdkRun.disconnect(client);
        }
        backend.stop();
    }

    /**
     * Builds a client on the Robolectric application, routes its change events into the given
     * queue, then connects with a token issued for that user; the listener is set before
     * connecting so no event from the connection is missed.
     */
    private MilatroClient connect(String user, BlockingQueue<MilatroChange> changes) throws Exception {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.setChangeEventListenter(changes::add);
        SdkRun.connect(client, Tokens.issueValidFor(user, 3600), user + " connects");
        return client;
    }

    /** A callback that keeps its one answer. */
    static class Answer<T> extends CallbackListener<T> {
        /**
         * LinkedBlockingQueue lets the callback thread hand its answer to the waiting test thread;
         * a success value and a MilatroError go through the same queue.
         */
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        public void onSuccess(T result) {
            // LinkedBlockingQueue rejects null elements, so a null result is queued as the string
            // "null" and the waiter still gets an answer instead of timing out.
            answers.add(result == null ? "null" : result);
        }

        public void onError(MilatroError error) {
            answers.add(error);
        }

        Object next() throws InterruptedException {
            // poll returns null once 20 seconds pass with nothing queued, and the assertion below
            // then fails the test with "no answer".
            Object answer = answers.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }

        @SuppressWarnings("unchecked")
        T get() throws InterruptedException {
            Object answer = next();
            if (answer instanceof MilatroError) {
                throw new AssertionError("error " + ((MilatroError) answer).getCode() + " " + ((MilatroError) answer).getMessage());
            }
            return (T) answer;
        }

        /**
         * Demands an error and renders it as "error <code> <message>", the same format Status
         * uses, so one assertEquals covers code and text, e.g. "error -100 No conversation
         * found.".
         */
        String error() throws InterruptedException {
            Object answer = next();
            assertTrue("an error, not " + answer, answer instanceof MilatroError);
            return "error " + ((MilatroError) answer).getCode() + " " + ((MilatroError) answer).getMessage();
        }
    }

    /**
     * Makes a fresh Answer, hands it to the request as the callback, then blocks in get(), so a
     * callback call reads as a plain call that returns the result or fails the test.
     */
    static <T> T ask(Consumer<Answer<T>> request) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        return answer.get();
    }

    /** A status listener that keeps its answers ("ok", "error r message") and the upload progress. */
    static class Status extends StatusListener {
        /**
         * Holds "ok" or "error <code> <message>" strings, so tests compare whole outcomes with
         * assertEquals.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        /**
         * Every percent reported during an upload, in order; a photo test only checks that some
         * were reported.
         */
        final List<Integer> progress = new ArrayList<>();

        public void onSuccess() {
            answers.add("ok");
        }

        public void onError(MilatroError error) {
            answers.add("error " + error.getCode() + " " + error.getMessage());
        }

        public void onProgress(int percent) {
            progress.add(percent);
        }

        /**
         * Waits up to 20 seconds in 20 ms polls, idling the Robolectric main looper after each
         * empty poll; without the idling, work posted to the main looper would never run and no
         * answer would come.
         */
        String next() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            String answer;
            // Uploads end on the main looper.
            while ((answer = answers.poll(20, TimeUnit.MILLISECONDS)) == null) {
                assertTrue("no answer", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
            }
            return answer;
        }
    }

    /** Waits for the change (of any type when type is null) of the given kind whose object passes the test. */
    @SuppressWarnings("unchecked")
    static <T> T change(BlockingQueue<MilatroChange> changes, MilatroChange.Type type, Class<T> kind, Predicate<T> test)
            throws InterruptedException {
        // Takes events one by one and discards any that miss the type, class or predicate; it
        // returns the first match or fails once a 20 second poll comes back empty.
        while (true) {
            MilatroChange change = changes.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + type + " of " + kind.getSimpleName(), change);
            // A null type matches INSERT, UPDATE and DELETE alike; isInstance is checked before
            // the cast so the predicate never sees an object of the wrong class.
            if ((type == null || change.getChangeType() == type) && kind.isInstance(change.getObject()) && test.test((T) change.getObject())) {
                return (T) change.getObject();
            }
        }
    }

    /**
     * Keeps the order the server or store returned, unlike texts and userIds, so tests can assert
     * how conversations are ordered.
     */
    static List<String> ids(List<Conversation> conversations) {
        List<String> ids = new ArrayList<>();
        for (Conversation c : conversations) {
            ids.add(c.getId());
        }
        return ids;
    }

    /** The texts of the messages but the creation notice, sorted. */
    static List<String> texts(List<Message> messages) {
        List<String> texts = new ArrayList<>();
        for (Message m : messages) {
            // Drops TYPE_CREATE_CONVERSATION notices, which every new conversation has, so a new
            // conversation's history compares equal to an empty list.
            if (m.getType() != Message.TYPE_CREATE_CONVERSATION) {
                texts.add(m.getText());
            }
        }
        // Natural String order puts capitals first, e.g. "Photo" sorts before "hello bob", so
        // results match whatever order messages arrive in.
        texts.sort(null);
        return texts;
    }

    private Conversation create(MilatroClient client, String name, boolean group, boolean distinct, String... users)
            throws InterruptedException {
        // Name, group and distinct flags go to the server unchanged; the participant list holds
        // only the users passed, and the creator is never added here.
        ConversationOptions options = new ConversationOptions();
        options.setName(name);
        options.setGroup(group);
        options.setDistinct(distinct);
        List<User> participants = new ArrayList<>();
        for (String user : users) {
            participants.add(new User(user));
        }
        return ask(cb -> client.createConversation(participants, options, cb));
    }

    /**
     * Returns the very object it sent once the status says "ok", so fields the send fills in, such
     * as the uploaded file URL, can be read from it.
     */
    private Message send(Conversation conversation, MilatroClient client, Message message) throws InterruptedException {
        Status status = new Status();
        conversation.sendMessage(client, message, status);
        assertEquals("ok", status.next());
        return message;
    }

    @Test
    public void createsConversationsAndFindsThemAgain() throws Exception {
        // A distinct one-to-one conversation with an empty name; the same pair asking again later
        // gets this conversation back.
        Conversation one = create(alice, "", false, true, "bob");
        String id = one.getId();
        assertNotNull(id);
        // The creator appears among the participants though create passed only "bob".
        assertEquals(Arrays.asList("alice", "bob"), userIds(one));
        // getConversation and getConversationFromServer both return this id; the server copy also
        // carries both members.
        assertEquals(id, ask((Answer<Conversation> cb) -> alice.getConversation(id, cb)).getId());
        Conversation fromServer = ask(cb -> alice.getConversationFromServer(id, cb));
        assertEquals(id, fromServer.getId());
        assertEquals(Arrays.asList("alice", "bob"), userIds(fromServer));
        // The one-to-one conversation can be looked up from either side by the other user's id.
        assertEquals(id, ask((Answer<Conversation> cb) -> alice.getConversationByUserId("bob", cb)).getId());
        assertEquals(id, ask((Answer<Conversation> cb) -> bob.getConversationByUserId("alice", cb)).getId());

        Conversation group = create(alice, "Team", true, false, "bob", "carol");
        assertTrue(group.isGroup());
        assertEquals("Team", group.getName());
        String groupId = group.getId();
        // Newest first: the group, made later, precedes the one-to-one conversation in both
        // clients' lists.
        assertEquals(Arrays.asList(groupId, id), ids(ask(cb -> alice.getLastConversations(10, cb))));
        assertEquals(Arrays.asList(groupId, id), ids(ask(cb -> bob.getLastConversations(10, cb))));
        // After the one-to-one conversation's update time only the group remains, and before the
        // group's update time only the one-to-one conversation, so each bound excludes the
        // conversation at the bound itself.
        assertEquals(Arrays.asList(groupId), ids(ask(cb -> alice.getConversationsAfter(fromServer.getUpdateAt(), 10, cb))));
        assertEquals(Arrays.asList(id), ids(ask(cb -> alice.getConversationsBefore(group.getUpdateAt(), 10, cb))));

        // Creation notices are no unread messages; a message is.
        assertEquals(Integer.valueOf(0), ask((Answer<Integer> cb) -> bob.getTotalUnread(cb)));
        send(group, alice, new Message("hello team"));
        // One unread message for bob after alice's send, counted from zero since the creation
        // notices count for nothing.
        assertEquals(Integer.valueOf(1), ask((Answer<Integer> cb) -> bob.getTotalUnread(cb)));
        assertEquals(Arrays.asList(groupId), ids(ask(cb -> bob.getLastUnreadConversations(10, cb))));
        assertEquals(Arrays.asList(groupId), ids(ask(cb -> bob.getUnreadConversationsAfter(fromServer.getUpdateAt(), 10, cb))));
        // The unread group is the only unread one and sits at the bound, so nothing is unread
        // before it; alice, the sender, has no unread conversations.
        assertTrue(ids(ask(cb -> bob.getUnreadConversationsBefore(group.getUpdateAt(), 10, cb))).isEmpty());
        assertTrue(ids(ask(cb -> alice.getLastUnreadConversations(10, cb))).isEmpty());
    }

    /**
     * Sorted copy of the member ids, so assertions hold whatever order the server returns members
     * in.
     */
    static List<String> userIds(Conversation conversation) {
        List<String> ids = new ArrayList<>();
        for (User user : conversation.getParticipants()) {
            ids.add(user.getUserId());
        }
        ids.sort(null);
        return ids;
    }

    @Test
    public void sendsAndReceivesTextAndPhoto() throws Exception {
        Conversation conv = create(alice, "", false, true, "bob");
        String id = conv.getId();
        send(conv, alice, new Message("hello bob"));
        // The TEXT predicate skips the INSERT of the creation notice, which comes through the same
        // queue.
        Message got = change(bobChanges, MilatroChange.Type.INSERT, Message.class, m -> m.getType() == Message.TYPE_TEXT);
        assertEquals("hello bob", got.getText());
        assertEquals("alice", got.getSenderId());
        assertEquals(id, got.getConversationId());
        // Waits for any kind of conversation change whose preview text is the new message, as
        // bob's client may insert or update that conversation.
        Conversation bobConv = change(bobChanges, null, Conversation.class, c -> "hello bob".equals(c.getText()));
        assertEquals(id, bobConv.getId());
        assertEquals("hello bob", bobConv.getText());
        // The conversation's last message sequence points at the message bob just received.
        assertEquals(got.getSequence(), bobConv.getLastMessageSeq());

        File file = File.createTempFile("photo", ".jpg");
        // A 40 by 20 pixel bitmap written as a JPEG makes a real image file to upload; the
        // width-to-height ratio is checked further on.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Message photo = new Message(Message.TYPE_PHOTO);
        photo.setFilePath(file.getPath());
        Status status = new Status();
        conv.sendMessage(alice, photo, status);
        assertEquals("ok", status.next());
        // The upload reported some progress before the status said "ok".
        assertFalse("upload progress", status.progress.isEmpty());
        Message gotPhoto = change(bobChanges, MilatroChange.Type.INSERT, Message.class, m -> m.getType() == Message.TYPE_PHOTO);
        // The backend holds both the file and a thumbnail under the URLs the received message
        // carries.
        assertNotNull(backend.conversations.uploaded(gotPhoto.getFileUrl()));
        assertNotNull(backend.conversations.uploaded(gotPhoto.getThumbnailUrl()));
        assertEquals(photo.getFileUrl(), gotPhoto.getFileUrl());
        // 40 pixels wide over 20 high gives 2.0, within 0.01.
        assertEquals(2.0, gotPhoto.getImageRatio(), 0.01);
        // The conversation UPDATE whose last message type is photo; its sequence matches the
        // received photo.
        Conversation updated = change(bobChanges, MilatroChange.Type.UPDATE, Conversation.class,
                c -> c.getLastMsgType() == Message.TYPE_PHOTO);
        assertEquals(gotPhoto.getSequence(), updated.getLastMessageSeq());

        List<String> all = Arrays.asList("Photo", "hello bob");
        List<Message> last = ask(cb -> bobConv.getLastMessages(bob, 10, cb));
        assertEquals(all, texts(last));
        // After the text's sequence only the photo remains, and before the photo's sequence only
        // the text, so each bound excludes the message at the bound.
        assertEquals(Arrays.asList("Photo"), texts(ask(cb -> bobConv.getMessagesAfter(bob, got.getSequence(), 10, cb))));
        assertEquals(Arrays.asList("hello bob"), texts(ask(cb -> bobConv.getMessagesBefore(bob, gotPhoto.getSequence(), 10, cb))));
        // Fetching by the two message ids returns both; texts sorts them, so the order of the id
        // array is not tested.
        assertEquals(Arrays.asList("Photo", "hello bob"),
                texts(ask(cb -> bobConv.getMessages(bob, new String[] {got.getId(), gotPhoto.getId()}, cb))));
        // alice's local history holds the same two messages bob fetched from the server.
        assertEquals(Arrays.asList("Photo", "hello bob"), texts(ask(cb -> conv.getLocalMessages(alice, 10, cb))));

        // A video sent by its URL has no thumbnail, which a loaded history entry needs: the caller hears of it.
        Message video = new Message(Message.TYPE_VIDEO);
        // The video gets a URL and no local path, so there is no file to upload, and the send
        // itself succeeds.
        video.setFileUrl("https://files.example/clip.mp4");
        send(conv, alice, video);
        // An anonymous Answer's initializer block passes the Answer itself as the callback, and
        // error() then waits for the failure.
        assertEquals("error -1 Failed to load messages", new Answer<List<Message>>() { { conv.getLastMessages(alice, 10, this); } }.error());
    }

    @Test
    public void failedUploadIsReportedAndNotSent() throws Exception {
        Conversation conv = create(alice, "", false, true, "bob");
        File gone = File.createTempFile("report", ".pdf");
        // Deleting the fresh temp file leaves a path that names no file, which makes the upload
        // fail.
        gone.delete();
        Message file = new Message(Message.TYPE_FILE);
        file.setFilePath(gone.getPath());
        assertEquals("error -1 Failed to upload the file.", status(s -> conv.sendMessage(alice, file, s)));
        // A video with no frame to take gives no thumbnail to upload.
        File notVideo = File.createTempFile("clip", ".mp4");
        Message video = new Message(Message.TYPE_VIDEO);
        video.setFilePath(notVideo.getPath());
        assertEquals("error -1 Failed to upload the file.", status(s -> conv.sendMessage(alice, video, s)));
        // Neither failed upload left a message in the history, creation notice aside.
        assertTrue(texts(ask(cb -> conv.getLastMessages(alice, 10, cb))).isEmpty());
    }

    /** The text message that the given client's store holds once the server has taken it. */
    private static Message sent(BlockingQueue<MilatroChange> changes, String text) throws InterruptedException {
        // The UPDATE with a non-null id is the message after the server has taken it, so the
        // returned object's id can be used in later calls.
        return change(changes, MilatroChange.Type.UPDATE, Message.class, m -> text.equals(m.getText()) && m.getId() != null);
    }

    /**
     * The INSERT that the receiving client reports for a new message with this text.
     */
    private static Message received(BlockingQueue<MilatroChange> changes, String text) throws InterruptedException {
        return change(changes, MilatroChange.Type.INSERT, Message.class, m -> text.equals(m.getText()));
    }

    /**
     * The status counterpart of ask: makes a Status, passes it to the request and returns its
     * first answer string.
     */
    private static String status(Consumer<Status> request) throws InterruptedException {
        Status status = new Status();
        request.accept(status);
        return status.next();
    }

    @Test
    public void readReceiptReachesTheSender() throws Exception {
        Conversation conv = create(alice, "", false, true, "bob");
        send(conv, alice, new Message("read me"));
        // Waits on alice's and bob's queues separately, since both clients report their own side
        // of the same message.
        Message mine = sent(aliceChanges, "read me");
        Message got = received(bobChanges, "read me");
        assertEquals(Integer.valueOf(1), ask((Answer<Integer> cb) -> bob.getTotalUnread(cb)));
        // bob marks his copy as read; alice's client then receives an UPDATE for her copy with
        // state READ and the same id.
        assertEquals("ok", status(s -> got.markAsRead(bob, s)));
        Message read = change(aliceChanges, MilatroChange.Type.UPDATE, Message.class, m -> m.getState() == Message.State.READ);
        assertEquals(mine.getId(), read.getId());
        List<Message> local = ask(cb -> conv.getLocalMessages(alice, 10, cb));
        // The last local message, the one just read, is stored as READ, and bob's unread count
        // falls back to zero.
        assertEquals(Message.State.READ, local.get(local.size() - 1).getState());
        assertEquals(Integer.valueOf(0), ask((Answer<Integer> cb) -> bob.getTotalUnread(cb)));
    }

    @Test
    public void messageChangesReachBothSides() throws Exception {
        Conversation conv = create(alice, "", false, true, "bob");
        String id = conv.getId();
        // Both sends finish before any wait, so each queue already holds both messages' events in
        // the order they were sent.
        send(conv, alice, new Message("first"));
        send(conv, alice, new Message("second"));
        Message first = sent(aliceChanges, "first");
        Message second = sent(aliceChanges, "second");
        Message bobFirst = received(bobChanges, "first");
        received(bobChanges, "second");
        // bob's client stores the conversation when its own fetch answers, after the message
        // events; a pin notice before that finds no conversation to change.
        change(bobChanges, null, Conversation.class, c -> "second".equals(c.getText()));

        // Edits reach both clients as UPDATEs carrying the new text and the same id.
        assertEquals("ok", status(s -> first.edit(alice, "first, edited", s)));
        assertEquals(first.getId(), change(aliceChanges, MilatroChange.Type.UPDATE, Message.class,
                m -> "first, edited".equals(m.getText())).getId());
        assertEquals(first.getId(), change(bobChanges, MilatroChange.Type.UPDATE, Message.class,
                m -> "first, edited".equals(m.getText())).getId());
        // bob's attempt on alice's message fails with code 4.
        assertEquals("error 4 Only the sender edits a message.", status(s -> bobFirst.edit(bob, "not mine", s)));

        // A pin changes the conversation, not the message: both clients see a conversation UPDATE
        // with this pinned id, and the server agrees.
        assertEquals("ok", status(s -> second.pinOrUnpin(alice, true, s)));
        change(aliceChanges, MilatroChange.Type.UPDATE, Conversation.class, c -> second.getId().equals(c.getPinnedMsgId()));
        change(bobChanges, MilatroChange.Type.UPDATE, Conversation.class, c -> second.getId().equals(c.getPinnedMsgId()));
        assertEquals(second.getId(), ask((Answer<Conversation> cb) -> bob.getConversationFromServer(id, cb)).getPinnedMsgId());

        // revokeMessages answers with the JSONArray of revoked ids; comparing toString() checks
        // the one id and nothing more.
        assertEquals(new JSONArray().put(second.getId()).toString(),
                ask((Answer<JSONArray> cb) -> alice.revokeMessages(id, new JSONArray().put(second.getId()), true, cb)).toString());
        // bob's client reports the revoked message as a DELETE.
        assertEquals(second.getId(), change(bobChanges, MilatroChange.Type.DELETE, Message.class, m -> true).getId());
        assertEquals(Arrays.asList("first, edited"), texts(ask(cb -> conv.getLocalMessages(alice, 10, cb))));
        // Revoked messages come back, marked deleted, when asked for.
        List<String> deleted = new ArrayList<>();
        // This overload returns revoked messages as well; the loop keeps only those flagged
        // deleted, which must be exactly the revoked one.
        for (Message m : ask((Answer<List<Message>> cb) -> conv.getLastMessages(alice, 10, true, true, false, cb))) {
            if (m.isDeleted()) {
                deleted.add(m.getId());
            }
        }
        assertEquals(Arrays.asList(second.getId()), deleted);
        Conversation bobConv = ask(cb -> bob.getConversation(id, cb));
        // bob's store and the server history he fetches both keep only the edited message.
        assertEquals(Arrays.asList("first, edited"), texts(ask(cb -> bobConv.getLocalMessages(bob, 10, cb))));
        assertEquals(Arrays.asList("first, edited"), texts(ask(cb -> bobConv.getLastMessages(bob, 10, cb))));

        // bob's deletion empties his local and fetched history, while alice's server history still
        // holds the message.
        assertEquals("ok", status(s -> bobConv.deleteMessages(bob, Arrays.asList(bobFirst), s)));
        assertTrue(texts(ask(cb -> bobConv.getLocalMessages(bob, 10, cb))).isEmpty());
        assertTrue(texts(ask(cb -> bobConv.getLastMessages(bob, 10, cb))).isEmpty());
        assertEquals(Arrays.asList("first, edited"), texts(ask(cb -> conv.getLastMessages(alice, 10, cb))));
        // An unknown id fails the whole call with code 3 and names the id.
        assertEquals("error 3 Message not found: nothing", status(s -> bob.deleteMessages(id, new JSONArray().put("nothing"), s)));
    }

    @Test
    public void managesAGroup() throws Exception {
        Conversation group = create(alice, "Team", true, false, "bob");
        String id = group.getId();
        // Sets a new name and avatar; alice's client reports the rename, and bob reads it from the
        // server.
        assertEquals("ok", status(s -> group.updateConversation(alice, "Team 2", "https://images.example/team.png", s)));
        change(aliceChanges, MilatroChange.Type.UPDATE, Conversation.class, c -> "Team 2".equals(c.getName()));
        // The update is stored too: the created conversation knows its row.
        assertEquals("Team 2", ask((Answer<List<Conversation>> cb) -> alice.getLocalConversations("alice", cb)).get(0).getName());
        Conversation bobGroup = ask(cb -> bob.getConversationFromServer(id, cb));
        assertEquals("Team 2", bobGroup.getName());
        // A new avatar alone keeps the name, here as on the server.
        assertEquals("ok", status(s -> group.updateConversation(alice, null, "https://images.example/team2.png", s)));
        assertEquals("Team 2", group.getName());

        // addParticipants answers with the users it added, here carol alone.
        List<User> added = ask(cb -> group.addParticipants(alice, new ArrayList<>(Arrays.asList(new User("carol"))), cb));
        assertEquals("carol", added.get(0).getUserId());
        // As a plain member bob cannot remove carol, fails with code 4; once alice makes him admin
        // the same call succeeds and returns carol.
        assertEquals("error 4 Only an admin removes other participants.",
                new Answer<List<User>>() { { bobGroup.removeParticipants(bob, Arrays.asList(new User("carol")), this); } }.error());
        assertEquals("ok", status(s -> group.setAsAdmin(alice, "bob", s)));
        List<User> removed = ask(cb -> bobGroup.removeParticipants(bob, Arrays.asList(new User("carol")), cb));
        assertEquals("carol", removed.get(0).getUserId());
        // Demoted again, bob fails with code 4 when setting a role, even his own; carol gone
        // leaves alice and bob on the server.
        assertEquals("ok", status(s -> group.setAsMember(alice, "bob", s)));
        assertEquals("error 4 Only an admin sets roles.", status(s -> bobGroup.setAsAdmin(bob, "bob", s)));
        assertEquals(Arrays.asList("alice", "bob"), userIds(ask(cb -> alice.getConversationFromServer(id, cb))));

        // bob leaves and keeps himself from being added again; a pin of his then fails.
        Message notice = ask((Answer<List<Message>> cb) -> bobGroup.getLastMessages(bob, 10, cb)).get(0);
        // Removing himself returns bob as the one removed user; preventAddingToGroup then makes
        // alice's re-add return an empty list.
        assertEquals("bob", ask((Answer<List<User>> cb) -> bobGroup.removeParticipants(bob, Arrays.asList(new User("bob")), cb)).get(0).getUserId());
        assertEquals("ok", status(s -> bob.preventAddingToGroup(id, s)));
        assertTrue(ask((Answer<List<User>> cb) -> group.addParticipants(alice, new ArrayList<>(Arrays.asList(new User("bob"))), cb)).isEmpty());
        // After leaving, bob can no longer read the group from the server, and pinning the message
        // taken before he left fails with code 3.
        assertEquals("error 3 Fail to get the conversation info.", new Answer<Conversation>() { { bob.getConversationFromServer(id, this); } }.error());
        assertEquals("error 3 Conversation not found.", status(s -> notice.pinOrUnpin(bob, true, s)));

        // Deleting the group removes alice's row from the local database, yet the server still
        // lists the group for her.
        assertEquals("ok", status(s -> group.delete(alice, s)));
        assertNull(ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getConversation(id, "alice"));
        assertEquals(Arrays.asList(id), ids(ask(cb -> alice.getLastConversations(10, cb))));
    }

    @Test
    public void deletesAndBlocksOneToOne() throws Exception {
        Conversation conv = create(alice, "", false, true, "bob");
        String id = conv.getId();
        // Stored by bob's own fetch, which must not land after his clearDb below.
        change(bobChanges, MilatroChange.Type.INSERT, Conversation.class, c -> id.equals(c.getId()));
        // Creating the distinct pair again returns the same conversation id.
        assertEquals(id, create(alice, "", false, true, "bob").getId());
        // Once bob blocks alice, her send fails with code 5.
        assertEquals("ok", status(s -> bob.blockUser("alice", s)));
        assertEquals("error 5 Failed to send a message", status(s -> conv.sendMessage(alice, new Message("blocked"), s)));

        // alice deletes only her side: her client reports the DELETE and her list is empty, while
        // bob's server list still has the conversation.
        assertEquals("ok", status(s -> conv.delete(alice, s)));
        assertEquals(id, change(aliceChanges, MilatroChange.Type.DELETE, Conversation.class, c -> true).getId());
        assertTrue(ids(ask(cb -> alice.getLastConversations(10, cb))).isEmpty());
        assertEquals(Arrays.asList(id), ids(ask(cb -> bob.getLastConversations(10, cb))));

        // The cast to List<?> only makes size() callable on the inferred result; bob has one
        // stored conversation before clearDb and none after.
        assertEquals(1, ((List<?>) ask((Answer<List<Conversation>> cb) -> bob.getLocalConversations("bob", cb))).size());
        bob.clearDb();
        assertTrue(ask((Answer<List<Conversation>> cb) -> bob.getLocalConversations("bob", cb)).isEmpty());
    }

    @Test
    public void localStoreGivesEachColumnItsField() throws Exception {
        User bobUser = new User("bob");
        bobUser.setName("Bob");
        bobUser.setAvatarUrl("https://images.example/bob.png");
        ConversationOptions options = new ConversationOptions();
        options.setName("Pair");
        options.setGroup(true);
        options.setDistinct(true);
        // alice and bob share this device's store, which holds one member list per conversation:
        // bob's client stores the new conversation's members only after alice's has stored them.
        CountDownLatch aliceStored = new CountDownLatch(1);
        // The task occupies one of bob's executor threads until the latch opens or 20 seconds
        // pass, holding back bob's work behind it while alice stores the conversation.
        bob.getExecutor().submit(() -> aliceStored.await(20, TimeUnit.SECONDS));
        Conversation conv = ask(cb -> alice.createConversation(new ArrayList<>(Arrays.asList(bobUser)), options, cb));
        // Opens the latch only after alice's create callback has answered, so alice's client
        // stores first.
        aliceStored.countDown();
        send(conv, alice, new Message("stored"));
        Message stored0 = sent(aliceChanges, "stored");
        // Pins the message once it has its server id; waiting for alice's conversation UPDATE
        // makes the local row carry the pin before it is read.
        assertEquals("ok", status(st -> stored0.pinOrUnpin(alice, true, st)));
        change(aliceChanges, MilatroChange.Type.UPDATE, Conversation.class, x -> stored0.getId().equals(x.getPinnedMsgId()));
        // Server copy, read for the fields compared against the local row below: last message id,
        // creation time and last message.
        Conversation server = ask(cb -> alice.getConversationFromServer(conv.getId(), cb));
        List<Conversation> local = ask(cb -> alice.getLocalConversations("alice", cb));
        assertEquals(1, local.size());
        Conversation c = local.get(0);
        assertEquals(conv.getId(), c.getId());
        assertEquals(conv.getLocalId(), c.getLocalId());
        assertEquals("Pair", c.getName());
        assertTrue(c.isGroup());
        assertTrue(c.isDistinct());
        assertEquals("alice", c.getClientId());
        // The row read straight from ChatDatabase gives the expected values for fields set only on
        // this device, such as update time, unread count and received sequence.
        Conversation stored = ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getConversation(conv.getId(), "alice");
        assertEquals(stored.getUpdateAt(), c.getUpdateAt());
        assertEquals("stored", c.getText());
        assertEquals("alice", c.getLastMsgSender());
        assertEquals(Message.TYPE_TEXT, c.getLastMsgType());
        assertEquals("alice", c.getCreator());
        assertEquals(stored.getLastTimeNewMsg(), c.getLastTimeNewMsg());
        // The creation notice and "stored" make two messages, so the last sequence is 2.
        assertEquals(2, c.getLastMessageSeq());
        assertEquals(server.getLastMsgId(), c.getLastMsgId());
        assertEquals(server.getCreateAt(), c.getCreateAt());
        assertEquals(server.getLastMsg(), c.getLastMsg());
        assertEquals(stored0.getId(), c.getPinnedMsgId());
        assertEquals(stored.getLastMsgState(), c.getLastMsgState());
        assertEquals(stored.getTotalUnread(), c.getTotalUnread());
        assertEquals(stored.getLastMsgSeqReceived(), c.getLastMsgSeqReceived());
        assertEquals(Arrays.asList("alice", "bob"), userIds(c));
        // Index 1 assumes the stored member list puts bob second; his name and avatar must come
        // back as given at creation.
        User member = c.getParticipants().get(1);
        assertEquals("Bob", member.getName());
        assertEquals("https://images.example/bob.png", member.getAvatarUrl());

        // No conversation with carol exists, and the lookup fails with code -100.
        assertEquals("error -100 No conversation found.", new Answer<Conversation>() { { alice.getConversationByUserId("carol", this); } }.error());
        // The server's only conversation of the two is this group, which is no one-to-one conversation.
        assertEquals("error -100 No conversation found.", new Answer<Conversation>() { { alice.getConversationByUserId("bob", this); } }.error());
    }
}
