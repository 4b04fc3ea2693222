/*
 * Plain holder for one call's identifiers: call id, both parties and their aliases, whether it has
 * video and whether it is incoming. Every field is public, with a getter and setter that store
 * values as given, null included, without checks. setCallIn and setVideoCall write the isCallIn
 * and isVideoCall fields.
 */
package com.milatro.call;

public class MilatroCallParam {
    public String callId;
    public String from;
    public String fromAlias;
    public String to;
    public String toAlias;
    public boolean isVideoCall;
    public boolean isCallIn;

    public MilatroCallParam() {
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return from;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getTo() {
        return to;
    }

    public String getToAlias() {
        return toAlias;
    }

    public boolean isCallIn() {
        return isCallIn;
    }

    public boolean isVideoCall() {
        return isVideoCall;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallIn(boolean callIn) {
        isCallIn = callIn;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public void setVideoCall(boolean videoCall) {
        isVideoCall = videoCall;
    }
}
