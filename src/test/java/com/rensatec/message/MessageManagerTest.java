/*
 * Robolectric tests of MessageManager's push registration against a local Backend that setUp
 * starts and tearDown stops. Each test clears the static caches, adds Ana's account and configures
 * DEV without profile extension or animation, then signs in through Host where a token is needed.
 * The register and unregister helpers use destination 7 and wait for the listener. The tests check
 * what is posted, that a stored registration is reused, and the outcomes without sign-in, after
 * removal and on a gateway error.
 */
package com.rensatec.message;

import static org.junit.Assert.*;

import android.app.Application;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.rensatec.Host;
import com.rensatec.backend.Backend;
import com.rensatec.login.EnvironmentType;
import com.rensatec.login.OAuthManager;
import com.rensatec.message.Model.RegisterResultData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private static final String ANA = "ana@example.com";
    private Application app;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Host.restartProcess();
        app = RuntimeEnvironment.getApplication();
        backend = new Backend();
        Host.addGoogleAccount(app, ANA, "Ana", "Garcia", "1001", "token-ana");
        OAuthManager.getInstance().Configure(EnvironmentType.DEV).AllowProfileExtend(false).AllowAnimationLogin(false);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private Host.MessageResult register() {
        Host.MessageResult outcome = new Host.MessageResult();
        MessageManager.register(app, 7L, outcome);
        Host.await(() -> outcome.done);
        return outcome;
    }

    private Host.MessageResult unregister() {
        Host.MessageResult outcome = new Host.MessageResult();
        MessageManager.unregister(app, outcome);
        Host.await(() -> outcome.done);
        return outcome;
    }

    @Test
    public void registerPostsTheDeviceThenReusesTheStoredRegistration() throws Exception {
        Host.signIn(app, ANA);
        // The answer echoes the posted user id (the account's email), destination 7 and the
        // Firebase instance token.
        RegisterResultData registered = register().data;
        String pushToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(ANA, registered.userId);
        assertEquals(7L, registered.destinationId);
        assertEquals(pushToken, registered.token);

        // The backend keys registrations as "userId device.id application.id", here the email, the
        // Firebase instance id and 7.
        JsonObject posted = backend.registrations.get(ANA + " " + FirebaseInstanceId.getInstance().getId() + " 7");
        assertEquals(pushToken, posted.get("token").getAsString());
        assertEquals("Android", posted.getAsJsonObject("device").get("os").getAsString());
        assertEquals("com.rensatec.login", posted.getAsJsonObject("application").get("name").getAsString());
        assertTrue(posted.getAsJsonObject("application").has("version"));

        // With the server stopped, a second register can only succeed from the stored
        // registration, and the unchanged lastUpdate shows nothing new was posted.
        backend.close();
        assertEquals(registered.lastUpdate, register().data.lastUpdate);
    }

    @Test
    public void registerAndUnregisterNeedSignIn() {
        // Without a sign-in, both calls report an error instead of success.
        assertNotNull(register().error);
        assertNotNull(unregister().error);
    }

    @Test
    public void unregisterRemovesTheRegistration() throws Exception {
        Host.signIn(app, ANA);
        RegisterResultData registered = register().data;
        Host.MessageResult unregistered = unregister();
        assertEquals(registered.deviceId, unregistered.data.deviceId);
        assertTrue(backend.registrations.isEmpty());
        // A successful unregister also removes the registration stored on the device.
        assertNull(RegisterResultData.getSharedPreferences(app));

        // With nothing stored, unregister reports done with neither data nor an error.
        Host.MessageResult nothingStored = unregister();
        assertTrue(nothingStored.done);
        assertNull(nothingStored.data);
        assertNull(nothingStored.error);
    }

    @Test
    public void unregisterReportsAGatewayError() throws Exception {
        Host.signIn(app, ANA);
        register();
        // The device still stores the registration but the gateway no longer has it, so unregister
        // gets a 404 "device not registered", yet still clears the stored copy.
        backend.registrations.clear();
        Exception error = unregister().error;
        assertTrue(error.getMessage(), error.getMessage().contains("device not registered"));
        assertNull(RegisterResultData.getSharedPreferences(app));
    }
}
