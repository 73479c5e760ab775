/*
 * Two negative codes for connection and register errors, whose values overlap ErrorCode's.
 */
package com.rensatec.login;

public class ErrorCodeMessage {
    public final static int ConnectionError = -1;
    public final static int RegisterError = -2;
}
