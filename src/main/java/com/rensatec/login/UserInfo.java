/*
 * Holds the signed-in user's Google profile plus an optional employee id and country, cached in a
 * static field and persisted to SharedPreferences. The account-taking getUserInfo returns the
 * memory copy, else the stored copy, else builds a new user from the Google account and, when
 * asked, from requestProfileExtend, then saves it. Saving chains Java serialization, Base64 and
 * the encrDecr XOR, and loading reverses them; stored data that fails to load is wiped.
 * requestProfileExtend posts the access token to the environment's profile endpoint and pulls two
 * fields out of the reply by string search.
 */
package com.rensatec.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public class UserInfo implements Serializable {

    String personName;
    String personGivenName;
    String personFamilyName;
    String personEmail;
    String GoogleUserId;
    String employeeId;
    String personPhoto;
    String country;
    /**
     * Process-wide cache shared by both getUserInfo overloads; set back to null only by
     * RemoveUserInfo.
     */
    private static UserInfo user;

    public UserInfo(String personName, String personGivenName, String personFamilyName, String personEmail, String GoogleUserId, String employeeId, String personPhoto, String country) {
        this.personName         = personName;
        this.personGivenName    = personGivenName;
        this.personFamilyName   = personFamilyName;
        this.personEmail        = personEmail;
        this.GoogleUserId       = GoogleUserId;
        this.employeeId         = employeeId;
        this.personPhoto        = personPhoto;
        this.country            = country;
    }

    public String getDisplayName() {
        return personName;
    }

    public String getGivenName() {
        return personGivenName;
    }

    public String getPersonFamilyName() {
        return personFamilyName;
    }

    public String getPersonEmail() {
        return personEmail;
    }

    public String getGoogleUserId() {
        return this.GoogleUserId;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getPersonPhoto() {
        return personPhoto;
    }

    public String getCountry() {
        return country;
    }



    /**
     * Inverse of serializeToString without the XOR layer, which getSharedPreferences strips first;
     * any failure is rethrown as a plain Exception carrying the cause's message.
     */
    public static UserInfo serializeFromString (String base64String) throws Exception{
        ByteArrayInputStream bais   = new ByteArrayInputStream(base64String.getBytes());
        Base64InputStream base64InputStream = new Base64InputStream(bais, Base64.DEFAULT);
        try {
            ObjectInputStream ois = new ObjectInputStream(base64InputStream);
            return (UserInfo) ois.readObject();
        } catch (Exception ex) {
            throw new Exception("serializeFromSting : " + ex.getMessage());
        }
    }

    public static String serializeToString (UserInfo serializedObject) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream base64OutputStream = new Base64OutputStream(baos, Base64.DEFAULT);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(base64OutputStream);
            oos.writeObject(serializedObject);
            // The streams are closed before baos is read so buffered object data and the final
            // Base64 block are written out.
            oos.close();

            base64OutputStream.close();
            baos.close();
            return baos.toString();
        } catch (Exception ex) {
            throw new Exception("serializeFromSting : " + ex.getMessage());
        }
    }



    private static UserInfo getSharedPreferences(Context context) throws Exception {
        SharedPreferences sharedPref = context.getSharedPreferences("reg-log", Context.MODE_PRIVATE);
        try {
            String userString = sharedPref.getString("user", null);
            // No stored user is not an error: null is returned and nothing is cleared.
            if (userString == null) return null;

            // encrDecr is its own inverse, so the same call that encoded on save decodes here.
            userString = encrDecr(userString);
            return serializeFromString(userString);
        } catch (Exception ex) {
            // Data that fails to decode is wiped, so the next load finds nothing instead of
            // failing again.
            clearSharedPreferences(context);
            throw new Exception("Error load userinfo. " + ex.getMessage());
        }
    }


    private void setSharedPreferences(Context context) throws Exception
    {
        SharedPreferences sharedPref = context.getSharedPreferences("reg-log", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= sharedPref.edit();
        try {
            String userString = serializeToString(this);
            userString = encrDecr(userString);
            edit.putString("user", userString);
            // commit writes synchronously, so the user is on disk before getUserInfo returns.
            edit.commit();
        } catch (Exception ex) {
            throw new Exception("Error save userinfo. " + ex.getMessage());
        }
    }

    private static void clearSharedPreferences(Context context) throws Exception
    {
        SharedPreferences sharedPref = context.getSharedPreferences("reg-log", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= sharedPref.edit();
        try {
            // Removes every key in the reg-log file, not only user.
            edit.clear();
            edit.commit();
        }catch (Exception ex) {
            throw new Exception("Error clear save userinfo. " + ex.getMessage());
        }
    }


    public static void RemoveUserInfo(Context context) throws Exception {
        // The cache is cleared first, so memory is empty even if clearing the preferences throws.
        user = null;
        clearSharedPreferences(context);
    }



    public static UserInfo getUserInfo(Context context)
    {
        // Never builds a user: returns the cache, else the stored copy, else null when nothing is
        // stored or loading fails.
        if (user != null) return user;
        try {
            user = getSharedPreferences(context);
            return user;
        } catch (Exception ex) { }

        return null;
    }


    public static UserInfo getUserInfo(Context context, GoogleSignInAccount googleAccount, boolean allowExtend, String accessToken) throws Exception
    {
        // A cached or stored user is returned as is and googleAccount is not consulted; a new user
        // is built only when neither exists.
        if (user!=null) return user;
        try {
            user = getSharedPreferences(context);
        }
        catch (Exception ex) {
        }

        if (user!=null) return user;

        // Without allowExtend this profile stays empty, so employeeId and country are null.
        UserProfile userProfile = new UserProfile();

        if (allowExtend)
        {
            try {
                userProfile = UserInfo.requestProfileExtend(context, accessToken);
            } catch (ExceptionProfileExtend exception) {
                if (OAuthManager.environment == EnvironmentType.PROD) {
                    throw new ExceptionProfileExtend("\"Error recovery extend Profile.\"" + " " + exception.getMessage());
                }
                else {
                    throw new ExceptionProfileExtend("\"Error recovery extend Profile.\"" + " " + exception.getMessage());
                }
            }
        }

        user = new UserInfo(googleAccount.getDisplayName(),
                googleAccount.getGivenName(),
                googleAccount.getFamilyName(),
                googleAccount.getEmail(),
                googleAccount.getId(),
                userProfile.EmployeedId,
                (googleAccount.getPhotoUrl() == null) ? null : googleAccount.getPhotoUrl().toString(),
                userProfile.Country
            );
        // Saving is best effort: on failure the user is still cached in memory and returned.
        try {
            user.setSharedPreferences(context);
        }
        catch (Exception ex) { //Cuando no puede guardar entonces no deberia importar si no tiene datos...
        }
        return user;
    }


    public static class ExceptionProfileExtend extends Exception {
        public ExceptionProfileExtend(String message) {
            super(message);
        }
    }
    public static class ExceptionUserInfo extends Exception {
        public ExceptionUserInfo(String message) {
            super(message);
        }
    }




    protected static class UserProfile {
        public String Country;
        public String EmployeedId;

        public UserProfile(){
            Country     = null;
            EmployeedId = null;
        }
    }

    /**
     * Blocking HTTP call on the token request's worker thread; a non-200 reply becomes
     * ExceptionProfileExtend with the status and error body, while IO failures propagate as their
     * own exceptions and reach the generic catch in handleSignInResult.
     */
    public static UserProfile requestProfileExtend(Context context, String accessToken) throws Exception {

        URL url = new URL(BaseURL.getEnvironmentURL(OAuthManager.environment) + "/gprofile/s/v2/session");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        // Only the connect phase is bounded, at 15 seconds.
        conn.setConnectTimeout(15 * 1000);

        InputStream in;

        final int codeResponse = conn.getResponseCode();

        if (codeResponse != HttpURLConnection.HTTP_OK) {
            String msgError = "Http result code = " + codeResponse + " on request Country UserInfo.";
            in = new BufferedInputStream(conn.getErrorStream());
            String resultError = CharStreams.toString(new InputStreamReader(in, "UTF-8"));
            in.close();
            throw new ExceptionProfileExtend(msgError + "\n" + resultError);
        }

        in = new BufferedInputStream(conn.getInputStream());
        String result = CharStreams.toString(new InputStreamReader(in, "UTF-8"));
        in.close();

        if (result == null) throw new ExceptionProfileExtend("Request Profile null response.");

        UserProfile profile = new UserProfile();


        try{
            String country = ParserCountry(result);
            // Any parse or conversion failure falls back to "ES" rather than failing the request.
            profile.Country = CountryCodeHelper.iso3CountryCodeToIso2CountryCode(country);
        }
        catch (Exception ex) { profile.Country = "ES"; }


        profile.EmployeedId   =  ParserEmployeeId(result);

        return profile;
    }

    private static String ParserCountry(String profile) {
        // 13 is the length of the quoted key, so init lands just past it and the loop moves to the
        // value's opening quote; for {"countryCode":"ESP"} init goes from 14 to 15, end is 19 and
        // the result is ESP.
        int init = profile.indexOf("\"countryCode\"") + 13;
        while (profile.charAt(init) != '\"') init++;
        int end = profile.indexOf('"', init + 1);
        return  profile.substring(init + 1, end);
    }

    private static String ParserEmployeeId(String profile) {
        // A profile without the key has no employee id.
        if (!profile.contains("\"employeeId\"")) return null;
        // 13 is one more than the 12-character quoted key, so the scan starts past it; for
        // {"employeeId":"E1"} init is 14, already the opening quote, end is 17 and substring(15,
        // 17) gives E1.
        int init = profile.indexOf("\"employeeId\"") + 13;
        while (profile.charAt(init) != '\"') init++;
        int end = profile.indexOf('"', init + 1);
        return  profile.substring(init + 1, end);
    }

    /**
     * XORs each char with key[i % 3], so index 4 uses E; applying it twice with the same key
     * restores the input, which is why saving and loading share this method.
     */
    private static String encrDecr(String input){
        char[] key = {'K', 'E', 'Y'}; //Any chars will work, in an array of any size
        StringBuilder output = new StringBuilder();
        for(int i = 0; i < input.length(); i++) {
            output.append((char) (input.charAt(i) ^ key[i % key.length]));
        }
        return  output.toString();
    }
}
