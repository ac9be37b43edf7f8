// Stand-in for the Facebook SDK 3.x Session: opening for read or publish stands in for the login
// screen and grants the asked permissions at once. The token is kept in memory (static) so that
// openActiveSessionFromCache finds it until closeAndClearTokenInformation forgets it.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;
    private static String cachedToken;
    private static List<String> cachedPermissions = new ArrayList<String>();
    private static int tokenCount;

    private volatile SessionState state = SessionState.CREATED;
    private String token;
    private final List<String> permissions = new ArrayList<String>();

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Gives an opened session, made active, when a token is cached; null otherwise.
     */
    public static Session openActiveSessionFromCache(Context context) {
        Session session;
        synchronized (Session.class) {
            if (cachedToken == null) {
                return null;
            }
            session = new Session(context);
            session.token = cachedToken;
            session.permissions.addAll(cachedPermissions);
            session.state = SessionState.OPENED;
        }
        setActiveSession(session);
        return session;
    }

    public static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith("publish") || permission.startsWith("manage"));
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    /**
     * There is no login screen, so there is never a result to take in.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public SessionState getState() {
        return state;
    }

    public synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public void closeAndClearTokenInformation() {
        synchronized (Session.class) {
            if (token != null && token.equals(cachedToken)) {
                cachedToken = null;
                cachedPermissions = new ArrayList<String>();
            }
        }
        synchronized (this) {
            token = null;
            permissions.clear();
            // No callback hears of this close, while the SDK reports CLOSED to the callbacks a
            // session was given.
            state = SessionState.CLOSED;
        }
    }

    @Override
    public synchronized String toString() {
        return "{Session state:" + state + ", token:" + token + ", permissions:" + permissions + "}";
    }

    /**
     * Unlike the SDK, which opens only a newly created session and throws for publish permissions
     * in a read request, this opens any session again with a fresh token and grants whatever is
     * asked.
     */
    private void open(OpenRequest request) {
        synchronized (Session.class) {
            synchronized (this) {
                tokenCount++;
                token = "standin-token-" + tokenCount;
                grant(request.permissions);
                state = SessionState.OPENED;
            }
        }
        report(request.callback);
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions asked for a session that is not open.");
        }
        synchronized (Session.class) {
            synchronized (this) {
                grant(request.permissions);
            }
        }
        report(request.callback);
    }

    /**
     * Called with the class lock and this lock held; the token and permissions become the cache.
     */
    private void grant(List<String> asked) {
        for (String permission : asked) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        cachedToken = token;
        cachedPermissions = new ArrayList<String>(permissions);
    }

    /**
     * The callback comes later on the main thread, as it would after the login screen.
     */
    private void report(final StatusCallback callback) {
        if (callback == null) {
            return;
        }
        // Only the state at the end is reported: when opening, the SDK first calls back with
        // OPENING, and after new permissions it reports OPENED_TOKEN_UPDATED rather than OPENED.
        final SessionState reported = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.call(Session.this, reported, null);
            }
        });
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {

        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = new ArrayList<String>(Arrays.asList(permissions));
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * No login activity is started, so the code is not used.
         */
        public OpenRequest setRequestCode(int requestCode) {
            return this;
        }
    }

    public static final class NewPermissionsRequest {

        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = new ArrayList<String>(Arrays.asList(permissions));
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
