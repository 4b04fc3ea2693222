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

    public void setId(String str) {
        this.id = str;
    }

    public void setNickName(String str) {
        this.nickName = str;
    }

    public void setNumber(String str) {
        this.number = str;
    }

    public void setPortalId(String str) {
        this.portalId = str;
    }
}
