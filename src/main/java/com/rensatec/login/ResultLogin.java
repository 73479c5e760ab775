/*
 * Mutable holder for one token request's tokens, internal error code and message.
 */
package com.rensatec.login;

public class ResultLogin {
    public String AccessToken;
    public String IdToken;
    public int CodeError;
    public String DescriptionError;
}
