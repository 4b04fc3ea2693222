/*
 * Static entry points that create local media tracks, join a video room by queuing a join packet,
 * and release a room's tracks together with the shared WebRTC factory objects. publishLocalVideo
 * is the usual start for a call: it builds the local track, reports it, and joins the call's room
 * with a RoomConnectListener, which publishes and subscribes once connected. Each room is stored
 * in MilatroClient.roomsById under the request id that is also sent in its join packet.
 */
package com.milatro.video;

import android.content.Context;

import app.call.IceServerConfig;
import app.core.SdkState;
import app.video.webrtc.VideoFactoryWrapper;
import socket.packet.ChatRequestType;
import socket.packet.Packet;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MilatroVideo {

    public static  LinkedList<IceServerConfig> iceServers;

    /**
     * Options may be null; then the audio, video and screen flags keep the track's defaults and
     * create still receives null.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options) {
        MilatroVideoTrack videoTrack = new MilatroVideoTrack();
        videoTrack.setLocal(true);
        if (options != null) {
            videoTrack.setAudio(options.audioEnabled());
            videoTrack.setVideo(options.videoEnabled());
            videoTrack.setScreen(options.screenEnabled());
        }
        videoTrack.create(context, options);
        return videoTrack;
    }

    public static void release(MilatroRoom room) {
        if (room != null) {
            // Iterates over a copy of the map's values, and the map is cleared only after every
            // track was released.
            List<MilatroVideoTrack> videoTracks = new ArrayList<>(room.getVideoTrackMap().values());
            for (int i = 0; i < videoTracks.size(); i++) {
                MilatroVideoTrack track = videoTracks.get(i);
                track.release();
            }
            room.getVideoTrackMap().clear();

            // The shared peer connection factory and EGL context are disposed under the wrapper
            // instance's lock and their static fields are nulled; a null room releases nothing at
            // all.
            synchronized (VideoFactoryWrapper.getInstance(room.getClient().getContext())) {
                if (VideoFactoryWrapper.peerConnectionFactory != null) {
                    VideoFactoryWrapper.peerConnectionFactory.dispose();
                    VideoFactoryWrapper.peerConnectionFactory = null;
                }
                if (VideoFactoryWrapper.eglBase != null) {
                    VideoFactoryWrapper.eglBase.release();
                    VideoFactoryWrapper.eglBase = null;
                }
                VideoFactoryWrapper.encoderFactory = null;
                VideoFactoryWrapper.decoderFactory = null;
            }
        }
    }

    /**
     * The join is only queued here, so the returned room is still in CONNECTING state.
     */
    public static MilatroRoom connect(MilatroClient client, String token, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(listener);
        room.setState(MilatroRoom.State.CONNECTING);
        int requestId;
        synchronized (SdkState.lock) {
            // The request id is the incremented SdkState.startTime, taken under SdkState.lock so
            // concurrent joins get distinct ids; e.g. a startTime of 41 gives id 42.
            requestId = ++SdkState.startTime;
        }
        MilatroClient.roomsById.put(requestId, room);

        Packet packet = new Packet(ChatRequestType.VIDEO_ENDPOINT_JOIN_ROOM);
        packet.put("requestId", requestId);
        packet.put("roomToken", token);
        // Without signaling the packet is not sent, yet the room stays registered and CONNECTING.
        if (client.getSignaling() != null) {
            client.getSignaling().enqueue(packet);
        }
        return room;
    }

    /**
     * Audio is always requested, video only for video calls, and screen sharing never.
     */
    public static void publishLocalVideo(MilatroClient client, MilatroCall2 call) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(client.getContext(), options);
        call.setLocalTrack(track);
        MilatroCall2.MilatroCallListener listener = call.getCallListener();
        if (listener != null) {
            // onLocalStream fires after the local track is set on the call but before the room
            // join is queued.
            listener.onLocalStream(call);
        }
        call.setRoom(MilatroVideo.connect(client, call.getRoomToken(), new RoomConnectListener(client, track, listener, call)));
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED,
    }
}
