// Stand-in for Google Play services' sign-in service (play-services-auth): the device's Google
// accounts are Android's AccountManager accounts of type "com.google", and the app's signed-in
// account is kept in the app's preferences.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final String ACCOUNT_TYPE = "com.google";
    /** Play services' status for a sign-in that the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;
    /** The client whose sign-in intent is showing; its result is read without a client. */
    private GoogleApiClient signInClient;

    /** Android's account chooser for the device's Google accounts. */
    public Intent getSignInIntent(GoogleApiClient client) {
        signInClient = client;
        return AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, null, null, null, null);
    }

    /** The chosen account becomes the app's signed-in account; no account chosen is a cancel. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        GoogleSignInResult result = signIn(signInClient, accountName, SIGN_IN_CANCELLED);
        if (result.isSuccess()) signedIn(signInClient).edit().putString("account", accountName).commit();
        return result;
    }

    /** The app's signed-in account while the device still has it. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String accountName = signedIn(client).getString("account", null);
        // Answers at once; the real silent sign-in result may still be pending.
        return new OptionalPendingResult<>(signIn(client, accountName, CommonStatusCodes.SIGN_IN_REQUIRED));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn(client).edit().clear().commit();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** Revoking reaches Google's servers, so with no network it fails and nothing changes. */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        NetworkInfo network = ((ConnectivityManager) client.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) return new PendingResult<>(new Status(CommonStatusCodes.NETWORK_ERROR));
        return signOut(client);
    }

    private static SharedPreferences signedIn(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("google-sign-in", Context.MODE_PRIVATE);
    }

    private static GoogleSignInResult signIn(GoogleApiClient client, String accountName, int failureStatusCode) {
        AccountManager accountManager = AccountManager.get(client.getContext());
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
                // Profile fields come from AccountManager user data, not from Google's servers as
                // in Play services; unset keys give null.
                String photoUrl = accountManager.getUserData(account, "photoUrl");
                GoogleSignInAccount signInAccount = new GoogleSignInAccount(account,
                        options.idTokenClientId == null ? null
                                : accountManager.peekAuthToken(account, "audience:server:client_id:" + options.idTokenClientId),
                        accountManager.getUserData(account, "displayName"),
                        accountManager.getUserData(account, "givenName"),
                        accountManager.getUserData(account, "familyName"),
                        options.email ? account.name : null,
                        accountManager.getUserData(account, "id"),
                        photoUrl == null ? null : Uri.parse(photoUrl));
                return new GoogleSignInResult(signInAccount, Status.RESULT_SUCCESS);
            }
        }
        return new GoogleSignInResult(null, new Status(failureStatusCode));
    }
}
