/*
 * Home list row holding a single title string; it is the only Item here whose isTitle returns
 * true, with isBanner and isService false.
 */
package com.taltevia.gui.bean;

public class HomeTitleBean implements Item
{
    /**
     * title
     */
    private String homeTitle;
    
    public String getHomeTitle() {
        return homeTitle;
    }

    public void setHomeTitle(String homeTitle) {
        this.homeTitle = homeTitle;
    }

    @Override
    public boolean isTitle()
    {
        return true;
    }

    @Override
    public boolean isBanner()
    {
        return false;
    }

    @Override
    public boolean isService()
    {
        return false;
    }

}
