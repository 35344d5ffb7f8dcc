/*
 * Renders chat messages as list rows. Each row holds both an outgoing and an incoming bubble and
 * shows only the one that matches the message's direction. Inflated rows carry a
 * ConversationViewHolder in their tag, so recycled rows skip the view lookups.
 */
package com.welrarel.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.welrarel.bdcall.R;
import com.welrarel.data.Message;

public final class ConversationAdapter extends ArrayAdapter<Message> {
	private Context context;

	public ConversationAdapter(Context context) {
		super(context, 0);
		this.context = context;
	}

	/**
	 * Returning false for every position makes rows neither clickable nor selectable.
	 */
	@Override
	public final boolean isEnabled(int position) {

		return false;

	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The context must be an Activity, because its layout inflater is obtained through a
			// cast.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(
					R.layout.conversation_list_item_layout, null);
			ConversationViewHolder holder = new ConversationViewHolder(this);
			holder.senderText = convertView
					.findViewById(R.id.sender_msg);
			holder.senderAvatar = convertView
					.findViewById(R.id.sender_avater);

			holder.receiverText = convertView
					.findViewById(R.id.receiver_msg);
			holder.receiverAvatar = convertView
					.findViewById(R.id.receiver_avater);

			holder.senderLayout = convertView
					.findViewById(R.id.sender_layout);
			holder.receiverLayout = convertView
					.findViewById(R.id.receiver_layout);

			convertView.setTag(holder);
		}

		ConversationViewHolder holder = (ConversationViewHolder) convertView
				.getTag();
		Message message = getItem(position);
		// Both layouts get their visibility set in each branch because a recycled row may still
		// show the other direction from its previous message.
		if (message.isOutgoing()) {

			holder.receiverLayout.setVisibility(View.GONE);
			holder.senderLayout.setVisibility(View.VISIBLE);

			holder.senderText.setText(message.getBody());
		} else {
			holder.receiverLayout.setVisibility(View.VISIBLE);
			holder.senderLayout.setVisibility(View.GONE);

			holder.receiverText.setText(message.getBody());
		}

		return convertView;
	}
}
