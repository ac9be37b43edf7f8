/*
 * Shows Twitter's sign-in page for a twitter4j request token in a full-screen WebView and returns
 * the callback URL to the caller. The token arrives serialized in the launching intent. Without
 * one, the activity reports RESULT_CANCELED, shows a toast and finishes at once. Otherwise the
 * page-start hook watches for a URL that begins with TwitterManager's callback URL, returns it
 * whole under AUTHENTICATION_RESULT_KEY with RESULT_OK and finishes. Binding to SWService
 * registers the default button and out-of-range callbacks against this activity.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.SWUtil;
import hk.teldato.twitter.TwitterManager;

import twitter4j.auth.RequestToken;

public class SWTwitterLoginActivity extends SWBaseActivity {
    
    private static final String TAG = "SWTwitterLoginActivity";
    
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
            service.registerButtonCallback(new SWUtil.DefaultButtonCallback(SWTwitterLoginActivity.this));
            service.registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(SWTwitterLoginActivity.this));
            
            Log.d(TAG, "SWActivity onServiceConnected - : ");
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webview = new WebView(this);
        setContentView(webview, new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        Bundle extras = getIntent().getExtras();
        // getSerializable returns null when the key is missing, which leads to the cancel branch
        // below. An intent with no extras at all fails on this line instead.
        RequestToken requestToken = (RequestToken) extras.getSerializable("KEY_REQUEST_TOKEN");
        Log.d(TAG, "SWTwitterLoginActivity onCreate - requestToken: " + requestToken);
        
        // Installed before any page loads, so even the first redirect to the callback URL is seen.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The callback URL carries the OAuth token and verifier in its query, so it is
                // passed back whole for the caller to finish the exchange.
                if (url.startsWith(TwitterManager.getInstance().getCallbackUrl())) {
                    setResult(RESULT_OK, new Intent().putExtra("AUTHENTICATION_RESULT_KEY", url));
                    finish();
                }
            }
        });
        
        if (requestToken == null) {
            setResult(RESULT_CANCELED);
            Toast.makeText(this, "failed to authenticate", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            webview.loadUrl(requestToken.getAuthenticationURL());
        }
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
