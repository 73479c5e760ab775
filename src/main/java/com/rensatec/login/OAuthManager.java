/*
 * Singleton that obtains a Google OAuth2 access token and ID token, opening LoginActivity when
 * silent sign-in is not enough. Chainable setters fill in scopes, web client ID, environment and
 * flags; scopes and web client ID only reach the shared GoogleApiClient if set before its first
 * build, since it is built once. requestAccessToken moves off the main thread, takes the single
 * fair semaphore permit and runs silentSignIn through handleSignInResult. It then either finishes
 * through sendResult or hands off to LoginActivity, whose callback repeats the internal request
 * while the permit is still held. sendResult stores the tokens, releases the permit and calls the
 * listener, on the UI thread when the context is an Activity, and Logout revokes, signs out,
 * clears the stored user and interrupts waiting requests.
 */
package com.rensatec.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class OAuthManager {

    private OAuthManager() {}
    /**
     * Eager singleton with a private constructor, so all configuration and token state lives on
     * this one instance.
     */
    private static final OAuthManager mOAuthManager = new OAuthManager();
    /**
     * Built lazily by GetGoogleApiClientConnected and reused by singIn, silent sign-in and Logout;
     * once set it is never rebuilt or cleared.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /** variable internas*/
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * One fair permit serializes token requests: taken in requestAccessToken and released only in
     * sendResult, so it stays held across LoginActivity until the user signs in or cancels.
     */
    private final Semaphore semaphore = new Semaphore(1, true);
    /**
     * Threads blocked in semaphore.acquire, keyed by thread id, so a failed request or a logout
     * can interrupt them; each entry is removed once its thread gets the permit.
     */
    final ConcurrentHashMap<Long, Thread> threadWaitMap = new ConcurrentHashMap<Long, Thread>();
    boolean allowNotifier = false;
    boolean allowProfileExtend = false;
    public static boolean allowAnimationLogin = false;
    /**
     * Static so UserInfo can read it when building the profile URL; defaults to DEV.
     */
    public static EnvironmentType environment = EnvironmentType.DEV;
    /**
     * Always holds at least these two entries; the first becomes the primary Scope of the client,
     * and the whole list is also passed to GoogleAccountCredential when fetching each token.
     */
    List<String> scopeList = new ArrayList<>(Arrays.asList("email", "profile"));
    /**
     * When null, requestIdToken is not called on the sign-in options.
     */
    String webClientID = null;
    Context context;
    ResultLogin result;
    /**
     * accessToken and idToken are written by sendResult (values on success, null on any error) and
     * set to null by Logout; the getters read them without locking.
     */
    String accessToken;
    String idToken;

    /**
     * Accede a la instancia global de la aplicación para disponer del accessToken.
     * @return Devulva la Instancia global de la Clase OAuthManager.
     */
    public static OAuthManager getInstance() {
        return mOAuthManager;
    }

    /**
     * Indica el tipo de ambiente, se puede cambiar cada vez que se inica el login, al finalizar devuelve el mismo objeto para encadenar los parametros.
     * @param environmentType : Tipo de ambiente.
     */
    public OAuthManager Environment(EnvironmentType environmentType){
        // Static field, so the change applies to every later profile request, not only this
        // builder chain.
        environment = environmentType;
        return this;
    }

    /**
     * Permite habilitar la Recuperacion del profile del usuario (EmployedID) durante el login.
     * Por defecto esta en False
     * @param allowExtend indica si se desea recuperar el Profile.
     */
    public OAuthManager AllowProfileExtend(boolean allowExtend){
        allowProfileExtend = allowExtend;
        return this;
    }

    /**
     * Agrega los Scopes que esta aplicacion utilizara, por defecto solo existe emailand profile
     */
    public OAuthManager Scopes(String[] scopes){

        // A null or empty array leaves the list unchanged; duplicates are appended as given.
        if(scopes!=null && scopes.length > 0) {
            for (int i = 0; i < scopes.length; i++) {
                scopeList.add(scopes[i]);
            }
        }
        return this;
    }

    /**
     * Indica el web client ID con el que se solicita el IdToken.
     */
    public OAuthManager WebClientID(String webClientID){
        this.webClientID = webClientID;
        return this;
    }

    /**
     * Habilita firebase para recibir las notificaciones.
     * @param analyticsActive Habilita el inicio automatico de Firebase Messaging.
     */
    public OAuthManager AllowNotifier(boolean analyticsActive){
        allowNotifier = analyticsActive;
        // Only turns auto-init on; passing false leaves the current Firebase setting as it is.
        if (analyticsActive) FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        return this;
    }

    /**
     * Indica si la Activity Login tendra animaacion al momento de lanzar el widget de GooglePlayServices
     */
    public OAuthManager AllowAnimationLogin(boolean animationLogin){
        allowAnimationLogin = animationLogin;
        return this;
    }

    /**
     * Configura el ambiente para realizar el login.
     * @param env : Tipo de ambiente.
     */
    public OAuthManager Configure(EnvironmentType env)
    {
        // Delegates with analyticsActive false, which resets allowNotifier and leaves Firebase
        // auto-init untouched.
        Configure(env,false);
        return this;
    }

    /**
     * Configura el ambiente para realizar el login.
     * @param env : Tipo de ambiente.
     * @param analyticsActive : Habilita el inicio automatico de Firebase Messaging.
     */
    public OAuthManager Configure(EnvironmentType env, boolean analyticsActive){
        environment = env;
        allowNotifier = analyticsActive;

        if (analyticsActive) FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        return this;
    }

    public String getAccessToken(){
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    /**
     * Reads the cached or stored profile without signing in; null when none has been saved or it
     * cannot be loaded.
     */
    public UserInfo getUser(Context context) {
        return UserInfo.getUserInfo(context);
    }

    /**
     * Returns the Google sign-in Intent for the caller to launch; the client is built and
     * connecting first, and no permit or listener is involved.
     */
    public Intent singIn(Context context)
    {
        GoogleApiClient googleApiClient = GetGoogleApiClientConnected(context);
        return Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    }


    public interface RequestAccessTokenListener {
        void onAccessTokenSuccess(String accessToken);
        void onAccessTokenError(int errorCode,String errorDescription);
    }

    public interface LogoutListener {
        void onSuccess();
        void onError(int errorCode,String errorDescription);
    }

    public void requestAccessToken(final Context context, final RequestAccessTokenListener listener)
    {
        // The semaphore wait and the 15-second await both block, so a main-thread call is replayed
        // on a new worker thread and returns at once.
        if( Thread.currentThread() == Looper.getMainLooper().getThread() ){
            Thread threadtask = new Thread ( new Runnable() {
                @Override
                public void run() {
                    requestAccessToken(context, listener);
                }
            } );
            threadtask.start();
            return;
        }

        try
        {
            //Obtiene el mutex
            Thread thread = Thread.currentThread();
            // Registered before blocking so InterruptThreadWaiting can wake this thread if the
            // current request fails or the user logs out.
            threadWaitMap.put(thread.getId(), thread);
            semaphore.acquire();
            threadWaitMap.remove(thread.getId());

            // From here the permit is held until sendResult releases it, possibly much later after
            // LoginActivity reports back.
            requestInternalAccessToken(context, listener);
        }
        catch (InterruptedException ex)
        {
            // The permit was never acquired, so this result carries InterruptedException, the one
            // code for which sendResult does not release it.
            ResultLogin result      = new ResultLogin();
            result.AccessToken      = null;
            result.IdToken          = null;
            result.CodeError        = ErrorCodeInternal.InterruptedException;
            result.DescriptionError = "InterruptedException - " + ex.getMessage();
            sendResult(context, result, listener);
        }
    }

    private void requestInternalAccessToken(final Context context, final RequestAccessTokenListener listener)
    {
        // Kept in a field because handleSignInResult reads context rather than a parameter; set
        // here, with the permit held, so an overlapping request cannot change it.
        this.context = context;
        // hace la llamada al servicio de autenticacion de google...
        final GoogleApiClient googleApiClient = GetGoogleApiClientConnected(context);
        // silentSignIn reuses an account already signed in, without UI; await blocks this worker
        // thread up to 15 seconds and yields a TIMEOUT status if the time runs out.
        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        GoogleSignInResult resultGoogle = pendingResult.await(15, TimeUnit.SECONDS);

        // si se requiere firmarse, se muestra la pantalla de login.
        ResultLogin result = handleSignInResult(resultGoogle);
        // Only SigninRequired opens LoginActivity; every other outcome, success or error, goes
        // straight to sendResult and ends the request.
        if(result.CodeError == ErrorCodeInternal.SigninRequired) {
            showLogin(context, listener);
        }
        else {
            sendResult(context, result, listener);
        }
    }

    private void showLogin (final Context context, final RequestAccessTokenListener listener)
    {
        try
        {
            Intent intent = new Intent(context, LoginActivity.class);
            // Needed because the context may not be an Activity, and starting an Activity from
            // another context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Registered through a static call before the activity starts, so LoginActivity can
            // report back to this request.
            LoginActivity.setListenerSignin(new LoginActivity.ListenerSignin() {
                @Override
                public void onSignin(final GoogleSignInAccount account) {

                    // After an interactive sign-in the internal request runs again so silentSignIn
                    // can pick up the account; it needs a worker thread for the same blocking
                    // reasons, and it does not take the permit again because it is still held.
                    if( Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        Thread threadtask = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                requestInternalAccessToken(context, listener);
                            }
                        });
                        threadtask.start();
                    }
                    else {
                        requestInternalAccessToken(context, listener);
                    }
                }


                @Override
                public void onCancel() {
                    ResultLogin result      = new ResultLogin();
                    result.AccessToken      = null;
                    result.IdToken          = null;
                    // A back-press cancel ends the request as an error, which releases the permit
                    // and interrupts waiting requests.
                    result.CodeError        = ErrorCodeInternal.PressBackButton;
                    result.DescriptionError =  "UserCancel - User canceled login." ;
                    sendResult( context, result, listener );
                }
            });
            context.startActivity(intent);
        }catch (Exception ex)
        {
            // A failure to start LoginActivity also ends the request here, so the permit does not
            // stay held with no callback pending.
            ResultLogin result      = new ResultLogin();
            result.AccessToken      = null;
            result.IdToken          = null;
            result.CodeError        = ErrorCodeInternal.SigninError;
            result.DescriptionError = "SigninError - Error Signin on start LoginActivity. " + ex.getMessage();
            sendResult(context, result, listener);
        }
    }

    private void sendResult(final Context context, final ResultLogin result, final RequestAccessTokenListener listener)
    {
        Runnable task = new Runnable() {
            public void run () {
                // Tokens are stored before the permit is released, so a request that acquires the
                // permit next already sees them.
                if(result.CodeError == ErrorCodeInternal.OK){
                    accessToken     = result.AccessToken;
                    idToken         = result.IdToken;
                    semaphore.release();
                    listener.onAccessTokenSuccess(result.AccessToken);
                }
                else {
                    accessToken     = null;
                    idToken         = null;
                    // Internal codes and descriptions are mapped to public ones through
                    // ErrorCodeInternal before reaching the listener.
                    int codeError   = ErrorCodeInternal.ConvertCodeToPublicError(result.CodeError);
                    String descriptionError = ErrorCodeInternal.ConvertDescriptionToPublicError(result.CodeError, result.DescriptionError);
                    // un hilo interrumpido mientras esperaba no libera el semaforo.
                    if (result.CodeError == ErrorCodeInternal.InterruptedException) {
                        listener.onAccessTokenError(codeError, descriptionError);
                    }
                    else {
                        // Any other failure also fails every request still waiting: each is
                        // interrupted, throws from acquire, reports its own InterruptedException
                        // and never takes the permit; interrupting before the release keeps them
                        // from grabbing the freed permit.
                        InterruptThreadWaiting();
                        semaphore.release();
                        listener.onAccessTokenError(codeError, descriptionError);
                    }
                }
            }
        };


        // For an Activity context the field updates, permit release and listener call go through
        // runOnUiThread; otherwise they run on the current thread before sendResult returns.
        if(Activity.class.isAssignableFrom(context.getClass())){
            Activity activity = (Activity)context;
            activity.runOnUiThread(task);
        }else{
            task.run();
        }
    }

    /**
     * synchronized so concurrent token requests, singIn and Logout build and share one client.
     */
    private synchronized GoogleApiClient GetGoogleApiClientConnected(Context context)
    {
        if (mGoogleApiClient==null) {
            //Construye el Request del explorador de Scopes.
            Scope scope = new Scope(scopeList.get(0));
            Scope [] scopeRest = new Scope[scopeList.size() - 1];
            for (int i = 1; i < scopeList.size(); i++ ) {
                scopeRest[i-1] = new Scope(scopeList.get(i));
            }

            GoogleSignInOptions.Builder builderOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builderOption.requestScopes(scope, scopeRest);
            builderOption.requestEmail();
            if (webClientID != null) builderOption.requestIdToken(webClientID);

            GoogleSignInOptions gso = builderOption.build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        // Connection events are ignored; callers rely on the results of the
                        // awaited sign-in calls instead.
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {}
                        @Override
                        public void onConnectionSuspended(int i) {}
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}
                    })
                    .build();

            mGoogleApiClient = googleApiClient;
        }

        // connect() is asynchronous, and skipping it while connected or connecting avoids
        // restarting the connection on every call.
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        return mGoogleApiClient;
    }

    /**
     * Maps a silent sign-in result to a ResultLogin; on success it also fetches the OAuth2 access
     * token for scopeList and loads or builds the cached UserInfo, all blocking network work on
     * the calling thread.
     */
    private ResultLogin handleSignInResult(GoogleSignInResult resultGoogle){

        ResultLogin result  = new ResultLogin();

        if (resultGoogle.isSuccess()) {
            final GoogleSignInAccount account   = resultGoogle.getSignInAccount();
            // getToken asks for an access token covering every scope in scopeList for the selected
            // account and blocks on the network.
            GoogleAccountCredential credential  = GoogleAccountCredential.usingOAuth2(context, scopeList);
            credential.setSelectedAccount(account.getAccount());
            try{
                // Checked first so an offline device is reported as ConnectionError by the catch
                // below rather than as a token error.
                if (!Tool.isNetworkAvailable(context)) throw new Exception("Connection not available.");

                result.AccessToken      = credential.getToken();
                result.IdToken          = account.getIdToken();
                result.CodeError        = ErrorCodeInternal.OK;
                result.DescriptionError = "OK";

                // Runs after the tokens are set, but a profile failure discards them and the whole
                // result becomes RequestUserProfileError.
                UserInfo.getUserInfo(context,account,allowProfileExtend, result.AccessToken);
            }catch (UserInfo.ExceptionProfileExtend ex){
                result.AccessToken      = null;
                result.IdToken          = null;
                result.CodeError        = ErrorCodeInternal.RequestUserProfileError;
                result.DescriptionError = "RequestUserProfileError - " + ex.getMessage();
            }catch (Exception ex){

                // Network state is checked again to tell a lost connection from any other token
                // failure.
                if (!Tool.isNetworkAvailable(context)) {
                    result.AccessToken      = null;
                    result.IdToken          = null;
                    result.CodeError        = ErrorCodeInternal.ConnectionError;
                    result.DescriptionError = "ConnectionError - Connection not available.";
                }else {
                    result.AccessToken  = null;
                    result.IdToken      = null;
                    result.CodeError    = ErrorCodeInternal.RequestAccessTokenError;
                    result.DescriptionError = "RequestAccessTokenError - " + ex.getMessage();
                }
            }
        }
        else {
            //Cuando se requiere firmarse automaticamente.
            if (resultGoogle.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                result.AccessToken      = null;
                result.IdToken          = null;
                // This code is what makes requestInternalAccessToken open LoginActivity instead of
                // reporting an error.
                result.CodeError        = ErrorCodeInternal.SigninRequired;
                result.DescriptionError = "SigninRequired";
            }
            else {
                boolean isAvailable = Tool.isNetworkAvailable(context);

                if (!isAvailable){
                    result.AccessToken      = null;
                    result.IdToken          = null;
                    result.CodeError        = ErrorCodeInternal.ConnectionError;
                    result.DescriptionError = "ConnectionError - Connection not available.";

                }else if(resultGoogle.getStatus().getStatusCode() == CommonStatusCodes.TIMEOUT
                        && checkPlayServices(context) !=  ConnectionResult.SUCCESS){
                    final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    final int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
                    String messageError = apiAvailability.getErrorString(resultCode);
                    // The error dialog needs an Activity, so other contexts get only the -2 result.
                    if (apiAvailability.isUserResolvableError(resultCode) && Activity.class.isAssignableFrom(context.getClass())) {

                        Runnable task = new Runnable() {
                            public void run () {
                                apiAvailability.getErrorDialog((Activity)context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                                        .show();
                            }
                        };

                        ((Activity) context).runOnUiThread(task);
                    }

                    result.AccessToken      = null;
                    result.IdToken          = null;
                    result.CodeError        = ErrorCodeInternal.SigninError;
                    result.DescriptionError = "-2 -  GooglePlayServices " + messageError;
                }
                else {
                    result.AccessToken      = null;
                    result.IdToken          = null;
                    result.CodeError        = ErrorCodeInternal.SigninError;
                    result.DescriptionError = "-2 - " + resultGoogle.getStatus().getStatusMessage();

                }
            }
        }

        return result;
    }

    private int checkPlayServices(final Context context) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        return apiAvailability.isGooglePlayServicesAvailable(context);
    }

    /**
     * Metodo interno que desbloque todos los hilos que estan enprocesados como latencia en el login initerno.
     */
    private void InterruptThreadWaiting()
    {
        try {
            Iterator<Map.Entry<Long, Thread>> it = threadWaitMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Thread> pair = it.next();
                Thread thread = pair.getValue();
                // Skips the current thread so the caller, which may be finishing a request, is not
                // interrupted itself.
                if (thread.getId() != Thread.currentThread().getId()) {
                    thread.interrupt();
                }
            }
            // Cleared after the sweep so the next requests start with an empty wait list;
            // exceptions during the sweep are swallowed.
            threadWaitMap.clear();
        } catch(Exception ex) { }
    }

    /**
     * Hace el logout de google play services, con el callback (LogoutListener) puede paraecr o proceder con logica de negocio entre la aplicacion.
     * @param context Contexto en el que se encuentra.
     * @param listenerLogout .
     */
    public void Logout(final Context context, final LogoutListener listenerLogout)
    {
        // revokeAccess and signOut are awaited with no timeout, so a main-thread call moves to a
        // new worker thread.
        if( Thread.currentThread() == Looper.getMainLooper().getThread() ){
            Thread threadtask = new Thread ( new Runnable() {
                @Override
                public void run() {
                    Logout(context, listenerLogout);
                }
            } );
            threadtask.start();
            return;
        }

        Runnable task;
        try
        {
            GoogleApiClient googleApiClient = GetGoogleApiClientConnected(context);
            // Access is revoked first and sign-out runs only if that succeeds; either failure
            // jumps to the error task with tokens and stored user left as they were.
            Status statusRevoke = Auth.GoogleSignInApi.revokeAccess(googleApiClient).await();
            if (!statusRevoke.isSuccess()) throw new Exception("revokeAccess " + statusRevoke);
            Status statusSignOut = Auth.GoogleSignInApi.signOut(googleApiClient).await();
            if (!statusSignOut.isSuccess()) throw new Exception("signOut " + statusSignOut);

            accessToken     = null;
            idToken         = null;
            // Drops both the in-memory user and the stored preferences, so the next token request
            // builds a fresh UserInfo.
            UserInfo.RemoveUserInfo(context);
            task = new Runnable() {
                public void run () {
                    listenerLogout.onSuccess();
                }
            };

            // Waiting token requests are interrupted, and each reports InterruptedException to its
            // own listener.
            InterruptThreadWaiting();
        }
        catch (final Exception ex)
        {
            task = new Runnable() {
                public void run () {
                    final String messageError = "logoutError - " + ex.getMessage();
                    // Any failure, including a failed revoke or sign-out or clearing stored user
                    // data, is reported as -3.
                    listenerLogout.onError(ErrorCode.LogoutError, messageError);
                }
            };
        }

        // The listener is called through runOnUiThread for an Activity context, otherwise directly
        // on this worker thread.
        if(Activity.class.isAssignableFrom(context.getClass())) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(task);
        } else {
            task.run();
        }
    }
}
