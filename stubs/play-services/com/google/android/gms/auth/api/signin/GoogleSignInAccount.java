// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

/**
 * Holds the account fields that GoogleSignInApi reads from the device; unlike the library's class,
 * it offers no server auth code or granted scopes.
 */
public class GoogleSignInAccount {
    private final Account account;
    private final String idToken;
    private final String displayName;
    private final String givenName;
    private final String familyName;
    private final String email;
    private final String id;
    private final Uri photoUrl;

    GoogleSignInAccount(Account account, String idToken, String displayName, String givenName,
                        String familyName, String email, String id, Uri photoUrl) {
        this.account = account;
        this.idToken = idToken;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.email = email;
        this.id = id;
        this.photoUrl = photoUrl;
    }

    public Account getAccount() { return account; }
    public String getIdToken() { return idToken; }
    public String getDisplayName() { return displayName; }
    public String getGivenName() { return givenName; }
    public String getFamilyName() { return familyName; }
    public String getEmail() { return email; }
    public String getId() { return id; }
    public Uri getPhotoUrl() { return photoUrl; }
}
