/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken. The getters and
 * setters beyond AccountWeibo's calls are for AccessTokenKeeper, which stores the token.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private String uid = "";
    private String token = "";
    private long expiresTime = 0;

    public Oauth2AccessToken() {}

    /** Reads "uid", "access_token" and "expires_in" (seconds from now). */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        t.setUid(values.getString("uid", ""));
        t.setToken(values.getString("access_token", ""));
        String expiresIn = values.getString("expires_in");
        if (expiresIn != null && !expiresIn.isEmpty() && !expiresIn.equals("0")) {
            t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
        }
        return t;
    }

    public boolean isSessionValid() {
        return !token.isEmpty() && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
