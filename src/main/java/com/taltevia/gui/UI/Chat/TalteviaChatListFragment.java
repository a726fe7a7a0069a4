/*
 * Shows the chat contact list. The fragment fetches the user's contact groups from the HTTP chat
 * endpoint, logs into the chat SDK, and merges the SDK's local conversations with the fetched
 * contacts into rows for a list adapter. getData fills itemsChat with the service row and a
 * section title, and fills productBeans and nearBeans. On a success code it calls
 * loadConversationsWithRecentChat, whose login callback loads all conversations and posts to
 * handler. The handler matches each bean to a conversation by chat user name, creating an empty
 * conversation where none exists, sorts each group by last message time, and hands aligned lists
 * to ChatAllHistoryAdapter. Without a login session the fragment switches to the login fragment
 * instead of loading.
 */
package com.taltevia.gui.UI.Chat;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.taltevia.gui.TalteviaApplication;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.UI.Login.TalteviaLoginFragment;
import com.taltevia.gui.adapter.ChatAllHistoryAdapter;
import com.taltevia.gui.bean.TalteviaBookInfo;
import com.taltevia.gui.bean.TalteviaDistrict;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.bean.NearBean;
import com.taltevia.gui.bean.ProductBean;
import com.taltevia.gui.bean.UpdateBean;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CustomProgressDialog;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalteviaChatListFragment extends TalteviaBaseFragment {

	private LoginSession loginSession;
	private Dialog progressDialog = null;
	private ListView listView;
	/**
	 * Rows in display order: service row, first section title, product rows, second section title,
	 * near rows. getData adds the first two and the handler adds the rest.
	 */
	private List<Item> itemsChat = null;
	private ChatAllHistoryAdapter adapter;
	/**
	 * A success response sets this to null, because the loader returns null, and the handler
	 * rebuilds it. Non-null means at least one handler pass has run, which refresh relies on.
	 */
	private List<EMConversation> conversationList;
	/**
	 * Inflated once and reused across onCreateView calls, so the list and its adapter survive
	 * returning to this fragment.
	 */
	private View view = null;
	/**
	 * Contacts parsed from buy_list and nobuy_list. They are kept between loads so the handler and
	 * refreshConversation can reuse them.
	 */
	private List<ProductBean> productBeans = null;
	private List<NearBean> nearBeans = null;
	public RelativeLayout errorItem;
	public TextView errorText,tvNoData;
	/**
	 * Time of the last login redirect in onCreateView, used to detect a second redirect within
	 * 2000 ms.
	 */
	private long timeRecord = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		loginSession = new LoginSession(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if(view==null){
			view = inflater.inflate(R.layout.fragment_conversation_history, null);
			initView(view);
		}else{
			// Reused view with no session: redirect to login. If the previous redirect was under
			// 2000 ms ago (first at t, second at t+1500), the activity is finished; otherwise only
			// timeRecord is updated.
			if(Utils.isEmpty(loginSession.getLoginSession())){
				TalteviaLoginFragment fragment = new TalteviaLoginFragment(this);
				if(context instanceof MainActivity){
					((MainActivity)context).switchContent(fragment, true);
				}
				Toast.makeText(context, getString(R.string.quittip),
						Toast.LENGTH_SHORT).show();
				if (System.currentTimeMillis() - timeRecord > 2000) {
					timeRecord = System.currentTimeMillis();
				} else {
					((MainActivity) context).finish();
				}
			}
			((ViewGroup)view.getParent()).removeView(view);
		}
		return view;
	}

	private void initView(View v){
		tvNoData = (TextView)v.findViewById(R.id.tvNoData);
		errorItem = (RelativeLayout) v.findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		listView = (ListView)v.findViewById(R.id.list);
		// Data is loaded only when a session exists; otherwise the user is sent to the login
		// fragment.
		if(Utils.isEmpty(loginSession.getLoginSession())){
			if(Utils.isEmpty(loginSession.getLoginSession())){
				Toast.makeText(context, "请先登录!", Toast.LENGTH_SHORT).show();
				TalteviaLoginFragment fragment = new TalteviaLoginFragment(this);
				if(context instanceof MainActivity){
					((MainActivity)context).switchContent(fragment, true);
				}
			}
		}else{
			getData();
		}
	}
	
	/**
	 * Public entry that reloads everything from the server, same as getData.
	 */
	public void doLoadChatList(){
		getData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows the tab bar and selects tab 2 only when hosted by MainActivity.
		if (context instanceof MainActivity) {
			((MainActivity)context).setTabViewHidden(false);
			((MainActivity)context).switchChoose(2,false);
		}
		countUnReadMsg();
		// On the first resume this does nothing, because conversationList is still null; the load
		// started by initView covers that case.
		refresh();
		MainActivity.setCurrentFragment(this);
	}
	
	

	@Override
	public void onPause() {
		// Dismissed here so the dialog does not outlive the visible fragment.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onPause();
	}

	/**
	 * 获取数据
	 */
	protected void getData() {
		
		// Drops the reference to any earlier dialog and empties itemsChat, since the rows are
		// rebuilt from this response and the following handler pass.
		if (progressDialog != null) {
			progressDialog = null;
		}
		if (itemsChat == null) {
			itemsChat = new ArrayList<Item>();
		} else{
			itemsChat.clear();
		}
		progressDialog = CustomProgressDialog.createDialog(context);
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		TalteviaHttpClient.get("/user_class/chat/ajax_get_chat", params,
				new TalteviaHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							Logcat.i("TAG", "---------DADAD-----CHAT----------" + content);
							if(progressDialog != null) {
								progressDialog.dismiss();
							}
							JSONObject jsonObject = new JSONObject(content);
							// Only code 1 rebuilds the data; both bean lists are reused and
							// cleared rather than reallocated.
							if (jsonObject.getInt("code") == 1) {
								if (productBeans == null) {
									productBeans = new ArrayList<ProductBean>();
								} else {
									productBeans.clear();
								}
								if (nearBeans == null) {
									nearBeans = new ArrayList<NearBean>();
								} else {
									nearBeans.clear();
								}
								JSONObject dataObject = jsonObject
										.getJSONObject("data");
								JSONArray jsonArray = dataObject
										.getJSONArray("taltevia_service");
								// Only the first element of taltevia_service is read. It becomes
								// the top row, with its im_user stored as the district name.
								JSONObject objectService = jsonArray
										.getJSONObject(0);
								TalteviaDistrict district = new TalteviaDistrict();
								district.setDistrictNameOther(objectService
										.getString("im_name"));
								district.setDistrictName(objectService
										.getString("im_user"));
								itemsChat.add(district);
								JSONArray buy_listArray = dataObject
										.getJSONArray("buy_list");
								// An empty UpdateBean serves as the header row before the product
								// rows.
								UpdateBean productBeanTitle = new UpdateBean();
								itemsChat.add(productBeanTitle);
								for (int i = 0; i < buy_listArray.length(); i++) {
									ProductBean productBean = new ProductBean();
									JSONObject buyObject = buy_listArray
											.getJSONObject(i);
									productBean.setAvartar(buyObject
											.getString("avatar"));
									productBean.setTitle(buyObject
											.getString("username"));
									// im_user is stored through setJugeCount; the handler reads it
									// back with getJugeCount as the chat user name to match
									// conversations.
									productBean.setJugeCount(buyObject
											.getString("im_user"));
									String country_name_zh = buyObject
											.getString("country_name_zh");
									// An empty country value is replaced by fixed placeholder
									// text.
									if (Utils.isEmpty(country_name_zh)) {
										productBean.setMoney("暂未填写");
									} else {
										productBean
												.setMoney(country_name_zh);
									}
									productBeans.add(productBean);
								}
								JSONArray nobuy_listArray = dataObject
										.getJSONArray("nobuy_list");
								for (int i = 0; i < nobuy_listArray.length(); i++) {
									NearBean nearBean = new NearBean();
									JSONObject nobuyObject = nobuy_listArray
											.getJSONObject(i);
									nearBean.setAvartarUrl(nobuyObject
											.getString("avatar"));
									nearBean.setName(nobuyObject
											.getString("username"));
									// As with products, im_user is kept through setDistance and
									// read back with getDistance for matching.
									nearBean.setDistance(nobuyObject
											.getString("im_user"));
									String country_name_zh = nobuyObject
											.getString("country_name_zh");
									if (Utils.isEmpty(country_name_zh)) {
										nearBean.setAddress("暂未填写");
									} else {
										nearBean.setAddress(country_name_zh);
									}
									nearBeans.add(nearBean);
								}
								// Starts the chat SDK login. The call returns null at once, so
								// conversationList stays null until the login callback triggers
								// the handler.
								conversationList = loadConversationsWithRecentChat();
								
							} else if (jsonObject.getInt("code") == -10005
									|| jsonObject.getInt("code") == -10001) {
								
								TalteviaLoginFragment fragment = new TalteviaLoginFragment(TalteviaChatListFragment.this);
								if(context instanceof MainActivity){
									((MainActivity)context).switchContent(fragment, true);
								}
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// The dialog is also closed on network failure; nothing else is reset.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						super.onFailure(error, content);
					}

				});

	}

	/**
	 * 刷新未读消息数
	 */
	private void countUnReadMsg() {
		// 通知MainActivity更新未读消息数
		((MainActivity) context).updateUnreadLabel();
	}

	/**
	 * 刷新页面
	 */
	public void refresh() {
		// Does nothing until a handler pass has built conversationList. Then it clears both lists,
		// lets the adapter see the empty data, and reloads from the server.
		if(conversationList!=null){
			tvNoData.setVisibility(View.GONE);
			conversationList.clear();
			if(itemsChat!=null){
				itemsChat.clear();
			}
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			getData();
		}
	}
	
	/**
	 * Created without an explicit looper, so it binds to the looper of the thread that constructs
	 * the fragment. The SDK login callback sends message 0 here, and the list work runs on that
	 * thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			boolean isContainService = false;
			EMConversation serviceConversation = null;
			Hashtable<String, EMConversation> allConversations = EMChatManager
					.getInstance().getAllConversations();
			
			List<EMConversation> list = new ArrayList<EMConversation>();
			List<String> userNames = new ArrayList<String>();
			for (EMConversation conversation : allConversations.values()) {
				// Keeps conversations that have messages and a non-empty user name and are not
				// with the logged-in user. userNames stays index-aligned with list.
				if (conversation.getAllMessages().size() != 0&&!Utils.isEmpty(conversation.getUserName())&&!conversation.getUserName().equals(TalteviaApplication.getInstance().getUserName())) {
					if(conversation.getUserName().equals("哈达助手")){
						isContainService = true;
						serviceConversation = conversation;
					}
					userNames.add(conversation.getUserName());
					list.add(conversation);
				}
			}
			
			// After this block conversationList has the same order as userNames, so an index from
			// userNames.indexOf picks the matching conversation below.
			if(conversationList == null){
				conversationList = list;
			}else{
				conversationList.clear();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
					// Nulling the adapter forces a new adapter and setAdapter at the end of this
					// pass.
					adapter = null;
				}
				conversationList.addAll(list);
			}
			
			// With no stored conversations at all, only the empty text is shown and no rows are
			// built, even if contacts were fetched.
			if(conversationList.size()==0){
				tvNoData.setText("暂时还没有人跟你聊天哦~");
				tvNoData.setVisibility(View.VISIBLE);
			}else{
			
				List<String> listTempAll = new ArrayList<String>();
				// listTempAll begins with the service name, then gets product titles and near
				// names in the same order as conversationList.
				listTempAll.add("哈达助手");
				List<String> listTempProduct = new ArrayList<String>();
				List<EMConversation> conversationsProduct = new ArrayList<EMConversation>();
				int i = 0;
				for(i = 0;i<productBeans.size();i++){
					ProductBean bean = productBeans.get(i);
					String beanName = bean.getJugeCount();
					if(userNames.contains(beanName)){
						int index = userNames.indexOf(beanName);
						conversationsProduct.add(conversationList.get(index));
						listTempProduct.add(conversationList.get(index).getUserName());
					}else{
						// A contact without history gets a conversation holding one read message
						// with time 0. It then has a last message to sort by and falls behind any
						// real chat.
						EMConversation emConversation = new EMConversation(beanName);
						EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
						emMessage.setMsgTime(0);
						emMessage.setUnread(false);
						emConversation.addMessage(emMessage);
						conversationsProduct.add(emConversation);
						listTempProduct.add(beanName);
					}
				}
				
				sortConversationByLastChatTime(conversationsProduct);
				List<String> listOrderProduct = new ArrayList<String>();
				for(EMConversation emConversation:conversationsProduct){
					String conversationUserName = emConversation.getUserName();
					// Maps each sorted conversation back to its bean through listTempProduct,
					// which is aligned with productBeans. With duplicate user names, indexOf
					// returns the first match.
					int index = listTempProduct.indexOf(conversationUserName);
					listOrderProduct.add(productBeans.get(index).getTitle());
					itemsChat.add(productBeans.get(index));
				}
				
				listTempAll.addAll(listOrderProduct);
				
				List<String> listTempNear = new ArrayList<String>();
				List<EMConversation> conversationsNear = new ArrayList<EMConversation>();
				for(i = 0;i<nearBeans.size();i++){
					NearBean nearBean = nearBeans.get(i);
					String beanName = nearBean.getDistance();
					if(userNames.contains(beanName)){
						int index = userNames.indexOf(beanName);
						listTempNear.add(conversationList.get(index).getUserName());
						conversationsNear.add(conversationList.get(index));
					}else{
						EMConversation emConversation = new EMConversation(beanName);
						EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
						emMessage.setMsgTime(0);
						emMessage.setUnread(false);
						emConversation.addMessage(emMessage);
						emConversation.resetUnreadMsgCount();
						conversationsNear.add(emConversation);
						listTempNear.add(beanName);
					}
				}
				// Header row placed between the product rows and the near rows.
				TalteviaBookInfo nearBeanTitle = new TalteviaBookInfo();
				itemsChat.add(nearBeanTitle);
				
				sortConversationByLastChatTime(conversationsNear);
				List<String> listOrderNear = new ArrayList<String>();
				for(EMConversation nearConversation:conversationsNear){
					String nearConversationUserName = nearConversation.getUserName();
					int index = listTempNear.indexOf(nearConversationUserName);
					NearBean bean = nearBeans.get(index);
					listOrderNear.add(bean.getName());
					itemsChat.add(bean);
				}
				
				listTempAll.addAll(listOrderNear);
				
				// Final order is the service conversation, sorted products, then sorted near. A
				// placeholder service conversation is used when none was found.
				conversationList.clear();
				if(isContainService){
					conversationList.add(serviceConversation);
				}else{
					EMConversation emConversation = new EMConversation("哈达助手");
					EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
					emMessage.setMsgTime(0);
					emMessage.setUnread(false);
					emConversation.addMessage(emMessage);
					conversationList.add(emConversation);
				}
				conversationList.addAll(conversationsProduct);
				conversationList.addAll(conversationsNear);
				tvNoData.setVisibility(View.GONE);
				// The first pass, or one after the adapter was nulled above, creates and sets the
				// adapter; other passes hand it the new lists.
				if (adapter == null) {
					adapter = new ChatAllHistoryAdapter(context, 1, conversationList,itemsChat,listTempAll);
					// 显示数据
					listView.setAdapter(adapter);
				} else {
					adapter.updateViewByData(conversationList, itemsChat,listTempAll);
				}
			}
		}
	};
	
	/**
	 * Logs into the chat SDK with the session's chat name. On success it records the user on the
	 * application, loads all stored conversations, and signals the handler. Errors are only
	 * logged, so the list is not rebuilt. The method returns null unconditionally; the result
	 * arrives through the handler.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		EMChatManager.getInstance().login(loginSession.getChatName(), "CHAT_PASSWORD_PLACEHOLDER",new EMCallBack() {//回调
			@Override
			public void onSuccess() {
				
				TalteviaApplication.getInstance().setUserName(loginSession.getChatName());
				TalteviaApplication.getInstance().setPassword("CHAT_PASSWORD_PLACEHOLDER");
				EMChatManager.getInstance().loadAllConversations();
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				Logcat.i("TAG","=-----------im----login--------"+message);
			}
		});
        return null;
	}
	
	/**
	 * Sorts in place by last message time, newest first: times 500, 0 and 900 become 900, 500, 0.
	 * Each conversation needs a last message; the handler's filter and its placeholders provide
	 * one.
	 */
	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if(con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()){
					return 1;
				}else if(con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()){
					return 0;
				}else{
					return -1;
				}
			}

		});
	}
	
	
	/**
	 * With no conversations yet, this reloads from the server. Otherwise it keeps the fetched
	 * beans, trims the rows back to the first two, and reruns only the chat login and handler
	 * pass.
	 */
	public void refreshConversation(){
		if(conversationList==null||conversationList.size()==0){
			getData();
		}else{
			conversationList.clear();
			// the service row and the title stay; the handler adds the providers' rows again
			itemsChat.subList(2, itemsChat.size()).clear();
			loadConversationsWithRecentChat();
		}
		
	}
}
