/*
 * A fixed-size tip dialog whose message is chosen by type. Type 0 says the Alipay account is
 * bound, 1 that it is unbound, 2 that a withdrawal must exceed 1 yuan with two decimals, and 3
 * that the balance is below money. Types 2 and 3 colour and enlarge one part of the text. init
 * builds the content from the fields set in the constructor, then sizes the window to 300 by 200
 * dp and dims what is behind it. The OK button dismisses the dialog.
 */
package com.taltevia.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.taltevia.gui.R;

public class TalteviaBindTipDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private TextView tvContent;
	private int type;	//构造支付宝绑定类型，0绑定成功，1解除绑定，2提现1元以下，3余额低于多少
	private String money;
	
	public TalteviaBindTipDialog(Context context) {
		super(context, R.style.self_dialog);
		this.context = context;
		init();
	}
	
	
	/**
	 * Only this constructor sets money, which type 3 needs for its text and span range; with money
	 * null, type 3 throws when it reads money.length().
	 */
	public TalteviaBindTipDialog(Context context, int type, String money) {
		super(context, R.style.self_dialog);
		this.context = context;
		this.type = type;
		this.money = money;
		init();
	}


	public TalteviaBindTipDialog(Context context, int theme) {
		super(context, R.style.self_dialog);
		this.context = context;
		// The int argument is stored as the message type. The window style is self_dialog either
		// way.
		this.type = theme;
		init();
	}
	

	private void init() {
		setContentView(R.layout.hardabindtip);
		findViewById(R.id.btOK).setOnClickListener(this);
		tvContent = (TextView) findViewById(R.id.tvContent);
		// A type outside 0 to 3 leaves tvContent as the layout set it.
		if (type == 0) {
			tvContent.setText("您的支付宝账号已经绑定成功");
		} else if (type == 1) {
			tvContent.setText("您的支付宝账号已经解除绑定");
		} else if (type == 2) {	//提现金额需大于1元，精确到2位小数
			String text = "提现金额需大于1元,\n精确到2位小数";
			SpannableString spannableString = new SpannableString(text); 
			// Indices 7 to 8 cover the eighth character, the digit 1 after the seven characters
			// before it, which becomes orange and 23 dp.
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8a3b")), 7, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(23,true), 7, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvContent.setText(spannableString);
		}  else if (type == 3) {
			String text = "当前余额小于" + money + "元,\n无法完成提现操作";
			SpannableString spannableString = new SpannableString(text); 
			// The prefix before money is six characters, so the span starts at 6. For example,
			// money "10" colours and enlarges indices 6 to 8.
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8a3b")), 6, 6 + money.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new AbsoluteSizeSpan(23,true), 6, 6 + money.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvContent.setText(spannableString);
		}
		
		Window window = getWindow(); 
		WindowManager.LayoutParams lp = window.getAttributes();
		// dp values are turned into pixels by display density. At density 2.0 this gives a height
		// of 400 px and a width of 600 px.
		lp.height = (int) ((200) * context.getResources().getDisplayMetrics().density);
		lp.width = (int) ((300) * context.getResources().getDisplayMetrics().density);
		lp.dimAmount = 0.5f;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
	}
	
	
	@Override
	public void onClick(View v) {
		// Every click reaching this listener, which here is only btOK, closes the dialog.
		dismiss();
	}
	
}
