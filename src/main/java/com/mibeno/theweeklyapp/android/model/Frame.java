package com.mibeno.theweeklyapp.android.model;

/**
 * A link area on a page, in page points (origin top-left).
 */
public class Frame {

	public enum LinkType {
		PAGE_LINK, ARTICLE_LINK
	}

	private float x;
	private float y;
	private float width;
	private float height;
	private LinkType linkType;
	private int targetPage;
	private String id;

	public boolean contains(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public int getTargetPage() {
		return targetPage;
	}

	/**
	 * @return the id of the linked article
	 */
	public String getId() {
		return id;
	}
}
