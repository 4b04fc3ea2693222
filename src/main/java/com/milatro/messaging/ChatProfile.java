/*
 * Serializable data bean describing a chat profile: identity, language, portal and project,
 * display settings, agent count, ticket and business-hour settings, and a list of ChatQueue
 * entries. Fields are public and each has a plain getter and setter with no checks, so callers can
 * also bypass the accessors entirely. Nothing here derives or validates a value.
 */
package com.milatro.messaging;

import app.core.queue.ChatQueue;

import java.io.Serializable;
import java.util.List;

public class ChatProfile implements Serializable {
    public String id;
    public String language;
    public String portalId;
    /**
     * Defaults to 0 when never set, as does numberOfAgents.
     */
    public int projectId;
    public String background;
    public String logoUrl;
    public String popupAnswerUrl;
    public int numberOfAgents;
    /**
     * The accessors for this flag are isAutoCreateTicket() and setAutoCreateTicket(), dropping the
     * prefix from the field name.
     */
    public boolean isAutoCreateTicket;
    /**
     * Java serialization of a profile writes this list and its elements, so each ChatQueue element
     * has to be serializable or writing the profile throws NotSerializableException.
     */
    public List<ChatQueue> queues;
    public String businessHourId;
    /**
     * A separate flag from businessHour and businessHourId; nothing in this class ties the flag,
     * the id and the text together.
     */
    public boolean enabledBusinessHour;
    public String businessHour;

    public String getId() {
        return this.id;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getPortalId() {
        return this.portalId;
    }

    public int getProjectId() {
        return this.projectId;
    }

    public String getBackground() {
        return this.background;
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public String getPopupAnswerUrl() {
        return this.popupAnswerUrl;
    }

    public int getNumberOfAgents() {
        return this.numberOfAgents;
    }

    public boolean isAutoCreateTicket() {
        return this.isAutoCreateTicket;
    }

    public List<ChatQueue> getQueues() {
        return this.queues;
    }

    public String getBusinessHourId() {
        return this.businessHourId;
    }

    public boolean isEnabledBusinessHour() {
        return this.enabledBusinessHour;
    }

    public String getBusinessHour() {
        return this.businessHour;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setPopupAnswerUrl(String popupAnswerUrl) {
        this.popupAnswerUrl = popupAnswerUrl;
    }

    public void setNumberOfAgents(int numberOfAgents) {
        this.numberOfAgents = numberOfAgents;
    }

    public void setAutoCreateTicket(boolean isAutoCreateTicket) {
        this.isAutoCreateTicket = isAutoCreateTicket;
    }

    /**
     * Stores the caller's list reference, so later changes made to that list show through
     * getQueues.
     */
    public void setQueues(List<ChatQueue> queues) {
        this.queues = queues;
    }

    public void setBusinessHourId(String businessHourId) {
        this.businessHourId = businessHourId;
    }

    public void setEnabledBusinessHour(boolean enabledBusinessHour) {
        this.enabledBusinessHour = enabledBusinessHour;
    }

    public void setBusinessHour(String businessHour) {
        this.businessHour = businessHour;
    }
}
