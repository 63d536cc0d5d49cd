package com.fenvotec.space.android.setting.beans;

/**
 * A device's registration with the vendor service, as the check call returns it.
 */
public class RegisterInfo {
    public String name;
    public String email;
    public String phone;
    public String zipcode;
}
