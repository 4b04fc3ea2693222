/*
 * Routes each incoming packet to the handler registered for its request-type code. A static table,
 * built once when the class is initialized, maps each short code from ChatRequestType to one
 * handler instance. Lookups go by that code, and handle receives the client and the packet. The
 * handlers shown here either read the packet on the calling thread or wrap it in a Runnable for
 * the client's executor. Every instance is reused for all packets of its code, so a handler must
 * keep no per-packet state in fields.
 */
package app.events;

import com.milatro.MilatroClient;

import java.util.HashMap;
import java.util.Map;

import socket.packet.ChatRequestType;
import socket.packet.Packet;

/**
 * Base type of every handler in the table; a subclass supplies only handle.
 */
public abstract class CommandHandler {
    /**
     * Keys are boxed Short values, so a lookup must pass a short or a Short. An int code boxes to
     * Integer, and get then returns null even when the number matches. An unregistered code also
     * yields null, so a caller has to treat null as an unhandled type.
     */
    public static final Map<Short, CommandHandler> handlers = new HashMap<>();

    static {
        // Entries are added once, in this order. put replaces the value on an equal key, so if two
        // request types ever returned the same code, the later line would win and the earlier
        // handler would never be reached.
        handlers.put(ChatRequestType.PING.getCode(), new PingHandler());
        handlers.put(ChatRequestType.AUTHEN.getCode(), new ConnectHandler());
        handlers.put(ChatRequestType.CALL_START.getCode(), new CallCreateHandler());
        handlers.put(ChatRequestType.CALL_STATE_FROM_SERVER.getCode(), new CallSignalingHandler());
        handlers.put(ChatRequestType.CALL_SDP_CANDIDATE_FROM_SERVER.getCode(), new CallSignalHandler());
        // Request types come in pairs such as CALL_STOP and CALL_STOP_FROM_SERVER. Each side of a
        // pair is registered separately and routed to its own handler class, so each needs its own
        // entry here.
        handlers.put(ChatRequestType.CALL_STOP.getCode(), new CallStopResultHandler());
        handlers.put(ChatRequestType.CALL_STOP_FROM_SERVER.getCode(), new CallEndHandler());
        handlers.put(ChatRequestType.CALL_START_FROM_SERVER.getCode(), new IncomingCallHandler());
        handlers.put(ChatRequestType.CALL_DTMF.getCode(), new DtmfResponseHandler());
        handlers.put(ChatRequestType.CALL_INFO_FROM_SERVER.getCode(), new CallInfoHandler());
        handlers.put(ChatRequestType.MSG_FROM_OTHER_DEVICE.getCode(), new CallStateHandler());
        handlers.put(ChatRequestType.PUSH_DEVICE_TOKEN_REGISTER.getCode(), new PushRegisterHandler());
        handlers.put(ChatRequestType.PUSH_DEVICE_TOKEN_UNREGISTER.getCode(), new PushTokenUnregisterHandler());
        handlers.put(ChatRequestType.CALL_STATE.getCode(), new CallResponseHandler());
        handlers.put(ChatRequestType.CUSTOM_MESSAGE.getCode(), new CustomMessageResultHandler());
        handlers.put(ChatRequestType.CUSTOM_MESSAGE_FROM_SERVER.getCode(), new CustomMessageHandler());
        handlers.put(ChatRequestType.TRANSFER_CALL.getCode(), new CallCommandHandler());
        // SimpleStatusHandler is registered under four codes: CHANGE_ATTRIBUTE,
        // VIDEO_ROOM_SEND_MSG, CHAT_SET_ROLE and VIDEO_ROOM_CALL_STATE. Each registration is a
        // separate instance of the same class, so a change to that class affects all four replies.
        handlers.put(ChatRequestType.CHANGE_ATTRIBUTE.getCode(), new SimpleStatusHandler());
        handlers.put(ChatRequestType.SUBSCRIBE_FROM_SERVER.getCode(), new TopicMessageHandler());
        handlers.put(ChatRequestType.CALL_SDP_CANDIDATE.getCode(), new AckOnlyHandler());
        handlers.put(ChatRequestType.HOLD.getCode(), new HoldCallHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM.getCode(), new JoinRoomHandler());
        handlers.put(ChatRequestType.VIDEO_PUBLISH_TRACK.getCode(), new VideoPublishTrackHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER.getCode(), new SdpAnswerHandler());
        handlers.put(ChatRequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.getCode(), new IceCandidateHandler());
        handlers.put(ChatRequestType.VIDEO_LEFT_ROOM.getCode(), new RoomDisconnectHandler());
        handlers.put(ChatRequestType.VIDEO_SUBSCRIBE_TRACK.getCode(), new SubscribeVideoHandler());
        handlers.put(ChatRequestType.VIDEO_UNPUBLISH_TRACK.getCode(), new UnpublishTrackHandler());
        handlers.put(ChatRequestType.VIDEO_UNSUBSCRIBE_TRACK.getCode(), new UnsubscribeVideoHandler());
        // Video-room codes split the same way. The _FROM_SERVER entries for room joined, track
        // added, track removed and room left are separate from the join, publish, unpublish and
        // leave replies above them.
        handlers.put(ChatRequestType.VIDEO_ROOM_JOINED_FROM_SERVER.getCode(), new RoomJoinHandler());
        handlers.put(ChatRequestType.VIDEO_TRACK_ADDED_FROM_SERVER.getCode(), new PublishTrackHandler());
        handlers.put(ChatRequestType.VIDEO_TRACK_REMOVED_FROM_SERVER.getCode(), new VideoTrackRemovedHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_LEFT_FROM_SERVER.getCode(), new RoomParticipantLeaveHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_SEND_MSG.getCode(), new SimpleStatusHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_MSG_FROM_SERVER.getCode(), new RoomMessageHandler());
        handlers.put(ChatRequestType.CHAT_CREATE_CONVERSATION.getCode(), new CreateConversationHandler());
        handlers.put(ChatRequestType.CHAT_DELETE_CONVERSATION.getCode(), new DeleteConversationHandler());
        handlers.put(ChatRequestType.CHAT_CONVERSATION_LOAD.getCode(), new ListConversationsHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE.getCode(), new SendMessageHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_FROM_SERVER.getCode(), new MessageReceivedHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_LOAD.getCode(), new MessageHistoryHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_REPORT_FROM_SERVER.getCode(), new MessageStatusHandler());
        handlers.put(ChatRequestType.CHAT_MESSAGE_REPORT.getCode(), new MessageReportHandler());
        handlers.put(ChatRequestType.GET_USER_INFO.getCode(), new UserSyncHandler());
        handlers.put(ChatRequestType.GET_CONVERSATION.getCode(), new GetConversationInfoHandler());
        handlers.put(ChatRequestType.ADD_PARTICIPANTS.getCode(), new AddParticipantsHandler());
        handlers.put(ChatRequestType.REMOVE_PARTICIPANTS.getCode(), new ParticipantsRemovedHandler());
        handlers.put(ChatRequestType.DELETE_MESSAGES.getCode(), new DeleteMessagesHandler());
        handlers.put(ChatRequestType.UPDATE_CONVERSATION.getCode(), new ConversationUpdatedHandler());
        handlers.put(ChatRequestType.CHAT_BLOCK_USER.getCode(), new BlockResultHandler());
        handlers.put(ChatRequestType.CHAT_CONVERSATION_FOR_USERS.getCode(), new GetConversationsHandler());
        handlers.put(ChatRequestType.CHAT_UNREAD_CONVERSATION_COUNT.getCode(), new UnreadConversationCountHandler());
        handlers.put(ChatRequestType.CHAT_PIN_MESSAGE.getCode(), new MessagePinHandler());
        handlers.put(ChatRequestType.CHAT_PIN_MESSAGE_FROM_SERVER.getCode(), new PinMessageHandler());
        handlers.put(ChatRequestType.CHAT_EDIT_MESSAGE.getCode(), new MessageUpdateHandler());
        handlers.put(ChatRequestType.CHAT_EDIT_MESSAGE_FROM_SERVER.getCode(), new ChangeMessageHandler());
        handlers.put(ChatRequestType.CHAT_REVOKE_MESSAGE.getCode(), new RevokeMessagesHandler());
        handlers.put(ChatRequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER.getCode(), new MessagesDeletedHandler());
        handlers.put(ChatRequestType.CHAT_SET_ROLE.getCode(), new SimpleStatusHandler());
        handlers.put(ChatRequestType.GET_MESSAGES_INFO.getCode(), new GetMessagesHandler());
        handlers.put(ChatRequestType.CHAT_ROUTE_TO_AGENT.getCode(), new ConversationCreatedHandler());
        handlers.put(ChatRequestType.CHAT_AGENT_RESPONSE.getCode(), new AgentResponseHandler());
        handlers.put(ChatRequestType.END_CHAT.getCode(), new EndChatHandler());
        handlers.put(ChatRequestType.CHAT_USER_UPDATE_INFO.getCode(), new UserInfoUpdateHandler());
        handlers.put(ChatRequestType.TIMEOUT_ROUTE_TO_AGENT.getCode(), new ChatRequestDeleteHandler());
        // NoOpHandler is registered for both CHAT_TRANSFER and CHAT_TRANSFER_RESPONSE, while
        // CHAT_TRANSFER_FROM_SERVER goes to ChatRequestHandler. These entries keep those codes in
        // the table, so a lookup for them does not return null.
        handlers.put(ChatRequestType.CHAT_TRANSFER.getCode(), new NoOpHandler());
        handlers.put(ChatRequestType.CHAT_TRANSFER_FROM_SERVER.getCode(), new ChatRequestHandler());
        handlers.put(ChatRequestType.CHAT_TRANSFER_RESPONSE.getCode(), new NoOpHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_MAKE_CALL.getCode(), new CallCreatedHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_INVITE.getCode(), new RoomCallInviteHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.getCode(), new CallingStateHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_END_CALL_FROM_SERVER.getCode(), new RoomCallEndHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_INVITE_CANCEL.getCode(), new RoomCallInviteCancelHandler());
        handlers.put(ChatRequestType.VIDEO_ROOM_CALL_STATE.getCode(), new SimpleStatusHandler());
    }

    /**
     * Every handler shown here calls parseData on the packet before reading its fields. It then
     * either finishes on the calling thread or hands a task to client.getExecutor(). A
     * JSONException from a missing field is caught and printed inside, so handle itself declares
     * no checked exception.
     */
    public abstract void handle(MilatroClient client, Packet data);
}
