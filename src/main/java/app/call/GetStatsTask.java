/*
 * Asks the peer connection for a stats report and takes the entry with the exact key
 * "RTCTransport_audio_1". That entry's bytesReceived is sent to the listener together with the
 * local time. A null map or a missing entry ends the callback without calling the listener.
 */
package app.call;

import com.milatro.call.MilatroCall;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class GetStatsTask implements Runnable
{
    public final CallPeer peer;
    public final MilatroCall.CallStatsListener listener;

    public GetStatsTask(CallPeer peer, MilatroCall.CallStatsListener listener)
    {
        this.peer = peer;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        peer.peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport rtcStatsReport)
            {
                Map<String, RTCStats> statisticsReport = rtcStatsReport.getStatsMap();
                if (statisticsReport == null) {
                    return;
                }
                // Matching is by exact id, so a transport reported under another id produces no
                // stats.
                RTCStats transportStats = statisticsReport.get("RTCTransport_audio_1");
                if (transportStats == null) {
                    return;
                }

                Map<String, Object> stats = transportStats.getMembers();
                MilatroCall.MilatroCallStats callStats = new MilatroCall.MilatroCallStats();
                // The cast throws if the member is missing.
                callStats.callBytesReceived = ((BigInteger) stats.get("bytesReceived")).longValue();

                // The timestamp is the local clock when the report is handled, not a time taken
                // from the report.
                callStats.timeStamp = System.currentTimeMillis();
                listener.onCallStats(callStats);
            }
        });
    }
}
