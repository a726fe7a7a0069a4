/*
 * Shows another user's profile page: a header with avatar, name and gender icon, location,
 * verification badges and an expandable bio, plus two switchable tabs that each hold a two-column
 * list. onCreate reads the "uid" argument, and getData then fetches the profile and the first list
 * in one request; it stores the header values in fields that initWithData draws. The second tab
 * loads pages through getGerenData, first when the tab is first selected and again whenever its
 * list stops scrolling at the bottom, and a synchronized flag allows only one page request at a
 * time. The chat buttons either send the user to login or sign in to the chat library, and a
 * successful sign-in posts to a handler that opens the chat screen.
 */
package com.taltevia.gui.UI.User;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import applib.model.User;
import applib.model.UserDao;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.adapter.DanPinItemAdapter;
import com.taltevia.gui.adapter.TalteviaGerenAdapter;
import com.taltevia.gui.bean.HomeItemBean;
import com.taltevia.gui.bean.HomeItemBeanComband;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.chat.ChatActivity;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.taltevia.gui.view.ExpandableTextView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaUserNewFragment extends TalteviaBaseFragment implements
		View.OnClickListener {

	/**
	 * Supplies the session id sent with every request, and the chat name whose emptiness decides
	 * whether a chat tap goes to login or to doChatLogin.
	 */
	private LoginSession loginSession;

	private Button btXianlu;
	private ListView lvXianLu;

	private Button btGeren;
	private ListView lvGeren;

	private TextView tvNodata;
	private TextView tvName;
	private TextView tvLocation;
	private ExpandableTextView tvJianJie;
	private TextView tvDuiGou1;
	private TextView tvDuiGou2;
	private TextView tvDuiGou3;

	private ImageView ivAvartar;

	/**
	 * Progress dialog shared by both loaders: each request assigns a new one here, and that
	 * request's success or failure callback dismisses whatever this field holds at that moment.
	 */
	private Dialog dialog = null;
	private String uid;
	/**
	 * Only the value 1 makes initWithData show the badge row R.id.ll.
	 */
	private int verifyStatus;
	/**
	 * Set only when the profile response contains "im_user", so it stays null otherwise and the
	 * handler then opens no chat.
	 */
	private String chatUser;

	/**
	 * Number of the last page requested for the second tab. Zero means nothing has been requested
	 * yet, and it is incremented before each request, so the first request sends pageNum 1.
	 */
	private int indexGeren;
	/**
	 * True from the start of a page request until its success or failure callback; it is read and
	 * written only through the synchronized accessors below.
	 */
	private boolean isGenRenLoading = false;

	private synchronized boolean isGenRenLoading() {
		return isGenRenLoading;
	}

	private synchronized void setGenRenLoading(boolean isGenRenLoading) {
		this.isGenRenLoading = isGenRenLoading;
	}

	/**
	 * Stays null until the first page of the second tab arrives. After that the same adapter is
	 * kept and new pages are appended to its list.
	 */
	private TalteviaGerenAdapter adapter = null;
	/**
	 * Backing list handed to the adapter; later pages are added to this same instance so that
	 * notifyDataSetChanged sees them.
	 */
	private List<Item> items = null;
	/**
	 * Rebuilt on each non-empty profile response. It stays null if the list was empty on first
	 * load, and the tab switch reads that null as "no data".
	 */
	private List<Item> xianluItems;

	private String user_desc;
	private String avatarUrl;
	private String userName;
	/**
	 * The value 1 selects the male placeholder and icon; any other value selects the female ones.
	 */
	private int gender;
	private String locationDesc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		loginSession = new LoginSession(context);
		// The fragment must be created with an arguments bundle holding "uid"; that value is sent
		// as "uid" in both requests.
		uid = getArguments().getString("uid");
	}

	/**
	 * Kept across view recreation, so a fragment returning from the back stack reuses its inflated
	 * view and does not call getData again.
	 */
	private View view = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a return visit the cached view is still attached to its old parent. It must be
		// detached first because a view can have only one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.hardauser_new, null);
			initView();
		} else {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment with the activity and shows its tab bar each time the page
		// becomes visible.
		MainActivity.setCurrentFragment(this);
		if (context instanceof MainActivity) {
			((MainActivity) context).setTabViewHidden(false);
		}
	}

	private void initView() {
		view.findViewById(R.id.btBack).setOnClickListener(this);
		view.findViewById(R.id.ivChat).setOnClickListener(this);
		view.findViewById(R.id.dafs).setOnClickListener(this);

		tvNodata = (TextView) view.findViewById(R.id.tvNodata);

		tvName = (TextView) view.findViewById(R.id.tvName);
		tvLocation = (TextView) view.findViewById(R.id.tvLocation);
		tvJianJie = (ExpandableTextView) view.findViewById(R.id.tvJianJie);

		btXianlu = (Button) view.findViewById(R.id.btXianlu);
		btXianlu.setOnClickListener(this);

		btGeren = (Button) view.findViewById(R.id.btGeren);
		btGeren.setOnClickListener(this);

		tvDuiGou1 = (TextView) view.findViewById(R.id.tvDuiGou1);
		tvDuiGou2 = (TextView) view.findViewById(R.id.tvDuiGou2);
		tvDuiGou3 = (TextView) view.findViewById(R.id.tvDuiGou3);

		// One drawable is shared by the three badge labels. setCompoundDrawables uses the bounds
		// as given, so they are set to the intrinsic size first, or the icon would not show.
		Drawable drawable = context.getResources()
				.getDrawable(R.drawable.duigou);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());

		tvDuiGou1.setCompoundDrawablePadding(5);
		tvDuiGou1.setCompoundDrawables(drawable, null, null, null);
		tvDuiGou1.setText("视频认证");

		tvDuiGou2.setCompoundDrawablePadding(5);
		tvDuiGou2.setCompoundDrawables(drawable, null, null, null);
		tvDuiGou2.setText("邮箱认证");

		tvDuiGou3.setCompoundDrawablePadding(5);
		tvDuiGou3.setCompoundDrawables(drawable, null, null, null);
		tvDuiGou3.setText("身份账户");

		lvXianLu = (ListView) view.findViewById(R.id.lvXianLu);
		lvXianLu.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lvGeren = (ListView) view.findViewById(R.id.lvGeren);
		lvGeren.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Starting state: the first tab is highlighted and its list is visible, while the second
		// tab's list stays hidden until its button is tapped.
		btXianlu.setBackgroundResource(R.drawable.choosegreen);
		btXianlu.setTextColor(Color.parseColor("#ffffff"));
		lvXianLu.setVisibility(View.VISIBLE);

		btGeren.setBackgroundResource(R.drawable.choosewhite);
		btGeren.setTextColor(Color.parseColor("#000000"));
		lvGeren.setVisibility(View.GONE);

		ivAvartar = (ImageView) view.findViewById(R.id.ivAvartar);

		// Resets the page counter whenever a new view is built, so the second tab starts again
		// from page 1.
		indexGeren = 0;
		getData();

		lvGeren.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only once scrolling has stopped with the last row visible.
				// For example, with 10 rows, last visible position 9 triggers the load.
				// getGerenData drops the call if a request is already running.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
					getGerenData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/***
	 * 个人主页数据接口
	 */
	private void getData() {
		dialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("session_id", loginSession.getLoginSession());
		TalteviaHttpClient.get("/show_new", params,
				new TalteviaHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							// Dismissed before parsing, so the dialog goes away even if the JSON
							// below fails to parse.
							dialog.dismiss();
							JSONObject jsonObject = new JSONObject(content);
							// Code 1 fills the page. Codes -10005 and -10001 switch to the login
							// screen and show the message, and any other code only shows the
							// message.
							if (jsonObject.getInt("code") == 1) {
								JSONObject objectUser = jsonObject.getJSONObject(
										"data").getJSONObject("user_info");
								verifyStatus = objectUser.getInt("verify");
								if (objectUser.has("im_user")) {
									chatUser = objectUser.getString("im_user");
								}
								user_desc = objectUser.getString("user_desc");
								userName = objectUser.getString("username");
								avatarUrl = objectUser.getString("avatar");
								gender = objectUser.getInt("gender");
								
								// The location reads "country city" only when both names are
								// non-empty; otherwise fixed placeholder text is shown.
								if (!Utils.isEmpty(objectUser.getString("country_name_zh")) && 
									    !Utils.isEmpty(objectUser.getString("city_name_zh"))) {
									locationDesc = objectUser.getString("country_name_zh")
											+ " "
											+ objectUser.getString("city_name_zh");
								} else {
									locationDesc = "暂未填写";
								}
								
								JSONArray jsonArray = jsonObject.getJSONObject(
										"data").getJSONArray("list");
								int size = jsonArray.length();
								// The header is still filled when the list is empty. xianluItems keeps
								// its previous value, which is null on first load, so no list
								// adapter is attached.
								if (size == 0) {
									tvNodata.setVisibility(View.VISIBLE);
									lvXianLu.setVisibility(View.GONE);
									initWithData(xianluItems);
								} else {
									xianluItems = new ArrayList<Item>();
									tvNodata.setVisibility(View.GONE);
									lvXianLu.setVisibility(View.VISIBLE);
									// Groups the items in pairs, one pair per row. For size 5, i
									// takes 0 and 1 to pair indexes 0-1 and 2-3, and the odd
									// branch below puts index 4 on a row of its own, giving 3
									// rows.
									for (int i = 0; i < size / 2; i++) {
										HomeItemBeanComband beanComband = new HomeItemBeanComband();
										JSONObject jsonLeft = jsonArray
												.getJSONObject(i * 2);
										HomeItemBean itemBean = new HomeItemBean();
										itemBean.setId(jsonLeft
												.getString("pid"));
										// The first entry of pic_url becomes the cover image, and
										// the address is written as "country.city".
										itemBean.setImageUrl(jsonLeft
												.getJSONArray("pic_url").get(0)
												.toString());
										itemBean.setAddress(jsonLeft
												.getString("country_name_zh")
												+ "."
												+ jsonLeft
														.getString("city_name_zh"));
										itemBean.setMiaoshu(jsonLeft
												.getString("title"));

										beanComband.setBeanLeft(itemBean);

										JSONObject jsonRight = jsonArray
												.getJSONObject(i * 2 + 1);
										HomeItemBean itemBeanRight = new HomeItemBean();
										itemBeanRight.setId(jsonRight
												.getString("pid"));
										itemBeanRight.setImageUrl(jsonRight
												.getJSONArray("pic_url")
												.get(0).toString());
										itemBeanRight
												.setAddress(jsonRight
														.getString("country_name_zh")
														+ "."
														+ jsonRight
																.getString("city_name_zh"));
										itemBeanRight.setMiaoshu(jsonRight
												.getString("title"));
										beanComband.setBeanRight(itemBeanRight);

										xianluItems.add(beanComband);
									}

									if (size % 2 != 0) {
										JSONObject jsonLast = jsonArray
												.getJSONObject(size - 1);

										HomeItemBeanComband beanComband = new HomeItemBeanComband();

										HomeItemBean itemBean = new HomeItemBean();
										itemBean.setId(jsonLast
												.getString("pid"));

										itemBean.setImageUrl(jsonLast
												.getJSONArray("pic_url").get(0)
												.toString());
										itemBean.setAddress(jsonLast
												.getString("country_name_zh")
												+ "."
												+ jsonLast
														.getString("city_name_zh"));
										itemBean.setMiaoshu(jsonLast
												.getString("title"));

										beanComband.setBeanLeft(itemBean);

										// A blank bean fills the right slot, so every row object
										// holds two beans even when the count is odd.
										HomeItemBean emptyBeanRight = new HomeItemBean();
										beanComband.setBeanRight(emptyBeanRight);

										xianluItems.add(beanComband);
									}
									initWithData(xianluItems);
								}
							} else if(jsonObject.getInt("code") == -10005 || jsonObject.getInt("code") == -10001){
								// These two codes are handled as a session that is no longer
								// valid: the user is sent to a new login fragment.
								TalteviaLoginFragment fragment = new TalteviaLoginFragment();
								if (context instanceof MainActivity) {
									((MainActivity) context).switchContent(fragment, true);
								}
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						dialog.dismiss();
					}
				});

	}

	/**
	 * Draws the header from the fields getData just set, then attaches a new list adapter when a
	 * list was built. getData calls it for both empty and non-empty responses.
	 */
	protected void initWithData(List<Item> list) {
		DisplayImageOptions options;
		Drawable drawable;
		if (gender == 1) {
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					.showStubImage(R.drawable.default_male)
					.showImageOnFail(R.drawable.default_male)
					.showImageForEmptyUri(R.drawable.default_male).build();
			drawable = context.getResources().getDrawable(R.drawable.male);
		} else {
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					.showStubImage(R.drawable.default_femal)
					.showImageOnFail(R.drawable.default_femal)
					.showImageForEmptyUri(R.drawable.default_femal).build();
			drawable = context.getResources().getDrawable(R.drawable.female);
		}

		// Bounds are required here too, because setCompoundDrawables does not size the drawable
		// itself.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		tvName.setCompoundDrawables(null, null, drawable, null);
		tvName.setText(userName);
		ImageLoader.getInstance().displayImage(avatarUrl, ivAvartar, options);
		tvLocation.setText(locationDesc);
		
		if (verifyStatus == 1) {
			view.findViewById(R.id.ll).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.ll).setVisibility(View.GONE);
		}
		
		if (Utils.isEmpty(user_desc)) {
			tvJianJie.setVisibility(View.GONE);
		} else {
			tvJianJie.setVisibility(View.VISIBLE);
			tvJianJie.setText(user_desc);
			// A bio of two lines or fewer is shown in full. A longer one is collapsed, with the
			// option to expand it.
			if (tvJianJie.getNumberLin() <= 2) {
				tvJianJie.setCollospe(false);
			} else {
				tvJianJie.setCollospe(true);
			}
		}
		
		// Each call creates a new adapter over the given list. When xianluItems is null, the list
		// view keeps no adapter.
		if (xianluItems != null) {
			DanPinItemAdapter adapter = new DanPinItemAdapter(context, list);
			lvXianLu.setAdapter(adapter);
		}
	}

	/***
	 * 聊天登录
	 */
	public void doChatLogin() {
		// Signs in to the chat library under the stored chat name. Only a successful sign-in leads
		// on to opening the chat screen.
		EMChatManager.getInstance().login(loginSession.getChatName(),
				"CHAT_PASSWORD_PLACEHOLDER", new EMCallBack() {
					@Override
					public void onSuccess() {
						try {
							// ** 第一次登录或者之前logout后，加载所有本地群和会话
							// ** manually load all local groups and
							// conversations in case we are auto login
							TalteviaApplication.getInstance().setUserName(
									loginSession.getChatName());
							TalteviaApplication.getInstance().setPassword(
									"CHAT_PASSWORD_PLACEHOLDER");
							EMChatManager.getInstance().loadAllConversations();

							// 获取好友列表
							List<String> usernames = EMContactManager
									.getInstance().getContactUserNames();
							EMLog.d("roster",
									"contacts size: " + usernames.size());
							Map<String, User> userlist = new HashMap<String, User>();
							for (String username : usernames) {
								User user = new User();
								user.setUsername(username);
								userlist.put(username, user);
							}
							// 存入内存
							TalteviaApplication.getInstance().setContactList(
									userlist);

							// 存入db
							UserDao dao = new UserDao(context);
							List<User> users = new ArrayList<User>(
									userlist.values());
							dao.saveContactList(users);
							// Opening the chat screen is sent through the handler, which was
							// created with the fragment and so runs handleMessage on that thread's
							// looper rather than in the login callback.
							handler.sendEmptyMessage(0);
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
						// A failed sign-in is only logged. The user sees nothing and no chat
						// opens.
						Logcat.i("TAG", "=-----------im----login--------"
								+ message);
					}
				});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Nothing happens when the profile gave no chat id. Otherwise the chat screen receives
			// the chat id, the avatar URL and the user name fetched by getData.
			if (!Utils.isEmpty(chatUser)) {
				Intent intent = new Intent(context, ChatActivity.class);
				intent.putExtra("im_user", chatUser);
				intent.putExtra("avartarUrl", avatarUrl);
				intent.putExtra("username", userName);
				context.startActivity(intent);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			getFragmentManager().popBackStack();
			break;
		// Both chat views behave the same way: with no chat name they lead to login, and otherwise
		// to doChatLogin.
		case R.id.dafs:
		case R.id.ivChat:
			if (Utils.isEmpty(loginSession.getChatName())) {
				Toast.makeText(context, getString(R.string.logintip),
						Toast.LENGTH_SHORT).show();
				// This fragment is passed to the login fragment, unlike the login switch in
				// getData, which uses the no-argument constructor.
				Fragment fragment = new TalteviaLoginFragment(this);
				if (context instanceof MainActivity) {
					((MainActivity) context).switchContent(fragment, true);
				}
			} else {
				doChatLogin();
			}
			break;
		case R.id.btXianlu:
			btXianlu.setBackgroundResource(R.drawable.choosegreen);
			btXianlu.setTextColor(Color.parseColor("#ffffff"));
			lvXianLu.setVisibility(View.VISIBLE);
			// A null xianluItems means no profile list was ever built, so the empty-state text is shown
			// instead of the list.
			if (xianluItems == null) {
				tvNodata.setVisibility(View.VISIBLE);
				lvXianLu.setVisibility(View.GONE);
			} else {
				tvNodata.setVisibility(View.GONE);
				lvXianLu.setVisibility(View.VISIBLE);
			}

			btGeren.setBackgroundResource(R.drawable.choosewhite);
			btGeren.setTextColor(Color.parseColor("#000000"));
			lvGeren.setVisibility(View.GONE);
			break;
		case R.id.btGeren:
			// Selecting the second tab always hides the empty-state text, even before any page has
			// loaded.
			tvNodata.setVisibility(View.GONE);
			lvGeren.setVisibility(View.VISIBLE);
			btGeren.setBackgroundResource(R.drawable.choosegreenr);
			btGeren.setTextColor(Color.parseColor("#ffffff"));

			lvXianLu.setVisibility(View.GONE);
			btXianlu.setBackgroundResource(R.drawable.choosewhiter);
			btXianlu.setTextColor(Color.parseColor("#000000"));
			// Only the first selection starts a load. Later taps just show the pages already
			// loaded, and more pages come from scrolling.
			if (indexGeren == 0) {
				getGerenData();
			}
			break;
		default:
			break;
		}
	}

	private void getGerenData() {
		// Calls made while a request is still pending are ignored, so repeated scroll events
		// cannot request the same page twice.
		if (!isGenRenLoading()) {
			// The counter advances before the request is sent, and the failure callback leaves it
			// unchanged.
			indexGeren++;
			setGenRenLoading(true);
			dialog = CustomProgressDialog.createDialog(context);
			RequestParams params = new RequestParams();
			params.put("uid", uid);
			params.put("pageNum", "" + indexGeren);
			params.put("session_id", loginSession.getLoginSession());
			TalteviaHttpClient.get("/show_new/ajax_get_show", params,
					new TalteviaHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							dialog.dismiss();
							// The flag is cleared before parsing, so a malformed response still
							// leaves later pages able to load.
							setGenRenLoading(false);
							try {
								JSONObject jsonObject = new JSONObject(content);
								// The response's "data" array is paired into rows the same way as
								// in getData, using the thumbnail URL and picture description. An
								// odd last item gets a blank right bean.
								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								int size = jsonArray.length();
								List<Item> items = new ArrayList<Item>();
								for (int i = 0; i < size / 2; i++) {
									HomeItemBeanComband beanComband = new HomeItemBeanComband();
									JSONObject jsonLeft = jsonArray
											.getJSONObject(i * 2);
									HomeItemBean itemBean = new HomeItemBean();
									itemBean.setImageUrl(jsonLeft
											.getString("pic_url_thumb"));
									itemBean.setMiaoshu(jsonLeft
											.getString("pic_desc"));

									beanComband.setBeanLeft(itemBean);

									JSONObject jsonRight = jsonArray
											.getJSONObject(i * 2 + 1);
									HomeItemBean itemBeanRight = new HomeItemBean();
									itemBeanRight.setImageUrl(jsonRight
											.getString("pic_url_thumb"));
									itemBeanRight.setMiaoshu(jsonRight
											.getString("pic_desc"));
									beanComband.setBeanRight(itemBeanRight);
									items.add(beanComband);
								}

								if (size % 2 != 0) {
									JSONObject jsonLast = jsonArray
											.getJSONObject(size - 1);

									HomeItemBeanComband beanComband = new HomeItemBeanComband();

									HomeItemBean itemBean = new HomeItemBean();
									itemBean.setImageUrl(jsonLast
											.getString("pic_url_thumb"));
									itemBean.setMiaoshu(jsonLast
											.getString("pic_desc"));

									beanComband.setBeanLeft(itemBean);

									HomeItemBean emptyBeanRight = new HomeItemBean();

									beanComband.setBeanRight(emptyBeanRight);

									items.add(beanComband);
								}
								// An empty page gives an empty list. Appending it leaves the rows
								// unchanged, apart from the notify call.
								initWithGeRenData(items);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							dialog.dismiss();
							setGenRenLoading(false);
						}
					});
		}
	}

	/** itemsCopy=items,adapter=null
	 *  itemsCopy has elements,adapter != null**/
	private void initWithGeRenData(List<Item> itemsCopy) {
		// The first page creates the adapter over items, clearing any earlier contents so rows are
		// not duplicated. Later pages append to the same list and notify the adapter.
		if (adapter == null) {
			if (items == null) {
				items = new ArrayList<Item>();
			} else {
				items.clear();
			}
			items.addAll(itemsCopy);
			adapter = new TalteviaGerenAdapter(context, items);
			lvGeren.setAdapter(adapter);
		} else {
			items.addAll(itemsCopy);
			adapter.notifyDataSetChanged();
		}

	}

}
