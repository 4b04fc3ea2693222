package com.milatro.stringeeapp.model;

import java.util.List;

/**
 * Plain bean for the signed-in user row, with the portals stored for that user.
 */
public class User {
    private String authenToken;
    private String email;
    private String id;
    private String name;
    private String phone;
    private List<Portal> portalList;

    public String getAuthenToken() {
        return this.authenToken;
    }

    public String getEmail() {
        return this.email;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setAuthenToken(String str) {
        this.authenToken = str;
    }

    public void setEmail(String str) {
        this.email = str;
    }

    public void setId(String str) {
        this.id = str;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setPhone(String str) {
        this.phone = str;
    }

    public void setPortalList(List<Portal> list) {
        this.portalList = list;
    }
}
