/*
 * Runs the library's whole sign-in flow under Robolectric against a local Backend. It puts a
 * Google account on the device and configures OAuthManager for DEV with profile extension and the
 * login animation. It requests an access token, answers LoginActivity's account chooser and lets
 * the splash finish, then prints the tokens and the user. It then registers and unregisters push
 * messages and logs out, waiting for each listener's done flag before the next step.
 */
package com.rensatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.Gson;
import com.rensatec.backend.Backend;
import com.rensatec.login.EnvironmentType;
import com.rensatec.login.InternalAnimation;
import com.rensatec.login.LoginActivity;
import com.rensatec.login.OAuthManager;
import com.rensatec.message.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, with Robolectric as the device: mvn -B test -Dtest=LoginExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        // The backend knows token-ana as employee E1001 in "ESP", which the profile extension
        // enabled below needs for sign-in to succeed.
        try (Backend backend = new Backend().user("token-ana", "E1001", "ESP")) {
            // The account's access token is the one the backend knows, and Host also stores
            // "id-token-ana" as its ID token for WEB_CLIENT_ID.
            Host.addGoogleAccount(app, "ana@example.com", "Ana", "Garcia", "1001", "token-ana");
            OAuthManager oauth = OAuthManager.getInstance()
                    .Configure(EnvironmentType.DEV)
                    .WebClientID(Host.WEB_CLIENT_ID)
                    .AllowProfileExtend(true)
                    .AllowAnimationLogin(true);

            Host.TokenResult token = new Host.TokenResult();
            // No account has been chosen yet, so this request starts LoginActivity instead of
            // answering at once.
            oauth.requestAccessToken(app, token);
            LoginActivity loginActivity = Host.openLoginActivity(app);
            Host.chooseAccount(loginActivity, "ana@example.com");
            // With the animation allowed, LoginActivity starts InternalAnimation after the choice,
            // and building it from that intent plays the splash.
            InternalAnimation splash = Robolectric.buildActivity(InternalAnimation.class,
                    shadowOf(loginActivity).getNextStartedActivity()).setup().get();
            // Host.await idles the main looper between checks, which lets the splash and the
            // posted callbacks run.
            Host.await(splash::isFinishing);
            Host.await(() -> token.done);
            System.out.println("access token: " + token.token + " (error " + token.errorCode + " " + token.errorDescription + ")");
            System.out.println("ID token: " + oauth.getIdToken());
            // With profile extension the user carries employee id E1001 and country "ES",
            // converted from "ESP".
            System.out.println("user: " + gson.toJson(oauth.getUser(app)));

            Host.MessageResult registration = new Host.MessageResult();
            // 7 comes back as the registration's destinationId, and registering uses the signed-in
            // access token.
            MessageManager.register(app, 7L, registration);
            Host.await(() -> registration.done);
            System.out.println("registration: " + gson.toJson(registration.data) + " (error " + registration.error + ")");

            Host.MessageResult unregistration = new Host.MessageResult();
            MessageManager.unregister(app, unregistration);
            Host.await(() -> unregistration.done);
            System.out.println("unregistration: " + gson.toJson(unregistration.data) + " (error " + unregistration.error + ")");

            Host.TokenResult logout = new Host.TokenResult();
            oauth.Logout(app, logout);
            Host.await(() -> logout.done);
            // TokenResult sets errorDescription only through onError, so null means the logout
            // succeeded.
            System.out.println("logout: " + (logout.errorDescription == null ? "success" : logout.errorCode + " " + logout.errorDescription));
        }
    }
}
