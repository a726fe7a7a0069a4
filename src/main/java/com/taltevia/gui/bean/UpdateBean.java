package com.taltevia.gui.bean;

/**
 * An app update (url, md5, version). In the chat list an empty one is the header row of the
 * ordered providers.
 */
public class UpdateBean implements Item {
	private String url;
	private String signMd5;
	private String version;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSignMd5() {
		return signMd5;
	}

	public void setSignMd5(String signMd5) {
		this.signMd5 = signMd5;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean isTitle() {
		return false;
	}

	/**
	 * The only shown bean that reports itself a banner; an empty one stands for the
	 * ordered-providers header in the chat list.
	 */
	@Override
	public boolean isBanner() {
		return true;
	}

	@Override
	public boolean isService() {
		return false;
	}
}
