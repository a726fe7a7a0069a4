/*
 * Pairs an action's index, label, url and owning order id. Unlike the list beans, it implements no
 * Item interface.
 */
package com.taltevia.gui.bean;

/**
 * An action button of an order (index selects the action).
 */
public class TalteviaBookAction {
	/**
	 * index is an int, so an action whose index was never set reads as 0.
	 */
	private int index;
	private String name;
	private String url;
	private String orderId;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
