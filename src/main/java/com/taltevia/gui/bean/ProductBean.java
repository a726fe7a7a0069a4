/*
 * Stores four strings for one list row and answers false to every Item kind check. It does nothing
 * beyond keeping what callers set.
 */
package com.taltevia.gui.bean;

/**
 * An ordered provider in the chat list: jugeCount holds the im_user, money the country.
 */
public class ProductBean implements Item {
	private String avartar;
	private String title;
	private String jugeCount;
	/**
	 * Like the other fields, money is text and is never parsed here.
	 */
	private String money;

	public String getAvartar() {
		return avartar;
	}

	public void setAvartar(String avartar) {
		this.avartar = avartar;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getJugeCount() {
		return jugeCount;
	}

	public void setJugeCount(String jugeCount) {
		this.jugeCount = jugeCount;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	/**
	 * As in NearBean, every Item kind check is false, so this row is not marked as a title, banner
	 * or service.
	 */
	@Override
	public boolean isTitle() {
		return false;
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
