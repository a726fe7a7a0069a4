/*
 * Shows the signed-in user's profile (avatar, nickname, gender, region, signature) from
 * LoginSession, and each row opens an editor, picker or dialog. Region editing runs through a
 * chain of picker fragments that report back through onTalteviaFragmentBackLister with an
 * "indexFragment" code. Picks are kept in TalteviaRecordCache, and onResume posts them to
 * /profile/edit_user_info once all three names are present. Code 10000 reloads the region from the
 * server and sets isFillAll to false so the next onResume skips that post. Gender changes are
 * posted from the dialog's dismiss listener, and codes -10005 or -10001 in any reply switch to the
 * login fragment.
 */
package com.taltevia.gui.UI.Profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.UI.common.TalteviaCommonFragment;
import com.taltevia.gui.UI.search.TalteviaSearchCityFragment;
import com.taltevia.gui.UI.search.TalteviaSearchListFragment;
import com.taltevia.gui.UI.search.TalteviaStateListFragment;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.interfaces.TalteviaFragmentBackListener;
import com.taltevia.gui.sharepreferences.TalteviaRecordCache;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CircleImageView;
import com.taltevia.gui.view.TalteviaSexDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人信息
 * 
 */
public class TalteviaEditProfileFragment extends TalteviaBaseFragment implements
		View.OnClickListener, TalteviaFragmentBackListener {

	private CircleImageView ivUser;

	private TextView tvGender, tvDistrict, tvName, tvQianming;

	private LoginSession loginSession;

	private TalteviaSexDialog talteviaSexDialog = null;
	
	private TalteviaRecordCache  recordCache;
	
	/**
	 * True means onResume posts the cached region. It is set false by back code 10000 and reset to
	 * true by the onResume it skipped, so exactly one resume is skipped.
	 */
	private boolean isFillAll = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
		recordCache = new TalteviaRecordCache(context);

	}

	/**
	 * Kept across onCreateView calls so returning from the back stack reuses the inflated layout
	 * and the texts already set on it.
	 */
	private View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A reused view may still be attached to its old container, and adding a view that already
		// has a parent throws IllegalStateException, so it is detached first.
		if (view == null) {
			view = inflater.inflate(R.layout.hardaeditprofile, null);
			initView(view);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		return view;
	}

	@Override
	public void onResume() {
		MainActivity.setCurrentFragment(this);
		// Runs on every resume, including the first one and each return from a picker, so the same
		// region may be posted more than once.
		if (isFillAll) {
			String state = recordCache.getRecordState();
			String country = recordCache.getRecordCountry();
			String city = recordCache.getRecordCity();
			// All three names must be non-empty, so a partial pick (for example only a state)
			// shows and posts nothing.
			if (!Utils.isEmpty(state) && !Utils.isEmpty(country)
					&& !Utils.isEmpty(city)) {
				tvDistrict.setText(state + " " + country + " " + city);
				RequestParams params = new RequestParams();
				params.put("action", "address");
				// The server is sent the cached numeric indexes, not the names shown in
				// tvDistrict; an index never set is sent as whatever default the cache returns.
				params.put("state", recordCache.getRecordStateIndex() + "");
				params.put("country", recordCache.getRecordCountryIndex() + "");
				params.put("city", recordCache.getRecordCityIndex() + "");
				params.put("session_id", loginSession.getLoginSession());
				TalteviaHttpClient.post("/profile/edit_user_info", params,
						new TalteviaHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								try {
									JSONObject jsonObject = new JSONObject(
											content);
									// Code 1 only logs. -10005 and -10001 open the login fragment
									// and toast the server's msg, and any other code is ignored
									// without a message.
									if (jsonObject.getInt("code") == 1) {

										Logcat.i("TAG", "=====ADDRESS===="
												+ content);

									} else if (jsonObject.getInt("code") == -10005
											|| jsonObject.getInt("code") == -10001) {
										TalteviaLoginFragment fragment = new TalteviaLoginFragment();

										if (context instanceof MainActivity) {
											((MainActivity) context)
													.switchContent(fragment,
															true);
										}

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

		}else{
			// Resetting here limits the skip to this one resume.
			isFillAll = true;
		}

		super.onResume();
	}

	/**
	 * Wires the row click listeners and fills the views from LoginSession; it is called only once
	 * per inflated view.
	 */
	private void initView(View view) {
		view.findViewById(R.id.llEditAvartar).setOnClickListener(this);
		view.findViewById(R.id.llName).setOnClickListener(this);
		view.findViewById(R.id.llGender).setOnClickListener(this);
		view.findViewById(R.id.llDistrict).setOnClickListener(this);
		view.findViewById(R.id.llPass).setOnClickListener(this);
		view.findViewById(R.id.llQianming).setOnClickListener(this);
		view.findViewById(R.id.btBack).setOnClickListener(this);
		ivUser = (CircleImageView) view.findViewById(R.id.ivUser);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvGender = (TextView) view.findViewById(R.id.tvMale);
		tvDistrict = (TextView) view.findViewById(R.id.tvDistance);
		tvQianming = (TextView) view.findViewById(R.id.tvQianming);
		// 头像显示
		if (Utils.isEmpty(loginSession.getUserAvartar())) {
			if (Utils.isEmpty(loginSession.getGender())) {
				ivUser.setBackgroundResource(R.drawable.default_male);
			} else {
				if (Integer.parseInt(loginSession.getGender()) == 2) {
					ivUser.setBackgroundResource(R.drawable.default_femal);
				} else {
					ivUser.setBackgroundResource(R.drawable.default_male);
				}
			}
		} else {
			ImageLoader.getInstance().displayImage(
					loginSession.getUserAvartar(), ivUser);
		}
		tvName.setText(loginSession.getUserName());
		// An empty gender leaves tvGender with whatever text the layout gives it.
		if(!Utils.isEmpty(loginSession.getGender())){
			if (Integer.parseInt(loginSession.getGender()) == 2) {
				tvGender.setText("女");
			} else {
				tvGender.setText("男");
			}
		}
		
		tvDistrict.setText(loginSession.getUserAddress());
		tvQianming.setText(loginSession.getQianming());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		case R.id.llEditAvartar:// 更换头像
			showEditAvartarDialog();
			break;
		case R.id.llName:// 昵称
			if (context instanceof MainActivity) {
				// "index" 0 marks a nickname edit (1 is used for the signature below). This
				// fragment is passed as the listener, and the new text is expected back as
				// indexFragment 20000 or 20001.
				Fragment fragment = new TalteviaCommonFragment(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 0);
				bundle.putString("name", loginSession.getUserName());
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.llGender:// 性别
			// The dialog is created once and reused. setOnDismissListener replaces the previous
			// listener on each show, so only one upload runs per dismissal.
			if (talteviaSexDialog == null) {
				talteviaSexDialog = new TalteviaSexDialog(context);
			}
			talteviaSexDialog.show();
			talteviaSexDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					// Any index other than 2 is displayed as male, but the raw index is what gets
					// sent.
					final int index = talteviaSexDialog.getIndexChoose();// 1 为男
					if (index == 2) {
						tvGender.setText("女");
					} else {
						tvGender.setText("男");
					}
					RequestParams params = new RequestParams();
					params.put("action", "gender");
					params.put("gender", index + "");
					params.put("session_id", loginSession.getLoginSession());
					TalteviaHttpClient.post("/profile/edit_user_info", params,
							new TalteviaHttpResponseHandler() {

								@Override
								public void onSuccess(String content) {
									super.onSuccess(content);
									try {
										JSONObject jsonObject = new JSONObject(
												content);
										if (jsonObject.getInt("code") == 1) {
											// The stored gender is derived from the displayed text
											// rather than the index: "女" gives "2", and anything
											// else gives "1".
											if (tvGender.getText().toString()
													.equals("女")) {
												loginSession.setGender("2");
											} else {
												loginSession.setGender("1");
											}
										} else if (jsonObject.getInt("code") == -10005
												|| jsonObject.getInt("code") == -10001) {
											TalteviaLoginFragment fragment = new TalteviaLoginFragment();

											if (context instanceof MainActivity) {
												((MainActivity) context)
														.switchContent(
																fragment, true);
											}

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
			});

			break;
		case R.id.llDistrict:// 地区
			// The record cache is cleared before the state list opens; the picks that follow
			// refill it, and onResume reads them back.
			recordCache.clearInfo();
			if (context instanceof MainActivity) {

				Fragment fragment = new TalteviaStateListFragment(this);

				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.llPass:// 密码修改
			if (context instanceof MainActivity) {

				Fragment fragment = new TalteviaEditPasFragment();

				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		case R.id.llQianming:// 签名
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaCommonFragment(this);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 1);
				bundle.putString("name", loginSession.getQianming());
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment, true);
			}
			break;
		}
	}

	/**
	 * Avatar changing is delegated to MainActivity together with ivUser; nothing happens when the
	 * host is another activity.
	 */
	private void showEditAvartarDialog() {
		if (context instanceof MainActivity) {
			((MainActivity) context).changeAvartar(ivUser);
		}
	}

	/**
	 * Dispatches on "indexFragment": 0 stores the chosen state and opens the next list, 1 opens
	 * the city picker, 10000 reloads the region, and 20000 and 20001 update the name and
	 * signature. Any other code is ignored, and a bundle without the key reads as 0.
	 */
	@Override
	public void onTalteviaFragmentBackLister(Bundle bundle) {
		int index = bundle.getInt("indexFragment");
		if (index == 0) {
			recordCache.setRecordState(bundle.getString("name"));
			recordCache.setRecordStateIndex(bundle.getInt("name_index"));
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaSearchListFragment(this);
				((MainActivity) context).switchContent(fragment, true);
			}

		} else if (index == 1) {
			if (context instanceof MainActivity) {
				Fragment fragment = new TalteviaSearchCityFragment(this);
				((MainActivity) context).switchContent(fragment, true);
			}
		} else if (index == 10000) {
			// Cleared before the request so the resume that follows this callback does not post
			// the old cache; the request's reply fills the cache later.
			isFillAll = false;
			RequestParams params = new RequestParams();
			params.put("session_id", loginSession.getLoginSession());
			TalteviaHttpClient.get("/profile/current_info", params,
					new TalteviaHttpResponseHandler() {

						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {

								Logcat.i("TAG", "======PROFILE======INFO========="
										+ content);
								JSONObject jsonObject = new JSONObject(content);
								// The names are cached only when all three are non-empty. Each
								// numeric id is stored only when its string is non-empty, and a
								// missing key throws JSONException, which leaves the later fields
								// unset.
								if (jsonObject.getInt("code") == 1) {
									JSONObject object = jsonObject
											.getJSONObject("data");
									String state = object
											.getString("state_name_zh");
									String country = object
											.getString("country_name_zh");
									String city = object
											.getString("city_name_zh");
									if (!Utils.isEmpty(state)
											&& !Utils.isEmpty(country)
											&& !Utils.isEmpty(city)) {
										tvDistrict.setText(state + " " + country
												+ " " + city);
										recordCache.setRecordState(state);
										recordCache.setRecordCountry(country);
										recordCache.setRecordCity(city);
										if(!Utils.isEmpty(object.getString("state"))){
											recordCache.setRecordStateIndex(Integer.parseInt(object.getString("state")));
										}
										if(!Utils.isEmpty(object.getString("country"))){
											recordCache.setRecordCountryIndex(Integer.parseInt(object.getString("country")));
										}
										if(!Utils.isEmpty(object.getString("city"))){
											recordCache.setRecordCityIndex(Integer.parseInt(object.getString("city")));
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					});
		}
		// 更新名字
		else if (index == 20000) {
			// The reply carries the edited text under "content"; only the label changes here.
			String name = bundle.getString("content");
			tvName.setText(name);
		} else if (index == 20001)// 更新签名
		{
			String qianming = bundle.getString("content");
			tvQianming.setText(qianming);
		}
	}
}
