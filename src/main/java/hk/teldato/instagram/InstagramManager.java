/*
 * Signs in to the Instagram API through OAuth and polls the user's feed for new posts. login
 * either runs its callback at once with a stored token or, through authorize, starts the login
 * activity from the Activity given to setActivity. The host passes that activity's result into
 * onActivityResult, which extracts the code and has getAccessToken exchange it on a worker thread,
 * store the token and post the callback to the main thread. checkUpdate reads the stored token on
 * its own thread and broadcasts NewsFeedBroadCast when the newest feed item is newer than the last
 * one seen. One shared instance holds the app credentials and the pending callback.
 */
package hk.teldato.instagram;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import hk.teldato.swedawatch.activity.SWInstagramLoginActivity;
import hk.teldato.swedawatch.model.Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramManager {


    /**
     * Local broadcast action sent by checkUpdate when a newer feed item is found; receivers
     * register with LocalBroadcastManager under this name.
     */
    public static final String NewsFeedBroadCast = "IGNewsFeedBroadCast";

    private static InstagramManager instance;
    /**
     * Lazily creates the single instance; synchronized so two threads calling at once cannot each
     * build one and read the metadata twice.
     */
    public synchronized static InstagramManager getInstance() {
        if(instance == null) {
            instance = new InstagramManager();
        }
        return instance;
    }

    private static final String TAG = "InstagramManager";

    /**
     * Request code passed to startActivityForResult in authorize and checked in onActivityResult;
     * results that carry any other code are ignored.
     */
    public static final int AUTHENTICATION_ACTIVITY_CODE = 4661;

    /**
     * Metadata keys read in the constructor; the client id and callback URL keys are also reused
     * as extra names for the login activity.
     */
    public static final String KEY_CLIENT_ID = "hk.teldato.swedawatch.instagram.clientid";
    public static final String KEY_CLIENT_SECRET = "hk.teldato.swedawatch.instagram.clientsecret";
    public static final String KEY_CALLBACK_URL = "hk.teldato.swedawatch.instagram.callbackurl";

    /**
     * Extra name under which the login activity returns its result string, read in
     * onActivityResult.
     */
    public static final String AUTHENTICATION_RESULT_KEY = "AUTHENTICATION_RESULT_KEY";

    public static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";
    public static final String TOKEN_URL = "https://api.instagram.com/oauth/access_token/";
    public static final String API_URL = "https://api.instagram.com/v1/";

    private String callbackUrl;

    private String clientId;
    private String clientSecret;
    /**
     * Set by login from the stored preference and by getAccessToken from the token response; the
     * worker thread writes it and then reads it back to decide whether to store it and run the
     * callback.
     */
    private String accessToken;

    private Handler handler;
    /**
     * Pending login callback: set by login, posted by getAccessToken on success, cleared by
     * logout.
     */
    private Runnable callback;

    private Activity activity;

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Private so getInstance is the only way in; a key missing from the bundle leaves its field
     * null.
     */
    private InstagramManager() {
        Bundle bundle= Model.getMetaData();
        clientId = bundle.getString(KEY_CLIENT_ID);
        clientSecret = bundle.getString(KEY_CLIENT_SECRET);
        callbackUrl = bundle.getString(KEY_CALLBACK_URL);
        handler = new Handler(Looper.getMainLooper());
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    /**
     * Returns at once unless Model.deviceConnected is set; otherwise it fetches only the newest
     * feed item (count=1) on a new thread for each call, so repeated calls may overlap.
     */
    public void checkUpdate(){
        if (!Model.deviceConnected){
            return;
        }
        Thread threadUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                // The token is read from the preference each time rather than from accessToken, so
                // a token saved by getAccessToken is picked up; with none stored the query carries
                // the text null.
                String urlParameters = "count=1&access_token=" + Model.getInstance().getPreference("SP_KEY_INSTAGRAM_ACCESS_TOKEN", null);
                try {
                    url = new URL(API_URL + "users/self/feed?" + urlParameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");

                    // getResponseCode sends the request; an error status makes getInputStream
                    // throw, and the catch below ends the check without a broadcast.
                    Log.d(TAG, "InstagramManager run - urlConnection.getResponseCode(): " + urlConnection.getResponseCode());
                    InputStream inputStream = urlConnection.getInputStream();
                    String jString = streamToString(inputStream);
                    JSONTokener jTokener = new JSONTokener(jString);
                    JSONObject jObject = (JSONObject)jTokener.nextValue();
                    JSONArray dataArray = jObject.getJSONArray("data");
                    JSONObject data = (JSONObject)dataArray.get(0);
                    // created_time is read as a string and parsed, so "1500000000" becomes
                    // 1500000000; a non-string value fails the cast and is caught below.
                    Long createdTime =  Long.valueOf((String)data.get("created_time"));
                    Long lastTime = Model.getInstance().getPreference("SP_KEY_TWITTER_CREATED_TIME", 0L);
                    Log.d(TAG, "InstagramManager run - createdTime: " + createdTime);
                    Log.d(TAG, "InstagramManager run - lastUpdate: " + lastTime);
                    // Strictly greater, so reading the same item again does not broadcast again;
                    // the stored value only moves forward here.
                    if (createdTime > lastTime){
                        Model.getInstance().setPreference("SP_KEY_TWITTER_CREATED_TIME", createdTime);
                        Intent intent = new Intent(NewsFeedBroadCast);
                        LocalBroadcastManager.getInstance(Model.applicationContext).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        threadUpdate.start();
    }

    /**
     * With a stored token the callback runs at once on the calling thread. Otherwise it runs later
     * on the main thread, after a successful code-for-token exchange.
     */
    public void login(Runnable callback){
        // Stored before branching so getAccessToken can post it once the exchange finishes.
        this.callback = callback;
        accessToken = Model.getInstance().getPreference("SP_KEY_INSTAGRAM_ACCESS_TOKEN", null);
        if (accessToken == null){
            // Needs setActivity to have been called first, since authorize starts the login
            // activity from that Activity.
            authorize();
        } else {
            callback.run();
        }
    }

    /**
     * Clears the stored token, so the next login goes through authorize again.
     */
    public void logout(){
        callback = null;
        accessToken = null;
        Model.getInstance().setPreference("SP_KEY_INSTAGRAM_ACCESS_TOKEN", null);
    }

    private void authorize(){
        // Only the client id and callback URL go to the login activity; the secret stays here for
        // the token exchange.
        Intent intent = new Intent(Model.applicationContext, SWInstagramLoginActivity.class);
        intent.putExtra(KEY_CLIENT_ID, clientId);
        intent.putExtra(KEY_CALLBACK_URL, callbackUrl);
        activity.startActivityForResult(intent, AUTHENTICATION_ACTIVITY_CODE);
    }

    /**
     * The host Activity must forward its own onActivityResult here; cancelled results and other
     * request codes end without a callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if (requestCode == AUTHENTICATION_ACTIVITY_CODE && resultCode == Activity.RESULT_OK){
            Log.d(TAG, "InstagramManager onActivityResult - authentication result received: " + (intent.getStringExtra(AUTHENTICATION_RESULT_KEY) != null));
            String result = intent.getStringExtra(AUTHENTICATION_RESULT_KEY);
            String code = null;
            try {
                // Takes the second '='-separated part, so "cb?code=abc" gives "abc"; with no '='
                // the index is out of range, and a null result throws, both caught here.
                code = result.split("=")[1];
                getAccessToken(code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getAccessToken(final String code){
        Thread threadToken = new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(TOKEN_URL);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    // Form body for the code exchange; redirect_uri reuses the callbackUrl that
                    // authorize sent to the login activity.
                    writer.write("client_id="+ clientId +"&client_secret="+ clientSecret +"&grant_type=authorization_code&redirect_uri=" + callbackUrl + "&code=" + code);
                    writer.flush();

                    InputStream inputStream = urlConnection.getInputStream();
                    String jString = streamToString(inputStream);
                    JSONTokener jTokener = new JSONTokener(jString);
                    JSONObject jObject = (JSONObject)jTokener.nextValue();
                    // getString throws when access_token is absent, so the catch leaves
                    // accessToken as it was.
                    accessToken = jObject.getString("access_token");
                    Log.d(TAG, "InstagramManager run - accessToken received: " + (accessToken != null));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // On failure accessToken keeps its earlier value, which is null when login() found
                // no stored token: nothing is stored and the login callback does not run.
                if (accessToken != null) {
                    Model.getInstance().setPreference("SP_KEY_INSTAGRAM_ACCESS_TOKEN", accessToken);
                    // A main-thread Handler makes the callback run on the UI thread, since this
                    // code is on the worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(callback);
                }
            }
        });
        threadToken.start();
    }

    /**
     * Reads the whole stream as text in the platform default charset, joining lines with their
     * line breaks dropped, and closes the stream; a null stream gives an empty string.
     */
    private String streamToString(InputStream is) throws IOException {
        String text = "";
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();

            } finally {
                is.close();
            }

            text = sb.toString();
        }
        return text;
    }
}
