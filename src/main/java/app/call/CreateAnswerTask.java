/*
 * Packages an answer request as a Runnable so it can be posted to an executor. The peer's
 * connection is read only when the task runs, so it must exist at that moment.
 */
package app.call;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

public class CreateAnswerTask implements Runnable
{
    public final CallPeer peer;
    public final SdpObserver observer;
    public final MediaConstraints constraints;

    public CreateAnswerTask(CallPeer peer, SdpObserver observer, MediaConstraints constraints)
    {
        this.peer = peer;
        this.observer = observer;
        this.constraints = constraints;
    }

    @Override
    public void run()
    {
        peer.peerConnection.createAnswer(observer, constraints);
    }
}
