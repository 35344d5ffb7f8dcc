/*
 * Mutable record of one message. ConversationActivity builds outgoing ones: the sender is the
 * saved username, the receiver is the conversation number, the MIME type is "text/plain" and the
 * timestamp is System.currentTimeMillis(). MessageStore.saveMessage then returns the id.
 */
package com.welrarel.data;

/**
 * One text message of a conversation.
 */
public final class Message {
	private long id;
	private String body;
	private String sender;
	private String receiver;
	private String mimeType;
	private long timestamp;
	private boolean outgoing;

	public final void setId(long id) {
		this.id = id;
	}

	public final String getBody() {
		return body;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final String getSender() {
		return sender;
	}

	public final void setSender(String sender) {
		this.sender = sender;
	}

	public final String getReceiver() {
		return receiver;
	}

	public final void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public final String getMimeType() {
		return mimeType;
	}

	public final void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final boolean isOutgoing() {
		return outgoing;
	}

	public final void setOutgoing(boolean outgoing) {
		this.outgoing = outgoing;
	}
}
