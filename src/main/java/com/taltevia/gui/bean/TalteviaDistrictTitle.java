/*
 * Carries only the heading text, and it is the one bean here whose isTitle returns true.
 */
package com.taltevia.gui.bean;

/**
 * A letter heading row in the state/country/city lists.
 */
public class TalteviaDistrictTitle implements Item {
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean isTitle() {
		return true;
	}

	@Override
	public boolean isBanner() {
		return false;
	}

	@Override
	public boolean isService() {
		return false;
	}
}
