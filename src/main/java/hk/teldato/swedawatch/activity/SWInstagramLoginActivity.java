/*
 * Runs Instagram's OAuth authorization in a full-screen WebView and returns the redirect URL to
 * the caller as the activity result. The client id and redirect URI come from the launching intent
 * and are joined into an authorize URL that asks for an authorization code. If an Instagram
 * session cookie is already stored, the view loads the logout page first. The page-start hook then
 * sees the login or home page that follows and reloads the authorize URL. When a page starts at
 * the redirect URI, that full URL is returned under AUTHENTICATION_RESULT_KEY and the activity
 * finishes.
 */
package hk.teldato.swedawatch.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.SWUtil;

public class SWInstagramLoginActivity extends SWBaseActivity {
    
    private static final String TAG = "SWInstagramLoginActivity";
    
    private SWService service;
    
    private ServiceConnection conn = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            
            service = null;
            Log.d(TAG, "SWActivity onServiceDisconnected - : ");
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            
            service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();
            service.registerButtonCallback(new SWUtil.DefaultButtonCallback(SWInstagramLoginActivity.this));
            service.registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(SWInstagramLoginActivity.this));
            
            Log.d(TAG, "SWActivity onServiceConnected - : ");
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WebView webView = new WebView(this);
        setContentView(webView, new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        

        // The launching intent must carry both extras; if it has no extras at all, this bundle is
        // null.
        Bundle extras = getIntent().getExtras();
        
        String clientId = extras.getString("hk.teldato.swedawatch.instagram.clientid");
        String callbackUrl = extras.getString("hk.teldato.swedawatch.instagram.callbackurl");
        // With response_type=code the redirect carries the code as a query parameter, which is why
        // the whole redirect URL is handed back below.
        String authUrl = "https://api.instagram.com/oauth/authorize/?response_type=code&client_id="
                + clientId
                + "&redirect_uri=" + callbackUrl;
        
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Writes a null value for the authorize URL's cookie. sync then flushes the cookie store
        // before any page loads.
        cookieManager.setCookie("https://instagram.com/oauth/authorize/", null);
        CookieSyncManager.getInstance().sync();
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: " + url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted: " + url);

                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);

                // After logout the browser lands on Instagram's login page or home page. Matching
                // either one restarts the flow at authUrl. The OAuth login page is excluded
                // because its URL contains oauth.
                if (url.startsWith("https://instagram.com/accounts/login/") && !url.contains("oauth")
                        || url.equals("http://instagram.com/"))
                {
                    
                    view.loadUrl(authUrl);
                }

                // Checked when the page starts, so the redirect is caught and the result returned
                // as soon as the callback address begins loading.
                if (url.startsWith(callbackUrl)) {
                    setResult(RESULT_OK, new Intent().putExtra("AUTHENTICATION_RESULT_KEY", url));
                    finish();
                }
            }
        });
    
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // Logging out first means the user signs in again instead of reusing an existing session.
        if(checkIfLogoutRequired()) {
            webView.loadUrl("https://instagram.com/accounts/logout/");
        }
        else {
            webView.loadUrl(authUrl);
        }
    }
    
    int logout = 0;
    
    private boolean checkIfLogoutRequired() {

        // A sessionid cookie for the authorize URL means a user is still signed in. Returns false
        // when no cookies are stored for it.
        String cookies = CookieManager.getInstance().getCookie("https://instagram.com/oauth/authorize/");

        if(cookies == null)
            return false;
        else
            return cookies.contains("sessionid");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "SWInstagramLoginActivity onNewIntent - intent: " + intent);
    }

    @Override
    public SWService getService() {
        return service;
    }
    
    @Override
    protected ServiceConnection getServiceConnection() {
        return conn;
    }
    
    @Override
    protected ILBLECallback getBLECallback() {
        return null;
    }
}
