/*
 * Maps each EnvironmentType to the base address of its API host, and throws a checked Exception
 * for any value the switch does not list.
 */
package com.rensatec.login;

public class BaseURL {

    public static String getEnvironmentURL(EnvironmentType environmentType) throws Exception {
        switch (environmentType) {
            case DEV:
                return "https://dev.api.example";
            case AU:
                return "https://au.api.example";
            case PROD:
                return "https://api.example";
            default:
                throw (new Exception("No BaseURL: undefined Environment."));
        }
    }
}
