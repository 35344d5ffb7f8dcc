/*
 * Handles requests that reach the engine outside the registrar's transactions: one incoming call
 * at a time, kept as its INVITE, plus BYE, CANCEL and MESSAGE requests. handleSignal stores a new
 * INVITE and starts a 60-second ring timer. answer replies 200 OK and starts media, and hangUp
 * rejects or ends the call. end clears the state and reports it through Registrar.endCall.
 */
package com.welrarel.sip;

import static com.welrarel.sip.SipEngine.DialerState.STATE_CONNECTED;
import static com.welrarel.sip.SipEngine.DialerState.STATE_INCOMING;

import android.content.Intent;

import com.welrarel.utils.SignalMessage;

import java.util.TimerTask;

/**
 * The requests the registrar did not take: incoming calls and messages.
 */
public final class IncomingCallHandler {

	private final SipEngine engine;
	private final SipMessageBuilder builder;
	private TimerTask ringTimeout;
	// the INVITE of the current call, null when there is none
	private SignalMessage invite;
	private String toTag;
	private boolean connected;
	private int cseq;

	IncomingCallHandler(SipEngine engine) {
		this.engine = engine;
		builder = Registrar.builder(engine);
	}

	public final void handleSignal(SignalMessage message) {
		if (!message.isRequest()) {
			// answers to its BYE and strays need nothing
			return;
		}
		String method = message.getMethod();
		// A request belongs to the current call only when its Call-ID equals that of the stored
		// INVITE.
		boolean ours = invite != null
				&& message.getHeader("Call-ID").equals(invite.getHeader("Call-ID"));
		// ACKs and retransmitted INVITEs of the current call are dropped without any answer.
		if (method.equals("ACK") || ours && method.equals("INVITE")) {
			return;
		}
		if (method.equals("INVITE")) {
			// While engine.isActive() is true, a new INVITE gets a busy answer and the current
			// call is kept.
			if (engine.isActive()) {
				engine.sendMessage(SipMessageBuilder.buildBusyResponse(message, Registrar.newId()));
				return;
			}
			invite = message;
			// The To tag is drawn once here, so the 200 OK, the 486 and the BYE of this call all
			// carry the same one.
			toTag = Registrar.newId();
			connected = false;
			engine.getSession().setRemoteSdp(message.getBody());
			setTimer(60);
			engine.setState(STATE_INCOMING, 0);
			engine.onIncomingCall(Registrar.user(message.getHeader("From")));
			return;
		}
		// Every other request, including unknown methods, is answered 200 OK before anything else
		// happens.
		engine.sendMessage(Registrar.ok(builder, message));
		// A BYE or CANCEL with another Call-ID is only answered; the current call goes on.
		if (ours && (method.equals("BYE") || method.equals("CANCEL"))) {
			end();
		} else if (method.equals("MESSAGE")) {
			Intent intent = new Intent("com.welrarel.bdcall.message.arrive");
			intent.putExtra("com.welrarel.bdcall.message.body", message.getBody().trim());
			intent.putExtra("com.welrarel.bdcall.message.sender", Registrar.user(message.getHeader("From")));
			intent.putExtra("com.welrarel.bdcall.message.receiver", Registrar.user(message.getHeader("To")));
			engine.getContext().sendBroadcast(intent);
		}
	}

	/**
	 * 200 OK with the SDP of a new media session, which starts.
	 */
	public final void answer() {
		CallSession session = engine.getSession();
		// Creating the media session first yields the local port that goes into the SDP of the 200
		// OK.
		String port = String.valueOf(session.createRtpChannel().getLocalPort());
		engine.sendMessage(builder.buildOkResponseFromRequest(session.getRtpChannel().getPublicIp(),
				invite, port, toTag));
		session.startMedia();
		connected = true;
		// Cancels the ring timeout, so an answered call is not hung up 60 seconds after it
		// arrived.
		setTimer(0);
		engine.setState(STATE_CONNECTED, 0);
	}

	/**
	 * 486 while ringing, BYE when connected; throws when there is no call.
	 */
	public final void hangUp() {
		if (invite == null) {
			throw new IllegalStateException("no call");
		}
		if (connected) {
			// As callee, this side's own toTag is the local tag of the BYE and the caller's From
			// tag is the remote one. cseq counts up from 0 across calls.
			engine.sendMessage(builder.buildBye(Registrar.user(invite.getHeader("From")),
					Registrar.branch(), toTag, invite.getParam("From", "tag"), ++cseq,
					invite.getHeader("Call-ID"), null, null, null, null, null));
		} else {
			engine.sendMessage(SipMessageBuilder.buildBusyResponse(invite, toTag));
		}
		end();
	}

	private void end() {
		invite = null;
		// The timer is cancelled before the call is reported over, so a pending timeout does not
		// fire afterwards.
		setTimer(0);
		Registrar.endCall(engine, 0);
	}

	public final boolean isActive() {
		return invite != null;
	}

	/**
	 * Hangs up a call still ringing after that many seconds; 0 cancels.
	 */
	public final void setTimer(int seconds) {
		// A pending timeout is always cancelled first, so each call replaces the previous one. For
		// 60, the task runs engine.hangUp 60000 ms later on the shared timer thread.
		if (ringTimeout != null) {
			ringTimeout.cancel();
			ringTimeout = null;
		}
		if (seconds > 0) {
			ringTimeout = new TimerTask() {
				@Override
				public void run() {
					engine.hangUp();
				}
			};
			Registrar.timer.schedule(ringTimeout, seconds * 1000L);
		}
	}
}
