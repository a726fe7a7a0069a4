/*
 * Runs the second step of a phone password reset. It takes the phone number from its arguments,
 * lets the user type the SMS code, and hands the code and phone to TalteviaEditPasFragment with
 * isReset set. A 60-second countdown on the resend button starts when the view is first built. A
 * background thread decrements count each second and posts it to a Handler, which updates the
 * label on the main thread. The volatile isStop flag is shared: the handler sets it at zero,
 * onPause sets it, and getCode resends the SMS and restarts the countdown only while it is true.
 */
package com.taltevia.gui.UI.Register;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Profile.TalteviaEditPasFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

//重置密码
public class TalteviaRestPhoneFragment extends TalteviaBaseFragment implements View.OnClickListener {
    private View view;
    private EditText etUserContent;
    private InputMethodManager manager;
    private Button btGetCodeCountDown;
    /**
     * Starts false, which lets the first startCountDown from initView run; counting threads loop
     * only while it stays false.
     */
    private volatile boolean isStop = false;
    /** The thread counting now; one left from an earlier countdown stops when it sees another here. */
    private volatile Thread countThread;

    /**
     * Written by the counting thread and reset by startCountDown; the handler reads msg.what
     * rather than this field.
     */
    private int count = 60;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        manager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requires arguments holding "phone", as put there by TalteviaRestPasFragment.
        phone = getArguments().getString("phone");
    }

    @Override
    public void onResume() {
        super.onResume();
        // etUserContent is set in initView, which onCreateView has run before any resume.
        manager.showSoftInput(etUserContent, InputMethodManager.SHOW_IMPLICIT);
        MainActivity.setCurrentFragment(this);
    }

    @Override
    public void onPause() {
        // Stops the counting loop at its next check and re-enables resending, so after returning
        // the user can request a fresh code.
        isStop = true;
        btGetCodeCountDown.setText("重新获取");
        // 失去焦点的时候将软键盘收掉
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView runs only on first inflation, so a reused view does not start a second
        // countdown.
        if (view == null) {
            view = inflater.inflate(R.layout.taltevia_resetpass_phone, null);
            initView(view);
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }

    private Dialog progressDialog = null;

    /**
     * 点击获取验证码
     */
    private void getCode() {
        // While a countdown runs, isStop is false, so taps on the resend button are ignored.
        if (isStop) {
            isStop = false;
            // The countdown restarts before the request completes; a failed request does not stop
            // it.
            startCountDown();

            if (progressDialog != null)
                progressDialog = null;
            progressDialog = CustomProgressDialog.createDialog(context);

            //点击获取验证码
            RequestParams params = new RequestParams();
            params.put("key", "reset_password");
            TalteviaHttpClient.get("/common/send_sms_code/" + phone, params,
                    new TalteviaHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable error, String content) {
                            progressDialog.dismiss();
                            super.onFailure(error, content);
                        }

                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);
                            try {
                                Logcat.i("TAG", "=====YANZHENG======" + content);
                                progressDialog.dismiss();
                                JSONObject jsonObject = new JSONObject(content);
                                // Only error codes are toasted; on success the running countdown
                                // is the only feedback.
                                if (jsonObject.getInt("code") != 1) {
                                    Toast.makeText(context,
                                            jsonObject.getString("msg"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    private String phone;

    private void initView(View view) {
        view.findViewById(R.id.btBack).setOnClickListener(this);
        etUserContent = (EditText) view.findViewById(R.id.etUserContent);
        btGetCodeCountDown = (Button) view.findViewById(R.id.btGetCodeCountDown);
        btGetCodeCountDown.setOnClickListener(this);
        view.findViewById(R.id.btGetCode).setOnClickListener(this);
        // The previous screen has already sent a code, so the countdown starts at once to hold off
        // resending.
        startCountDown();
    }

    /**
     * start CountDown
     */
    private void startCountDown() {
        if (!isStop) {
            count = 60;
            // The label shows 60 immediately; the thread's first post arrives a second later and
            // shows 59.
            btGetCodeCountDown.setText(String.format("%ds后重新获取", count));
            countThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isStop) {
                        try {
                            // An interrupted sleep is only logged; the loop goes on to the next
                            // tick.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // a newer countdown has started: this one stops without counting
                        if (countThread != Thread.currentThread())
                            return;
                        count--;
                        // The count travels as the message's what value. For example, the sixtieth
                        // tick posts 0, which the handler treats as finished.
                        handler.sendEmptyMessage(count);
                    }
                }
            });
            countThread.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btBack:
                getFragmentManager().popBackStack();
                break;
            case R.id.btGetCode:
                // Only emptiness is checked here; the code is passed on as typed.
                String code = etUserContent.getEditableText().toString();
                // 输入是否正确
                if (Utils.isEmpty(code)) {//没填写
                    Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                TalteviaEditPasFragment talteviaEditPasFragment = new TalteviaEditPasFragment();
                Bundle bundle = new Bundle();
                // The edit-password screen receives the reset flag, the typed code under
                // "yanzheng" and the phone number.
                bundle.putBoolean("isReset", true);
                bundle.putString("yanzheng", code);
                bundle.putString("phone", phone);
                talteviaEditPasFragment.setArguments(bundle);
                if (context instanceof MainActivity)
                    ((MainActivity) context).switchContent(talteviaEditPasFragment, true);


                break;
            case R.id.btGetCodeCountDown:
                getCode();

                break;
        }

    }

    /**
     * Created on the thread that builds the fragment, so handleMessage runs there and may update
     * the button.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int count = msg.what;
            // Using <= 0 also covers a late extra tick posting -1. The thread can sleep once more
            // before it sees the isStop set here.
            if (msg.what <= 0) {
                isStop = true;
                btGetCodeCountDown.setText("重新获取");
            } else {
                btGetCodeCountDown.setText(String.format("%ds后重新获取", count));
            }
        }
    };
}
