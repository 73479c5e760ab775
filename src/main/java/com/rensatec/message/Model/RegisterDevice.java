/*
 * Device details of a register request, filled in by Register.getRegisterData.
 */
package com.rensatec.message.Model;

public class RegisterDevice {
    public String id;
    public String brand;
    public String model;
    public String language;
    public String os;
    public String osVersion;
}
