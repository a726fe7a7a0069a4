package com.taltevia.gui.bean;

/**
 * One home banner: id is the link (a product id or an http address), url the picture.
 */
public class HomeBannerBean {
	/**
	 * One field holds either kind of link, so a reader has to tell a product id from an http
	 * address.
	 */
	private String id;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
