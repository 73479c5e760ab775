package com.rensatec;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.rensatec.login.LoginActivity;
import com.rensatec.login.OAuthManager;
import com.rensatec.login.R;
import com.rensatec.login.UserInfo;
import com.rensatec.message.MessageManager;
import com.rensatec.message.Model.RegisterResultData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;

/**
 * The host's part, for the tests and the example: the device's Google accounts, the user in
 * LoginActivity and the account chooser, and waiting on the library's threads.
 */
public final class Host {
    /**
     * This must equal the WebClientID given to OAuthManager, because the ID token is stored under
     * a scope built from it.
     */
    public static final String WEB_CLIENT_ID = "1234-web.apps.example";

    /** A Google account on the device, with its profile, its access token and its ID token. */
    public static Account addGoogleAccount(Context context, String email, String givenName, String familyName,
                                           String id, String accessToken) {
        AccountManager accountManager = AccountManager.get(context);
        // "com.google" is the account type that GoogleAuthUtil looks the account up by.
        Account account = new Account(email, "com.google");
        Bundle userData = new Bundle();
        userData.putString("displayName", givenName + " " + familyName);
        userData.putString("givenName", givenName);
        userData.putString("familyName", familyName);
        userData.putString("id", id);
        userData.putString("photoUrl", "https://photos.example/" + id + ".png");
        accountManager.addAccountExplicitly(account, null, userData);
        // The scope as the real GoogleAccountCredential asks for it.
        accountManager.setAuthToken(account, "oauth2: email profile", accessToken);
        // The ID token is "id-" plus the access token, so "token-ana" gives "id-token-ana". A null
        // access token leaves no access token, so fetching it fails.
        accountManager.setAuthToken(account, "audience:server:client_id:" + WEB_CLIENT_ID, "id-" + accessToken);
        return account;
    }

    /** The LoginActivity that the library started, now on screen. */
    public static LoginActivity openLoginActivity(Application app) {
        // The library may start LoginActivity from another thread, hence the wait.
        // getNextStartedActivity consumes the intent, so each call sees the next one.
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        if (!intent.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Presses the sign-in button and picks accountName in the chooser (null: backs out of it). */
    public static void chooseAccount(LoginActivity loginActivity, String accountName) {
        loginActivity.findViewById(R.id.btnSignin).performClick();
        // The chooser does not run under Robolectric; its intent is taken off the queue and its
        // result is fed back directly.
        Intent chooser = shadowOf(loginActivity).getNextStartedActivity();
        shadowOf(loginActivity).receiveResult(chooser, accountName == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                accountName == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
    }

    /** A token request that the user answers in LoginActivity by choosing accountName. */
    public static TokenResult signIn(Application app, String accountName) {
        TokenResult result = new TokenResult();
        OAuthManager.getInstance().requestAccessToken(app, result);
        chooseAccount(openLoginActivity(app), accountName);
        await(() -> result.done);
        return result;
    }

    /** Runs the main looper, its clock moving on, until value gives something other than null or false. */
    public static <T> T await(Supplier<T> value) {
        // The 30 s limit is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 30000;
        for (T result = value.get(); ; result = value.get()) {
            // Any non-null value other than Boolean.FALSE ends the wait. A lambda giving true or
            // an object works; one giving false keeps waiting.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advancing the main looper's clock 50 ms runs posted and delayed work, such as fades.
            // The short sleep lets the library's background threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Tests only: a new process of the app, its settings kept (static caches gone, preferences kept). */
    public static void restartProcess() throws ReflectiveOperationException {
        // These names must match the private fields of OAuthManager; a rename makes this throw
        // NoSuchFieldException. SharedPreferences are not touched.
        for (String field : new String[] {"mGoogleApiClient", "accessToken", "idToken"}) {
            Field f = OAuthManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(OAuthManager.getInstance(), null);
        }
        // A static field, hence the null target.
        Field user = UserInfo.class.getDeclaredField("user");
        user.setAccessible(true);
        user.set(null, null);
    }

    /** What the library handed the listener. */
    public static class TokenResult implements OAuthManager.RequestAccessTokenListener, OAuthManager.LogoutListener {
        /**
         * The fields are volatile because the library's threads write them while await reads them
         * on the test thread. done is set last, so the other fields are visible once it is true.
         */
        public volatile boolean done;
        public volatile String token;
        public volatile int errorCode;
        public volatile String errorDescription;

        public void onAccessTokenSuccess(String accessToken) {
            token = accessToken;
            done = true;
        }

        public void onAccessTokenError(int code, String description) {
            errorCode = code;
            errorDescription = description;
            done = true;
        }

        /**
         * On a logout success errorDescription stays null, and the example tests that to print
         * success.
         */
        public void onSuccess() {
            done = true;
        }

        public void onError(int code, String description) {
            onAccessTokenError(code, description);
        }
    }

    /** What MessageManager handed the listener. */
    public static class MessageResult implements MessageManager.RegisterListener, MessageManager.UnregisterListener {
        public volatile boolean done;
        public volatile RegisterResultData data;
        public volatile Exception error;

        public void onRegisterSucces(RegisterResultData result) {
            data = result;
            done = true;
        }

        public void onRegisterError(Exception ex) {
            error = ex;
            done = true;
        }

        /**
         * Unregistration also hands back a RegisterResultData, so both paths share the same
         * fields.
         */
        public void onUnregisterSucces(RegisterResultData unregisterData) {
            onRegisterSucces(unregisterData);
        }

        public void onUnregisterError(Exception ex) {
            onRegisterError(ex);
        }
    }
}
