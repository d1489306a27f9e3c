/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler: authorisation always
 * completes for a stand-in user, later on the main looper.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    public SsoHandler(Activity activity, AuthInfo authInfo) {}

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Bundle values = new Bundle();
                values.putString("uid", "2000000001");
                values.putString("access_token", "2.00standin" + System.currentTimeMillis());
                values.putString("expires_in", "157679999");
                listener.onComplete(values);
            }
        });
    }

    /** No Weibo client is started, so there is no result to take. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
