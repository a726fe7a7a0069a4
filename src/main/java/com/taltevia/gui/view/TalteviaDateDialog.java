package com.taltevia.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

/**
 * A dialog with a date picker (today or later) and an OK button. OK keeps the shown date and
 * closes the dialog; getCurrentDate then gives it as "yyyy-M-d". Closing it any other way keeps
 * no date (null).
 */
public class TalteviaDateDialog extends Dialog {
	private final DatePicker datePicker;
	private String currentDate;

	public TalteviaDateDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		// One second before now, so today stays selectable and earlier days do not.
		datePicker.setMinDate(System.currentTimeMillis() - 1000);
		root.addView(datePicker);
		Button btOk = new Button(context);
		btOk.setText("确定");
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearFocus commits any value still being typed into the picker's fields before
				// it is read.
				datePicker.clearFocus();
				// getMonth is zero-based, hence the + 1; there is no zero padding, so single-digit
				// months and days stay one digit.
				currentDate = datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-"
						+ datePicker.getDayOfMonth();
				dismiss();
			}
		});
		root.addView(btOk);
		setContentView(root);
	}

	/** The date confirmed with OK as "yyyy-M-d", or null if none was. */
	public String getCurrentDate() {
		return currentDate;
	}
}
