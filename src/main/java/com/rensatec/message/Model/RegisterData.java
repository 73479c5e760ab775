/*
 * Register request body: user, device and application details plus the push token, posted as JSON.
 */
package com.rensatec.message.Model;

//Register
public class RegisterData {
    public String userId;
    public RegisterDevice device = new RegisterDevice();
    public RegisterApplication application = new RegisterApplication();
    public String token;
    public String refreshDate;
}
