// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth): the Play services app and
// Google's servers are not here. A token is the device's AccountManager token of that scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    /** Called by the real GoogleAccountCredential with scope "oauth2: <scopes>". */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        String token;
        try {
            // Here the token comes from AccountManager, and IOException is never thrown, unlike
            // Play services.
            token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
        if (token == null) throw new GoogleAuthException("No token of " + accountName + " for " + scope);
        return token;
    }
}
