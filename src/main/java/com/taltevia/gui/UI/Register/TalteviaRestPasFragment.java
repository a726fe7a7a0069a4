/*
 * Runs the first step of a password reset. The user types a phone number or an email address, and
 * the button sends one of two requests. A phone number gets an SMS code request; when the response
 * code is 1, it opens TalteviaRestPhoneFragment with the number in its arguments. An email address
 * is posted to the reset endpoint; when the response code is 1, the hidden text view is filled
 * with a message naming the address and shown. Each click creates a progress dialog, and the
 * response callbacks dismiss it.
 */
package com.taltevia.gui.UI.Register;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

//重置密码
public class TalteviaRestPasFragment extends TalteviaBaseFragment {

    /**
     * Cached across onCreateView calls so the inflated layout and its listeners survive returning
     * from the back stack.
     */
    private View view = null;
    private EditText etAccount;
    private Dialog progressDialog = null;
    private TextView tvEDIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Stores the hosting activity in the inherited context field that the toasts, the dialog
        // and the MainActivity check use.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and wires the view. Later calls reuse the cached view and
        // detach it from its old parent, since a view that still has a parent cannot be added to a
        // new container.
        if (view == null) {
            view = inflater.inflate(R.layout.taltevia_resetpass, null);
            initView(view);
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }


    private void initView(View view) {
        tvEDIT = (TextView) view.findViewById(R.id.tvEDIT);
        etAccount = (EditText) view.findViewById(R.id.etUserContent);
        view.findViewById(R.id.btGetCode).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String account = etAccount.getEditableText().toString();
                // 输入是否正确
                if (Utils.isEmpty(account)) {
                    // The same toast covers empty input and input that is neither a phone number
                    // nor an email.
                    Toast.makeText(context, getString(R.string.dasfs), Toast.LENGTH_SHORT).show();
                    return;
                } else if (!Utils.isPhone(account) && !Utils.isEmail(account)) {
                    Toast.makeText(context, getString(R.string.dasfs), Toast.LENGTH_SHORT).show();
                    return;
                } else if (progressDialog != null)
                    progressDialog = null;
                // The dialog is shown before the request is sent; each success and failure
                // callback below dismisses it.
                progressDialog = CustomProgressDialog.createDialog(context);
                // The phone test comes first, so input that would pass both checks takes the SMS
                // route.
                if (Utils.isPhone(account)) {// 判断是手机还是邮箱
                    RequestParams params = new RequestParams();
                    // The account goes in the URL path, and the key parameter names the reset
                    // purpose for the SMS endpoint.
                    params.put("key", "reset_password");
                    TalteviaHttpClient.get("/common/send_sms_code/" + account, params,
                            new TalteviaHttpResponseHandler() {
                                @Override
                                public void onFailure(Throwable error, String content) {
                                    // Dismissing before calling super closes the dialog whatever
                                    // the base failure handling does.
                                    progressDialog.dismiss();
                                    super.onFailure(error, content);
                                }

                                @Override
                                public void onSuccess(String content) {
                                    super.onSuccess(content);
                                    try {
                                        Logcat.i("TAG", "===RESET=====" + content);
                                        // Dismissing before parsing means a JSONException still
                                        // leaves the dialog closed.
                                        progressDialog.dismiss();
                                        JSONObject jsonObject = new JSONObject(content);
                                        // A code of 1 means the SMS was sent; any other code shows
                                        // the server's msg instead.
                                        if (jsonObject.getInt("code") == 1) {
                                            TalteviaRestPhoneFragment fragment = new TalteviaRestPhoneFragment();
                                            // Navigation happens only when hosted by MainActivity;
                                            // under any other host a successful send changes
                                            // nothing on screen.
                                            if (context instanceof MainActivity) {
                                                Bundle bundle = new Bundle();
                                                // The next fragment reads this "phone" key in its
                                                // onCreate to resend codes and pass it on.
                                                bundle.putString("phone", account);
                                                fragment.setArguments(bundle);
                                                ((MainActivity) context).switchContent(fragment, true);
                                            }
                                        } else {
                                            Toast.makeText(context,
                                                    jsonObject.getString("msg"),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                } else {
                    RequestParams params = new RequestParams();
                    params.put("email", account);
                    TalteviaHttpClient.post("/user/returnpasswd", params, new TalteviaHttpResponseHandler() {
                        @Override
                        public void onSuccess(String message) {
                            super.onSuccess(message);
                            try {
                                progressDialog.dismiss();
                                JSONObject jsonObject = new JSONObject(message);
                                if (jsonObject.getInt("code") == 1) {
                                    // The explanatory text is set only on success, so a failed
                                    // request leaves it hidden.
                                    tvEDIT.setText("我们向您的邮箱" + account + "发送了一封邮件,请在1天内按邮件中的提示重置密码.若您未能收到此邮件，请检查垃圾邮件文件夹，或与客服人员联系以获取进一步的帮助.");
                                    tvEDIT.setVisibility(View.VISIBLE);
                                }
                                // This sits outside the if, so the server's msg is toasted for
                                // both success and error codes once the JSON parses.
                                Toast.makeText(context,
                                        jsonObject.getString("msg"),
                                        Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            progressDialog.dismiss();
                            super.onFailure(error, content);
                        }
                    });
                }

            }
        });
        view.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onResume() {
        // Registers this fragment with MainActivity before the base resume runs.
        MainActivity.setCurrentFragment(this);

        super.onResume();
    }


}
