/*
 * Serializable bean that holds one agent's number together with the portal and user it belongs to.
 * Portal keeps a list of these, so a Portal can travel serialized as a whole.
 */
package com.milatro.stringeeapp.model;

import java.io.Serializable;

public class AgentNumber implements Serializable {
    private String number;
    private String portalId;
    private String userId;

    public String getNumber() {
        return this.number;
    }

    public String getPortalId() {
        return this.portalId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
