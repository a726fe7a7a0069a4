/*
 * Holds six strings and an int index for a coupon, each with a getter and setter. It is neither
 * Serializable nor an Item.
 */
package com.taltevia.gui.bean;

/**
 * A coupon.
 */
public class TalteviaYouHui {
	private String code;
	private String lingqiTime;
	/**
	 * The amount stays as text, so it is shown exactly as received, without rounding.
	 */
	private String money;
	private String source;
	private String status;
	private String youxiaoqi;
	/**
	 * index is 0 until setIndex is called.
	 */
	private int index;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLingqiTime() {
		return lingqiTime;
	}

	public void setLingqiTime(String lingqiTime) {
		this.lingqiTime = lingqiTime;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getYouxiaoqi() {
		return youxiaoqi;
	}

	public void setYouxiaoqi(String youxiaoqi) {
		this.youxiaoqi = youxiaoqi;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
