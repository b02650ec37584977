package com.mibeno.theweeklyapp.android.model;

/**
 * An entry of an issue's table of contents.
 */
public class Section {

	private int page;
	private String label;

	public int getPage() {
		return page;
	}

	public String getLabel() {
		return label;
	}
}
