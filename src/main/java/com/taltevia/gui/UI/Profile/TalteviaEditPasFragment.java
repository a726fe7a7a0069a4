/*
 * Handles both changing a password and resetting it through an SMS code, chosen by the "isReset"
 * argument. In reset mode the current-password row is hidden, and the stored code and phone are
 * posted with hashed new and confirm passwords to the SMS reset endpoint. In change mode the
 * hashed old, new and confirm passwords go with the session id to the profile edit endpoint.
 * checkPass must return true before either request is sent. One checkbox reveals the new or the
 * confirm field, whichever last gained focus, as tracked by isFocus.
 */
package com.taltevia.gui.UI.Profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.update.MD5Transfer;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaEditPasFragment extends TalteviaBaseFragment implements
		View.OnClickListener {
	private View view;
	private CheckBox ckPass;
	private EditText etCPass, etNPass, etCoPass;
	private LoginSession loginSession;
	private InputMethodManager manager;
	private Button btChange;
	/**
	 * Both are set only when the arguments contain "isReset", from the "yanzheng" and "phone"
	 * keys. In every other case they stay null.
	 */
	private String yanzhengma, shoujihao;
	private Dialog progressDialog = null;
	/**
	 * True when the new-password field last gained focus and false for the confirm field. The
	 * ckPass listener uses it to pick which field to reveal.
	 */
	private boolean isFocus = true;
	/**
	 * Decides the button label, the visible rows, the validation rules and the endpoint.
	 */
	private boolean isReset = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		manager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		Bundle bundle = getArguments();
		// isReset becomes true only when the key is present and holds true. A missing bundle or a
		// missing key leaves the screen in change mode.
		if (bundle == null) {
			isReset = false;
		} else {
			if (bundle.containsKey("isReset")) {
				isReset = bundle.getBoolean("isReset");
				yanzhengma = bundle.getString("yanzheng");
				shoujihao = bundle.getString("phone");
			} else {
				isReset = false;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Unlike the order screen, the view is inflated anew each time, so typed passwords do not
		// survive leaving the screen.
		view = inflater.inflate(R.layout.hardaeditpass, null);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		// Asks for the keyboard on the field that initView focused: the new password in reset mode
		// and the current password otherwise.
		if (isReset) {
			manager.showSoftInput(etNPass, InputMethodManager.SHOW_IMPLICIT);
		} else {
			manager.showSoftInput(etCPass, InputMethodManager.SHOW_IMPLICIT);
		}
		MainActivity.setCurrentFragment(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Uses the window token of this fragment's view, so the keyboard closes whenever the
		// screen pauses.
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * On each change the text is replaced by the result of Utils.isSpecialCharacter only when that
	 * result differs. The nested change this triggers finds nothing left to replace, so it stops.
	 * The cursor is always moved to the end.
	 */
	private void limitSpecialInput(final EditText mEditText) {
		mEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String oldS = mEditText.getText().toString();
				String filtered = Utils.isSpecialCharacter(oldS);
				if (!oldS.equals(filtered)) {
					mEditText.setText(filtered);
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
		etCPass = (EditText) view.findViewById(R.id.etCPass);
		etNPass = (EditText) view.findViewById(R.id.etNPass);
		// Only the new-password field gets this filter; the current and confirm fields accept
		// input unchanged.
		limitSpecialInput(etNPass);
		btChange = (Button) view.findViewById(R.id.btChange);
		ckPass = (CheckBox) view.findViewById(R.id.ckPass);
		if (isReset) {
			view.findViewById(R.id.llffff).setVisibility(View.GONE);
			etNPass.requestFocus();
			btChange.setText("确定");
		} else {
			view.findViewById(R.id.llffff).setVisibility(View.VISIBLE);
			etCPass.requestFocus();
			btChange.setText("保存");
		}
		etCoPass = (EditText) view.findViewById(R.id.etCoPass);
		etNPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isFocus = true;
					// Unchecking ckPass here fires its listener with isFocus already updated, so
					// it is the newly focused field that returns to hidden text.
					ckPass.setChecked(false);
					etNPass.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		etCoPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isFocus = false;
					ckPass.setChecked(false);
					etCoPass.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
		view.findViewById(R.id.btBack).setOnClickListener(this);
		btChange.setOnClickListener(this);
		ckPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isFocus) {
					if (isChecked) {
						// The visible variation is set without TYPE_CLASS_TEXT, while hiding sets
						// class and variation together.
						etNPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						etNPass.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				} else {
					if (isChecked) {
						etCoPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						etCoPass.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.btChange:
			// The reset branch always ends with break, so the change-mode request below runs only
			// when isReset is false.
			if (isReset) {
				if (!checkPass()) {
					break;
				}
				if (progressDialog != null) {
					progressDialog = null;
				}
				progressDialog = CustomProgressDialog.createDialog(context);
				String npass = etNPass.getEditableText().toString();
				String copass = etCoPass.getEditableText().toString();
				RequestParams params = new RequestParams();
				params.put("code", yanzhengma);
				// Both new and confirm passwords are sent as MD5Transfer.MD5 hashes, as they are
				// in change mode.
				params.put("new_pwd", MD5Transfer.MD5(npass));
				params.put("confirm_pwd", MD5Transfer.MD5(copass));
				params.put("mobile", shoujihao);
				TalteviaHttpClient.post(
						"/profile/ajax_sms_reset_password", params,
						new TalteviaHttpResponseHandler() {

							@Override
							public void onFailure(Throwable error,
									String content) {
								progressDialog.dismiss();
								super.onFailure(error, content);
							}

							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								progressDialog.dismiss();
								try {
									JSONObject jsonObject = new JSONObject(
											content);
									// The two codes -10005 and -10001 open login with true as the
									// second argument. Code 1 clears the whole back stack, using a
									// null name with POP_BACK_STACK_INCLUSIVE, and then opens
									// login with false. The server's msg is shown for every reply
									// that parses.
									if (jsonObject.getInt("code") == -10005
											|| jsonObject.getInt("code") == -10001) {
										TalteviaLoginFragment login = new TalteviaLoginFragment();
										if (context instanceof MainActivity) {
											((MainActivity) context)
													.switchContent(login, true);
										}
									} else if (jsonObject.getInt("code") == 1) {
										if (isReset) {
											// a screen already left with back has nothing to pop
											if (isAdded())
												getFragmentManager()
														.popBackStack(
																null,
																FragmentManager.POP_BACK_STACK_INCLUSIVE);
											TalteviaLoginFragment login = new TalteviaLoginFragment();
											if (context instanceof MainActivity) {
												((MainActivity) context)
														.switchContent(login,
																false);
											}
										}
									}
									Toast.makeText(context,
											jsonObject.getString("msg"),
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				break;
			}
			if (!checkPass()) {
				break;
			}
			if (progressDialog != null) {
				progressDialog = null;
			}
			progressDialog = CustomProgressDialog.createDialog(context);
			// The dialog is shown before the request and dismissed in both onFailure and
			// onSuccess.
			progressDialog.show();
			String cpass = etCPass.getEditableText().toString();
			String npass = etNPass.getEditableText().toString();
			String copass = etCoPass.getEditableText().toString();
			RequestParams params = new RequestParams();
			params.put("action", "pwd");
			params.put("old_pwd", MD5Transfer.MD5(cpass));
			params.put("new_pwd", MD5Transfer.MD5(npass));
			params.put("confirm_pwd", MD5Transfer.MD5(copass));
			params.put("session_id", loginSession.getLoginSession());
			TalteviaHttpClient.post("/profile/edit_user_info",
					params, new TalteviaHttpResponseHandler() {

						@Override
						public void onFailure(Throwable error, String content) {
							progressDialog.dismiss();
							super.onFailure(error, content);
						}

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							progressDialog.dismiss();
							try {
								JSONObject jsonObject = new JSONObject(content);
								// Only code 1 leads to the login screen, passed with false. For
								// any other code the user stays here, and the msg toast explains
								// the result.
								if (jsonObject.getInt("code") == 1) {
									TalteviaLoginFragment login = new TalteviaLoginFragment();
									if (context instanceof MainActivity) {
										((MainActivity) context)
												.switchContent(login, false);
									}
								}
								Toast.makeText(context,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
			break;
		}
	}

	/**
	 * Checks the fields in order and stops at the first failure, showing its message. Each
	 * password must be non-empty, 6 to 20 characters long and pass Utils.isPass. The new and
	 * confirm passwords must then be equal.
	 */
	private boolean checkPass() {
		boolean flag = false;
		String cpass = etCPass.getEditableText().toString();
		String npass = etNPass.getEditableText().toString();
		String copass = etCoPass.getEditableText().toString();
		// The current password is only checked when changing, not when resetting
		if (!isReset) {
			if (Utils.isEmpty(cpass)) {
				Toast.makeText(context, getString(R.string.cpassnull),
						Toast.LENGTH_SHORT).show();
				return flag;
			} else {
				if (cpass.length() < 6) {
					Toast.makeText(context, getString(R.string.passshort),
							Toast.LENGTH_SHORT).show();
					return flag;
				} else {
					if (cpass.length() > 20) {
						Toast.makeText(context, getString(R.string.passlong),
								Toast.LENGTH_SHORT).show();
						return flag;
					} else {
						if (!Utils.isPass(cpass)) {
							Toast.makeText(context,
									getString(R.string.passformat),
									Toast.LENGTH_SHORT).show();
							return flag;
						}
					}
				}
			}
		}
		// These failures do not return early; they fall through to the final return, where flag is
		// still false.
		if (Utils.isEmpty(npass)) {
			Toast.makeText(context, getString(R.string.passnull),
					Toast.LENGTH_SHORT).show();
		} else {
			if (npass.length() < 6) {
				Toast.makeText(context, getString(R.string.passshort),
						Toast.LENGTH_SHORT).show();
			} else {
				if (npass.length() > 20) {
					Toast.makeText(context, getString(R.string.passlong),
							Toast.LENGTH_SHORT).show();
				} else {
					if (!Utils.isPass(npass)) {
						Toast.makeText(context, getString(R.string.passformat),
								Toast.LENGTH_SHORT).show();
					} else {
						if (Utils.isEmpty(copass)) {
							Toast.makeText(context,
									getString(R.string.passconfirmnull),
									Toast.LENGTH_SHORT).show();
						} else {
							if (copass.length() < 6) {
								Toast.makeText(context,
										getString(R.string.passshort),
										Toast.LENGTH_SHORT).show();
							} else {
								if (copass.length() > 20) {
									Toast.makeText(context,
											getString(R.string.passlong),
											Toast.LENGTH_SHORT).show();
								} else {
									if (!Utils.isPass(copass)) {
										Toast.makeText(
												context,
												getString(R.string.passformat),
												Toast.LENGTH_SHORT).show();
									} else {
										// Equality is tested only after both passwords pass the
										// format checks. For new "abc123" and confirm "abc12", the
										// user sees passshort, not passnotequal.
										if (!npass.equals(copass)) {
											Toast.makeText(
													context,
													getString(R.string.passnotequal),
													Toast.LENGTH_SHORT).show();
										} else {
											flag = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return flag;
	}
}
