/*
 * Stand-in for the Facebook SDK 3.x com.facebook.Session. Opening always succeeds for a stand-in
 * user; state callbacks come later on the main looper, never inside the call.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final StatusCallback callback;
    private SessionState state = SessionState.OPENING;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        final Session session = new Session(callback);
        activeSession = session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session.state == SessionState.OPENING) {
                    session.state = SessionState.OPENED;
                    session.notifyState();
                }
            }
        });
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public void close() {
        state = SessionState.CLOSED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                notifyState();
            }
        });
    }

    /** No login screen is started, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void notifyState() {
        if (callback != null) callback.call(this, state, null);
    }
}
