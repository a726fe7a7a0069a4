/*
 * Shows a half-dimmed prompt whose tip text depends on the type given at construction. It has a
 * row that toggles a checkbox and stores its state in LoginSession, a cancel button that closes
 * the dialog, and an OK button that opens the system location settings. Both constructors store
 * their fields and then call init, which does all the wiring.
 */
package com.taltevia.gui.view;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taltevia.gui.R;
import com.taltevia.gui.sharepreferences.LoginSession;

public class TalteviaLocationDialog extends Dialog implements android.view.View.OnClickListener
{
    private Context context;
    /**
     * Stays 0 when the one-argument constructor is used, which selects the tishinior tip text.
     */
    private int type;
    private LoginSession loginSession;
    private CheckBox ckBox;
    
    public TalteviaLocationDialog(Context context)
    {
        super(context, R.style.self_dialog);
        this.context = context;
        init();
    }
    
    public TalteviaLocationDialog(Context context, int type)
    {
        super(context, R.style.self_dialog);
        this.context = context;
        // Must be assigned before init, because init reads type to choose the tip text.
        this.type = type;
        init();
    }
    
    private void init()
    {
        loginSession = new LoginSession(context);
        setContentView(R.layout.taltevia_location);
        TextView tvTips = (TextView)findViewById(R.id.adasd);
        // Type 0 shows the tishinior string; any other value, such as 1 or -1, shows tishinio.
        if (type == 0)
        {
            tvTips.setText(context.getResources().getString(R.string.tishinior));
        }
        else
        {
            tvTips.setText(context.getResources().getString(R.string.tishinio));
        }
        findViewById(R.id.adasl).setOnClickListener(this);
        ckBox = (CheckBox)findViewById(R.id.ckBox);
        findViewById(R.id.tvCancel).setOnClickListener(this);
        findViewById(R.id.tvOk).setOnClickListener(this);
        
        // The window width is the intrinsic width of locationbg, and dimAmount 0.5 darkens what
        // lies behind by half.
        Drawable drawable = context.getResources().getDrawable(R.drawable.locationbg);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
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
            case R.id.tvCancel:
                dismiss();
                break;
            // Tapping anywhere on the adasl row toggles the checkbox, then saves the new checked
            // state with setShowLocationTip. After this tap the stored value matches the box.
            case R.id.adasl:
                ckBox.setChecked(!ckBox.isChecked());
                loginSession.setShowLocationTip(ckBox.isChecked());
                break;
            case R.id.tvOk:
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK is needed because context may not be an Activity, and starting an
                // activity from a non-Activity context without this flag throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try
                {
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // fall back to the general settings screen
                    intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                    // If the general settings screen cannot be started either, the exception is
                    // swallowed and the tap has no effect.
                    try
                    {
                        context.startActivity(intent);
                    }
                    catch (Exception e1)
                    {
                    }
                }
                break;
        }
    }
    
}
