package com.rensatec.message.Model;

/**
 * Device section of the unregister request; only the id is sent.
 */
public class UnregisterDevice {
    public String id;
}
