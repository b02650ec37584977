package com.mibeno.theweeklyapp.android.model;

import android.content.Context;

import ch.ixvano.tools.Tools;

/**
 * Builds the digest the server checks to tell that a contact post arrived whole.
 */
public class ContactSecretBuilder {

	/**
	 * @return the lowercase hex MD5 of firstname, lastname, email and message, joined by newlines
	 */
	public static String build(Context context, Contact contact) {
		return Tools.md5(contact.getFirstname() + "\n" + contact.getLastname() + "\n" + contact.getEmail() + "\n"
				+ contact.getMessage());
	}
}
