/*
 * Stand-in for the Facebook SDK 3 here (no drawing, no network): the "me" request. It answers on
 * the main looper with the session's signed-in profile, or null when the session is not opened.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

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

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = session != null ? session.getUser() : null;
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }
}
