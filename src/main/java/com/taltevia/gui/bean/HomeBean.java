/*
 * Bundles one home response: a banner, an item group and a list of further rows. It is a plain
 * holder with getters and setters and no checks, and every field starts null.
 */
package com.taltevia.gui.bean;

import java.util.List;

/**
 * One home answer: the banner, the item group and the other list rows.
 */
public class HomeBean {
	private BannerOneBean bannerOneBean;
	private HomeItemListBean beanItemListBean;
	/**
	 * The list is stored and returned by reference, not copied.
	 */
	private List<Item> beans;

	public BannerOneBean getBannerOneBean() {
		return bannerOneBean;
	}

	public void setBannerOneBean(BannerOneBean bannerOneBean) {
		this.bannerOneBean = bannerOneBean;
	}

	public HomeItemListBean getBeanItemListBean() {
		return beanItemListBean;
	}

	public void setBeanItemListBean(HomeItemListBean beanItemListBean) {
		this.beanItemListBean = beanItemListBean;
	}

	public List<Item> getBeans() {
		return beans;
	}

	public void setBeans(List<Item> beans) {
		this.beans = beans;
	}
}
