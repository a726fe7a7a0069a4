/*
 * Lists the messages of one chat conversation, passed in through the constructor, as two-line rows
 * of text and timestamp. Each time the screen resumes it hides the main tabs and marks the
 * conversation read. It then rebuilds the list from the messages that have a body, showing the
 * no-data label when none are left. The back button pops this screen off the fragment back stack.
 */
package com.taltevia.gui.UI.Chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.DateUtils;
import com.taltevia.gui.MainActivity;
import com.taltevia.gui.R;
import com.taltevia.gui.UI.TalteviaBaseFragment;
import com.taltevia.gui.chat.ChatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The messages of the service account, with their times. The chat list passes a placeholder
 * conversation (one message without a body) when the service has sent nothing; bodiless messages
 * are not shown.
 */
public class TalteviaServiceMsgListFragment extends TalteviaBaseFragment {

	/**
	 * Held for the fragment's lifetime and read again on every resume, so messages that arrive
	 * while the screen is away appear when it returns.
	 */
	private EMConversation conversation;
	private TextView tvNoData;
	private ListView lvList;

	public TalteviaServiceMsgListFragment(EMConversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hardaservicemsg, null);
		tvNoData = (TextView) view.findViewById(R.id.tvNoData);
		lvList = (ListView) view.findViewById(R.id.lvList);
		view.findViewById(R.id.btBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The tabs are hidden only when the host is MainActivity; any other host is left alone.
		if (context instanceof MainActivity) {
			((MainActivity) context).setTabViewHidden(true);
		}
		MainActivity.setCurrentFragment(this);
		// Runs on every resume, so opening this screen clears the conversation's unread count and
		// the badge total that updateUnreadLabel computes from it.
		conversation.resetUnreadMsgCount();
		showMessages();
	}

	private void showMessages() {
		// A fresh filtered list and adapter are built on every resume rather than updating the old
		// one.
		List<EMMessage> messages = new ArrayList<EMMessage>();
		for (EMMessage message : conversation.getAllMessages()) {
			// Bodiless messages, such as the chat list's placeholder, are skipped; a conversation
			// holding only that placeholder shows the no-data label.
			if (message.getBody() != null) {
				messages.add(message);
			}
		}
		tvNoData.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
		lvList.setAdapter(new ArrayAdapter<EMMessage>(context,
				android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base ArrayAdapter fills text1 from the message's toString; both lines are
				// then overwritten with the message text and its formatted time.
				View row = super.getView(position, convertView, parent);
				EMMessage message = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(ChatActivity.textOf(message));
				((TextView) row.findViewById(android.R.id.text2)).setText(DateUtils
						.getTimestampString(new Date(message.getMsgTime())));
				return row;
			}
		});
	}
}
