/*
 * Home list row pairing two HomeItemBean entries, a left one and a right one; all three Item flags
 * return false, so it is the row kind that is neither title, banner nor service.
 */
package com.taltevia.gui.bean;

public class HomeItemBeanComband implements Item
{
    /**
     * left
     */
    private HomeItemBean beanLeft;
    
    /**
     * right
     */
    private HomeItemBean beanRight;
    
    /**
     * Either side stays null until its setter is called.
     */
    public HomeItemBean getBeanLeft() {
        return beanLeft;
    }

    public void setBeanLeft(HomeItemBean beanLeft) {
        this.beanLeft = beanLeft;
    }

    public HomeItemBean getBeanRight() {
        return beanRight;
    }

    public void setBeanRight(HomeItemBean beanRight) {
        this.beanRight = beanRight;
    }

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
        return false;
    }

}
