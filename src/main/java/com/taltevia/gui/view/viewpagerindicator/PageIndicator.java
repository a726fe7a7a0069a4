package com.taltevia.gui.view.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Indicator that follows a ViewPager's page changes; it registers as the pager's listener, so
 * other listeners must go through setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener
{
    
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view
     */
    public void setViewPager(ViewPager view);
    
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view
     * @param initialPosition
     */
    public void setViewPager(ViewPager view, int initialPosition);
    
    /**
     * Moves both the pager and the indicator to the given page; requires setViewPager to have been
     * called first.
     */
    public void setCurrentItem(int item);
    
    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    
    /**
     * Notify the indicator that the fragment list has changed.
     */
    public void notifyDataSetChanged();
    
}
