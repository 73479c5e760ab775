/*
 * Public negative error codes, equal in value to ErrorCodeInternal's first four failures.
 */
package com.rensatec.login;

public class ErrorCode {
    public final static int ConnectionError = -1;
    public final static int SigninError = -2;
    public final static int LogoutError = -3;
    public final static int UserCancel = -4;

}
