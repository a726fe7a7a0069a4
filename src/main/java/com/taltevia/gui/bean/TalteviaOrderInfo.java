/*
 * Keeps eight order choices, seven as strings and one boolean, with plain accessors. It is
 * Serializable, so a filled instance can be written out and read back as a whole.
 */
package com.taltevia.gui.bean;

import java.io.Serializable;

/**
 * The choices made on the order screen, passed on to the booking form.
 */
public class TalteviaOrderInfo implements Serializable {
	/**
	 * The version id is fixed, so instances serialized before a field change still match the
	 * class's declared id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Adult and child counts and the date stay as given text; nothing here checks or parses them.
	 */
	private String adult;
	private String child;
	private String date;
	private String title;
	private String price;
	/**
	 * This is the only non-string field, and it is false until setXianlu is called.
	 */
	private boolean xianlu;
	private String pid;
	private String local;

	public String getAdult() {
		return adult;
	}

	public void setAdult(String adult) {
		this.adult = adult;
	}

	public String getChild() {
		return child;
	}

	public void setChild(String child) {
		this.child = child;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isXianlu() {
		return xianlu;
	}

	public void setXianlu(boolean xianlu) {
		this.xianlu = xianlu;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}
}
