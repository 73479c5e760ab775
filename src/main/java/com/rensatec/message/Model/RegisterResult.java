/*
 * Wrapper that Gson parses the register response into; the payload is data.
 */
package com.rensatec.message.Model;

//Register
public class RegisterResult {
    public RegisterResultData data;
}
