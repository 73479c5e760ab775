/*
 * Maps each supported environment to its gateway base address; Register appends the endpoint path
 * to it.
 */
package com.rensatec.message;

import com.rensatec.login.EnvironmentType;

public class BaseURL {
    public static String getEnvironmentURL (EnvironmentType environment) throws Exception {
        switch (environment) {
            case DEV:
                return "https://dev-gateway.example";
            case AU:
                return "https://au-gateway.example";
            case PROD:
                return "https://gateway.example";
            default:
                // Reached by any environment constant without an address here.
                throw new Exception("No BaseURL: undefined environment.");
        }
    }
}
