package com.rensatec.message.Model;

public class UnregisterApplication {
    /**
     * Boxed Long, unlike the long in RegisterApplication, so it can be null in JSON.
     */
    public Long id;
}
