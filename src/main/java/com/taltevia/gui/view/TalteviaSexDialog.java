/*
 * Presents a two-choice picker, preselected from the gender stored in LoginSession, and records
 * the tapped choice in indexChoose before closing. The image for the current choice is visible and
 * the other is hidden. The choice is kept only in this field; nothing here writes it back to
 * LoginSession.
 */
package com.taltevia.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.taltevia.gui.R;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Utils;

public class TalteviaSexDialog extends Dialog implements android.view.View.OnClickListener
{
    private Context context;
    
    private ImageView imageViewMale, imageViewFemale;
    private LoginSession loginSession;
    /**
     * Holds 1 or 2, and stays 2 when no gender is stored.
     */
    private int indexChoose = 2;
    
    public TalteviaSexDialog(Context context)
    {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }
    
    public TalteviaSexDialog(Context context, int type)
    {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }
    
    public int getIndexChoose()
    {
        return indexChoose;
    }
    
    /**
     * Only updates the field; the visibility of the two images does not change.
     */
    public void setIndexChoose(int indexChoose)
    {
        this.indexChoose = indexChoose;
    }
    
    private void init()
    {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        loginSession = new LoginSession(context);
        setContentView(R.layout.hardasex);
        findViewById(R.id.llFeMale).setOnClickListener(this);
        findViewById(R.id.llMale).setOnClickListener(this);
        imageViewFemale = (ImageView)findViewById(R.id.ivFeMale);
        imageViewMale = (ImageView)findViewById(R.id.ivMale);
        
        // An empty stored gender leaves indexChoose at 2 and both images as the layout declares
        // them. Otherwise the value is parsed as an int: 2 selects the female image, and any other
        // number, such as 1 or 0, selects male. A non-numeric value makes parseInt throw
        // NumberFormatException out of the constructor.
        if (!Utils.isEmpty(loginSession.getGender()))
        {
            if (Integer.parseInt(loginSession.getGender()) == 2)
            {
                indexChoose = 2;
                imageViewMale.setVisibility(View.GONE);
                imageViewFemale.setVisibility(View.VISIBLE);
            }
            else
            {
                indexChoose = 1;
                imageViewMale.setVisibility(View.VISIBLE);
                imageViewFemale.setVisibility(View.GONE);
            }
        }
        
        Drawable drawable = context.getResources().getDrawable(R.drawable.xingbiebg);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width comes from the intrinsic width of xingbiebg, and the background behind is
        // dimmed by half.
        wl.width = drawable.getIntrinsicWidth();
        wl.dimAmount = 0.5f;
        window.setAttributes(wl);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Each choice updates indexChoose and the images before dismissing, so the new value
            // is already set when the dialog closes.
            case R.id.llMale:
                indexChoose = 1;
                imageViewFemale.setVisibility(View.GONE);
                imageViewMale.setVisibility(View.VISIBLE);
                dismiss();
                break;
            case R.id.llFeMale:
                indexChoose = 2;
                imageViewMale.setVisibility(View.GONE);
                imageViewFemale.setVisibility(View.VISIBLE);
                dismiss();
                break;
        }
    }
    
}
