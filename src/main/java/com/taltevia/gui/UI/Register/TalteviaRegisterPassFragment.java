/*
 * Second registration step: the user enters the SMS code and a password twice. A successful POST
 * to /user/ajax_register stores the returned session in LoginSession and shows the recommend
 * fragment. A 60-second countdown runs on a background thread, which sends the seconds left to
 * handler. The handler updates btCountDown on the main thread and sets isStop at zero. Only after
 * that can a tap restart the countdown and request a new code. isStop and countThread are shared
 * between the two threads.
 */
package com.taltevia.gui.UI.Register;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Tuijian.TalteviaRecommendFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.update.MD5Transfer;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaRegisterPassFragment extends TalteviaBaseFragment {
    private Dialog dialog = null;
    private InputMethodManager manager;
    private View view;
    private Button btCountDown;
    private EditText etCode;
    private EditText etPass;
    private EditText etPassConfirm;
    private volatile boolean isStop = false;
    /** The thread counting now; one left from an earlier countdown stops when it sees another here. */
    private volatile Thread countThread;
    private String phone;
    /**
     * Seconds left. Startcountdown resets it to 60 and the counting thread decrements it.
     */
    private int count = 60;
    private LoginSession loginSession;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so its work runs there and
     * can touch btCountDown. msg.what carries the count.
     */
    private Handler handler = new Handler() {
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    int messagecount = msg.what;
	    // At zero or below, isStop ends the counting loop and unlocks the resend tap. The message
	    // with what 0 arrives after 60 ticks.
	    if (msg.what <= 0) {
		isStop = true;
		btCountDown.setText("重新获取");
	    } else {
		btCountDown.setText(String.format("%ds后重新获取", messagecount));
	    }
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	context = this.getActivity();
	// Needs the "phone" argument, which TalteviaRegisterFragment sets before switching here.
	phone = this.getArguments().getString("phone");
	loginSession = new LoginSession(context);
	manager = (InputMethodManager) context
		.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	view = inflater.inflate(R.layout.hardapass, null);
	if (context instanceof MainActivity)
	    ((MainActivity) context).setTabViewHidden(false);
	initView(view);
	return view;
    }

    @Override
    public void onResume() {
	super.onResume();
	manager.showSoftInput(etCode, InputMethodManager.SHOW_IMPLICIT);
	MainActivity.setCurrentFragment(this);
    }

    @Override
    public void onPause() {
	manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	super.onPause();
    }

    @Override
    public void onDestroy() {
	// the countdown ends with the screen
	isStop = true;
	super.onDestroy();
    }

    /**
     * After each change the text is passed through Utils.isSpecialCharacter and replaced when the
     * result differs. setText calls this watcher again, which stops once the text is unchanged.
     * The cursor is moved to the end each time.
     */
    private void limitSpecialInput(final EditText mEditText) {
	mEditText.addTextChangedListener(new TextWatcher() {

	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {
		String editable = mEditText.getText().toString();
		String str = Utils.isSpecialCharacter(editable);
		if (!editable.equals(str)) {
		    mEditText.setText(str);
		}
		mEditText.setSelection(mEditText.length());
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {
	    }

	    public void afterTextChanged(Editable s) {
	    }
	});
    }

    private void initView(View view) {
	btCountDown = (Button) view.findViewById(R.id.btCountDown);
	etCode = (EditText) view.findViewById(R.id.etCode);
	etCode.requestFocus();
	etPass = (EditText) view.findViewById(R.id.etPass);
	limitSpecialInput(etPass);
	etPassConfirm = (EditText) view.findViewById(R.id.etPassConfirm);
	// Cleared first because startCountDown does nothing while isStop is true.
	isStop = false;
	startCountDown();
	view.findViewById(R.id.btBack).setOnClickListener(
		new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			getFragmentManager().popBackStack();
		    }
		});
	btCountDown.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Taps are ignored while counting. Once the countdown has ended, it restarts before a new
		// code is requested for the same phone.
		if (isStop) {
		    isStop = false;
		    startCountDown();
		    TalteviaHttpClient.get("/common/send_sms_code/" + phone, null,
			    new TalteviaHttpResponseHandler() {
				@Override
				public void onFailure(Throwable error,
					String content) {
				    super.onFailure(error, content);
				}

				@Override
				public void onSuccess(String content) {
				    super.onSuccess(content);
				    try {
					JSONObject json = new JSONObject(
						content);
					// Only a failure code is reported; on success the running countdown is the
					// only feedback.
					if (json.getInt("code") != 1) {
					    Toast.makeText(
						    context,
						    json.getString("msg"),
						    Toast.LENGTH_SHORT).show();
					}
				    } catch (JSONException e) {
					e.printStackTrace();
				    }
				}
			    });
		}
	    }
	});
	view.findViewById(R.id.btRegister).setOnClickListener(
		new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			final String code = etCode.getEditableText()
				.toString();
			final String pass = etPass.getEditableText()
				.toString();
			final String passConfirm = etPassConfirm
				.getEditableText().toString();
			// checkPass shows its own toast, so a false result needs nothing more here.
			if (checkPass(code, pass, passConfirm)) {
			    if (dialog != null)
				dialog = null;
			    dialog = CustomProgressDialog.createDialog(context);
			    final RequestParams params = new RequestParams();
			    params.put("mobile", phone);
			    // Both password fields are sent as MD5Transfer hashes rather than as typed.
			    params.put("password", MD5Transfer.MD5(pass));
			    params.put("confirm_password",
				    MD5Transfer.MD5(passConfirm));
			    params.put("code", code);
			    params.put("agree", "1");
			    TalteviaHttpClient.post("/user/ajax_register", params,
				    new TalteviaHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error,
						String content) {
					    super.onFailure(error, content);
					    dialog.dismiss();
					}

					@Override
					public void onSuccess(String content) {
					    super.onSuccess(content);
					    dialog.dismiss();
					    try {
						JSONObject json = new JSONObject(
							content);
						// The server's msg is shown for success and failure alike.
						Toast.makeText(
								context,
								json.getString("msg"),
								Toast.LENGTH_SHORT)
								.show();
						// On code 1 the application-wide logout runs first. Then the new sid,
						// uname, uid and im_user values are stored, before the recommend screen
						// replaces this one.
						if (json.getInt("code") == 1) {
                            TalteviaApplication.getInstance().logout(null);
						    JSONObject data = json.getJSONObject("data");
						    loginSession.setLoginSession(data.getString("sid"));
						    loginSession.setUserName(data.getString("uname"));
						    loginSession.setUserLocationId(data.getString("uid"));
						    loginSession.setChatName(data.getString("im_user"));
						    if (context instanceof MainActivity) {
							Fragment fragment = new TalteviaRecommendFragment();
							((MainActivity) context).switchContent(fragment, false);
						    }
						}
					    } catch (JSONException e) {
						e.printStackTrace();
					    }
					}
				    });
			}
		    }
		});
    }

    /**
     * Checks run in order and stop at the first failure, with its toast. The code must be
     * non-empty. The password must be non-empty, 6 to 20 characters and pass Utils.isPass, and the
     * confirmation is checked the same way. Last, the two must be equal. For example, "abc12" (5
     * characters) fails as too short before its format is checked.
     */
    private boolean checkPass(String code, String pass, String passConfirm) {
	if (Utils.isEmpty(code)) {
	    Toast.makeText(context, getString(R.string.codenull),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (Utils.isEmpty(pass)) {
	    Toast.makeText(context, getString(R.string.passnull),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (pass.length() < 6) {
	    Toast.makeText(context, getString(R.string.passshort),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (pass.length() > 20) {
	    Toast.makeText(context, getString(R.string.passlong),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (!Utils.isPass(pass)) {
	    Toast.makeText(context, getString(R.string.passformat),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (Utils.isEmpty(passConfirm)) {
	    Toast.makeText(context, getString(R.string.passconfirmnull),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (passConfirm.length() < 6) {
	    Toast.makeText(context, getString(R.string.passshort),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (passConfirm.length() > 20) {
	    Toast.makeText(context, getString(R.string.passlong),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (!Utils.isPass(passConfirm)) {
	    Toast.makeText(context, getString(R.string.passformat),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else if (!pass.equals(passConfirm)) {
	    Toast.makeText(context, getString(R.string.passnotequal),
		    Toast.LENGTH_SHORT).show();
	    return false;
	} else
	    return true;
    }

    private void startCountDown() {
	if (!isStop) {
	    // Each start resets to 60 and shows it at once, since the first tick comes only after a
	    // second.
	    count = 60;
	    btCountDown.setText(String.format("%ds后重新获取", count));
	    // Ticks once per second; the handler stops the loop when the count reaches zero
	    countThread = new Thread(new Runnable() {
		@Override
		public void run() {
		    while (!isStop) {
			try {
			    Thread.sleep(1000);
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
			// a newer countdown has started: this one stops without counting
			if (countThread != Thread.currentThread())
				return;
			// The count is decremented off the main thread and sent as msg.what. 60 ticks bring it
			// to 0.
			--count;
			handler.sendEmptyMessage(count);
		    }
		}
	    });
	    countThread.start();
	}
    }

}
