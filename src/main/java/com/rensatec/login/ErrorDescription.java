/*
 * Text descriptions for error results; each string equals its constant's name, except
 * PressBackButton, whose text "UserCancel" matches the public ErrorCode name. ErrorCodeInternal
 * uses SigninError as the prefix for descriptions of codes it folds into a sign-in error.
 */
package com.rensatec.login;

public class ErrorDescription {

    public final static String OK = "OK";
    public final static String ConnectionError = "ConnectionError";
    public final static String SigninError = "SigninError";
    public final static String LogoutError = "LogoutError";
    public final static String PressBackButton = "UserCancel";

    public final static String SigninRequired = "SigninRequired";
    public final static String RequestAccessTokenError= "RequestAccessTokenError";
    public final static String RequestUserProfileError= "RequestUserProfileError";
    public final static String InterruptedException= "InterruptedException";
    public final static String logoutError= "logoutError";
    public final static String RequiredInvokeAnotherThread = "RequiredInvokeAnotherThread";
    public final static String Unauthorized = "Unauthorized";
    public final static String Forbidden = "Forbidden";
    public final static String OtherException = "OtherException";

}
