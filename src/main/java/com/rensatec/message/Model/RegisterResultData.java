/*
 * Holds the result of a device registration and keeps it in the app's private shared preferences.
 * Saving Java-serializes the object, Base64-encodes it, passes the text through encrDecr and
 * writes it under the key register. Loading runs those steps in reverse order. A record that fails
 * to load is deleted, so the caller sees one error and afterwards no stored record.
 */
package com.rensatec.message.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RegisterResultData implements Serializable {
    public String userId;
    public String deviceId;
    public long destinationId;
    public String token;
    public long lastUpdate;
    // Local Storage
    public static RegisterResultData serializeFromString(String userSerialize) throws Exception {
        // Text becomes bytes in the platform default charset, the same charset baos.toString used
        // when saving.
        ByteArrayInputStream bais = new ByteArrayInputStream(userSerialize.getBytes());
        Base64InputStream base64InputStream = new Base64InputStream(bais, Base64.DEFAULT);
        try {
            ObjectInputStream ois = new ObjectInputStream(base64InputStream);
            return (RegisterResultData) ois.readObject();
        } catch (Exception ex) {
            // Any decode, stream or cast failure comes back as a plain Exception carrying the
            // original message.
            throw new Exception("serializeFromSting : " + ex.getMessage());
        }
    }
    /**
     * Serializes the argument rather than this; setSharedPreferences passes itself.
     */
    public String serializeToString(RegisterResultData userSerialize) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Base64OutputStream base64OutputStream = new Base64OutputStream(baos, Base64.DEFAULT);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(base64OutputStream);
            oos.writeObject(userSerialize);
            // Closing flushes the Base64 stream's final padded group into baos; reading baos
            // before that would give truncated text.
            oos.close();
            base64OutputStream.close();
            baos.close();
            return baos.toString();
        } catch (Exception ex) {
            throw new Exception("serializeFromSting : " + ex.getMessage());
        }
    }
    public static RegisterResultData getSharedPreferences (Context context) throws Exception{
        SharedPreferences sharedPref = context.getSharedPreferences("reg-mess", Context.MODE_PRIVATE);
        try {
            String registerString = sharedPref.getString("register",null);
            if (registerString == null) {
                return null;
            }
            return RegisterResultData.serializeFromString(encrDecr(registerString));
        } catch (Exception ex){
            // The record is removed before rethrowing, so a corrupt value is not read again.
            RegisterResultData.clearSharedPreferences(context);
            throw new Exception("Error load register message push. " + ex.getMessage());
        }
    }
    public void setSharedPreferences (Context context) throws Exception {
        SharedPreferences sharedPref = context.getSharedPreferences("reg-mess", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        try {
            String userString = this.serializeToString(this);
            edit.putString("register", encrDecr(userString));
            // commit writes synchronously, blocking the calling thread until the preferences file
            // is written.
            edit.commit();
        } catch (Exception ex) {
            throw new Exception("Error save register message push. " + ex.getMessage());
        }
    }
    public static void clearSharedPreferences (Context context) throws Exception {
        SharedPreferences sharedPref = context.getSharedPreferences("reg-mess", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        try {
            // Removes every key in the reg-mess file, not only register.
            edit.clear();
            edit.commit();
        } catch (Exception ex) {
            throw new Exception("Error clear register message push. " + ex.getMessage());
        }
    }
    /**
     * XORs each character with the key, cycling by index: index 4 uses key[4 % 3], which is
     * key[1]. Applying it twice gives back the input, so one method both encodes before saving and
     * decodes after loading.
     */
    private static String encrDecr(String word) {
        char[] key = {'x', 'x', 'x'};
        StringBuilder output = new StringBuilder();
        for(int i = 0; i < word.length(); i++) {
            output.append((char) (word.charAt(i) ^ key[i % key.length]));
        }
        return output.toString();
    }
}
