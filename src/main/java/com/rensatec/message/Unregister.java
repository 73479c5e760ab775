/*
 * Posts an UnregisterData as JSON to the gnotifier unregister endpoint of the configured
 * environment, with the access token as a Bearer header, and parses a 200 answer as
 * UnregisterResult. Any other status becomes an IOException that carries the error body, or only
 * the status code when there is no error body.
 */
package com.rensatec.message;

import com.rensatec.login.OAuthManager;
import com.rensatec.message.Model.UnregisterData;
import com.rensatec.message.Model.UnregisterResult;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Methods to unregister
public class Unregister {
    // Call to service unregister, built like Register.CallServiceRegister
    protected static UnregisterResult CallServiceUnregister (String accessToken, UnregisterData unregisterData) throws Exception {
        URL url = new URL(BaseURL.getEnvironmentURL(OAuthManager.environment) + "/gnotifier/unregister");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(10000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        Gson gson = new Gson();
        // The length is counted in UTF-8 bytes, not characters, so Content-Length matches what is
        // written.
        byte[] postDataBytes = gson.toJson(unregisterData).getBytes("UTF-8");
        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        conn.setDoOutput(true);
        conn.getOutputStream().write(postDataBytes);
        // For error statuses HttpURLConnection gives the body through getErrorStream, which can be
        // null.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            InputStream err = conn.getErrorStream();
            if (err == null) throw new IOException("'POST' error: " + conn.getResponseCode());
            try {
                // The throw is inside the try, so the finally still closes the error stream.
                throw new IOException("'POST' error: " + Register.read(err));
            } finally {
                err.close();
            }
        }
        InputStream in = conn.getInputStream();
        try {
            return gson.fromJson(Register.read(in), UnregisterResult.class);
        } finally {
            in.close();
        }
    }
}
