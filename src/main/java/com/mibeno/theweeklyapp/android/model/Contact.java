package com.mibeno.theweeklyapp.android.model;

import android.content.Context;

import ch.ixvano.tools.Tools;

/**
 * The contact form, posted as JSON. The context is only used to read the device id, it is not kept.
 */
public class Contact {

	private String firstname;
	private String lastname;
	private String email;
	private String message;
	private String deviceId;
	private String secret;

	public Contact(Context context) {
		deviceId = Tools.getDeviceID(context);
	}

	String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
}
