/*
 * A ScrollView that never scrolls by itself to bring a focused or requested child rectangle on
 * screen. User scrolling is unchanged, and the three constructors pass straight through to
 * ScrollView.
 */
package com.taltevia.gui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class TalteviaScrollView extends ScrollView
{
    
    public TalteviaScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public TalteviaScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public TalteviaScrollView(Context context)
    {
        super(context);
    }
    
    /**
     * Returning 0 means ScrollView's focus and child-rectangle handling compute no scroll
     * distance. For example, when a field lower down gains focus, the scroll position stays where
     * it is.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect)
    {
        return 0;
    }
    
}
