/*
 * Application part of a register request, turned into JSON by Gson.
 */
package com.rensatec.message.Model;

public class RegisterApplication {
    public long id;
    public String name;
    public String version;
    public String language;
}
