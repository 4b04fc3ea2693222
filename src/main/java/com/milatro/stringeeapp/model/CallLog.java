/*
 * Plain holder for one call-history row, where every field is a string, including the duration and
 * the time. The call-ending services fill it by setting the duration to "0", callType to
 * call_video or call_normal and type to call_missed or call_rejected. They then pass it to
 * DatabaseHandler.insertCallLog.
 */
package com.milatro.stringeeapp.model;

public class CallLog {
    private String callDuration;
    private String callType;
    /**
     * When the services shown set it, this holds the epoch milliseconds from
     * System.currentTimeMillis as a decimal string.
     */
    private String dateTime;
    private String hotline;
    private String portalId;
    private String type;
    private String userId;

    public String getCallDuration() {
        return this.callDuration;
    }

    public String getCallType() {
        return this.callType;
    }

    public String getDateTime() {
        return this.dateTime;
    }

    public String getHotline() {
        return this.hotline;
    }

    public String getPortalId() {
        return this.portalId;
    }

    public String getType() {
        return this.type;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setHotline(String hotline) {
        this.hotline = hotline;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
