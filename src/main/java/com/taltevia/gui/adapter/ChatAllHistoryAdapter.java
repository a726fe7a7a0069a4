/*
 * Shows a chat history list of three row types: section titles, provider rows and service rows.
 * The rows come from the items list, not from the conversation list passed to the base adapter. A
 * row finds its conversation by looking its name up in listTemp and taking the conversation at the
 * same index in copyConversationList, so those two lists must stay in the same order; a row with
 * no match is hidden. updateViewByData replaces all three sources together. The filter searches
 * the copy by user or group name and rewrites conversationList, which getCount and getView do not
 * read.
 */
package com.taltevia.gui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import applib.model.Constant;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.Chat.TalteviaServiceMsgListFragment;
import com.taltevia.gui.bean.TalteviaDistrict;
import com.taltevia.gui.bean.Item;
import com.taltevia.gui.bean.NearBean;
import com.taltevia.gui.bean.ProductBean;
import com.taltevia.gui.bean.UpdateBean;
import com.taltevia.gui.chat.ChatActivity;
import com.taltevia.gui.utils.Logcat;
import com.taltevia.gui.utils.SmileUtils;
import com.taltevia.gui.utils.Utils;
import com.taltevia.gui.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 自定义的adapter，用于内部黏贴大的layout
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {

	/**
	 * getViewTypeCount must return the number of types, and every value from getItemViewType must
	 * be below it; TYPE_2 is 2, so the count 3 covers 0, 1 and 2.
	 */
	private int TYPE = 3; // 声明ViewHolder的种类数
	private int TYPE_0 = 0; // 标题
	private int TYPE_1 = 1; // 达人会话
	private int TYPE_2 = 2; // 服务消息
	/**
	 * The same list object given to the ArrayAdapter base; only the filter changes its contents.
	 */
	private List<EMConversation> conversationList;
	/**
	 * A private copy kept index for index with listTemp; updateViewByData refills it in place.
	 */
	private List<EMConversation> copyConversationList;
	/**
	 * Conversation names: the name at position n belongs to the conversation at position n of
	 * copyConversationList.
	 */
	private List<String> listTemp;
	/**
	 * The rows shown; each item's flags choose the layout and its class chooses the name to look
	 * up.
	 */
	private List<Item> items;
	private LayoutInflater inflater;
	private Context context;
	private DisplayImageOptions options;
	private ConversationFilter conversationFilter;

	public ChatAllHistoryAdapter(Context ctx, int resource, List<EMConversation> objects, List<Item> items, List<String> listTemp) {
		super(ctx, resource, objects);
		context = ctx;
		this.items = items;
		this.listTemp = listTemp;
		conversationList = objects;
		copyConversationList = new ArrayList<EMConversation>();
		// Copying here means changes to the caller's list reach the rows only through
		// updateViewByData.
		copyConversationList.addAll(objects);
		inflater = LayoutInflater.from(ctx);
		// Stub, failure and empty-URL avatars all fall back to default_femal.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.default_femal).showImageOnFail(R.drawable.default_femal).showImageForEmptyUri(R.drawable.default_femal).build();
	}

	@Override
	public int getViewTypeCount() { // 这个方法的返回值是要展示出的layout的种类数，请注意：一定要从1开始计数
		return TYPE;
	}

	@Override
	public int getItemViewType(int position) { // 根据业务所传来的标识来判断需要展示哪一种layout
		Item item = items.get(position);
		// Service is tested before banner, so an item flagged as both gets the service layout; an
		// item with neither flag is a provider row.
		return item.isService() ? TYPE_2 : item.isBanner() ? TYPE_0 : TYPE_1;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position); // 获取当前显示的layout的标识
		Logcat.i("TAG", "-------VIEW  TYPE------" + type);
		if (type == TYPE_0) { // 用来展示装饰标题的layout
			ViewHolderTitle holderTitle;
			if (convertView == null) {
				holderTitle = new ViewHolderTitle();
				convertView = inflater.inflate(R.layout.hardachat_title, null);
				holderTitle.tvTitle = (TextView) convertView.findViewById(R.id.hardatitle);
				convertView.setTag(holderTitle);
			} else {
				holderTitle = (ViewHolderTitle) convertView.getTag();
			}
			Item mItem = items.get(position);
			// The title depends only on the item's class: an UpdateBean gets one fixed heading and
			// any other item gets the other.
			if (mItem instanceof UpdateBean) {
				holderTitle.tvTitle.setText("已订购的达人");
			} else {
				holderTitle.tvTitle.setText("普通达人");
			}

		} else if (type == TYPE_1) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.row_chat_history, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
				holder.message = (TextView) convertView.findViewById(R.id.message);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
				holder.msgState = convertView.findViewById(R.id.msg_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Item mItem = items.get(position);
			String userRealName = null;
			String avartarUrl = null;
			// A provider item that is not a ProductBean must be a NearBean for the cast on the
			// else branch to hold.
			if (mItem instanceof ProductBean) {
				userRealName = ((ProductBean) mItem).getTitle();
				avartarUrl = ((ProductBean) mItem).getAvartar();
			} else {
				avartarUrl = ((NearBean) mItem).getAvartarUrl();
				userRealName = ((NearBean) mItem).getName();

			}
			// The display name is also the lookup key into listTemp; with no match the row view is
			// set to GONE.
			final EMConversation item = getConversationByUserName(userRealName);
			if (item == null) {
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(avartarUrl, holder.avatar, options);
				holder.name.setText(userRealName);
				// With no unread messages the badge is INVISIBLE rather than GONE, so it keeps its
				// space in the row.
				if (item.getUnreadMsgCount() > 0) {
					holder.unreadLabel.setText(String.valueOf(item.getUnreadMsgCount()));
					holder.unreadLabel.setVisibility(View.VISIBLE);
				} else {
					holder.unreadLabel.setVisibility(View.INVISIBLE);
				}

				// A recycled row keeps nothing from its earlier use: no messages or an empty digest
				// show no time and no failure marker.
				holder.message.setText("暂无聊天记录");
				holder.time.setText("");
				holder.msgState.setVisibility(View.GONE);
				// Only a conversation that has messages gets a digest, and the time and failure
				// marker both come from its last message.
				if (item.getMsgCount() != 0) {
					// 把最后一条消息的内容作为item的message内容
					EMMessage lastMessage = item.getLastMessage();
					String messageDigest = getMessageDigest(lastMessage, (this.getContext()));
					if (Utils.isEmpty(messageDigest)) {
						holder.message.setText("暂无聊天记录");
					} else {
						holder.message.setText(SmileUtils.getSmiledText(getContext(), messageDigest), TextView.BufferType.SPANNABLE);
						holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
						// The failure marker shows only for an outgoing message whose status is
						// FAIL.
						if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
							holder.msgState.setVisibility(View.VISIBLE);
						} else {
							holder.msgState.setVisibility(View.GONE);
						}
					}
				}

				// These are copied into finals because the click listener, created anew on every
				// bind, captures this row's badge and avatar URL.
				final TextView textView = holder.unreadLabel;
				final String avartarUrlCopy = avartarUrl;
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The badge and the conversation's unread count are cleared before
						// ChatActivity starts, so the row already shows no unread messages.
						textView.setText("0");
						item.resetUnreadMsgCount();
						textView.setVisibility(View.INVISIBLE);
						Intent intent = new Intent(context, ChatActivity.class);
						// ChatActivity gets the conversation's user name as im_user and the
						// display title as username.
						intent.putExtra("im_user", item.getUserName());
						intent.putExtra("avartarUrl", avartarUrlCopy);
						if (mItem instanceof ProductBean) {
							intent.putExtra("username", ((ProductBean) mItem).getTitle());
						} else if (mItem instanceof NearBean) {
							intent.putExtra("username", ((NearBean) mItem).getName());
						}
						context.startActivity(intent);
					}
				});

			}

		} else {
			ViewHolderService holderService;
			if (convertView == null) {
				holderService = new ViewHolderService();
				convertView = inflater.inflate(R.layout.holder_service, null);
				holderService.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);
				holderService.message = (TextView) convertView.findViewById(R.id.message);
				holderService.time = (TextView) convertView.findViewById(R.id.time);
				holderService.tvTitle = (TextView) convertView.findViewById(R.id.hardatitle);
				convertView.setTag(holderService);
			} else {
				holderService = (ViewHolderService) convertView.getTag();
			}
			// 获取与此用户/群组的会话
			Item mItem = items.get(position);
			if (mItem instanceof TalteviaDistrict) {
				holderService.tvTitle.setText(((TalteviaDistrict) mItem).getDistrictNameOther());
			}
			// The cast runs even when the instanceof check above fails, so every service item must be
			// a TalteviaDistrict; like a provider row, one whose name is not in listTemp is hidden.
			String userRealName = ((TalteviaDistrict) mItem).getDistrictName(); // 真正的im_user
			final EMConversation item = getConversationByUserName(userRealName);
			convertView.setVisibility(item == null ? View.GONE : View.VISIBLE);
			// Returning early skips the badge, the digest and the listener for a hidden row.
			if (item == null)
				return convertView;
			if (item.getUnreadMsgCount() > 0) {
				holderService.unreadLabel.setText(String.valueOf(item.getUnreadMsgCount()));
				holderService.unreadLabel.setVisibility(View.VISIBLE);
			} else {
				holderService.unreadLabel.setVisibility(View.INVISIBLE);
			}

			// The digest and timestamp come from the last message; with no messages this branch
			// sets neither text view.
			if (item.getMsgCount() != 0) {
				// 把最后一条消息的内容作为item的message内容
				EMMessage lastMessage = item.getLastMessage();
				String messageDigest = getMessageDigest(lastMessage, (this.getContext()));
				if (Utils.isEmpty(messageDigest)) {
					holderService.message.setText("暂无消息记录");
				} else {
					holderService.message.setText(SmileUtils.getSmiledText(getContext(), messageDigest), TextView.BufferType.SPANNABLE);
					holderService.time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
				}
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A service row opens TalteviaServiceMsgListFragment inside MainActivity
					// rather than an activity, and only when the host is MainActivity.
					if (context instanceof MainActivity) {
						item.resetUnreadMsgCount();
						TalteviaServiceMsgListFragment serviceFragment = new TalteviaServiceMsgListFragment(item);

						((MainActivity) context).switchContent(serviceFragment, true);
					}

				}
			});
		}
		return convertView;
	}

	/**
	 * The lookup goes by position: with listTemp [a, b] and the name b, indexOf gives 1 and the
	 * result is copyConversationList.get(1). A name that appears twice always maps to its first
	 * index, and a name not in the list gives null. The loop only builds the text that gets
	 * logged.
	 */
	private EMConversation getConversationByUserName(String userName) {
		StringBuffer names = new StringBuffer();
		for (String item : listTemp) {
			names.append(item).append(",");
		}
		Logcat.i("TAG", userName + "\n=====ADS=A=F=========" + names.toString());
		EMConversation emc = null;
		if (listTemp.contains(userName)) {
			int index = listTemp.indexOf(userName);
			emc = copyConversationList.get(index);
		}
		return emc;
	}

	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		// Every handled type falls through to the final return except a received location, which
		// returns its formatted text at once; unknown types give an empty string, which callers
		// treat as no messages.
		String digest = "";
		switch (message.getType()) {
		case LOCATION: // 位置消息
			if (message.direct == EMMessage.Direct.RECEIVE) {
				digest = getStrng(context, R.string.location_recv);
				// location_recv is used as a format string, with the sender's name put in.
				digest = String.format(digest, message.getFrom());
				return digest;
			} else {
				digest = getStrng(context, R.string.location_prefix);
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			// An image digest is the picture label followed by the file name.
			digest = getStrng(context, R.string.picture) + imageBody.getFileName();
			break;
		case VOICE:// 语音消息
			digest = getStrng(context, R.string.voice);
			break;
		case VIDEO: // 视频消息
			digest = getStrng(context, R.string.video);
			break;
		case TXT: // 文本消息
			// Text flagged as a voice call gets the voice_call label in front of it; plain text is
			// the body itself, or stays empty when the body is null.
			if (!message.getBooleanAttribute(Constant.MESSAGE_ATTR_IS_VOICE_CALL, false)) {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				if (txtBody != null) {
					digest = txtBody.getMessage();
				}
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = getStrng(context, R.string.voice_call) + txtBody.getMessage();
			}
			break;
		case FILE: // 普通文件消息
			digest = getStrng(context, R.string.file);
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}

	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);

	}

	private final class ViewHolder {
		TextView name;
		TextView unreadLabel;
		TextView message;
		TextView time;
		CircleImageView avatar;
		View msgState;
		TextView address;
	}

	private final class ViewHolderService {
		TextView unreadLabel;
		TextView message;
		TextView time;
		ImageView avatar;
		TextView tvTitle;
	}

	private final class ViewHolderTitle {
		TextView tvTitle;
	}

	/**
	 * 获取会话过滤器
	 */
	@Override
	public Filter getFilter() {
		// The filter is built once and keeps a reference to copyConversationList itself, so
		// updateViewByData's in-place refills are seen by later searches.
		if (conversationFilter == null) {
			conversationFilter = new ConversationFilter(copyConversationList);
		}
		return conversationFilter;
	}

	/**
	 * items and listTemp are replaced while the copy is refilled in place, which keeps the
	 * filter's reference valid. Callers must pass conversationList and listTemp in matching order,
	 * because lookups pair them by index.
	 */
	public synchronized void updateViewByData(List<EMConversation> conversationList, List<Item> items, List<String> listTemp) {
		this.items = items;
		this.listTemp = listTemp;
		// 更新视图
		copyConversationList.clear();
		copyConversationList.addAll(conversationList);
		notifyDataSetChanged();
	}

	private class ConversationFilter extends Filter {
		List<EMConversation> mOriginalValues = null;

		public ConversationFilter(List<EMConversation> mList) {
			mOriginalValues = mList;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The full copy is searched for every prefix; publishResults clears and refills only
			// conversationList.
			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<EMConversation>();
			}
			// An empty or null prefix returns the copy itself, not a new list.
			if (prefix == null || prefix.length() == 0) {
				results.values = copyConversationList;
				results.count = copyConversationList.size();
			} else {
				String prefixString = prefix.toString();
				final int count = mOriginalValues.size();
				final ArrayList<EMConversation> newValues = new ArrayList<EMConversation>();

				for (int i = 0; i < count; i++) {
					final EMConversation value = mOriginalValues.get(i);
					String username = value.getUserName();

					// 群组会话按群名匹配
					EMGroup group = EMGroupManager.getInstance().getGroup(username);
					if (group != null) {
						username = group.getGroupName();
					}

					// First match against the whole ,non-splitted value
					if (username.startsWith(prefixString)) {
						newValues.add(value);
					} else {
						// If the whole name does not match, any space-separated word may: the
						// prefix "jo" matches "anna jones" through its second word.
						final String[] words = username.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueText starts with
						// space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								// The break keeps a conversation from being added twice when
								// several of its words match.
								break;
							}
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// conversationList is cleared and refilled in place, so the base adapter keeps the
			// same list object.
			conversationList.clear();
			conversationList.addAll((List<EMConversation>) results.values);
			// When nothing matches, the data set is marked invalid instead of changed.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}

		}

	}

}
