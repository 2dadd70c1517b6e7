/*
 * Serializable holder for a user's email, gender, name and picture, set through setters and read
 * back through the matching getters.
 */
package com.zaldelia.lib.login.google.model;

import date.BirthDate;

import java.io.Serializable;

/**
 * Being final, it cannot be subclassed, and Serializable lets instances travel wherever Java
 * serialization is used, such as an Intent extra or a Bundle.
 */
public final class GoogleUserBean implements Serializable {

    private String email;
    private BirthDate bornTime;
    private String gender;
    private String name;
    private String picture;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public BirthDate getBornTime() {
        return null;
    }

    public void setBornTime(BirthDate bornTime) {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
