/*
 * These Robolectric tests cover OAuthManager's sign-in, logout and LoginActivity. setUp clears the
 * static caches, adds Ana's Google account with token-ana and configures DEV with profile
 * extension and animation off. Single tests switch these on and start a Backend when the profile
 * service is needed. Tests drive the flow through Host: a token request starts LoginActivity, the
 * chooser's result is fed back, and Host.await idles the main looper until a listener reports.
 * Offline cases clear the active network of the shadow ConnectivityManager.
 */
package com.rensatec.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatec.Host;
import com.rensatec.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OAuthManagerTest {
    private static final String ANA = "ana@example.com";
    private Application app;
    private OAuthManager oauth;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton's client and tokens and UserInfo's cached user, so a sign-in from
        // an earlier test cannot answer this one.
        Host.restartProcess();
        app = RuntimeEnvironment.getApplication();
        Host.addGoogleAccount(app, ANA, "Ana", "Garcia", "1001", "token-ana");
        // With profile extension off, sign-in needs no Backend, and tests that want the profile
        // turn it on later.
        oauth = OAuthManager.getInstance().Configure(EnvironmentType.DEV).WebClientID(Host.WEB_CLIENT_ID)
                .AllowProfileExtend(false).AllowAnimationLogin(false);
    }

    /**
     * Starts a token request without answering LoginActivity, so each test chooses how to answer
     * it.
     */
    private Host.TokenResult request() {
        Host.TokenResult result = new Host.TokenResult();
        oauth.requestAccessToken(app, result);
        return result;
    }

    @Test
    public void loginActivityShowsTitleLogoAndSignInButton() {
        // Built without the library's intent, which shows that the form lays out on its own.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("com.rensatec.login", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageLogo)).getDrawable());
        assertTrue(activity.findViewById(R.id.btnSignin).isShown());
    }

    @Test
    public void firstSignInThroughLoginActivityThenSilent() {
        // The ID token is the one Host stored under the audience scope of WEB_CLIENT_ID, "id-"
        // plus the access token.
        assertEquals("token-ana", Host.signIn(app, ANA).token);
        assertEquals("token-ana", oauth.getAccessToken());
        assertEquals("id-token-ana", oauth.getIdToken());

        // The account is already chosen, so the second request is answered silently, and the null
        // next activity proves no LoginActivity was started.
        Host.TokenResult silent = request();
        Host.await(() -> silent.done);
        assertEquals("token-ana", silent.token);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void userOfTheSignedInAccountSurvivesRestart() throws Exception {
        Host.signIn(app, ANA);
        // Tokens and the cached user are now null, so getUser can only answer from what sign-in
        // kept outside those static fields.
        Host.restartProcess();
        UserInfo user = oauth.getUser(app);
        assertEquals("Ana Garcia", user.getDisplayName());
        assertEquals("Ana", user.getGivenName());
        assertEquals("Garcia", user.getPersonFamilyName());
        assertEquals(ANA, user.getPersonEmail());
        assertEquals("1001", user.getGoogleUserId());
        assertEquals("https://photos.example/1001.png", user.getPersonPhoto());
        // Profile extension is off here, so no employee id is fetched.
        assertNull(user.getEmployeeId());
    }

    @Test
    public void extendedProfileAddsEmployeeIdAndIso2Country() throws Exception {
        // The backend maps token-ana to E1001 and "ESP", and the user's country comes out as the
        // alpha-2 "ES".
        try (Backend backend = new Backend().user("token-ana", "E1001", "ESP")) {
            oauth.AllowProfileExtend(true);
            assertEquals("token-ana", Host.signIn(app, ANA).token);
            assertEquals("E1001", oauth.getUser(app).getEmployeeId());
            assertEquals("ES", oauth.getUser(app).getCountry());
        }
    }

    @Test
    public void refusedProfileFailsTheSignIn() throws Exception {
        // This backend has no users and answers 401 to the profile request, which fails the whole
        // sign-in and leaves no access token cached.
        try (Backend backend = new Backend()) {
            oauth.AllowProfileExtend(true);
            Host.TokenResult result = Host.signIn(app, ANA);
            assertEquals(ErrorCode.SigninError, result.errorCode);
            assertTrue(result.errorDescription.startsWith("SigninError - RequestUserProfileError - "));
            assertNull(oauth.getAccessToken());
        }
    }

    @Test
    public void backOnLoginActivityReportsUserCancel() {
        Host.TokenResult result = request();
        // Back is pressed before any account is chosen.
        Host.openLoginActivity(app).onBackPressed();
        Host.await(() -> result.done);
        assertEquals(ErrorCode.UserCancel, result.errorCode);
        assertEquals("UserCancel - User canceled login.", result.errorDescription);
    }

    @Test
    public void failedChooserShowsConnectionAlertOnlyWhenOffline() {
        LoginActivity online = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A null account makes the chooser return RESULT_CANCELED, and while online no dialog
        // follows.
        Host.chooseAccount(online, null);
        assertNull(ShadowDialog.getLatestDialog());

        // With no active network, Tool.isNetworkAvailable gives false, and the cancelled chooser
        // then shows the connection alert.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.chooseAccount(offline, null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.alert_ErrorConnectionMessage),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void noNetworkGivesConnectionError() {
        // Signs in first so the next request would be silent, which shows the offline check still
        // fails it and clears the cached token.
        Host.signIn(app, ANA);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.TokenResult result = request();
        Host.await(() -> result.done);
        assertEquals(ErrorCode.ConnectionError, result.errorCode);
        assertNull(oauth.getAccessToken());
    }

    @Test
    public void refusedTokenGivesSigninErrorWithItsCause() {
        // Bob's token is null, so GoogleAuthUtil.getToken throws and sign-in reports
        // RequestAccessTokenError.
        Host.addGoogleAccount(app, "bob@example.com", "Bob", "Lee", "1002", null);
        Host.TokenResult result = Host.signIn(app, "bob@example.com");
        assertEquals(ErrorCode.SigninError, result.errorCode);
        assertTrue(result.errorDescription, result.errorDescription.startsWith("SigninError - RequestAccessTokenError - "));
    }

    @Test
    public void queuedRequestFailsWhenTheOneBeforeItFails() {
        Host.TokenResult first = request();
        LoginActivity loginActivity = Host.openLoginActivity(app);
        // This second request arrives while the first waits on LoginActivity, so it is queued.
        Host.TokenResult queued = request();
        // Waiting until the queued request is in threadWaitMap makes sure the back press happens
        // after it is queued.
        Host.await(() -> oauth.threadWaitMap.size() == 1);
        loginActivity.onBackPressed();
        Host.await(() -> first.done && queued.done);
        assertEquals(ErrorCode.UserCancel, first.errorCode);
        // The queued request is interrupted when the one before it fails, so it reports
        // SigninError with an InterruptedException rather than UserCancel.
        assertEquals(ErrorCode.SigninError, queued.errorCode);
        assertTrue(queued.errorDescription.startsWith("SigninError - InterruptedException - "));
    }

    @Test
    public void animationFadesTheFormAndPlaysTheSplashOnce() {
        oauth.AllowAnimationLogin(true);
        Host.TokenResult result = request();
        LoginActivity loginActivity = Host.openLoginActivity(app);
        Host.chooseAccount(loginActivity, ANA);
        Host.await(() -> result.done);
        // The form fades to alpha 0 before LoginActivity finishes, and the splash is then started
        // from LoginActivity itself.
        Host.await(() -> loginActivity.findViewById(R.id.contentLogin).getAlpha() == 0f);
        assertTrue(loginActivity.isFinishing());

        Intent splashIntent = shadowOf(loginActivity).getNextStartedActivity();
        assertEquals(InternalAnimation.class.getName(), splashIntent.getComponent().getClassName());
        InternalAnimation splash = Robolectric.buildActivity(InternalAnimation.class, splashIntent).setup().get();
        Host.await(splash::isFinishing);
    }

    @Test
    public void logoutClearsTokensAndUser() {
        Host.signIn(app, ANA);
        Host.TokenResult logout = new Host.TokenResult();
        oauth.Logout(app, logout);
        Host.await(() -> logout.done);
        // onSuccess sets only done, so errorCode stays 0 on a successful logout.
        assertEquals(0, logout.errorCode);
        assertNull(oauth.getAccessToken());
        assertNull(oauth.getIdToken());
        assertNull(oauth.getUser(app));

        // After logout a request opens LoginActivity again, because openLoginActivity throws or
        // times out otherwise, and the back press ends that request.
        request();
        Host.openLoginActivity(app).onBackPressed();
    }

    @Test
    public void offlineLogoutFailsAndKeepsTheSignIn() {
        Host.signIn(app, ANA);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.TokenResult logout = new Host.TokenResult();
        oauth.Logout(app, logout);
        Host.await(() -> logout.done);
        // Offline, logout fails with LogoutError and leaves the token and user in place.
        assertEquals(ErrorCode.LogoutError, logout.errorCode);
        assertEquals("token-ana", oauth.getAccessToken());
        assertNotNull(oauth.getUser(app));
    }
}
