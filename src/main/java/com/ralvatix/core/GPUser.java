/*
 * Mutable profile that RALVATIX hands out through getUser. GPPlatformAPI.login sends these fields
 * and stores the returned token through updateToken. clearUserProfile resets every field to ""
 * rather than null.
 */
package com.ralvatix.core;

/**
* 사용자 프로필
*/
public class GPUser {
    public String provider = "";
    public String email = "";
    public String uid = "";
    public String name = "";
    public String pictureURL = "";
    public String token = "";

    public void updateToken(String token) {
        this.token = token;
    }

    public void clearUserProfile() {
        provider = "";
        email = "";
        uid = "";
        name = "";
        pictureURL = "";
        token = "";
    }

    @Override
    public String toString() {
        return "GPUser{provider=" + provider + ", email=" + email + ", uid=" + uid + ", name=" + name
                + ", pictureURL=" + pictureURL + ", token=" + token + "}";
    }
}
