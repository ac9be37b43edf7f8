/*
 * Signs in to Twitter through twitter4j and polls the home timeline for new tweets, as one shared
 * instance. login reuses the access token stored in Model preferences and verifies it. Without a
 * stored token, it gets a request token and opens SWTwitterLoginActivity through the activity
 * given to setActivity. The host activity must forward onActivityResult, which trades the
 * oauth_verifier for an access token and stores it. Network steps run on new threads, and each
 * result reaches the LoginCallback on the main looper through the shared isLoginSuccess flag.
 */
package hk.teldato.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import hk.teldato.swedawatch.activity.SWTwitterLoginActivity;
import hk.teldato.swedawatch.model.Model;

import java.util.Date;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterManager {

    private static final String TAG = "TwitterManager";

    private static TwitterManager instance;
    /**
     * Synchronized so concurrent first calls create one instance; the constructor reads
     * Model.getMetaData, so Model must be ready first.
     */
    public static synchronized TwitterManager getInstance() {
        if (instance == null)  {
            instance = new TwitterManager();
        }
        return instance;
    }

    /**
     * Null until login runs; checkUpdate treats null as logged out and starts a login.
     */
    private Twitter twitter;
    /**
     * Set by loginNewUser and read by authoriseNewUser after the login activity returns, so it
     * must survive until then.
     */
    private RequestToken reqToken;
    /**
     * Must be set before a login without a stored token, since the main-thread step calls
     * startActivityForResult on it.
     */
    private Activity activity;
    private Handler handler;

    private Object lock = new Object();
    /**
     * Written by the background step and read by the main-thread step posted after it; all login
     * flows share this one flag.
     */
    private boolean isLoginSuccess = true;
    private String consumerKey;
    private String consumerSecret;
    private String callbackUrl;
    /**
     * Each login call replaces it, and checkUpdate's automatic login passes null, so no callback
     * receives that login's outcome.
     */
    private LoginCallback callback;

    public static final String KEY_CONSUMER_KEY = "hk.teldato.swedawatch.twitter.consumerkey";
    public static final String KEY_CONSUMER_SECRET = "hk.teldato.swedawatch.twitter.consumersecret";
    public static final String KEY_CALLBACK_URL = "hk.teldato.swedawatch.twitter.callbackurl";
    public static final String KEY_REQUEST_TOKEN = "KEY_REQUEST_TOKEN";
    public static final int AUTHENTICATION_ACTIVITY_CODE = 0x00001234;
    public static final String AUTHENTICATION_RESULT_KEY= "AUTHENTICATION_RESULT_KEY";

    public final static String TweetBroadCast = "TweetBroadCast";

    private TwitterManager() {
        Bundle b = Model.getMetaData();
        consumerKey = b.getString(KEY_CONSUMER_KEY);
        consumerSecret = b.getString(KEY_CONSUMER_SECRET);
        callbackUrl = b.getString(KEY_CALLBACK_URL);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Newest-tweet check, skipped unless Model.deviceConnected. Example: stored 1000 ms and newest
     * tweet at 2000 ms stores 2000 and broadcasts; the next check with the same tweet sends
     * nothing, because after is strict.
     */
    public void checkUpdate() {
        if (Model.deviceConnected) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (twitter != null) {
                            ResponseList<Status> statuses = twitter.getHomeTimeline(new Paging(1));
                            // An empty timeline throws here; the catch below logs it and nothing
                            // is broadcast.
                            Status lastStatus = statuses.get(0);
                            Date createdAt = lastStatus.getCreatedAt();
                            // With no stored time the default 0 is the epoch, so the first fetched
                            // tweet counts as new.
                            Date lastUpdate = new Date(Model.getInstance().getPreference("SP_KEY_TWITTER_CREATED_AT", 0L));

                            Log.d(TAG, "TwitterManager run - createdAt: " + createdAt);
                            Log.d(TAG, "TwitterManager run - lastUpdate: " + lastUpdate);

                            if (createdAt.after(lastUpdate)) {
                                Model.getInstance().setPreference("SP_KEY_TWITTER_CREATED_AT", createdAt.getTime());
                                LocalBroadcastManager.getInstance(Model.applicationContext).sendBroadcast(new Intent(TweetBroadCast));
                            }
                        } else {
                            Log.d(TAG, "twitter == null");
                            // Login runs on this worker thread; a new user's login screen is still
                            // opened from the main looper.
                            login(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            t.start();
        }
    }

    public void login(final LoginCallback loginCallback) {
        this.callback = loginCallback;
        final AccessToken token = loadAccessToken();
        twitter = new TwitterFactory().getInstance();
        Log.d(TAG, "TwitterManager oauthLogin - has token: " + (token != null));

        // The new-user path keeps the default instance and sets the consumer key and secret on it
        // in loginNewUser.
        if (token == null) {
            loginNewUser();
        } else {
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setDebugEnabled(true)
                    .setOAuthConsumerKey(consumerKey)
                    .setOAuthConsumerSecret(consumerSecret)
                    .setOAuthAccessToken(token.getToken())
                    .setOAuthAccessTokenSecret(token.getTokenSecret());
            TwitterFactory tf = new TwitterFactory(cb.build());
            twitter = tf.getInstance();
            loginOldUser(token);
        }
    }

    /**
     * Writing null for both token parts makes the next login take the new-user path.
     */
    public void logout() {
        twitter = null;
        callback = null;
        saveAccessToken(null);
    }

    private void loginOldUser(final AccessToken token) {
        runInBackgroundWithCallback(new Runnable() {
            @Override
            public void run() {
                try {
                    twitter.setOAuthAccessToken(token);
                    twitter.verifyCredentials();
                    isLoginSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    isLoginSuccess = false;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (isLoginSuccess) {
                    if (callback != null) callback.loginSuccess();
                } else {
                    if (callback != null) callback.loginFailed();
                }
            }
        });
    }

    private void loginNewUser() {
        runInBackgroundWithCallback(new Runnable() {
            @Override
            public void run() {
                try {
                    twitter.setOAuthConsumer(consumerKey, consumerSecret);
                    // The login page redirects to callbackUrl; the returned string parsed in
                    // onActivityResult carries the oauth_verifier query parameter.
                    reqToken = twitter.getOAuthRequestToken(callbackUrl);
                    isLoginSuccess = true;
                } catch (Exception e) {
                    // A missing consumer key or secret throws NullPointerException here.
                    e.printStackTrace();
                    isLoginSuccess = false;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Without a request token the login cannot succeed, so it fails at once.
                if (!isLoginSuccess) {
                    if (callback != null) callback.loginFailed();
                    return;
                }
                Intent i = new Intent(Model.applicationContext, SWTwitterLoginActivity.class);
                i.putExtra(KEY_REQUEST_TOKEN, reqToken);
                activity.startActivityForResult(i, AUTHENTICATION_ACTIVITY_CODE);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results are ignored, so the callback then gets neither
        // loginSuccess nor loginFailed.
        if (requestCode == AUTHENTICATION_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "TwitterManager onActivityResult - data.getStringExtra(AUTHENTICATION_RESULT_KEY): " + data.getStringExtra(AUTHENTICATION_RESULT_KEY));
            Uri uri = Uri.parse(data.getStringExtra(AUTHENTICATION_RESULT_KEY));
            String oauthVerifier = uri.getQueryParameter("oauth_verifier");
            authoriseNewUser(oauthVerifier);
        }
    }

    private void authoriseNewUser(final String oauthVerifier) {
        runInBackgroundWithCallback(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken at;
                    // A null verifier fails the login without any network call.
                    if (oauthVerifier != null) {
                        isLoginSuccess = true;
                        // Uses reqToken from loginNewUser on the same twitter instance that
                        // requested it.
                        at = twitter.getOAuthAccessToken(reqToken, oauthVerifier);
                        twitter.setOAuthAccessToken(at);
                        saveAccessToken(at);
                    } else {
                        isLoginSuccess = false;
                    }
                } catch (TwitterException te) {
                    te.printStackTrace();
                    isLoginSuccess = false;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (isLoginSuccess) {
                    if (callback != null) callback.loginSuccess();
                } else {
                    if (callback != null) callback.loginFailed();
                }
            }
        });
    }

    /**
     * Runs backgroundTask on a new thread, then posts mainThreadTask to the main looper so
     * callbacks touch the UI on the main thread. mainThreadTask is posted only after
     * backgroundTask returns.
     */
    private void runInBackgroundWithCallback(final Runnable backgroundTask, final Runnable mainThreadTask) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (backgroundTask != null)  backgroundTask.run();
                if (mainThreadTask != null) {
                    // A Handler on the main looper makes the posted task run on the UI thread,
                    // after the background task has finished.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(mainThreadTask);
                }
            }
        });
        t.start();
    }

    private void saveAccessToken(AccessToken at) {
        String token = null;
        String secret = null;
        if (at != null) {
            token = at.getToken();
            secret = at.getTokenSecret();
        }
        Model.getInstance().setPreference("SP_KEY_TWITTER_ACCESS_TOKEN", token);
        // These key strings must match the ones in loadAccessToken exactly, or a saved token is
        // never found.
        Model.getInstance().setPreference("SP_KEY_TWITTER_ACCESS_TOKEN_SECRETs", secret);
    }

    private AccessToken loadAccessToken() {
        String token = Model.getInstance().getPreference("SP_KEY_TWITTER_ACCESS_TOKEN", null);
        String tokenSecret = Model.getInstance().getPreference("SP_KEY_TWITTER_ACCESS_TOKEN_SECRETs", null);
        // Both parts are required; if either is missing, null is returned and login starts the
        // new-user path.
        if(token != null && tokenSecret != null)  {
            return new AccessToken(token, tokenSecret);
        } else {
            return null;
        }
    }

    /**
     * Both methods run on the main thread. For a new user they run only after the login activity
     * returns RESULT_OK, or at once if the request token fails.
     */
    public interface LoginCallback {
        public void loginSuccess();
        public void loginFailed();
    }
}
