package app.call;

import com.milatro.call.MilatroCall;

import app.chat.util.ChatUtils;

import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Handles a locally created offer or answer. Before applying it as the local description, it
 * rewrites the b=AS lines when bandwidth limits are set.
 */
public class LocalSdpObserver implements SdpObserver
{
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
        // The rewrite and setLocalDescription run on the call's executor, off the WebRTC callback
        // thread.
        ScheduledExecutorService executorService = call.getClient().getExecutor();
        Runnable command1 = new Runnable() {
            @Override
            public void run()
            {
                CallPeer peerConnection = call.getPeerConnection();
                SessionDescription description1 = sessionDescription;
                // When the call has no peer, the description is dropped silently.
                if (peerConnection != null) {
                    // Writes b=AS bandwidth lines into the audio and video media sections
                    if (call.getVideoQuality() > 0 || call.getNetworkQuality() > 0) {
                        SessionDescription.Type type = sessionDescription.type;
                        String sdp = sessionDescription.description;
                        MilatroCall aCall = call;
                        int videoQuality = aCall.getVideoQuality();
                        MilatroCall call = LocalSdpObserver.this.call;
                        int networkQuality = call.getNetworkQuality();
                        // s1 accumulates the rewritten SDP. If sdp is null, it stays empty and the
                        // description ends up empty.
                        String s1 = "";
                        if (sdp != null) {
                            String[] sdpLines = sdp.split("\r\n");
                            // Each index is where the b= line goes in its section: after the m=
                            // line and any i=/c= lines. -1 means not found or not needed.
                            int networkIndex = -1;
                            int videoIndex = -1;

                            int i = 0;
                            while (i < sdpLines.length) {
                                String line = sdpLines[i];
                                // The audio limit is videoQuality (getVideoQuality()), despite
                                // its name. The scan stops early when no video limit is needed.
                                if (videoQuality > 0 && line.startsWith("m=audio")) {
                                    int j = i + 1;
                                    // Example: for "m=audio", "c=IN…", "a=rtpmap…", the i=/c= skip
                                    // gives j = index of the a= line. When only i=/c= lines follow
                                    // to the end, j stays right after m=.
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
                                    networkIndex = j;
                                    if (networkQuality == 0) {
                                        break;
                                    }
                                }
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
                            // With both sections present, networkIndex is swapped to the earlier
                            // position so lines are copied in order. isAudio records whether audio
                            // came first.
                            if (networkIndex > 0 && videoIndex > 0) {
                                boolean isAudio;
                                if (networkIndex > videoIndex) {
                                    isAudio = false;
                                } else {
                                    isAudio = true;
                                }
                                if (!isAudio) {
                                    int temp = networkIndex;
                                    networkIndex = videoIndex;
                                    videoIndex = temp;
                                }

                                for (i = 0; i < networkIndex; i++) {
                                    StringBuilder sb = ChatUtils.newStringBuilder(s1);
                                    String appendLine = ChatUtils.appendTo(sb, sdpLines[i], "\r\n");
                                    s1 = appendLine;
                                }

                                if (networkIndex < sdpLines.length) {
                                    String checkLine = sdpLines[networkIndex];
                                    // An existing b=AS line at the insertion point is skipped, so
                                    // it is replaced, not duplicated.
                                    if (checkLine.startsWith("b=AS:")) {
                                        networkIndex = networkIndex + 1;
                                    }

                                    StringBuilder sb2 = ChatUtils.newStringBuilder(s1).append("b=AS:");
                                    if (isAudio) {
                                        sb2.append(videoQuality);
                                    } else {
                                        sb2.append(networkQuality);
                                    }

                                    String s3 = sb2.append("\r\n").toString();
                                    s1 = s3;
                                    for (i = networkIndex; i < videoIndex; i++) {
                                        StringBuilder sb3 = ChatUtils.newStringBuilder(s1);
                                        String appendLine2 = ChatUtils.appendTo(sb3, sdpLines[i], "\r\n");
                                        s1 = appendLine2;
                                    }

                                    if (videoIndex < sdpLines.length) {
                                        String checkLine2 = sdpLines[videoIndex];
                                        if (checkLine2.startsWith("b=AS:")) {
                                            videoIndex = videoIndex + 1;
                                        }

                                        if (isAudio) {
                                            s1 += "b=AS:" + networkQuality + "\r\n";
                                        } else {
                                            s1 += "b=AS:" + videoQuality + "\r\n";
                                        }

                                        // The last line is copied apart from the rest, with its
                                        // CRLF, which the split dropped.
                                        for (i = videoIndex; i < sdpLines.length - 1; i++) {
                                            StringBuilder sb4 = ChatUtils.newStringBuilder(s1);
                                            String appendLine3 = ChatUtils.appendTo(sb4, sdpLines[i], "\r\n");
                                            s1 = appendLine3;
                                        }

                                        StringBuilder sb5 = ChatUtils.newStringBuilder(s1);
                                        String append = ChatUtils.appendTo(sb5, sdpLines[sdpLines.length - 1], "\r\n");
                                        s1 = append;
                                    } else if (isAudio) {
                                        s1 += "b=AS:" + networkQuality + "\r\n";
                                    } else {
                                        s1 += "b=AS:" + videoQuality + "\r\n";
                                    }
                                } else if (isAudio) {
                                    s1 += "b=AS:" + videoQuality + "\r\n";
                                } else {
                                    s1 += "b=AS:" + networkQuality + "\r\n";
                                }
                            } else {
                                // With only one section found, each branch rebuilds s1 from the
                                // start. If both were somehow set, the text would be copied twice,
                                // but this branch is reached only when at most one is above 0.
                                if (networkIndex > 0) {
                                    for (i = 0; i < networkIndex; i++) {
                                        StringBuilder sb6 = ChatUtils.newStringBuilder(s1);
                                        String appendLine4 = ChatUtils.appendTo(sb6, sdpLines[i], "\r\n");
                                        s1 = appendLine4;
                                    }

                                    if (networkIndex < sdpLines.length) {
                                        String checkLine3 = sdpLines[networkIndex];
                                        if (checkLine3.startsWith("b=AS:")) {
                                            networkIndex = networkIndex + 1;
                                        }
                                        String s3 = s1 + "b=AS:" + videoQuality + "\r\n";

                                        for (i = networkIndex; i < sdpLines.length - 1; i++) {
                                            StringBuilder sb7 = ChatUtils.newStringBuilder(s3);
                                            String appendLine5 = ChatUtils.appendTo(sb7, sdpLines[i], "\r\n");
                                            s3 = appendLine5;
                                        }

                                        StringBuilder sb8 = ChatUtils.newStringBuilder(s3);
                                        s1 = ChatUtils.appendTo(sb8, sdpLines[sdpLines.length - 1], "\r\n");
                                    } else {
                                        s1 += "b=AS:" + videoQuality + "\r\n";
                                    }
                                }
                                if (videoIndex > 0) {
                                    for (i = 0; i < videoIndex; i++) {
                                        StringBuilder sb9 = ChatUtils.newStringBuilder(s1);
                                        String appendLine6 = ChatUtils.appendTo(sb9, sdpLines[i], "\r\n");
                                        s1 = appendLine6;
                                    }

                                    if (videoIndex < sdpLines.length) {
                                        String checkLine4 = sdpLines[videoIndex];
                                        if (checkLine4.startsWith("b=AS:")) {
                                            videoIndex = videoIndex + 1;
                                        }
                                        String s3 = s1 + "b=AS:" + networkQuality + "\r\n";

                                        for (i = videoIndex; i < sdpLines.length - 1; i++) {
                                            StringBuilder sb10 = ChatUtils.newStringBuilder(s3);
                                            String appendLine7 = ChatUtils.appendTo(sb10, sdpLines[i], "\r\n");
                                            s3 = appendLine7;
                                        }

                                        StringBuilder sb11 = ChatUtils.newStringBuilder(s3);
                                        s1 = ChatUtils.appendTo(sb11, sdpLines[sdpLines.length - 1], "\r\n");
                                    } else {
                                        StringBuilder sb12 = new StringBuilder();
                                        sb12.append(s1);
                                        sb12.append("b=AS:");
                                        sb12.append(networkQuality).append("\r\n");
                                        s1 = sb12.toString();
                                    }
                                }
                            }
                        }
                        description1 = new SessionDescription(type, s1);
                    }

                    // Stored before setting so CallPeer exposes the exact SDP that was applied,
                    // including the rewritten limits.
                    peerConnection.localDescription = description1;

                    boolean isOffer1 = isOffer;
                    MilatroCall call1 = call;
                    SdpSetObserver sdpObserver = new SdpSetObserver(true, isOffer1, call1);
                    peerConnection.peerConnection.setLocalDescription(sdpObserver, description1);
                }
            }
        };
        executorService.execute(command1);
    }

    @Override
    public void onSetSuccess()
    {

    }

    /**
     * Creation failures are ignored, so no description is set and nothing is reported.
     */
    @Override
    public void onCreateFailure(String s)
    {
        boolean offer = isOffer;
    }

    @Override
    public void onSetFailure(String s)
    {

    }
}
