/*
 * Declares two setters that each take an empty view; implementers must define both.
 */
package com.taltevia.gui.view.pulltorefrsh;

import android.view.View;

public interface EmptyViewMethodAccessor
{
    
    public void setEmptyViewInternal(View emptyView);
    
    public void setEmptyView(View emptyView);
}
