package com.rensatec.message.Model;

/**
 * Wraps the unregister response, whose payload is under "data".
 */
public class UnregisterResult {
    public UnregisterResultData data;
}
