package com.rensatec.message.Model;

/**
 * Body of the unregister request, built from the stored registration.
 */
public class UnregisterData {
    public String userId;
    public UnregisterDevice device = new UnregisterDevice();
    public UnregisterApplication application = new UnregisterApplication();
}
