package com.rensatec.message.Model;

/**
 * Has no fields, so any response content is ignored.
 */
public class UnregisterResultData {
}
