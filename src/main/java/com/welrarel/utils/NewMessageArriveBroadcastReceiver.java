/*
 * Stores each received text message broadcast in MessageStore as an incoming plain-text Message.
 * It then broadcasts a conversation update carrying the message's receiver under "msg_rcver", so
 * open conversation screens can refresh.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.data.Message;
import com.welrarel.data.MessageStore;

public class NewMessageArriveBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		 
		Message message = new Message();
		message.setBody(intent.getStringExtra("com.welrarel.bdcall.message.body"));
		message.setSender(intent.getStringExtra("com.welrarel.bdcall.message.sender"));
    	message.setMimeType("text/plain");
    	// The timestamp is the time the broadcast is handled on this device, not a value from the
    	// intent.
    	message.setTimestamp(System.currentTimeMillis());
    	message.setReceiver(intent.getStringExtra("com.welrarel.bdcall.message.receiver"));
    	message.setOutgoing(false);
    	MessageStore store = new MessageStore(context);
    	store.saveMessage(message);
    	
    	Intent update = new Intent("com.welrarel.bdcall.message.cupdate");
    	update.putExtra("msg_rcver", message.getReceiver());
    	context.sendBroadcast(update);
	}

}
