/*
 * Holds five strings and an int index with plain accessors, and is Serializable so a record can be
 * written out and read back whole. Nothing is validated or formatted on set.
 */
package com.taltevia.gui.bean;

import java.io.Serializable;

/**
 * A withdrawal record. The search screen reuses it for suggestions (jine = id, stattus = name,
 * time = flag, xingming = kind).
 */
public class TalteviaTixian implements Serializable {
	/**
	 * The fixed version id keeps already serialized records readable while the field set stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All five string fields are stored exactly as set, so their meaning depends on the screen
	 * that fills them.
	 */
	private String time;
	private String jine;
	private String stattus;
	private String xingming;
	private String zhanghao;
	/**
	 * index starts at 0 until setIndex is called.
	 */
	private int index;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getJine() {
		return jine;
	}

	public void setJine(String jine) {
		this.jine = jine;
	}

	public String getStattus() {
		return stattus;
	}

	public void setStattus(String stattus) {
		this.stattus = stattus;
	}

	public String getXingming() {
		return xingming;
	}

	public void setXingming(String xingming) {
		this.xingming = xingming;
	}

	public String getZhanghao() {
		return zhanghao;
	}

	public void setZhanghao(String zhanghao) {
		this.zhanghao = zhanghao;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
