/*
 * Edits one profile text field, the real name when the "index" argument is 0 or the user
 * description when it is 1, and saves it with a POST to /profile/edit_user_info. onCreate reads
 * index and the current value ("name") from the arguments, which must be present. initView sets
 * the title and pre-fills the field, and onResume and onPause show and hide the soft keyboard. On
 * a success code, the value returned by the server is stored in LoginSession, this screen is
 * popped, and a Bundle carrying the new value is handed to the caller fragment if it is a
 * TalteviaEditProfileFragment.
 */
package com.taltevia.gui.UI.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Profile.TalteviaEditProfileFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaCommonFragment extends TalteviaBaseFragment implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvInfo;
    /**
     * 0 selects the name and 1 the description. Any other value leaves the title unset, saves as
     * realname, and on success neither pops the screen nor notifies the caller.
     */
    private int index;
    private EditText etContent;
    private Dialog progressDialog = null;
    private LoginSession loginSession;
    /**
     * Current value of the field, used only to pre-fill etContent.
     */
    private String content;
    /**
     * The inflated root is kept so onPause can get its window token to hide the keyboard.
     */
    private View view;
    private InputMethodManager manager;
    /**
     * Stays null when the fragment manager builds this screen through the no-argument constructor,
     * so no result is delivered in that case.
     */
    private Fragment fragment = null;

    /**
     * The fragment passed here receives the result, but only when it is a
     * TalteviaEditProfileFragment. Any other fragment, or null, gets no callback.
     */
    public TalteviaCommonFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /** For the fragment manager, which makes the screen again after the activity is recreated. */
    public TalteviaCommonFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // getArguments() must be non-null here. A Bundle with no "index" key returns 0, which
        // selects name mode.
        index = getArguments().getInt("index");
        content = getArguments().getString("name");
        loginSession = new LoginSession(context);
        manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.taltevia_edit, null);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        // This runs after onCreateView, so etContent already exists and already has focus from
        // initView.
        manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
        super.onResume();
    }

    @Override
    public void onPause() {
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
        super.onPause();
    }

    private void initView(View view) {
        view.findViewById(R.id.btBack).setOnClickListener(this);
        view.findViewById(R.id.btSave).setOnClickListener(this);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvInfo = (TextView) view.findViewById(R.id.tvInfo);
        etContent = (EditText) view.findViewById(R.id.etContent);
        // Focus is taken here so that the keyboard request in onResume targets this field.
        etContent.requestFocus();
        if(index == 0) {
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText("好名字可以让你的朋友更容易记住你");
            tvTitle.setText("更改姓名");
        } else if(index == 1) {
            tvTitle.setText("个人签名");
            tvInfo.setVisibility(View.GONE);
        }
        if(!Utils.isEmpty(content)) {
            etContent.setText(content);
            // The cursor is placed after the pre-filled text, e.g. "abc" leaves it at position 3.
            etContent.setSelection(content.length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btBack:
                getFragmentManager().popBackStack();
                break;
            case R.id.btSave:
                if(progressDialog != null) {
                    progressDialog = null;
                }
                progressDialog = CustomProgressDialog.createDialog(context);
                RequestParams params = new RequestParams();
                params.put("session_id", loginSession.getLoginSession());
                // The action value and the parameter key both name the field: user_desc for index
                // 1, realname for everything else.
                if(index == 1) {
                    params.put("action", "user_desc");
                    // The text is sent exactly as typed, with no trimming and no length check.
                    params.put("user_desc", etContent.getEditableText().toString());
                } else {
                    params.put("action", "realname");
                    params.put("realname", etContent.getEditableText().toString());
                }
                TalteviaHttpClient.post("/profile/edit_user_info", params, new TalteviaHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A failed request only dismisses the dialog, so the screen stays open and
                        // Save can be pressed again.
                        progressDialog.dismiss();
                        super.onFailure(error, content);
                    }
                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        try {
                            Logcat.i("TAG", "-------" + content);
                            progressDialog.dismiss();
                            JSONObject jsonObject = new JSONObject(content);
                            if(jsonObject.getInt("code") == 1) {
                                if(index == 0) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("indexFragment", 20000);
                                    // The name stored and passed back is the one returned in
                                    // data.realname, not the typed text.
                                    String name = jsonObject.getJSONObject("data").getString("realname");
                                    loginSession.setUserName(name);
                                    bundle.putString("content", name);
                                    // This screen is popped before the caller is notified, so the
                                    // caller handles the result after the back stack changes. A
                                    // screen already left with back has nothing to pop.
                                    if (isAdded())
                                        getFragmentManager().popBackStack();
                                    if (fragment != null && fragment instanceof TalteviaEditProfileFragment) {
                                        ((TalteviaEditProfileFragment) fragment).onTalteviaFragmentBackLister(bundle);
                                    }
                                } else if(index == 1) {
                                    Bundle bundle = new Bundle();
                                    // The "indexFragment" value tells the receiver which field
                                    // changed: 20000 for realname, 20001 for user_desc.
                                    bundle.putInt("indexFragment", 20001);
                                    String name = jsonObject.getJSONObject("data").getString("user_desc");
                                    // The returned user_desc is stored through setQianming.
                                    loginSession.setQianming(name);
                                    bundle.putString("content", name);
                                    if (isAdded())
                                        getFragmentManager().popBackStack();
                                    if (fragment != null && fragment instanceof TalteviaEditProfileFragment) {
                                        ((TalteviaEditProfileFragment) fragment).onTalteviaFragmentBackLister(bundle);
                                    }

                                }

                            } else if(jsonObject.getInt("code") == -10005 || jsonObject.getInt("code") == -10001) {
                                TalteviaLoginFragment loginFragment = new TalteviaLoginFragment();
                                if(context instanceof MainActivity) {
                                    ((MainActivity) context).switchContent(loginFragment, true);
                                }
                            }
                            // Sits outside the code checks, so the server's msg is shown for every
                            // response that parses, successful ones included.
                            Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            // The dialog was already dismissed before parsing, so a malformed
                            // response leaves the screen open with no message.
                            e.printStackTrace();
                        }

                    }
                });
                break;
            default:
                break;
        }
    }
}
