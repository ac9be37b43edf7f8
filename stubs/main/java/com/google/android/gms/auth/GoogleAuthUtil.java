// Stand-in for Google Play services' GoogleAuthUtil: gives a token for any Google account the
// device's AccountManager holds and refuses other names.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // Never asks for consent; the real getToken may throw
                // UserRecoverableAuthException, and it refuses the main thread.
                return "standin-token:" + accountName + ":" + scope;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /**
     * Stand-in tokens never go stale, so there is nothing to forget.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
