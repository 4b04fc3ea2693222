/*
 * Handles a locally created offer or answer on the client's executor. When a quality value is set,
 * it first inserts b=AS bandwidth lines after the audio and/or video media headers. It then stores
 * the description in peer.localDescription and sets it as the local description. Failures and the
 * set callback are not handled here; SdpSetObserver receives the set result.
 */
package app.call;

import com.milatro.call.MilatroCall;

import app.chat.util.ChatUtils;

import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class LocalSdpObserver implements SdpObserver
{
    /**
     * Passed on to SdpSetObserver to say whether this description is an offer.
     */
    public boolean isOffer;
    public MilatroCall call;

    public LocalSdpObserver(boolean isOffer, MilatroCall call)
    {
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription)
    {
        // The work moves off the WebRTC callback onto the same executor CallPeer uses.
        ScheduledExecutorService executorService = call.getClient().getExecutor();
        Runnable command = new Runnable() {
            @Override
            public void run()
            {
                // The peer is looked up when the task runs; if the call has none by then, the
                // description is dropped without being set.
                CallPeer peer = call.getPeerConnection();
                SessionDescription description = sessionDescription;
                if (peer != null) {
                    // Writes b=AS bandwidth lines into the audio and video media sections
                    if (call.getVideoQuality() > 0 || call.getNetworkQuality() > 0) {
                        SessionDescription.Type type = sessionDescription.type;
                        String sdp = sessionDescription.description;
                        // In SDP, b=AS values are in kilobits per second.
                        int videoQuality = call.getVideoQuality();
                        int networkQuality = call.getNetworkQuality();
                        // newSdp accumulates the rewritten SDP. If sdp is null, it stays empty and
                        // the description ends up empty.
                        String newSdp = "";
                        if (sdp != null) {
                            // Java's split drops the empty string after a final CRLF.
                            String[] sdpLines = sdp.split("\r\n");
                            int audioIndex = -1;
                            int videoIndex = -1;

                            int i = 0;
                            while (i < sdpLines.length) {
                                String line = sdpLines[i];
                                // The audio limit is videoQuality (getVideoQuality()), despite
                                // its name. The scan stops early when no video limit is needed.
                                if (videoQuality > 0 && line.startsWith("m=audio")) {
                                    // The insertion point is the line after the m= line plus any
                                    // i= and c= lines that follow it, since b= comes after those.
                                    // For example, m=audio at 3, c= at 4 and a= at 5 give
                                    // audioIndex 5. If i= and c= run to the end, the point stays
                                    // at i+1, which can equal the line count.
                                    int j = i + 1;
                                    if (j < sdpLines.length) {
                                        int k = j;
                                        while (k < sdpLines.length) {
                                            if (sdpLines[k].startsWith("i=") || sdpLines[k].startsWith("c=")) {
                                                k++;
                                            } else {
                                                break;
                                            }
                                        }
                                        if (k < sdpLines.length) {
                                            j = k;
                                        }
                                    }
                                    audioIndex = j;
                                    if (networkQuality == 0) {
                                        break;
                                    }
                                }
                                // With both limits set, scanning runs to the end, so when there
                                // are several sections of a kind the last one's position is kept.
                                if (networkQuality > 0 && line.startsWith("m=video")) {
                                    int j = i + 1;
                                    if (j < sdpLines.length) {
                                        int k = j;
                                        while (k < sdpLines.length) {
                                            if (sdpLines[k].startsWith("i=") || sdpLines[k].startsWith("c=")) {
                                                k++;
                                            } else {
                                                break;
                                            }
                                        }
                                        if (k < sdpLines.length) {
                                            j = k;
                                        }
                                    }
                                    videoIndex = j;
                                    if (videoQuality != 0) {
                                        i++;
                                        continue;
                                    }
                                    break;
                                }
                                i++;
                            }
                            // With both sections present, the indexes are swapped when video comes
                            // first, so audioIndex holds the earlier position and lines are copied
                            // in order. audioFirst records whether audio came first.
                            if (audioIndex > 0 && videoIndex > 0) {
                                boolean audioFirst;
                                if (audioIndex > videoIndex) {
                                    audioFirst = false;
                                } else {
                                    audioFirst = true;
                                }
                                if (!audioFirst) {
                                    int temp = audioIndex;
                                    audioIndex = videoIndex;
                                    videoIndex = temp;
                                }

                                // Copies every line before the earlier insertion point.
                                for (i = 0; i < audioIndex; i++) {
                                    newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(newSdp), sdpLines[i], "\r\n");
                                }

                                if (audioIndex < sdpLines.length) {
                                    // An existing b=AS: line at the point is skipped, so the new
                                    // limit replaces it rather than adding a second one.
                                    if (sdpLines[audioIndex].startsWith("b=AS:")) {
                                        audioIndex = audioIndex + 1;
                                    }

                                    StringBuilder limitBuilder = ChatUtils.newStringBuilder(newSdp).append("b=AS:");
                                    // After a swap the positions are exchanged, so this picks the
                                    // audio limit when audio came first and the video limit
                                    // otherwise.
                                    if (audioFirst) {
                                        limitBuilder.append(videoQuality);
                                    } else {
                                        limitBuilder.append(networkQuality);
                                    }

                                    newSdp = limitBuilder.append("\r\n").toString();
                                    // Copies the lines between the two insertion points.
                                    for (i = audioIndex; i < videoIndex; i++) {
                                        newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(newSdp), sdpLines[i], "\r\n");
                                    }

                                    if (videoIndex < sdpLines.length) {
                                        if (sdpLines[videoIndex].startsWith("b=AS:")) {
                                            videoIndex = videoIndex + 1;
                                        }

                                        if (audioFirst) {
                                            newSdp += "b=AS:" + networkQuality + "\r\n";
                                        } else {
                                            newSdp += "b=AS:" + videoQuality + "\r\n";
                                        }

                                        // The last line is copied apart from the rest, with its
                                        // CRLF, which the split dropped.
                                        for (i = videoIndex; i < sdpLines.length - 1; i++) {
                                            newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(newSdp), sdpLines[i], "\r\n");
                                        }

                                        newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(newSdp), sdpLines[sdpLines.length - 1], "\r\n");
                                    } else if (audioFirst) {
                                        newSdp += "b=AS:" + networkQuality + "\r\n";
                                    } else {
                                        newSdp += "b=AS:" + videoQuality + "\r\n";
                                    }
                                } else if (audioFirst) {
                                    newSdp += "b=AS:" + videoQuality + "\r\n";
                                } else {
                                    newSdp += "b=AS:" + networkQuality + "\r\n";
                                }
                            } else {
                                // With only one section found, each branch rebuilds newSdp from the
                                // start. If both were somehow set, the text would be copied twice,
                                // but this branch is reached only when at most one is above 0.
                                if (audioIndex > 0) {
                                    for (i = 0; i < audioIndex; i++) {
                                        newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(newSdp), sdpLines[i], "\r\n");
                                    }

                                    if (audioIndex < sdpLines.length) {
                                        if (sdpLines[audioIndex].startsWith("b=AS:")) {
                                            audioIndex = audioIndex + 1;
                                        }
                                        String sdpWithLimit = newSdp + "b=AS:" + videoQuality + "\r\n";

                                        for (i = audioIndex; i < sdpLines.length - 1; i++) {
                                            sdpWithLimit = ChatUtils.appendTo(ChatUtils.newStringBuilder(sdpWithLimit), sdpLines[i], "\r\n");
                                        }

                                        newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(sdpWithLimit), sdpLines[sdpLines.length - 1], "\r\n");
                                    } else {
                                        newSdp += "b=AS:" + videoQuality + "\r\n";
                                    }
                                }
                                // The video-only case applies networkQuality in the same way.
                                if (videoIndex > 0) {
                                    for (i = 0; i < videoIndex; i++) {
                                        newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(newSdp), sdpLines[i], "\r\n");
                                    }

                                    if (videoIndex < sdpLines.length) {
                                        if (sdpLines[videoIndex].startsWith("b=AS:")) {
                                            videoIndex = videoIndex + 1;
                                        }
                                        String sdpWithLimit = newSdp + "b=AS:" + networkQuality + "\r\n";

                                        for (i = videoIndex; i < sdpLines.length - 1; i++) {
                                            sdpWithLimit = ChatUtils.appendTo(ChatUtils.newStringBuilder(sdpWithLimit), sdpLines[i], "\r\n");
                                        }

                                        newSdp = ChatUtils.appendTo(ChatUtils.newStringBuilder(sdpWithLimit), sdpLines[sdpLines.length - 1], "\r\n");
                                    } else {
                                        StringBuilder limitBuilder = new StringBuilder();
                                        limitBuilder.append(newSdp);
                                        limitBuilder.append("b=AS:");
                                        limitBuilder.append(networkQuality).append("\r\n");
                                        newSdp = limitBuilder.toString();
                                    }
                                }
                            }
                        }
                        // The type is kept; the rewritten text ends with CRLF after its last line.
                        description = new SessionDescription(type, newSdp);
                    }

                    // Stored before the set begins, so it is available while setLocalDescription
                    // is still in progress.
                    peer.localDescription = description;

                    SdpSetObserver sdpObserver = new SdpSetObserver(true, isOffer, call);
                    peer.peerConnection.setLocalDescription(sdpObserver, description);
                }
            }
        };
        executorService.execute(command);
    }

    /**
     * Set results go to the SdpSetObserver used above, not to this observer.
     */
    @Override
    public void onSetSuccess()
    {

    }

    /**
     * A creation failure leaves no local description and reports nothing.
     */
    @Override
    public void onCreateFailure(String s)
    {
    }

    @Override
    public void onSetFailure(String s)
    {

    }
}
