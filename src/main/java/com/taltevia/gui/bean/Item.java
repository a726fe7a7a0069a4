/*
 * Three flags by which each list row reports its kind.
 */
package com.taltevia.gui.bean;

public interface Item
{
    public boolean isTitle();

    public boolean isBanner();

    public boolean isService();
}
