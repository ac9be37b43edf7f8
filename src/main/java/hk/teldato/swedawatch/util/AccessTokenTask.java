/*
 * Fetches a Google OAuth access token off the main thread and reports the outcome to a listener
 * back on the main thread. doInBackground calls the inherited fetchToken and packs either the
 * token or an error kind, plus a recovery Intent for recoverable failures, into a Result.
 * onPostExecute then routes that Result to at most one FetchTokenListener callback. The context,
 * account email, scope and listener are fixed at construction.
 */
package hk.teldato.swedawatch.util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class AccessTokenTask extends GoogleOAuthTokenTask<Void, Void, AccessTokenTask.Result> {
	
	private Context mContext;
	private String mEmail;
	private String mScope;
	private FetchTokenListener mListener;
	
	/**
	 * Recoverable failures carry an Intent the user can act on; Fatal covers every other caught
	 * failure.
	 */
	public enum ErrorType {
		Recoverable,
		Fatal
	}	
	
	public AccessTokenTask(Context context, String email, String scope, FetchTokenListener listener) {
		mContext = context;
		mEmail = email;
		mScope = scope;
		mListener = listener;
	}

	@Override
	protected Result doInBackground(Void... params) {
		Result result = null;
		try {
			final String token = fetchToken(mContext, mEmail, mScope);
			result = new Result(token, null, null);
		
		} catch (UserRecoverableAuthException e) {
			e.printStackTrace();
			result = new Result(null, ErrorType.Recoverable, e.getIntent());
			
		} catch (GoogleAuthException e) {
			e.printStackTrace();
			result = new Result(null, ErrorType.Fatal, null);
			
		} catch (IOException e) {
			e.printStackTrace();
			result = new Result(null, ErrorType.Fatal, null);
		}
		return result;
	}
	
	@Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        
        // A null Result is reported as fatal, and a null listener drops the outcome with no
        // report.
        if (result != null) {
	        String token = result.token;
	        
	        if (token == null) {
	        	if (result.errorType == ErrorType.Recoverable) {
	        		if (mListener != null) {
	        			mListener.onUserRecoverableException(result.recoverIntent);
	        		}
	        	} else if (result.errorType == ErrorType.Fatal) {
	        		if (mListener != null) {
	        			mListener.onFatalException();
	        		}
	        	}
	        } else {
	        	if (mListener != null) {
	        		mListener.onTokenFetched(token);
	        	}
	        }
        } else {
        	if (mListener != null) {
        		mListener.onFatalException();
        	}
        }
	}	
	
	/**
	 * Holds either a token, or a null token with an error type and, for Recoverable, the Intent to
	 * start.
	 */
	public class Result {
		private String token;
		private ErrorType errorType;
		private Intent recoverIntent;
		
		public Result(String token, ErrorType errorType, Intent recoverIntent) {
			this.token = token;
			this.errorType = errorType;
			this.recoverIntent = recoverIntent;
		}
	}
	
	public interface FetchTokenListener {
		void onTokenFetched(String token);
		void onUserRecoverableException(Intent intent);
		void onFatalException();
	}
}
