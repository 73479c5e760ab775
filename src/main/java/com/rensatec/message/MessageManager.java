/*
 * Registers the device for push messages and unregisters it, reporting each outcome through
 * listener callbacks. register asks Firebase for the instance token and reuses a stored
 * registration when it belongs to the signed-in user. Otherwise a background thread has Register
 * post the request and save the answer. unregister reads the stored registration on its own
 * thread, clears it and sends its ids to the unregister service. Both need a non-null OAuth access
 * token, so sign-in must come first.
 */
package com.rensatec.message;

import android.content.Context;
import android.support.annotation.NonNull;

import com.rensatec.login.OAuthManager;
import com.rensatec.message.Model.RegisterData;
import com.rensatec.message.Model.RegisterResult;
import com.rensatec.message.Model.RegisterResultData;
import com.rensatec.message.Model.UnregisterData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MessageManager {
    /**
     * Set by register and copied into every register request by Register.getRegisterData; it stays
     * 0 until register has run.
     */
    protected static long applicationId;
    public interface RegisterListener {
        void onRegisterSucces (RegisterResultData result);
        void onRegisterError (Exception ex);
    }
    /**
     * Same steps as Register.SendAndSaveRegister: build the request, post it, store the returned
     * data, return it.
     */
    protected static RegisterResultData SendAndSaveRegister (String accessToken, String refreshedToken, Context context) throws Exception {
        if (accessToken == null) {
            throw new Exception("Method requires Signin first (error null accessToken).");
        }
        RegisterData registerData = Register.getRegisterData(refreshedToken, context);
        RegisterResult result = Register.CallServiceRegister(accessToken, registerData);
        result.data.setSharedPreferences(context);
        return result.data;
    }
    public static void register(final Context context, final long applicationId, final RegisterListener registerListener) {
        // The token fetch runs asynchronously; a failed task reaches the listener as an error.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed token fetch ends here; with no listener the failure goes unreported.
                if (!task.isSuccessful()) {
                    if (registerListener != null) {
                        registerListener.onRegisterError(task.getException());
                    }
                    return;
                }
                final String refreshedToken = task.getResult().getToken();
                // Stored before the token checks, so request building sees this id even if
                // registration stops early below.
                MessageManager.applicationId = applicationId;
                try {
                    String accessToken = OAuthManager.getInstance().getAccessToken();
                    if (accessToken == null) {
                        throw new Exception("Register method requires Signin first (accessToken==null).");
                    }
                    // A null token ends the call without calling either listener method.
                    if (refreshedToken == null) {
                        return;
                    }
                    RegisterResultData registerData = RegisterResultData.getSharedPreferences(context);
                    // Reuse needs the stored userId to equal the signed-in user's email; a record
                    // stored for user A while user B is signed in triggers a new registration. A
                    // record that fails to load is deleted by getSharedPreferences and its
                    // exception reaches the catch below, so the next call registers afresh.
                    if ((registerData != null) && (registerData.userId.equals(OAuthManager.getInstance().getUser(context).getPersonEmail()))) {
                        // A stored registration already exists for the current user
                        if (registerListener != null) {
                            registerListener.onRegisterSucces(registerData);
                        }
                    } else {
                        AsyncSendAndSaveRegister(context, accessToken, refreshedToken, registerListener);
                    }
                } catch (Exception ex) {
                    if (registerListener != null) {
                        registerListener.onRegisterError(ex);
                    }
                }
            }
        });
    }
    /**
     * The blocking network call runs on a new thread, so callbacks from this path arrive off the
     * main thread and any UI work in them must be posted back.
     */
    protected static void AsyncSendAndSaveRegister (final Context context, final String accessToken , final String refreshedToken, final RegisterListener registerListener) {
        Thread registerThread = new Thread(){
            @Override
            public void run() {
                try {
                    RegisterResultData registerData = Register.SendAndSaveRegister(accessToken, refreshedToken, context);
                    if (registerListener != null) {
                        registerListener.onRegisterSucces(registerData);
                    }
                } catch (Exception ex) {
                    if (registerListener != null) {
                        registerListener.onRegisterError(ex);
                    }
                }
            }
        };
        registerThread.start();
    }


    public interface UnregisterListener {
        void onUnregisterSucces (RegisterResultData unregisterData);
        void onUnregisterError (Exception ex);
    }
    public static void unregister(final Context context, final UnregisterListener unregisterListener) {
        AsyncUnRegister(context, unregisterListener);
    }
    /**
     * All work, and both listener callbacks, run on a new thread.
     */
    protected static void AsyncUnRegister (final Context context, final UnregisterListener unregisterListener) {
        Thread unregisterThread = new Thread(){
            @Override
            public void run() {
                try {
                    String accessToken = OAuthManager.getInstance().getAccessToken();
                    if (accessToken == null) {
                        throw new Exception("Method requires Signin first (error accessToken==null).");
                    }
                    RegisterResultData unregisterData = RegisterResultData.getSharedPreferences(context);
                    // With nothing stored there is nothing to unregister, so success is reported
                    // with a null argument; listeners must accept null.
                    if (unregisterData == null) {
                        if (unregisterListener!= null) {
                            unregisterListener.onUnregisterSucces(unregisterData);
                        }
                        return;
                    }
                    // Local data is cleared before the service call, so if that call throws, the
                    // error is reported and the stored registration is already gone.
                    RegisterResultData.clearSharedPreferences(context);
                    UnregisterData unregisterRequest = new UnregisterData();
                    unregisterRequest.userId = unregisterData.userId;
                    unregisterRequest.device.id = unregisterData.deviceId;
                    // destinationId is the application id saved at registration, boxed into the
                    // Long field.
                    unregisterRequest.application.id = unregisterData.destinationId;
                    Unregister.CallServiceUnregister(accessToken, unregisterRequest);
                    if (unregisterListener!= null) {
                        unregisterListener.onUnregisterSucces(unregisterData);
                    }
                } catch (Exception ex) {
                    if (unregisterListener != null) {
                        unregisterListener.onUnregisterError(ex);
                    }
                }
            }
        };
        unregisterThread.start();
    }
}
