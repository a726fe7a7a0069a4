/*
 * Home list row carrying a list of banner entries; of the three Item flags it reports only
 * isBanner as true, so a caller checking those flags sees a banner row.
 */
package com.taltevia.gui.bean;

import java.util.List;

public class BannerOneBean implements Item
{
    private List<HomeBannerBean> bannerBeans;

    @Override
    public boolean isTitle()
    {
        return false;
    }

    @Override
    public boolean isBanner()
    {
        return true;
    }

    @Override
    public boolean isService()
    {
        return false;
    }

    public List<HomeBannerBean> getBannerBeans()
    {
        return bannerBeans;
    }

    public void setBannerBeans(List<HomeBannerBean> bannerBeans)
    {
        this.bannerBeans = bannerBeans;
    }

}
