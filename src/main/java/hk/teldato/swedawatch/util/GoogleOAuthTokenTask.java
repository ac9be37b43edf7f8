/*
 * Base AsyncTask for Google token fetches; fetchToken delegates to GoogleAuthUtil.getToken and
 * lets IOException and GoogleAuthException reach the subclass.
 */
package hk.teldato.swedawatch.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

public abstract class GoogleOAuthTokenTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected String fetchToken(Context context, String email, String scopes) throws IOException, GoogleAuthException {
		return GoogleAuthUtil.getToken(context, email, scopes);
	}
}
