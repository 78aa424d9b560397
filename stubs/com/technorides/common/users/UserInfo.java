/*
 * Stand-in for the maker's common library (not served by any registry): the user fields and
 * accessors that this app's Credentials uses.
 */
package com.technorides.common.users;

public class UserInfo {

    public String email;
    public String password;
    public String rtaxi;
    public String rtaxiId;
    public String id;
    public String firstName;
    public String lastName;
    public String phone;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getRtaxi() {
        return rtaxi;
    }

    public String getRtaxiId() {
        return rtaxiId;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
