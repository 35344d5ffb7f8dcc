/*
 * Caches the bubble, avatar and layout views of one conversation row, so ConversationAdapter looks
 * them up only once per inflated row.
 */
package com.welrarel.utils;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ConversationViewHolder {
	final ConversationAdapter adapter;
	ConversationViewHolder(ConversationAdapter adapter)
	{
		this.adapter = adapter;
	}
	TextView senderText;

	ImageView senderAvatar;

	TextView receiverText;

	ImageView receiverAvatar;

	LinearLayout senderLayout;

	LinearLayout receiverLayout;

}
