package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.data.Message;
import com.welrarel.data.MessageStore;

public class NewMessageArriveBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		 
		Message temp = new Message();
		temp.setBody(intent.getStringExtra("com.welrarel.bdcall.message.body"));
		temp.setSender(intent.getStringExtra("com.welrarel.bdcall.message.sender"));
    	temp.setMimeType("text/plain");
    	temp.setTimestamp(System.currentTimeMillis());
    	temp.setReceiver(intent.getStringExtra("com.welrarel.bdcall.message.receiver"));
    	temp.setOutgoing(false);
    	MessageStore msgStore = new MessageStore(context);
    	msgStore.saveMessage(temp);
    	
    	Intent sIntent = new Intent("com.welrarel.bdcall.message.cupdate");
    	sIntent.putExtra("msg_rcver", temp.getReceiver());
    	context.sendBroadcast(sIntent);
	}

}
