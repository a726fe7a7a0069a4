/*
 * Declares setters for a loading layout's pull, refreshing and release labels, its last-updated
 * label, its text typeface and its loading drawable. Implementers decide how each one is shown.
 */
package com.taltevia.gui.view.pulltorefrsh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout
{
    
    public abstract void setPullLabel(CharSequence pullLabel);
    
    public abstract void setRefreshingLabel(CharSequence refreshingLabel);
    
    public abstract void setReleaseLabel(CharSequence releaseLabel);
    
    public abstract void setTextTypeface(Typeface tf);
    
    public abstract void setLastUpdatedLabel(CharSequence label);
    
    public abstract void setLoadingDrawable(Drawable drawable);
}
