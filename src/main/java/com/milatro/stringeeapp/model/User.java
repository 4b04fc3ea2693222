/*
 * Holds one user's account fields and that user's portals as a mutable bean with no checks: each
 * field starts null, and each setter stores exactly what it is given, null included.
 */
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
    /**
     * Keeps the reference to the list passed to setPortalList, so later changes the caller makes
     * to that list show through this bean.
     */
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

    public void setAuthenToken(String authenToken) {
        this.authenToken = authenToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPortalList(List<Portal> portalList) {
        this.portalList = portalList;
    }
}
