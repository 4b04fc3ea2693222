package com.milatro.stringeeapp.model;

import java.io.Serializable;

/**
 * Plain bean for one hotline number of a portal; Serializable, because it travels inside a Portal
 * put in a Bundle.
 */
public class Hotline implements Serializable {
    private String id;
    private String nickName;
    private String number;
    private String portalId;

    public String getId() {
        return this.id;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getNumber() {
        return this.number;
    }

    public String getPortalId() {
        return this.portalId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }
}
