/*
 * Persists messages in one SQLite table, messages, inside messages.db at schema version 1.
 * saveMessage writes one row and stamps the generated row id back onto the Message. getMessages
 * reads back every row where the number is the sender or the receiver. Each call opens its own
 * database handle and closes it before returning, so no connection is held between calls.
 */
package com.welrarel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the sent and received messages in a SQLite table; each call opens and closes it.
 */
public final class MessageStore extends SQLiteOpenHelper {

	public MessageStore(Context context) {
		// Version 1 has no upgrade steps: onUpgrade is empty, so raising this number would leave
		// the existing table exactly as it is.
		super(context, "messages.db", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT, sender TEXT, "
				+ "receiver TEXT, mime_type TEXT, timestamp INTEGER, outgoing INTEGER)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the message and returns its row id (-1 when the insert failed).
	 */
	public final long saveMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("body", message.getBody());
		values.put("sender", message.getSender());
		values.put("receiver", message.getReceiver());
		values.put("mime_type", message.getMimeType());
		values.put("timestamp", message.getTimestamp());
		// The flag is stored as 1 or 0, and getMessages turns only 1 back into true.
		values.put("outgoing", message.isOutgoing() ? 1 : 0);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert("messages", null, values);
		db.close();
		// The id is set on the message even when the insert fails, so a failed save leaves the
		// message's id at -1.
		message.setId(id);
		return id;
	}

	/**
	 * The messages sent to or received from the number, oldest first.
	 */
	public final List<Message> getMessages(String number) {
		List<Message> messages = new ArrayList<Message>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("messages", null,
				"sender = ? OR receiver = ?", new String[] { number, number },
				null, null, "timestamp, _id");
		while (cursor.moveToNext()) {
			Message message = new Message();
			// The null projection returns all columns in CREATE TABLE order, which is why the
			// indices 0 to 6 map to _id, body, sender, receiver, mime_type, timestamp and
			// outgoing.
			message.setId(cursor.getLong(0));
			message.setBody(cursor.getString(1));
			message.setSender(cursor.getString(2));
			message.setReceiver(cursor.getString(3));
			message.setMimeType(cursor.getString(4));
			message.setTimestamp(cursor.getLong(5));
			message.setOutgoing(cursor.getInt(6) == 1);
			messages.add(message);
		}
		cursor.close();
		db.close();
		return messages;
	}
}
