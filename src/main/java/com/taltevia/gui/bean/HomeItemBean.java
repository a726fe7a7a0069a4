/*
 * A plain holder for one trip card's values, with getters and setters that store and return values
 * unchanged and make no checks. fuwuDanWei is the only int field and starts at 0; every String
 * field starts null until set.
 */
package com.taltevia.gui.bean;

/**
 * One trip card (home grid, search results, provider page).
 */
public class HomeItemBean {
	private String id;
	private String imageUrl;
	private String avartarUrl;
	private String address;
	private String miaoshu;
	private String textName;
	private int fuwuDanWei;
	private String tianshu;
	private String jiage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAvartarUrl() {
		return avartarUrl;
	}

	public void setAvartarUrl(String avartarUrl) {
		this.avartarUrl = avartarUrl;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMiaoshu() {
		return miaoshu;
	}

	public void setMiaoshu(String miaoshu) {
		this.miaoshu = miaoshu;
	}

	public String getTextName() {
		return textName;
	}

	public void setTextName(String textName) {
		this.textName = textName;
	}

	public int getFuwuDanWei() {
		return fuwuDanWei;
	}

	public void setFuwuDanWei(int fuwuDanWei) {
		this.fuwuDanWei = fuwuDanWei;
	}

	public String getTianshu() {
		return tianshu;
	}

	public void setTianshu(String tianshu) {
		this.tianshu = tianshu;
	}

	public String getJiage() {
		return jiage;
	}

	public void setJiage(String jiage) {
		this.jiage = jiage;
	}
}
