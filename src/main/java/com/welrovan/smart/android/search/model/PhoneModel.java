/*
 * Holds the number exactly as typed; PhoneResult dials it.
 */
package com.welrovan.smart.android.search.model;

/** A typed phone number, offered for dialling. */
public class PhoneModel extends BaseModel {
    public String phone;
}
