/*
 * A chat party, built through chained setters. It implements Serializable, and every field is an
 * int or a String, so the whole object can go through Java serialization, for example in a Bundle.
 * getImageURL builds the photo address from id alone.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import com.technorides.common.application.CommonSettings;

import java.io.Serializable;

/**
 * A chat party. Setters return this, so a user can be built in one chain.
 */
public class ChatUser implements Serializable {

    private int id;
    private String firstName;
    private String lastName;
    private String phone;
    private String typeUser;
    private String email;

    public int getId() {
        return id;
    }

    /**
     * An int, so a user whose id was never set has id 0.
     */
    public ChatUser setId(int id) {
        this.id = id;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public ChatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public ChatUser setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public ChatUser setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getTypeUser() {
        return typeUser;
    }

    public ChatUser setTypeUser(String typeUser) {
        this.typeUser = typeUser;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public ChatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * The user's photo on the dispatch server.
     */
    public String getImageURL() {
        // Id 42 gives HOST followed by "/driver/photo?id=42"; a user whose id was never set gets
        // id=0.
        return CommonSettings.API.HOST + "/driver/photo?id=" + id;
    }
}
