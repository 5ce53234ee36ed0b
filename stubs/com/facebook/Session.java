/*
 * Stand-in for the Facebook SDK 3 here (no drawing, no network): a sign-in session. Opening one
 * signs in as the profile set with setSignInProfile; with none set (the default) the log-in fails.
 * The outcome reaches the callback on the main looper, as the real log-in answers later.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static GraphUser signInProfile;

    private SessionState state = SessionState.CREATED;
    private GraphUser user;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Stand-in only: the profile the next log-ins sign in as; null makes them fail. */
    public static void setSignInProfile(GraphUser profile) {
        signInProfile = profile;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            final StatusCallback callback) {
        final Session session = new Session(activity);
        setActiveSession(session);
        final GraphUser profile = signInProfile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Exception exception = null;
                if (profile != null) {
                    session.state = SessionState.OPENED;
                    session.user = profile;
                } else {
                    session.state = SessionState.CLOSED_LOGIN_FAILED;
                    exception = new Exception("Log in failed: no account signed in");
                }
                if (callback != null) {
                    callback.call(session, session.state, exception);
                }
            }
        });
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        user = null;
    }

    /** The signed-in profile while the session is opened, else null. */
    GraphUser getUser() {
        return isOpened() ? user : null;
    }
}
