/*
 * Serializable record of one portal a user takes calls through, with its agent numbers, hotlines,
 * token, expiry and display data. The services look portals up by id or by project id through
 * DatabaseHandler. They key the shared Common maps of clients and calls by the portal id, and they
 * read the name for missed-call notifications. Fields are only stored and returned, and no
 * accessor checks or copies a value, so both lists are shared with whoever set them.
 */
package com.milatro.stringeeapp.model;

import java.io.Serializable;
import java.util.List;

public class Portal implements Serializable {
    private List<AgentNumber> agentNumbers;
    /**
     * Token passed to Utils.connectMilatro when a pushed call starts, so a stale value stops that
     * portal from connecting.
     */
    private String callToken;
    private String expireTime;
    private List<Hotline> hotlines;
    /**
     * This is the key used for Common.milatroClientMap, milatroCallmap and milatroCall2map, and
     * the suffix of the per-portal push-token preference keys.
     */
    private String id;
    private String imageUrl;
    private String linkPortal;
    private String name;
    private String projectId;
    private String userId;

    public List<AgentNumber> getAgentNumbers() {
        return this.agentNumbers;
    }

    public String getCallToken() {
        return this.callToken;
    }

    public String getExpireTime() {
        return this.expireTime;
    }

    public List<Hotline> getHotlines() {
        return this.hotlines;
    }

    public String getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLinkPortal() {
        return this.linkPortal;
    }

    public String getName() {
        return this.name;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setAgentNumbers(List<AgentNumber> agentNumbers) {
        this.agentNumbers = agentNumbers;
    }

    public void setCallToken(String callToken) {
        this.callToken = callToken;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public void setHotlines(List<Hotline> hotlines) {
        this.hotlines = hotlines;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLinkPortal(String linkPortal) {
        this.linkPortal = linkPortal;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
