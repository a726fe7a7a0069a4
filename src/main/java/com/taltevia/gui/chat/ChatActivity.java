/*
 * Loads the conversation with the im_user peer from the chat manager, lists its messages through
 * an adapter built on the list from getAllMessages, and sends the typed text to that peer. In this
 * class the list is refreshed only on resume and after each send attempt, not when a message
 * arrives.
 */
package com.taltevia.gui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.taltevia.gui.R;

/**
 * The conversation of the signed-in chat user with the user in the "im_user" extra; "username" is
 * the title. Own messages are aligned right, received ones left.
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	private String imUser;
	private EMConversation conversation;
	private ArrayAdapter<EMMessage> adapter;
	private EditText etMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		imUser = getIntent().getStringExtra("im_user");
		String title = getIntent().getStringExtra("username");
		((TextView) findViewById(R.id.tvTitle)).setText(TextUtils.isEmpty(title) ? imUser : title);
		etMessage = (EditText) findViewById(R.id.etMessage);
		findViewById(R.id.btSend).setOnClickListener(this);
		findViewById(R.id.btBack).setOnClickListener(this);
		// onResume and the send path both use conversation, so it must be set here before the
		// activity resumes.
		conversation = EMChatManager.getInstance().getConversation(imUser);
		adapter = new ArrayAdapter<EMMessage>(this, android.R.layout.simple_list_item_1,
				conversation.getAllMessages()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A simple_list_item_1 row is a single TextView, which is why the cast holds; its
				// default text is then replaced by textOf.
				TextView row = (TextView) super.getView(position, convertView, parent);
				EMMessage message = getItem(position);
				row.setText(textOf(message));
				// SEND marks a message sent by this device's user; every other direction is
				// treated as received.
				row.setGravity(message.direct == EMMessage.Direct.SEND ? Gravity.RIGHT | Gravity.CENTER_VERTICAL
						: Gravity.LEFT | Gravity.CENTER_VERTICAL);
				return row;
			}
		};
		((ListView) findViewById(R.id.lvMessages)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// messages that came while away are shown and count as read
		conversation.resetUnreadMsgCount();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBack:
			finish();
			break;
		case R.id.btSend:
			String text = etMessage.getText().toString().trim();
			// Whitespace-only input trims to empty and sends nothing.
			if (text.length() == 0) {
				return;
			}
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.addBody(new TextMessageBody(text));
			message.setReceipt(imUser);
			try {
				EMChatManager.getInstance().sendMessage(message);
				// The field is cleared only after a successful send, so after a failure the text
				// stays for another try.
				etMessage.setText("");
			} catch (EaseMobException e) {
				Toast.makeText(this, "发送失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// This runs after both success and failure, so the list shows the conversation after
			// the attempt.
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/** The text of a text message; other kinds show their kind. */
	public static String textOf(EMMessage message) {
		// A text body yields its string; any other kind shows its type name in square brackets
		// instead.
		if (message.getBody() instanceof TextMessageBody) {
			return ((TextMessageBody) message.getBody()).getMessage();
		}
		return "[" + message.getType() + "]";
	}
}
