/*
 * Distinct integer constants from 10 to 80 in steps of ten, one per named action, so callers can
 * tell the actions apart by value.
 */
package com.mibeno.theweeklyapp.android.fragments;

public class Actions
{
    public static final int SELECT_CITY = 10;
    public static final int LOGIN = 20;
    public static final int PICK_IMAGE_FROM_GALLERY = 30;
    public static final int PICK_IMAGE_FROM_CAMERA = 40;
    public static final int INSPECT_IMAGE = 50;
    public static final int PDF_DETAIL_CLOSED = 60;
    public static final int LOGIN_OR_GET_ABO = 70;
	public static final int CONNECT_ABO_FOR_REGISTRATION = 80;
}
