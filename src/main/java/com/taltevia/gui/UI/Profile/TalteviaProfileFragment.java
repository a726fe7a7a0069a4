/*
 * Shows the signed-in user's profile inside MainActivity and sends each tap to another screen.
 * onCreateView inflates the layout only once and keeps it in the view field. On that first
 * inflation, initView wires the clicks. With no stored session id it hands over to login;
 * otherwise getData fetches /profile/current_info and copies the result into LoginSession.
 * initWithData then fills the widgets from LoginSession, so LoginSession is the shared state
 * between the network callback and the UI. Logout clears that state and returns to the recommend
 * screen.
 */
package com.taltevia.gui.UI.Profile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.Order.TalteviaBookingListFragment;
import com.taltevia.gui.UI.Tuijian.TalteviaRecommendFragment;
import com.taltevia.gui.UI.YH.TalteviaYouhuiFragment;
import com.taltevia.gui.UI.settings.TalteviaSettingFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CircleImageView;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class TalteviaProfileFragment extends TalteviaBaseFragment implements
		OnClickListener {
	private CircleImageView ivUser;
	private TextView tvName;
	private TextView tvPhone;
	private Dialog progressDialog = null;
	private View view = null;
	/**
	 * Time of the last reuse of the view with no session. A second such reuse within 2000 ms
	 * finishes the activity.
	 */
	private long timeRecord = 0;
	private LoginSession loginSession;
	/**
	 * Taken from the "bookilist" argument and consumed once by initView.
	 */
	private boolean isRedirectBookingList=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		loginSession = new LoginSession(context);
		Bundle args=getArguments();
		// Reset before reading, so a null bundle or a missing key leaves the flag false.
		isRedirectBookingList=false;
		if(args!=null&&args.containsKey("bookilist"))
			isRedirectBookingList=args.getBoolean("bookilist");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated only on the first call for this instance. Later calls, such as a return from
		// the back stack, reuse the kept view, and initView does not run again.
		if (view == null) {
			view = inflater.inflate(R.layout.hardaprofile, null);
			initView(view);
		} else {
			// The session may have been cleared while the view was kept, so the login fragment is
			// shown again.
			if (Utils.isEmpty(loginSession.getLoginSession())) {
				Toast.makeText(context, getString(R.string.quittip),
						Toast.LENGTH_SHORT).show();
				TalteviaLoginFragment fragment = new TalteviaLoginFragment(this);
				if (context instanceof MainActivity)
					((MainActivity) context).switchContent(fragment, true);
				// Example: an empty-session reuse at t=10000 stores 10000. Another at t=11500 is
				// within 2000 ms and finishes MainActivity, while one at t=13000 only records the
				// new time.
				if (System.currentTimeMillis() - timeRecord > 2000)
					timeRecord = System.currentTimeMillis();
				else {
					((MainActivity) context).finish();
				}
			}
			// The kept view can still belong to an earlier container. A view may have only one
			// parent, so it is detached before being returned again.
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen: the tab bar is unhidden and switchChoose is called
		// with index 3. Any avatar URL stored since the last load is drawn again.
		if (context instanceof MainActivity) {
			((MainActivity) context).setTabViewHidden(false);
			((MainActivity) context).switchChoose(3, false);
		}
		MainActivity.setCurrentFragment(this);
		if (!Utils.isEmpty(loginSession.getUserAvartar()))
			ImageLoader.getInstance().displayImage(loginSession.getUserAvartar(),
					ivUser);
	}

	private void initView(View view) {
		ivUser = (CircleImageView) view.findViewById(R.id.ivUser);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		ivUser.setOnClickListener(this);
		view.findViewById(R.id.lltou).setOnClickListener(this);
		view.findViewById(R.id.tvOder).setOnClickListener(this);
		view.findViewById(R.id.tvAccount).setOnClickListener(this);
		view.findViewById(R.id.tvYouhui).setOnClickListener(this);
		view.findViewById(R.id.tvSettings).setOnClickListener(this);
		view.findViewById(R.id.btModifyPass).setOnClickListener(this);
		view.findViewById(R.id.btLogout).setOnClickListener(this);
		view.findViewById(R.id.ll1).setOnClickListener(this);
		// With no session id the screen passes itself to the login fragment; otherwise the profile
		// is requested from the server.
		if (Utils.isEmpty(loginSession.getLoginSession())) {
			Toast.makeText(context, getString(R.string.logintip),
					Toast.LENGTH_SHORT).show();
			TalteviaLoginFragment fragment = new TalteviaLoginFragment(this);
			if (context instanceof MainActivity)
				((MainActivity) context).switchContent(fragment, true);
		} else {
			getData();
		}
		
		// Checked after the login/getData branch, and the flag is cleared first, so the booking
		// list is opened at most once.
		if(isRedirectBookingList){
			isRedirectBookingList=false;
			if(context instanceof  MainActivity){
				Fragment bookingListFragment=new TalteviaBookingListFragment();
				((MainActivity) context).switchContent(bookingListFragment, true);
			}
		}
	}

	/**
	 * Reads only LoginSession, so it must run after getData has stored the response. Without an
	 * avatar URL, a gender of 2 picks default_femal and any other number picks default_male. The
	 * name falls back to the username value when the real name is empty.
	 */
	private void initWithData() {
		if (Utils.isEmpty(loginSession.getUserAvartar())) {
			if ((Integer.parseInt(loginSession.getGender())) == 2) {
				ivUser.setBackgroundResource(R.drawable.default_femal);
			} else {
				ivUser.setBackgroundResource(R.drawable.default_male);
			}
		} else {
			ImageLoader.getInstance().displayImage(loginSession.getUserAvartar(),
					ivUser);
		}
		if (Utils.isEmpty(loginSession.getUserName())) {
			tvName.setText(loginSession.getUserMaji());
		} else {
			tvName.setText(loginSession.getUserName());
		}

		tvPhone.setText(loginSession.getUserPhone());
	}

	/**
	 * context is read again from the activity when null, since this public method may run before
	 * onCreate has set it. The progress dialog is dismissed on both failure and success.
	 */
	public void getData() {
		if (progressDialog != null)
			progressDialog = null;
		if (context == null)
			context = getActivity();
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		TalteviaHttpClient.get("/profile/current_info", params,
				new TalteviaHttpResponseHandler() {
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
							Logcat.i("TAG", "======PROFILE======INFO========="
									+ content);
							JSONObject json = new JSONObject(content);
							// Code 1 is success: each profile field is written to LoginSession,
							// then initWithData redraws from there.
							if (json.getInt("code") == 1) {
								JSONObject data = json.getJSONObject("data");
								loginSession.setUserName(data
												.getString("realname"));
								loginSession.setUserPhone(data
										.getString("phone"));
								loginSession.setUserMaji(data
										.getString("username"));
								loginSession.setUserAvartar(data
												.getString("avatar"));
								loginSession.setGender(data
												.getString("gender"));
								loginSession.setQianming(data
												.getString("user_desc"));
								String state = data.getString("state_name_zh");
								String country = data
										.getString("country_name_zh");
								String city = data.getString("city_name_zh");
								// The address is stored only when state and country are both
								// non-empty. For example, "A", "B" and an empty city give "A B",
								// and city "C" gives "A B C". Otherwise the old address stays.
								if (!Utils.isEmpty(state)
										&& !Utils.isEmpty(country)) {
									if (Utils.isEmpty(city))
										loginSession.setUserAddress(state + " " + country);
									else
										loginSession.setUserAddress(state + " " + country + " " + city);
								}
								initWithData();
							} else {
								// Either of these two codes sends the user to login and also shows
								// the server's msg. Any other code only shows msg.
								if (json.getInt("code") == -10005
										|| json.getInt("code") == -10001) {
									TalteviaLoginFragment fragment = new TalteviaLoginFragment(
											TalteviaProfileFragment.this);
									if (context instanceof MainActivity)
										((MainActivity) context)
												.switchContent(fragment, true);
									Toast.makeText(context,
											json.getString("msg"),
											Toast.LENGTH_SHORT).show();
								} else
									Toast.makeText(context,
											json.getString("msg"),
											Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A malformed body or a missing key ends here, after the dialog has
							// already been dismissed.
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		// ll1, ivUser and lltou all open profile editing. Each other case pushes one screen with
		// switchContent(..., true).
		switch (v.getId()) {
		case R.id.ll1:
		case R.id.ivUser:
		case R.id.lltou:
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaEditProfileFragment();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btModifyPass:
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaEditPasFragment();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.tvOder:
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaBookingListFragment();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.tvAccount:
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaMyCountFragment();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.tvYouhui:
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaYouhuiFragment();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.tvSettings:
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaSettingFragment();
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.btLogout:
			// 注销chat&cleaninfo
			TalteviaApplication.getInstance().logout(null);
			// Local session data is cleared after the application-wide logout. The user then lands
			// on the recommend fragment with switchContent false and switchChoose index 0.
			loginSession.cleanInfo();
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaRecommendFragment();
				((MainActivity) context).switchContent(fragment, false);
				((MainActivity) context).switchChoose(0, false);
			}
			break;
		}
	}

}
