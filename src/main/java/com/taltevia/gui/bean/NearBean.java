/*
 * Holds seven string fields with plain getters and setters and answers false to isTitle, isBanner
 * and isService, so it is never marked as a heading, banner or service row. Values are stored
 * exactly as set, with no parsing, trimming or null checks.
 */
package com.taltevia.gui.bean;

/**
 * A person row (nearby, chat, reviews, complaints); screens reuse the fields for other data.
 */
public class NearBean implements Item {
	private String id;
	private String address;
	private String gender;
	private String avartarUrl;
	/**
	 * distance is kept as text, so any unit or rounding must already be in the string the caller
	 * sets.
	 */
	private String distance;
	private String name;
	private String qianming;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getAvartarUrl() {
		return avartarUrl;
	}

	public void setAvartarUrl(String avartarUrl) {
		this.avartarUrl = avartarUrl;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQianming() {
		return qianming;
	}

	public void setQianming(String qianming) {
		this.qianming = qianming;
	}

	/**
	 * All three Item kind checks are false here; TalteviaDistrictTitle is the bean that answers
	 * true to isTitle instead.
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
