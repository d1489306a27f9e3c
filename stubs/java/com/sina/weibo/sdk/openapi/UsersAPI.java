/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.openapi.UsersAPI: users/show answers the
 * stand-in user as JSON, later on the main looper.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {}

    public void show(final long uid, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete("{\"id\":" + uid + ",\"idstr\":\"" + uid + "\","
                        + "\"screen_name\":\"StandInUser\",\"name\":\"StandInUser\","
                        + "\"avatar_large\":\"http://weibo.example/avatar/" + uid + ".jpg\"}");
            }
        });
    }
}
