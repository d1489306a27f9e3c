/*
 * Stand-in for the Facebook SDK 3.x com.facebook.Request: the "me" request answers the
 * stand-in user of an open session, later on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Answers with fixed user fields and no network call, unlike the SDK, which asks the Graph API
     * for the session's user.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session == null || !session.isOpened()) {
                    callback.onCompleted(null, new Response(new FacebookException("Session is not open")));
                    return;
                }
                Map<String, Object> me = new HashMap<String, Object>();
                me.put("id", "100000000000001");
                me.put("name", "Stand-in User");
                me.put("email", "fb.user@example.com");
                callback.onCompleted(new GraphUser(me), new Response(null));
            }
        });
    }
}
