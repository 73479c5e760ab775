/*
 * Holds the library's internal result codes, from 0 for success down to -12, and converts a code
 * and its description into what outside callers see. Only the five codes from OK to
 * PressBackButton pass through unchanged in meaning; every other code is reported as a sign-in
 * error.
 */
package com.rensatec.login;

class ErrorCodeInternal {

    public final static int OK = 0;
    public final static int ConnectionError = -1;
    public final static int SigninError = -2;
    public final static int LogoutError = -3;
    public final static int PressBackButton = -4;
    public final static int RequestUserProfileError = -5;
    public final static int SigninRequired = -6;
    public final static int RequestAccessTokenError = -7;
    public final static int InterruptedException = -8;
    public final static int RequiredInvokeAnotherThread = -9;
    public final static int Unauthorized = -10;
    public final static int Forbidden = -11;
    public final static int OtherException = -12;


    /**
     * PressBackButton (-4) becomes UserCancel (-4) and OK stays 0. Any other code, such as
     * Unauthorized (-10) or an unknown value, becomes SigninError (-2).
     */
    public static int ConvertCodeToPublicError(int errorCode) {
        if (errorCode == ErrorCodeInternal.OK)
            return ErrorCodeInternal.OK;
        else if (errorCode == ErrorCodeInternal.ConnectionError)
            return ErrorCode.ConnectionError;
        else if (errorCode == ErrorCodeInternal.SigninError)
            return ErrorCode.SigninError;
        else if (errorCode == ErrorCodeInternal.LogoutError)
            return ErrorCode.LogoutError;
        else if (errorCode == ErrorCodeInternal.PressBackButton)
            return ErrorCode.UserCancel;
        else
            return ErrorCode.SigninError;
    }

    /**
     * Keeps the same five codes as ConvertCodeToPublicError; the rest get a prefix, so Forbidden
     * with "no access" gives "SigninError - no access".
     */
    public static String ConvertDescriptionToPublicError(int errorCode, String errorDescription) {
        if (errorCode == ErrorCodeInternal.OK)
            return errorDescription;
        else if (errorCode == ErrorCodeInternal.ConnectionError)
            return errorDescription;
        else if (errorCode == ErrorCodeInternal.SigninError)
            return errorDescription;
        else if (errorCode == ErrorCodeInternal.LogoutError)
            return errorDescription;
        else if (errorCode == ErrorCodeInternal.PressBackButton)
            return errorDescription;
        else
            return (ErrorDescription.SigninError + " - "+errorDescription);
    }
}
