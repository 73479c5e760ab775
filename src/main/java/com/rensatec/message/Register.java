/*
 * Builds the device registration request, sends it and stores the service's answer.
 * SendAndSaveRegister collects user, device and application details through getRegisterData. It
 * then posts them as JSON with a bearer token through CallServiceRegister and saves the returned
 * RegisterResultData to preferences. CallServiceRegister turns any status other than 200 into an
 * IOException, reading bodies with read.
 */
package com.rensatec.message;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.rensatec.login.OAuthManager;
import com.rensatec.login.UserInfo;
import com.rensatec.message.Model.RegisterData;
import com.rensatec.message.Model.RegisterResult;
import com.rensatec.message.Model.RegisterResultData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Methods to register
public class Register {
    /**
     * MessageManager calls this from a new thread; it does blocking network and preference I/O,
     * which Android forbids on the main thread.
     */
    protected static RegisterResultData SendAndSaveRegister (String accessToken, String refreshedToken, Context context) throws Exception {
        if (accessToken == null) {
            throw new Exception("Method requires Signin first (error null accessToken).");
        }
        //Call the service to register the app for notificatiosns
        RegisterData registerData = Register.getRegisterData(refreshedToken, context);
        RegisterResult result = Register.CallServiceRegister(accessToken, registerData);
        // Stored only after a successful call, so a failed request leaves any earlier record
        // unchanged.
        result.data.setSharedPreferences(context);
        return result.data;
    }
    // Call to service register
    protected static RegisterResult CallServiceRegister (String accessToken, RegisterData registerToken) throws Exception{
        // The environment is read from OAuthManager at call time; one without an address throws
        // from BaseURL before any connection opens.
        URL url = new URL(BaseURL.getEnvironmentURL(OAuthManager.environment) + "/gnotifier/register");
        HttpURLConnection conn;
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // Connect timeout in milliseconds: 10000 is 10 seconds.
        conn.setConnectTimeout(10000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accepts-Encoding", "gzip");
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        // Create Json with MessageToken, (UserId),(Application Name),(Application Id),(Application Version),(SystemOperating),(OperationSystemVersion), (DeviceId),(Brand),(Model), (Language)
        Gson gson = new Gson();
        String postData = gson.toJson(registerToken);
        byte[] postDataBytes = postData.getBytes("UTF-8");
        // Length counts UTF-8 bytes, not characters: an app name with 'é' adds 2 bytes for 1
        // character.
        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        conn.setDoOutput(true);
        conn.getOutputStream().write(postDataBytes);
        int responseCode = conn.getResponseCode();
        // Only 200 counts as success; a 201 or 204 also takes the error branch.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            InputStream err = conn.getErrorStream();
            // No error body: the status code alone is the error.
            if (err == null) throw new IOException("'POST' error: " + responseCode);
            try {
                String result = read(err);
                // The error body becomes the exception message, and the finally still closes the
                // stream.
                throw new IOException("'POST' error: " + result);
            } finally {
                err.close();
            }
        } else {
            InputStream in = conn.getInputStream();
            try {
                String result = read(in);
                // A literal null body means the service sent no data, so the result is rebuilt
                // from the request's own fields, with the current time in milliseconds as
                // lastUpdate.
                if (result.equals("null")) {
                    RegisterResult registerResult = new RegisterResult();
                    registerResult.data = new RegisterResultData();
                    registerResult.data.token = registerToken.token;
                    registerResult.data.lastUpdate = System.currentTimeMillis();
                    registerResult.data.destinationId = registerToken.application.id;
                    registerResult.data.deviceId = registerToken.device.id;
                    registerResult.data.userId = registerToken.userId;
                    return registerResult;
                } else {
                    // Gson fills RegisterResult.data from a JSON object with a data member; fields
                    // absent from the body keep their defaults.
                    return gson.fromJson(result, RegisterResult.class);
                }
            } finally {
                in.close();
            }
        }
    }
    // Reads the whole stream into one string
    static String read(InputStream input) throws IOException {
        // readLine drops line breaks, so a body of a, newline, b comes back as ab; bytes are
        // decoded with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        StringBuffer response = new StringBuffer();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        return response.toString();
    }

    // To setup the register
    protected static RegisterData getRegisterData (String messageToken, Context context) throws Exception {
        // Both a user and an access token are required; the token is read only for this check.
        UserInfo user = OAuthManager.getInstance().getUser(context);
        String accessToken = OAuthManager.getInstance().getAccessToken();
        if ((user != null) && (accessToken != null)){
            try {
                RegisterData registerData = new RegisterData();
                String androidID = FirebaseInstanceId.getInstance().getId();
                //Register device id - Device info
                PackageInfo pInfo = null;
                String nameApp = null;
                String versionApp = null;
                int verCode = 0;
                try {
                    // If the package lookup fails, name and version stay null and verCode stays 0,
                    // giving the version 'null build 0'.
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionApp = pInfo.versionName;
                    verCode = pInfo.versionCode;
                    nameApp = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                } catch (PackageManager.NameNotFoundException e) {
                }
                registerData.device.id = androidID;
                registerData.device.brand = Build.BRAND;
                registerData.device.model = Build.MODEL;
                // Language and country joined by a hyphen: en and US give en-US, while an empty
                // country leaves en-.
                registerData.device.language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
                registerData.device.os = "Android";
                registerData.device.osVersion = Build.VERSION.RELEASE;
                registerData.application.id = MessageManager.applicationId;
                registerData.application.name = nameApp;
                // versionName 1.2 with versionCode 7 gives '1.2 build 7'.
                registerData.application.version = versionApp + " build " + verCode;
                registerData.application.language = registerData.device.language;
                registerData.userId = user.getPersonEmail();
                registerData.token = messageToken;
                return registerData;
            } catch (Exception ex) {
                throw new Exception("Error sendRegistrationToServer: " + ex.getMessage());
            }
        } else {
            throw new Exception("Error : RegisterMessageToken method requires Signin first.");
        }
    }
}
