/*
 * Holds an ICE candidate's media id, m-line index and candidate text. toString joins them with
 * colons, so mid "audio" and index 0 give "audio:0:" followed by the candidate.
 */
package app.call;

public class IceCandidateInfo
{
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateInfo(String sdpMid, int sdpMLineIndex, String candidate)
    {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }

    @Override
    public String toString()
    {
        return sdpMid + ":" + sdpMLineIndex + ":" + candidate;
    }
}
