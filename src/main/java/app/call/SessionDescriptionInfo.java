/*
 * Pairs an SDP type with its text; CallPeer.setRemoteDescription maps SdpType to WebRTC's type.
 */
package app.call;

public class SessionDescriptionInfo
{
    public final SdpType type;
    public final String sdp;

    public SessionDescriptionInfo(SdpType type, String sdp)
    {
        this.type = type;
        this.sdp = sdp;
    }

    public enum SdpType
    {
        OFFER, PRANSWER, ANSWER;
    }
}
