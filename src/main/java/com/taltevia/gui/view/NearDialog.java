/*
 * Shows a small popup near the top-right corner with four options. Each tap closes it, and when
 * the fragment MainActivity reports as current is a TalteviaNearbyFragment, the tap also passes a
 * fixed number to that fragment's swicthDataByFilter. Both constructors call init, which sets the
 * layout and the window placement once.
 */
package com.taltevia.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Near.TalteviaNearbyFragment;

public class NearDialog extends Dialog implements android.view.View.OnClickListener
{
    private Context context;
    
    public NearDialog(Context context, int type)
    {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }
    
    public NearDialog(Context context)
    {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }
    
    /**
     * The content view must be set before the findViewById lookups, which search that layout. The
     * window width equals the intrinsic pixel width of the tanchubg drawable, and the height wraps
     * the content.
     */
    private void init()
    {
        setContentView(R.layout.hardafilter);
        findViewById(R.id.tvMale).setOnClickListener(this);
        findViewById(R.id.tvFeMale).setOnClickListener(this);
        findViewById(R.id.tvAll).setOnClickListener(this);
        findViewById(R.id.tvClear).setOnClickListener(this);
        
        Drawable background = context.getResources().getDrawable(R.drawable.tanchubg);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.width = background.getIntrinsicWidth();
        // FLAG_DIM_BEHIND is added below, but with dimAmount 0 the content behind the popup is not
        // darkened.
        wl.dimAmount = 0;
        wl.x = 0;
        // Offsets the popup 69 scaled pixels below the top edge. With scaledDensity 2.0 this gives
        // 138 px, and the int cast truncates any fraction toward zero.
        wl.y = (int)(69 * context.getResources().getDisplayMetrics().scaledDensity);
        wl.gravity = Gravity.TOP | Gravity.RIGHT;
        window.setAttributes(wl);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
    }
    
    @Override
    public void onClick(View v)
    {
        // Dismisses first, so every registered option closes the dialog. If the current fragment
        // is not a TalteviaNearbyFragment, the tap does nothing else.
        dismiss();
        switch (v.getId())
        {
            // Filter values passed on: tvMale 1, tvFeMale 2, tvAll 0, tvClear 3.
            case R.id.tvMale:
                if (MainActivity.getCurrentFragment() instanceof TalteviaNearbyFragment)
                    ((TalteviaNearbyFragment)MainActivity.getCurrentFragment()).swicthDataByFilter(1);
                break;
            case R.id.tvFeMale:
                if (MainActivity.getCurrentFragment() instanceof TalteviaNearbyFragment)
                    ((TalteviaNearbyFragment)MainActivity.getCurrentFragment()).swicthDataByFilter(2);
                break;
            case R.id.tvAll:
                if (MainActivity.getCurrentFragment() instanceof TalteviaNearbyFragment)
                    ((TalteviaNearbyFragment)MainActivity.getCurrentFragment()).swicthDataByFilter(0);
                break;
            case R.id.tvClear:
                if (MainActivity.getCurrentFragment() instanceof TalteviaNearbyFragment)
                    ((TalteviaNearbyFragment)MainActivity.getCurrentFragment()).swicthDataByFilter(3);
                break;
        }
        
    }
    
}
