/*
 * Builds the settings screen: onCreateView inflates the layout, and initView fills the version
 * label and sends five clickable views to onClick, which pops the back stack, places a call, opens
 * TalteviaXieFragment, checks for an update or flips the push switch. The switch state is held
 * only as which of two ImageViews is visible, and postTuisong reads that state back to choose the
 * is_allow_push value it posts with the login session. checkUpdate sends the current version code,
 * dismisses its progress dialog in both callbacks, and passes the server's code to MainActivity or
 * to an alert.
 */
package com.taltevia.gui.UI.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Protocal.TalteviaXieFragment;
import com.taltevia.gui.bean.UpdateBean;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置fragment
 */
public class TalteviaSettingFragment extends TalteviaBaseFragment implements View.OnClickListener {

	private ImageView ivImage, ivImageUn;
	private TextView tvVersion;
	private Dialog progressDialog = null;
	private AlertDialog alertDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set here, before onCreateView runs, so initView and the click handlers can
		// test it against MainActivity.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.hardasettings, null);

		initView(v);

		return v;
	}

	@Override
	public void onResume() {
		// This runs on every resume, including a return to this fragment from one pushed over it,
		// so MainActivity is told again which fragment is showing.
		MainActivity.setCurrentFragment(this);
		super.onResume();
	}

	private void initView(View v) {
		ivImage = (ImageView) v.findViewById(R.id.ivImage);
		ivImageUn = (ImageView) v.findViewById(R.id.ivImageUn);
		v.findViewById(R.id.tvCall).setOnClickListener(this);
		v.findViewById(R.id.btBack).setOnClickListener(this);
		v.findViewById(R.id.llCheck).setOnClickListener(this);
		v.findViewById(R.id.tvXie).setOnClickListener(this);
		v.findViewById(R.id.llTuisong).setOnClickListener(this);
		tvVersion = (TextView) v.findViewById(R.id.tvVersion);
		// The version label is filled only when the host is MainActivity; otherwise it keeps its
		// layout text.
		if (context instanceof MainActivity) {
			String versionName = ((MainActivity) context).getVersionName();
			String info = "当前版本：" + versionName;
			tvVersion.setText(info);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.tvCall:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
			startActivity(intent);
			break;
		case R.id.tvXie:
			if (context instanceof MainActivity) {
				TalteviaXieFragment xieFragment = new TalteviaXieFragment();
				((MainActivity) context).switchContent(xieFragment, true);
			}
			break;
		case R.id.llCheck:
			checkUpdate();
			break;
		case R.id.llTuisong:
			// The swap must come before postTuisong, which reads the new state back from
			// ivImageUn's visibility.
			if (ivImageUn.getVisibility() == View.VISIBLE) {
				ivImageUn.setVisibility(View.GONE);
				ivImage.setVisibility(View.VISIBLE);
			} else {
				ivImageUn.setVisibility(View.VISIBLE);
				ivImage.setVisibility(View.GONE);
			}
			postTuisong();
			break;
		default:
			break;
		}
	}

	private void postTuisong() {
		RequestParams params = new RequestParams();
		LoginSession loginSession = new LoginSession(context);
		params.put("action", "is_allow_push");
		params.put("session_id", loginSession.getLoginSession());
		// For example, a tap that hides ivImageUn reaches the else branch and sends
		// is_allow_push=1.
		if (ivImageUn.getVisibility() == View.VISIBLE) { // 关闭推送
			params.put("is_allow_push", "0");
		} else {
			params.put("is_allow_push", "1");
		}
		// No response handler is passed, so the swapped images are not changed back whatever the
		// server replies.
		TalteviaHttpClient.post("/profile/edit_user_info", params, null);
	}

	private void checkUpdate() {
		if (progressDialog != null)
			progressDialog = null;
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		// Adding the empty string turns the int version code into a text parameter, e.g. 12
		// becomes "12".
		params.put("version", ((MainActivity) context).getVersionCode() + "");
		TalteviaHttpClient.get("/common/check_version", params, new TalteviaHttpResponseHandler() {

			@Override
			public void onFailure(Throwable t, String strMsg) {
				// The dialog is dismissed before the base handler runs, so it does not stay up
				// after a failure.
				progressDialog.dismiss();
				super.onFailure(t, strMsg);
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				Logcat.i("TAG", "======onSuccess======REEEEE========" + content);
				progressDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(content);
					int code = jsonObject.getInt("code");
					// -10003 offers an optional update through showUpdate and -10004 a forced one
					// through showUpdateForce. Both build an UpdateBean from data.md5_val,
					// data.down_url and data.last_version, and any other code only shows msg in an
					// alert with an OK button.
					if (code == -10003) {
						UpdateBean update = new UpdateBean();
						update.setSignMd5(jsonObject.getJSONObject("data").getString("md5_val"));
						update.setUrl(jsonObject.getJSONObject("data").getString("down_url"));
						update.setVersion(jsonObject.getJSONObject("data").getString("last_version"));
						((MainActivity) context).showUpdate(jsonObject.get("msg").toString(), update);
					} else if (code == -10004) {
						UpdateBean update = new UpdateBean();
						update.setSignMd5(jsonObject.getJSONObject("data").getString("md5_val"));
						update.setUrl(jsonObject.getJSONObject("data").getString("down_url"));
						update.setVersion(jsonObject.getJSONObject("data").getString("last_version"));
						((MainActivity) context).showUpdateForce(jsonObject.get("msg").toString(), update);
					} else {
						if (alertDialog != null)
							alertDialog = null;
						alertDialog = new AlertDialog.Builder(context).setMessage(jsonObject.getString("msg"))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
						alertDialog.show();
					}
				} catch (JSONException e) {
					// A malformed body or a missing key is only printed, and by this point the
					// progress dialog has already been dismissed.
					e.printStackTrace();
				}
			}
		});
	}
}
