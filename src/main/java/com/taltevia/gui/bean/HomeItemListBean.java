package com.taltevia.gui.bean;

import java.util.List;

/**
 * Row holding a list of home items; reports itself as a service row, the same flag TalteviaDistrict
 * uses.
 */
public class HomeItemListBean implements Item
{
    private List<HomeItemBean> beans;
    
    @Override
    public boolean isTitle()
    {
        return false;
    }

    @Override
    public boolean isBanner()
    {
        return false;
    }

    @Override
    public boolean isService()
    {
        return true;
    }
    
    public List<HomeItemBean> getHomeItemBeans() {
        return beans;
    }
    
    public void setHomeItemBeans(List<HomeItemBean> beans) {
        this.beans = beans;
    }

}
