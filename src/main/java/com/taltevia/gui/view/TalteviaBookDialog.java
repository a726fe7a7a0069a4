/*
 * Shows a modal dialog for one order step, choosing its layout, texts and Send behaviour from the
 * index of the TalteviaBookAction it is built with. The constructor calls init, which picks a
 * layout and an init* binder. Each binder looks up views, sets texts and sizes the window. On
 * Send, onClick branches on the same index. Most branches build request parameters, send them with
 * TalteviaHttpClient, toast the server's msg and close on code 1; the rest close the dialog or
 * hand off to the current fragment. The progressDialog field is shared by all requests and
 * dismissed in their callbacks, and loginSession carries a stored picture value between
 * getHuidanInfo, checkField and the upload request.
 */
package com.taltevia.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Order.TalteviaBookingListFragment;
import com.taltevia.gui.UI.Order.TalteviaPayDetailsFragment;
import com.taltevia.gui.UI.Profile.TalteviaProfileFragment;
import com.taltevia.gui.bean.TalteviaBookAction;
import com.taltevia.gui.http.TalteviaHttpClient;
import com.taltevia.gui.http.TalteviaHttpResponseHandler;
import com.taltevia.gui.sharepreferences.LoginSession;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same index drives both the layout choice in init and the action in onClick, so a new index
 * needs a matching branch in both places.
 */
public class TalteviaBookDialog extends Dialog implements
		android.view.View.OnClickListener {
	/**
	 * Which of these views are non-null depends on the layout init chose; onClick only reads the
	 * ones bound for the same index.
	 */
	private TextView tvTitle, tvContent, tvDingDan;
	private EditText etName, etPhone, etContent;
	private ImageView ivImage;
	/**
	 * Replaced before each request by getProgressDialog, either directly or through
	 * getCommonParams, and dismissed in that request's success or failure callback.
	 */
	private Dialog progressDialog = null;
	/**
	 * Null only with the one-argument constructor; most methods read its index, url, name or order
	 * id without a null check.
	 */
	private TalteviaBookAction bookAction;
	private Context context;
	private LoginSession loginSession;
	/**
	 * Rating boxes for index 9, kept mutually exclusive by switchIndexCheck.
	 */
	private CheckBox checkBoxGood,checkBoxCenter,checkBoxBad;
	/**
	 * With no action, init sets no content view.
	 */
	public TalteviaBookDialog(Context context) {
		super(context, R.style.self_dialog);
		this.context = context;
		loginSession=new LoginSession(context);
		init();
	}

	/**
	 * bookAction must be assigned before init runs, because init reads its index.
	 */
	public TalteviaBookDialog(Context context, TalteviaBookAction bookAction) {
		super(context, R.style.self_dialog);
		this.context = context;
		loginSession=new LoginSession(context);
		this.bookAction = bookAction;
		init();
	}

	/**
	 * Indexes 1, 5, 14 and 15 share the confirm layout. Index 9 gets the rating layout, and 4, 6
	 * and 7 a text-entry layout. 200 and 202 share a message layout, 201 reuses the confirm
	 * layout, and 10 and 11 get the name, phone and picture form.
	 */
	private void init() {
		// without an action (the one-argument constructor) no layout is chosen
		int indexPage = bookAction == null ? 0 : bookAction.getIndex();
		if (indexPage == 1 || indexPage == 5 || indexPage == 14
				|| indexPage == 15) {
			setContentView(R.layout.hardabook_dialog);
			initView();
		} else if (indexPage == 9) {
			setContentView(R.layout.hardabook_dialog_content_pingjia);
			initContentPingjiaView();
		} else if (indexPage == 6 || indexPage == 7 || indexPage == 4) {
			// Only the text-entry layouts get this soft-input mode, set before their content view.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 控制软键盘自动弹出
			setContentView(R.layout.hardabook_dialog_content);
			initContentView();
		} else if (indexPage == 200) {
			setContentView(R.layout.hardabook_dialog_content_book);
			initContentBookView();
		}else if (indexPage == 201) {
			setContentView(R.layout.hardabook_dialog);
			initContentBookSelfView();
		}else if (indexPage == 202) {
			setContentView(R.layout.hardabook_dialog_content_book);
			initContentBookNameView();
		}
		else if (indexPage == 10||indexPage == 11) {
			setContentView(R.layout.hardabook_dialog_content_buchong);
			initContentBuchongView();
		}
	}

	/**
	 * Form for indexes 10 and 11 with name, phone, an order number and a picture; Send validates
	 * it with checkField and posts it.
	 */
	private void initContentBuchongView() {
		findViewById(R.id.llTackePic).setOnClickListener(this);
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCanceln).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// Index 11 edits existing data, which getHuidanInfo loads at the end. Index 10 first
		// clears the picture value in loginSession, so a value left from an earlier order cannot
		// pass checkField or be posted.
		if(bookAction.getIndex() == 11){
			tvTitle .setText("修改回单照片");
		}else{
			loginSession.setHuidanUrl(null);
			tvTitle .setText("上传回单照片");
		}
		tvDingDan = (TextView) findViewById(R.id.tvDingDan);
		etName = (EditText) findViewById(R.id.etName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		ivImage = (ImageView) findViewById(R.id.ivImage);
		
		String url = bookAction.getUrl();
		// The order number shown is everything after the last '=' in the action url. For example,
		// "/a/b?order_id=42" shows "42". With no '=', lastIndexOf gives -1 and the whole url is
		// shown.
		int index = url.lastIndexOf("=");
		String orderText = url.substring(index + 1,url.length());
		tvDingDan.setText(orderText);

		// Every binder ends with this window setup: width from the intrinsic width of the title
		// background drawable, height wrapping content, and the screen behind dimmed to half.
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.dialogtitlebg);
		// 获取对话框当前的参数值
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = drawable.getIntrinsicWidth();
		p.dimAmount = 0.5f;
		window.setAttributes(p);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Must run after the views above are bound, since the response handler writes into etName,
		// etPhone and ivImage.
		if(bookAction.getIndex() == 11){
			getHuidanInfo();
		}
	}

	/**
	 * Reads data.offline_pay from the response. realname and phone fill the fields, trade_pic_url
	 * is shown in ivImage, and trade_pic is stored in loginSession. A missing key raises
	 * JSONException, which is only printed, so fields set before it stay filled.
	 */
	private void getHuidanInfo() {
		if (progressDialog != null)
			progressDialog = null;
		progressDialog = getProgressDialog(context);
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.put("session_id", loginSession.getLoginSession());
		params.put("order_id", bookAction.getOrderId());
		Logcat.i("TAG","====order_id======="+bookAction.getOrderId());
		TalteviaHttpClient.get("/order/ajax_get_offline_info", params,
				new TalteviaHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				// The spinner is dismissed before parsing, so a malformed body still closes it.
				progressDialog.dismiss();
				Logcat.i("TAG", "=======HUIDAIN-------------" + content);
				try {
					JSONObject json=new JSONObject(content);
					JSONObject data=json.getJSONObject("data");
					JSONObject offlinePay=data.getJSONObject("offline_pay");
					
					String name=offlinePay.getString("realname");
					etName.setText(name);
					// Puts the cursor after the prefilled text.
					etName.setSelection(name.length());
					String phone=offlinePay.getString("phone");
					etPhone.setText(phone);
					etPhone.setSelection(phone.length());
					
					ImageLoader.getInstance().displayImage(offlinePay.getString("trade_pic_url"), ivImage);
					// checkField requires this stored value, and Send posts it as trade_pic, so an
					// edit can be resent without picking a new picture.
					loginSession.setHuidanUrl(offlinePay.getString("trade_pic"));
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

	// 系统确认框样式
	private void initContentBookNameView() {
		// This local view hides the etContent field, which stays unset for index 202.
		TextView etContent = (TextView) findViewById(R.id.etContent);
		 SpannableString styledText = new SpannableString(bookAction.getName());
		 // Styles fixed character ranges of the name text: 14 to 19 gets the colour, and 26 to the
		 // end gets 17 dip size. setSpan rejects ranges past the text, so the name needs at least
		 // 26 characters.
		 styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#00abfd")),14, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 styledText.setSpan(new AbsoluteSizeSpan(17, true), 26, bookAction.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 etContent.setText(styledText);
		 
		 
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCanceln).setOnClickListener(this);
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.dialogtitlebg);
		// 获取对话框当前的参数值
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = drawable.getIntrinsicWidth();
		p.dimAmount = 0.5f;
		window.setAttributes(p);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	
	// 确定独自支付提交订单
	// 系统确认框样式
	private void initContentBookSelfView() {
		tvContent = (TextView) findViewById(R.id.tvContent);
		tvContent.setText(bookAction.getName());
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCancel).setOnClickListener(this);
		findViewById(R.id.btCanceln).setOnClickListener(this);
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.dialogtitlebg);
		// 获取对话框当前的参数值
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = drawable.getIntrinsicWidth();
		p.dimAmount = 0.5f;
		window.setAttributes(p);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	// 提交订单内容页面
	private void initContentBookView() {
		((TextView) findViewById(R.id.etContent)).setText("您已提交订单,请耐心等待达人确认!");
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCanceln).setOnClickListener(this);
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.dialogtitlebg);
		// 获取对话框当前的参数值
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = drawable.getIntrinsicWidth();
		p.dimAmount = 0.5f;
		window.setAttributes(p);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Index 9 form with a text box and three rating boxes; Send posts the text as content plus a
	 * grade.
	 */
	private void initContentPingjiaView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvContent = (TextView) findViewById(R.id.tvContent);
		etContent = (EditText) findViewById(R.id.etContent);
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCanceln).setOnClickListener(this);
		tvTitle.setText("评价路线");
		tvContent.setText("评论内容：");
		
		checkBoxGood=(CheckBox) findViewById(R.id.ckGood);
		checkBoxCenter=(CheckBox) findViewById(R.id.ckZhongping);
		checkBoxBad=(CheckBox) findViewById(R.id.ckChaping);
		// Each listener passes its position, 0 for good, 1 for centre and 2 for bad, to
		// switchIndexCheck.
		checkBoxGood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				switchIndexCheck(0, isChecked);
			}
		});
		checkBoxCenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				switchIndexCheck(1, isChecked);
			}
		});
		checkBoxBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				switchIndexCheck(2, isChecked);
			}
		});
		
		
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.dialogtitlebg);
		// 获取对话框当前的参数值
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = drawable.getIntrinsicWidth();
		p.dimAmount = 0.5f;
		window.setAttributes(p);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	
	/**
	 * Checking one box unchecks the other two, and unchecking does nothing, so at most one box is
	 * checked. The unchecks fire the other listeners with false, which changes nothing, so no loop
	 * follows. Example: with Good checked, tapping Bad gives index 2 and true, which clears Good
	 * and Center.
	 */
	private void switchIndexCheck(int index,boolean flag){
		if(index==0){
			if(flag){
				checkBoxBad.setChecked(false);
				checkBoxCenter.setChecked(false);
			}
		}else if(index==1){
			if(flag){
				checkBoxBad.setChecked(false);
				checkBoxGood.setChecked(false);
			}
		}else if(index==2){
			if(flag){
				checkBoxGood.setChecked(false);
				checkBoxCenter.setChecked(false);
			}
		}
		
	}
	
	/**
	 * Refreshes the booking list only when it is the fragment MainActivity currently reports; any
	 * other fragment is left alone.
	 */
	protected void changeOrderStatus() {
		Fragment fragment=MainActivity.getCurrentFragment();
		if(fragment!=null&&fragment instanceof TalteviaBookingListFragment){
			((TalteviaBookingListFragment)fragment).refreshData();
		}
	}

	/**
	 * Title and label differ by index. onClick posts the typed text as "content" for 4 and 7, and
	 * as "reason" for 6.
	 */
	private void initContentView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvContent = (TextView) findViewById(R.id.tvContent);
		etContent = (EditText) findViewById(R.id.etContent);
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCanceln).setOnClickListener(this);
		if (bookAction.getIndex() == 7 || bookAction.getIndex() == 4) {
			tvTitle.setText("客服处理");
			tvContent.setText("投诉内容：");
		} else if (bookAction.getIndex() == 6) {
			tvContent.setText("申请理由：");
			tvTitle.setText("申请退款");
		}
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.dialogtitlebg);
		// 获取对话框当前的参数值
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = drawable.getIntrinsicWidth();
		p.dimAmount = 0.5f;
		window.setAttributes(p);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Only the message differs among 1, 5, 14 and 15. onClick sends all four the same way, with
	 * only the url's parameter and the session id.
	 */
	private void initView() {
		tvContent = (TextView) findViewById(R.id.tvContent);
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btCancel).setOnClickListener(this);
		findViewById(R.id.btCanceln).setOnClickListener(this);
		if (bookAction.getIndex() == 1) {
			tvContent.setText("确定取消该订单？");
		} else if (bookAction.getIndex() == 5) {
			tvContent.setText("点击确认后，将付款给达人，\n是否确认完成?");
		} else if (bookAction.getIndex() == 14) {
			tvContent.setText("是否需要拒绝订单?");
		} else if (bookAction.getIndex() == 15) {
			tvContent.setText("确认终止服务吗？\n中止服务后钱将全部退回用户");
		}
		Drawable drawable = context.getResources().getDrawable(
				R.drawable.dialogtitlebg);
		// 获取对话框当前的参数值
		Window window = this.getWindow();
		WindowManager.LayoutParams p = window.getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = drawable.getIntrinsicWidth();
		p.dimAmount = 0.5f;
		window.setAttributes(p);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Creates a new spinner on every call and stores it in the field, replacing any earlier
	 * reference, so callbacks dismiss the latest one.
	 */
	public Dialog getProgressDialog(Context context) {
		if (progressDialog != null)
			progressDialog = null;
		progressDialog = CustomProgressDialog.createDialog(context);
		return progressDialog;
	}

	@Override
	public void onClick(View v) {
		// Send branches follow the same index values init used to choose the layout.
		switch (v.getId()) {
		case R.id.btSend:

			// getCommonParams has already shown the spinner. This is a GET carrying only the url's
			// parameter and session_id.
			if (bookAction.getIndex() == 1 || bookAction.getIndex() == 5
					|| bookAction.getIndex() == 14
					|| bookAction.getIndex() == 15) {
				Object[] objs = getCommonParams();
				RequestParams params = (RequestParams) objs[1];
				TalteviaHttpClient.get(objs[0].toString(), params,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								try {
									progressDialog.dismiss();
									JSONObject jsonObject = new JSONObject(
											content);
									// The dialog closes only when the server returns code 1.
									// Otherwise it stays open and shows the server's message.
									Toast.makeText(context,
											jsonObject.getString("msg"), Toast.LENGTH_SHORT)
											.show();
									if (jsonObject.getInt("code") == 1) {
										dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								progressDialog.dismiss();
								super.onFailure(error, content);
							}
						});
			} else if (bookAction.getIndex() == 7 || bookAction.getIndex() == 4) {
				// Same as the confirm branch, but a POST that adds the typed text as content.
				Object[] objs = getCommonParams();
				RequestParams params = (RequestParams) objs[1];
				params.put("content", etContent.getEditableText().toString());
				TalteviaHttpClient.post(objs[0].toString(), params,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								try {
									progressDialog.dismiss();
									JSONObject jsonObject = new JSONObject(
											content);
									Toast.makeText(context,
											jsonObject.getString("msg"), Toast.LENGTH_SHORT)
											.show();
									if (jsonObject.getInt("code") == 1) {
										dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								progressDialog.dismiss();
								super.onFailure(error, content);
							}
						});
			} else if (bookAction.getIndex() == 10||bookAction.getIndex() == 11) {
				// Validation runs first, so a missing field shows no spinner and sends no request.
				if (!checkField()) {
					return;
				}
				if (progressDialog != null)
					progressDialog = null;
				progressDialog = getProgressDialog(context);
				progressDialog.show();
				// Built by hand instead of through getCommonParams. The order id comes from the
				// action, and the url is only used for the displayed number.
				RequestParams params = new RequestParams();
				params.put("order_id", bookAction.getOrderId());
				params.put("realname", etName.getEditableText().toString());
				params.put("phone", etPhone.getEditableText().toString());
				params.put("session_id", loginSession.getLoginSession());
				// The value checkField has just confirmed is present.
				params.put("trade_pic",
						loginSession.getHuidanUrl());
				Logcat.i("TAG","=======order_id==========="+bookAction.getOrderId());
				TalteviaHttpClient.post("/order/ajax_offline_pay_finish", params,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								try {
									Logcat.i("TAG","=======params======="+"content===="+content);
									progressDialog.dismiss();
									JSONObject jsonObject = new JSONObject(
											content);
									Toast.makeText(context,
											jsonObject.getString("msg"), Toast.LENGTH_SHORT)
											.show();
									if (jsonObject.getInt("code") == 1) {
										dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								progressDialog.dismiss();
								super.onFailure(error, content);
							}
						});
			} else if (bookAction.getIndex() == 6) {
				Object[] objs = getCommonParams();
				RequestParams params = (RequestParams) objs[1];
				// For index 6 the typed text is sent under "reason" rather than "content".
				params.put("reason", etContent.getEditableText().toString());
				TalteviaHttpClient.post(objs[0].toString(), params,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								try {
									progressDialog.dismiss();
									JSONObject jsonObject = new JSONObject(
											content);
									Toast.makeText(context,
											jsonObject.getString("msg"), Toast.LENGTH_SHORT)
											.show();
									if (jsonObject.getInt("code") == 1) {
										dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								progressDialog.dismiss();
								super.onFailure(error, content);
							}
						});
			} else if (bookAction.getIndex() == 9) {
				Object[] objs = getCommonParams();
				RequestParams params = (RequestParams) objs[1];
				params.put("content", etContent.getEditableText().toString());
				// Bad maps to grade 1, centre to 3 and good to 5. switchIndexCheck leaves at most
				// one box checked, so the test order does not matter. With none checked, no grade
				// is sent.
				if(checkBoxBad.isChecked()){
					params.put("grade", "1");
				}else if(checkBoxCenter.isChecked()){
					params.put("grade", "3");
				}else if(checkBoxGood.isChecked()){
					params.put("grade", "5");
				}
				TalteviaHttpClient.post(objs[0].toString(), params,
						new TalteviaHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);
								try {
									progressDialog.dismiss();
									JSONObject jsonObject = new JSONObject(
											content);
									Toast.makeText(context,
											jsonObject.getString("msg"), Toast.LENGTH_SHORT)
											.show();
									if (jsonObject.getInt("code") == 1) {
										dismiss();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
								progressDialog.dismiss();
								super.onFailure(error, content);
							}
						});

			} else if (bookAction.getIndex() == 200) {
				// Closes first, then switches only when hosted by MainActivity. The profile
				// fragment gets bookilist=true as an argument.
				dismiss();
				if(context instanceof MainActivity){
					TalteviaProfileFragment profileFragment = new TalteviaProfileFragment(); 
					Bundle bundle = new Bundle();
					bundle.putBoolean("bookilist", true);
					profileFragment.setArguments(bundle);
					((MainActivity)context).switchContent(profileFragment,false);
				}
			} else if (bookAction.getIndex() == 201) {
				//  独自支付 后续步骤
				Fragment fragment=MainActivity.getCurrentFragment();
				// Hands off only when the pay details fragment is current. The dialog stays open,
				// and any other fragment means nothing happens.
				if(fragment!=null&&fragment instanceof TalteviaPayDetailsFragment){
					((TalteviaPayDetailsFragment)fragment).doPayWhenCheck();
				}
			} else if (bookAction.getIndex() == 202) {
				// Index 202 only shows a message, so Send just closes.
				dismiss();
			}
			break;
		case R.id.llTackePic:
			// Picture picking goes to MainActivity with the image view and a request code, and
			// only when the context is that activity.
			if (context instanceof MainActivity) {
				((MainActivity) context)
						.changeAvartar(ivImage, 211233);
			}
			break;
		// Both cancel buttons close without a request.
		case R.id.btCanceln:
		case R.id.btCancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 检测输入框是否填写正确
	 */
	private boolean checkField() {
		// Checks run in order: name empty, phone empty, phone format through Utils.isPhone, then
		// the stored picture value. The first failure toasts its message and returns false.
		String userNameStr = etName.getEditableText().toString();
		if (Utils.isEmpty(userNameStr)) {
			Toast.makeText(context, "请填写真实姓名", Toast.LENGTH_SHORT).show();
			return false;
		}
		String phoneStr = etPhone.getEditableText().toString();
		if (Utils.isEmpty(phoneStr)) {
			Toast.makeText(context, context.getResources().getString(R.string.phonenull), Toast.LENGTH_SHORT)
			.show();
			return false;
		} else {
			boolean isPhone = Utils.isPhone(phoneStr);
			if (!isPhone) {
				Toast.makeText(context, context.getResources().getString(R.string.phoneformat),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		if(Utils.isEmpty(loginSession.getHuidanUrl())){
			Toast.makeText(context, "请上传回单照片", Toast.LENGTH_SHORT)
			.show();
			return false;
		}
		return true;
	}

	/**
	 * Shows the spinner and splits the action url: the path before '?', the key between '?' and
	 * the last '=', and the value after it. For example, "/a/b?order_id=42" yields path "/a/b" and
	 * params order_id=42 plus session_id. The url must contain '?', or substring throws. Callers
	 * cast the returned pair back.
	 */
	private Object[] getCommonParams() {
		progressDialog = getProgressDialog(context);
		progressDialog.show();
		RequestParams params = new RequestParams();
		String url = bookAction.getUrl();
		int index = url.lastIndexOf("?");
		int indexPara = url.lastIndexOf("=");
		String path = url.substring(0, index);
		String key = url.substring(index + 1, indexPara);
		String value = url.substring(indexPara + 1, url.length());
		params.put(key, value);
		params.put("session_id", loginSession.getLoginSession());
		return new Object[] { path, params };
	}
}
