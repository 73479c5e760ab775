/*
 * The three backends that BaseURL.getEnvironmentURL maps to base addresses.
 */
package com.rensatec.login;

public enum EnvironmentType {
    PROD, AU, DEV
}
