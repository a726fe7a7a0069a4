/*
 * Lists booking orders. Each row shows cover, code, price and status, plus a live hh:mm:ss
 * countdown while the order's count is above zero. A Runnable on a Handler lowers the counts once
 * a second and calls notifyDataSetChanged, so getView redraws every row on each tick;
 * startCountDown and stopCountDown start and end that loop. Each row rebuilds one button per
 * TalteviaBookAction. A click either switches MainActivity to another fragment or opens a
 * TalteviaBookDialog, whose dismissal refreshes the booking list fragment if that fragment is
 * current.
 */
package com.taltevia.gui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Details.TalteviaDetailsFragment;
import com.taltevia.gui.UI.Order.TalteviaBookingListFragment;
import com.taltevia.gui.UI.Order.TalteviaOrderDetailsFragment;
import com.taltevia.gui.UI.Order.TalteviaPayDetailsFragment;
import com.taltevia.gui.UI.User.TalteviaUserNewFragment;
import com.taltevia.gui.UI.common.TalteviaPinjiaFragment;
import com.taltevia.gui.UI.common.TalteviaTousuFragment;
import com.taltevia.gui.bean.TalteviaBookAction;
import com.taltevia.gui.bean.TalteviaBookInfo;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.TalteviaBookDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TalteviaBookAdapter extends BaseAdapter {
	private Context context;
	/**
	 * At most one action dialog is kept open; opening a new one replaces it.
	 */
	private Dialog dialog = null;
	private List<TalteviaBookInfo> talteviaBookInfos;
	private LayoutInflater layoutInflater;
	private Handler mHandler;
	private DisplayImageOptions options;

	public TalteviaBookAdapter(Context context, List<TalteviaBookInfo> talteviaBookInfos) {
		this.context = context;
		this.talteviaBookInfos = talteviaBookInfos;
		layoutInflater = LayoutInflater.from(context);
		// The Handler is bound to the looper of the thread that builds the adapter, so the ticks
		// and their notifyDataSetChanged run on that same thread; build the adapter on the UI
		// thread.
		mHandler = new Handler();
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.mengban)
				.showImageOnFail(R.drawable.mengban)
				.showImageForEmptyUri(R.drawable.mengban).build();
	}

	@Override
	public int getCount() {
		return talteviaBookInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return talteviaBookInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows come from hardabook_item_details. View lookups happen only on inflation, and the
		// holder is reused from the tag afterwards.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.hardabook_item_details, null);
			viewHolder.ivOrderCover = (ImageView) convertView
					.findViewById(R.id.ivOrderCover);
			viewHolder.tvOrderCode = (TextView) convertView
					.findViewById(R.id.tvOrderCode);
			viewHolder.tvOrderPeople = (TextView) convertView
					.findViewById(R.id.tvOrderPeople);
			viewHolder.tvOrderPrice = (TextView) convertView
					.findViewById(R.id.tvOrderPrice);
			viewHolder.tvOrderStatus = (TextView) convertView
					.findViewById(R.id.tvOrderStatus);
			viewHolder.tvOrderTime = (TextView) convertView
					.findViewById(R.id.tvOrderTime);
			viewHolder.llParent = (LinearLayout) convertView
					.findViewById(R.id.llParent);
			viewHolder.ivLoading = (ImageView) convertView
					.findViewById(R.id.ivLoading);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.tvTime);
			viewHolder.llDetails = convertView.findViewById(R.id.llDetails);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		TalteviaBookInfo talteviaBookInfo = talteviaBookInfos.get(position);
		viewHolder.tvOrderCode.setText(talteviaBookInfo.getId());
		viewHolder.tvOrderPeople.setText(talteviaBookInfo.getOrderLine());
		viewHolder.tvOrderPrice.setText(talteviaBookInfo.getOrderPrice());
		viewHolder.tvOrderTime.setText("下单时间:"
				+ talteviaBookInfo.getOrderWaitPay());
		// Only a positive count shows the timer and starts the loading animation. The ivLoading
		// background must be an AnimationDrawable, or the cast throws.
		if (talteviaBookInfo.getCountTime() > 0) {
			viewHolder.tvOrderStatus.setText(talteviaBookInfo.getOrderStatus());
			viewHolder.tvTime.setVisibility(View.VISIBLE);
			viewHolder.ivLoading.setVisibility(View.VISIBLE);
			AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.ivLoading
					.getBackground();

			animationDrawable.start();
			int count = talteviaBookInfo.getCountTime();
			int hour = 0;
			int min = 0;
			int sec = 0;
			// Splits the seconds into hours, minutes and seconds. For example, 3725 gives hour 1
			// and remainder 125, so min 2 and sec 5, shown as 01:02:05. 3630 leaves a remainder of
			// 30, under 60, so min stays 0 and it reads 01:00:30. 125 takes the else branch and
			// reads 00:02:05.
			if (count >= 3600) {
				hour = count / 3600;
				if (count % 3600 == 0) {

				} else {
					if (count % 3600 >= 60) {
						min = count % 3600 / 60;
						sec = count % 3600 % 60;
					} else {
						sec = count % 60;
					}
				}
			} else {
				min = count / 60;
				sec = count % 60;

			}

			// Each part is zero-padded to two digits, so zero hours reads 00.
			viewHolder.tvTime.setText(String.format("%02d:", hour)
					+ String.format("%02d:", min) + String.format("%02d", sec));

		} else {
			// With no countdown the timer views are GONE. The status gets the cancel description
			// appended after a bar when one exists.
			viewHolder.ivLoading.setVisibility(View.GONE);
			viewHolder.tvTime.setVisibility(View.GONE);
			if (Utils.isEmpty(talteviaBookInfo.getCancelFromDesc())) {
				viewHolder.tvOrderStatus.setText(talteviaBookInfo.getOrderStatus());
			} else {
				viewHolder.tvOrderStatus.setText(talteviaBookInfo.getOrderStatus()
						+ "|" + talteviaBookInfo.getCancelFromDesc());
			}

		}

		ImageLoader.getInstance().displayImage(
				talteviaBookInfo.getOrderCoverUrl(), viewHolder.ivOrderCover,
				options);
		// These values are captured per row for the listeners below. Each bind replaces those
		// listeners, so a recycled view acts on the order it currently shows.
		final String uid = talteviaBookInfo.getOrderProviderUid();
		final String routId = talteviaBookInfo.getRoutId();
		final int orderType = talteviaBookInfo.getOrderType();
		viewHolder.ivOrderCover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For orders of type 2, tapping the cover does nothing.
				if (orderType != 2) {
					TalteviaDetailsFragment talteviaDetailsFragment = new TalteviaDetailsFragment();
					Bundle args = new Bundle();
					args.putString("itemID", routId);
					talteviaDetailsFragment.setArguments(args);
					if (context instanceof MainActivity) {
						((MainActivity) context).switchContent(
								talteviaDetailsFragment, true);
					}
				}
			}
		});
		final String orderID = talteviaBookInfo.getId();
		// Tapping the details area opens the order details fragment, passing this order's id under
		// the key id.
		viewHolder.llDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					TalteviaOrderDetailsFragment talteviaOrderDetailsFragment = new TalteviaOrderDetailsFragment();
					Bundle bundle = new Bundle();
					bundle.putString("id", orderID);
					talteviaOrderDetailsFragment.setArguments(bundle);
					((MainActivity) context).switchContent(
							talteviaOrderDetailsFragment, true);
				}
			}
		});

		// A recycled row's container still holds the previous order's buttons. Without clearing,
		// they would pile up on every redraw, and redraws happen each second while the countdown
		// runs.
		viewHolder.llParent.removeAllViews();
		int size = talteviaBookInfo.getActions().size();
		for (int i = 0; i < size; i++) {
			// Each button is inflated fresh and sized to wrap its content.
			View buttonView = layoutInflater.inflate(R.layout.orderbutton,
					null);
			buttonView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			Button btSend = (Button) buttonView.findViewById(R.id.btSend);
			final TalteviaBookAction bookAction = talteviaBookInfo.getActions()
					.get(i);

			// Action index 1000 opens the provider's profile; 3 opens payment, 8 rating, 2 the
			// complaint (only if a complaint id exists); any other index opens TalteviaBookDialog.
			if (bookAction.getIndex() == 1000) {
				// The profile action gets its own background; every other action uses
				// bluecornerbg.
				btSend.setBackgroundResource(R.drawable.chateaaf);
			} else {
				btSend.setBackgroundResource(R.drawable.bluecornerbg);
				// Non-profile actions are stamped with this order's id before being handed on, for
				// example to TalteviaBookDialog below.
				bookAction.setOrderId(talteviaBookInfo.getId());
			}

			btSend.setText(bookAction.getName());
			btSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (bookAction.getIndex() == 1000) {
						if (context instanceof MainActivity) {
							TalteviaUserNewFragment talteviaUserNewFragment = new TalteviaUserNewFragment();
							Bundle bundle = new Bundle();
							bundle.putString("uid", uid);
							talteviaUserNewFragment.setArguments(bundle);
							((MainActivity) context).switchContent(
									talteviaUserNewFragment, true);
						}
					} else if (bookAction.getIndex() == 3) {
						if (context instanceof MainActivity) {
							// The fragment that is current at click time is passed to the payment
							// fragment's constructor.
							Fragment fragment = MainActivity.getCurrentFragment();
							TalteviaPayDetailsFragment talteviaPayDetailsFragment = new TalteviaPayDetailsFragment(
									fragment);
							Bundle args = new Bundle();
							args.putString("orderid", talteviaBookInfo.getId());
							talteviaPayDetailsFragment.setArguments(args);

							((MainActivity) context).switchContent(
									talteviaPayDetailsFragment, true);
						}
					} else if (bookAction.getIndex() == 8) {
						if (context instanceof MainActivity) {
							TalteviaPinjiaFragment talteviaPinjiaFragment = new TalteviaPinjiaFragment();
							Bundle args = new Bundle();
							args.putString("item_id", talteviaBookInfo.getRoutId());
							args.putString("grade", talteviaBookInfo.getGrade());
							talteviaPinjiaFragment.setArguments(args);

							((MainActivity) context).switchContent(
									talteviaPinjiaFragment, true);
						}

					} else if (bookAction.getIndex() == 2) {
						if (!Utils.isEmpty(talteviaBookInfo.getComplainId())) {
							if (context instanceof MainActivity) {
								TalteviaTousuFragment talteviaTousuFragment = new TalteviaTousuFragment();
								Bundle args = new Bundle();
								args.putString("complainId",
										talteviaBookInfo.getComplainId());
								talteviaTousuFragment.setArguments(args);
								((MainActivity) context).switchContent(
										talteviaTousuFragment, true);
							}
						}
					} else {
						// Dismissing the old dialog also fires its own dismiss listener, so the
						// list may refresh before the new dialog opens.
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						dialog = new TalteviaBookDialog(context, bookAction);
						dialog.show();
						// The listener is set after show. The refresh runs only when the booking
						// list fragment is the one currently shown.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								Fragment fragment = MainActivity.getCurrentFragment();
								if (fragment instanceof TalteviaBookingListFragment) {
									((TalteviaBookingListFragment) fragment)
											.refreshData();
								}
							}
						});
					}
				}
			});
			viewHolder.llParent.addView(buttonView);
		}
		return convertView;
	}

	/**
	 * Each tick decrements every count still at zero or above, redraws, and reschedules itself; it
	 * stops when the list is null or stopCountDown is called.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			if (talteviaBookInfos != null) {
				for (int i = 0; i < talteviaBookInfos.size(); i++) {
					TalteviaBookInfo bookInfo = talteviaBookInfos.get(i);
					if (bookInfo.getCountTime() >= 0) {
						bookInfo.reduceCount();
					}
				}
				notifyDataSetChanged();
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Queues the first tick at once. Each call starts its own chain of ticks, so call it once per
	 * stopCountDown, or the counts fall more than once a second.
	 */
	public synchronized void startCountDown() {
		mHandler.post(mRunnable);
	}

	public synchronized void stopCountDown() {
		// removeCallbacks drops every pending post of mRunnable, ending all chains at once.
		mHandler.removeCallbacks(mRunnable);
	}

	/**
	 * Holds the row's views so that rebinding a recycled row skips the findViewById calls.
	 */
	private final class ViewHolder {
		ImageView ivOrderCover;
		TextView tvOrderCode;
		TextView tvOrderPeople;
		TextView tvOrderPrice;
		TextView tvOrderTime;
		TextView tvOrderStatus;
		LinearLayout llParent;
		ImageView ivLoading;
		TextView tvTime;
		View llDetails;
	}
}
