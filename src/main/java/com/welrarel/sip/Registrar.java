/*
 * Drives the account's client transactions over the engine: the REGISTER with its refresh timer,
 * one outgoing call at a time, and outgoing MESSAGEs. Each kind has its own Call-ID (regCallId,
 * callId or msgCallId), and handleSignal routes answers by that id. A 401 or 407 is stored by
 * challenge, and the request is resent once with credentials; regAuth, callAuth and msgAuth track
 * that retry. All requests share one CSeq counter. callState walks from INVITING through RINGING
 * to CONNECTED and back to null, mirrored to the engine with setState.
 */
package com.welrarel.sip;

import static com.welrarel.sip.SipEngine.DialerState.STATE_CALL_END;
import static com.welrarel.sip.SipEngine.DialerState.STATE_CONNECTED;
import static com.welrarel.sip.SipEngine.DialerState.STATE_INVITING;
import static com.welrarel.sip.SipEngine.DialerState.STATE_REGISTERED;
import static com.welrarel.sip.SipEngine.DialerState.STATE_RINGING;
import static com.welrarel.sip.SipEngine.DialerState.STATE_UNREGISTERED;

import com.welrarel.sip.AuthenticationHandler.AuthType;
import com.welrarel.utils.SignalMessage;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The account's registration and its outgoing calls and messages. The answers of these
 * transactions and the requests within its call come back through handleSignal.
 */
public final class Registrar {

	private static final Random random = new Random();
	// one daemon thread for the timers of every registrar and incoming call handler
	static final Timer timer = new Timer(true);

	private final SipEngine engine;
	private final SipMessageBuilder builder;
	private TimerTask refresh;
	private int cseq;
	private final String regCallId = newId();
	private final String regTag = newId();
	// true once the request was resent with credentials
	private boolean regAuth, callAuth, msgAuth;

	// the last challenge
	private AuthType authType;
	private String realm, nonce, qop, opaque;

	// the current or last call; callState is null when there is no call
	private SipEngine.DialerState callState;
	/**
	 * callId changes per call. branch is the INVITE's branch, reused by the CANCEL and by the ACK
	 * of a non-2xx answer, since both belong to the INVITE transaction.
	 */
	private String callId, callTag, toTag, number, branch, sdpIp, sdpPort;
	private int inviteCseq;

	// the last message sent
	private String msgCallId, msgTo, msgText;

	Registrar(SipEngine engine) {
		this.engine = engine;
		builder = builder(engine);
	}

	static SipMessageBuilder builder(SipEngine engine) {
		CallSession session = engine.getSession();
		// The proxy host and port are passed by value when the builder is made, so an existing
		// builder keeps those values.
		return new SipMessageBuilder(AccountInfo.getInstance(), session.getProxyHost(),
				session.getProxyPort(), engine.localAddress, engine.localPort, "-");
	}

	static String newId() {
		// Masking the sign bit keeps the number non-negative, so the id is 1 to 16 lowercase hex
		// digits.
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	static String branch() {
		// z9hG4bK is the branch prefix RFC 3261 requires for new transactions.
		return "z9hG4bK" + newId();
	}

	/**
	 * The user part of a From or To value such as "Bob" &lt;sip:1234@host&gt;;tag=x.
	 */
	static String user(String address) {
		// For "Bob" <sip:1234@host>;tag=x this takes the text after sip: up to the first @, here
		// 1234.
		return address.substring(address.indexOf("sip:") + 4, address.indexOf('@'));
	}

	/**
	 * 200 OK to a request, with its branch, tags, CSeq and Call-ID.
	 */
	static String ok(SipMessageBuilder builder, SignalMessage request) {
		// The To tag is echoed when the request has one; otherwise a new one is drawn. The CSeq
		// number is the part before the space, e.g. 5 from "5 BYE".
		String tag = request.getParam("To", "tag");
		return builder.buildOkResponse(user(request.getHeader("From")), request.getMethod(),
				request.getParam("Via", "branch"), tag != null ? tag : newId(),
				request.getParam("From", "tag"),
				Integer.parseInt(request.getHeader("CSeq").split(" ")[0]),
				request.getHeader("Call-ID"));
	}

	/**
	 * Closes the media session and reports the end of the call, then the registration again.
	 */
	static void endCall(SipEngine engine, int code) {
		// The session is closed before the states are reported. STATE_CALL_END carries the code,
		// such as 486 from a busy answer, and STATE_REGISTERED follows at once with 0.
		engine.getSession().close();
		engine.setState(STATE_CALL_END, code);
		engine.setState(STATE_REGISTERED, 0);
	}

	public final void register() {
		sendRegister(false);
	}

	private void sendRegister(boolean auth) {
		// Records whether this REGISTER carries credentials, so that a second 401 or 407 is not
		// answered again and a wrong password does not loop.
		regAuth = auth;
		// Every REGISTER reuses regCallId and regTag and bumps the shared CSeq, so refreshes
		// continue the same registration.
		engine.sendMessage(builder.buildRegister(branch(), regTag, "", ++cseq, regCallId,
				auth ? nonce : null, authType, realm, qop, opaque));
	}

	/**
	 * Calls the number: INVITE with the SDP of a new media session.
	 */
	public final void call(String number) {
		CallSession session = engine.getSession();
		// The media session is created before the INVITE so its local port and public address can
		// go into the offered SDP.
		sdpPort = String.valueOf(session.createRtpChannel().getLocalPort());
		sdpIp = session.getRtpChannel().getPublicIp();
		this.number = number;
		callId = newId();
		callTag = newId();
		builder.setUserHost(number, session.getProxyHost() + ":" + session.getProxyPort());
		sendInvite(false);
		callState = STATE_INVITING;
		engine.setState(STATE_INVITING, 0);
	}

	private void sendInvite(boolean auth) {
		callAuth = auth;
		branch = branch();
		// The INVITE's CSeq is kept separately, because its CANCEL and non-2xx ACK must carry the
		// same number while cseq moves on.
		inviteCseq = ++cseq;
		engine.sendMessage(builder.buildInvite(sdpIp, number, sdpPort, branch, callTag, "",
				inviteCseq, callId, auth ? nonce : null, authType, realm, qop, opaque));
	}

	/**
	 * CANCEL while inviting or ringing, BYE when connected; throws when there is no call.
	 */
	public final void hangUp() {
		if (callState == null) {
			throw new IllegalStateException("no call");
		}
		if (callState == STATE_CONNECTED) {
			engine.sendMessage(builder.buildBye(number, branch(), callTag, toTag, ++cseq, callId,
					null, null, null, null, null));
		} else {
			// The CANCEL reuses the INVITE's branch and CSeq, so it matches the pending INVITE
			// transaction.
			engine.sendMessage(builder.buildCancel(number, branch, callTag, "", inviteCseq, callId));
		}
		// callState is cleared before endCall. A BYE or final answer arriving afterwards is then
		// answered or acknowledged without ending the call a second time.
		callState = null;
		endCall(engine, 0);
	}

	public final void sendMessage(String to, String text, long id) {
		msgCallId = newId();
		msgTo = to;
		msgText = text;
		sendText(false);
	}

	private void sendText(boolean auth) {
		msgAuth = auth;
		engine.sendMessage(builder.buildMessage(msgTo, branch(), newId(), "", ++cseq, msgCallId,
				auth ? nonce : null, authType, realm, qop, opaque, msgText));
	}

	/**
	 * Takes the answers of its REGISTER, INVITE and MESSAGE and a BYE within its call; throws
	 * for any other message.
	 */
	public final void handleSignal(SignalMessage message) {
		String id = message.getHeader("Call-ID");
		int code = message.getStatusCode();
		if (message.isRequest()) {
			// Only a BYE carrying this call's Call-ID is accepted here; any other request throws.
			if (!id.equals(callId) || !message.getMethod().equals("BYE")) {
				throw new IllegalArgumentException("not a registrar request");
			}
			engine.sendMessage(ok(builder, message));
			// A BYE that arrives after the call already ended locally is still answered, but it
			// ends nothing.
			if (callState != null) {
				callState = null;
				endCall(engine, 0);
			}
		} else if (id.equals(regCallId)) {
			if (challenge(message, regAuth)) {
				sendRegister(true);
			} else if (code == 200) {
				// While a call is active, a successful refresh does not report REGISTERED over the
				// call's state.
				if (!engine.isActive()) {
					engine.setState(STATE_REGISTERED, 0);
				}
				// The refresh delay is the Contact expires parameter, else the Expires header,
				// else 3600 seconds. With expires=600, the next REGISTER goes out 600 seconds
				// later.
				String expires = message.getParam("Contact", "expires");
				if (expires == null) {
					expires = message.getHeader("Expires");
				}
				setTimer(expires == null ? 3600 : Integer.parseInt(expires));
			} else if (code >= 300) {
				engine.setState(STATE_UNREGISTERED, code);
			}
		} else if (id.equals(msgCallId)) {
			// For MESSAGE only challenges are acted on; success and failure answers are dropped.
			if (challenge(message, msgAuth)) {
				sendText(true);
			}
		} else if (id.equals(callId)) {
			// Answers on this call whose method is not INVITE are ignored.
			if (message.getMethod().equals("INVITE")) {
				onInviteAnswer(message, code);
			}
		} else {
			throw new IllegalArgumentException("not a registrar answer");
		}
	}

	private void onInviteAnswer(SignalMessage message, int code) {
		if (code < 200) {
			// 100 does not change the state. Any other provisional answer, such as 180 or 183,
			// moves INVITING to RINGING once.
			if (code > 100 && callState == STATE_INVITING) {
				callState = STATE_RINGING;
				engine.setState(STATE_RINGING, 0);
			}
		} else if (code < 300) {
			// Every 2xx is acknowledged with a new branch, since the ACK to a 2xx is its own
			// transaction. A retransmitted 200 is acknowledged again but starts media only once,
			// because callState is then CONNECTED.
			toTag = message.getParam("To", "tag");
			engine.sendMessage(builder.buildAck(number, branch(), callTag, toTag, inviteCseq, callId,
					null, null, null, null, null));
			if (callState == STATE_INVITING || callState == STATE_RINGING) {
				CallSession session = engine.getSession();
				session.setRemoteSdp(message.getBody());
				session.startMedia();
				callState = STATE_CONNECTED;
				engine.setState(STATE_CONNECTED, 0);
			}
		} else {
			// a final answer other than 2xx is acknowledged within its INVITE transaction
			engine.sendMessage(builder.buildAck(number, branch, callTag,
					message.getParam("To", "tag"), inviteCseq, callId, null, null, null, null, null));
			// After a local hang-up callState is null, so a late final answer is acknowledged but
			// does not end the call again.
			if (callState != null) {
				// A first 401 or 407 resends the INVITE with credentials, under a new branch and
				// CSeq. Any other final failure ends the call with its status code, e.g. 486.
				if (challenge(message, callAuth)) {
					sendInvite(true);
				} else {
					callState = null;
					endCall(engine, code);
				}
			}
		}
	}

	/**
	 * Keeps the challenge of a 401 or 407; false when there is none or the request was already
	 * sent with credentials.
	 */
	private boolean challenge(SignalMessage message, boolean tried) {
		int code = message.getStatusCode();
		// && binds tighter than ||, so this reads: tried, or the code is neither 401 nor 407.
		if (tried || code != 401 && code != 407) {
			return false;
		}
		String header = code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate";
		authType = code == 401 ? AuthType.WWW_AUTHENTICATE : AuthType.PROXY_AUTHENTICATE;
		// These fields are shared by all three request kinds, so the latest challenge of any kind
		// is what the next authenticated request uses.
		realm = message.getParam(header, "realm");
		nonce = message.getParam(header, "nonce");
		qop = message.getParam(header, "qop");
		opaque = message.getParam(header, "opaque");
		return true;
	}

	public final boolean isActive() {
		return callState != null;
	}

	/**
	 * Registers again after that many seconds; 0 cancels.
	 */
	public final void setTimer(int seconds) {
		if (refresh != null) {
			refresh.cancel();
			refresh = null;
		}
		if (seconds > 0) {
			// Only this TimerTask is cancelled, never the shared Timer, which the incoming call
			// handler also uses.
			refresh = new TimerTask() {
				@Override
				public void run() {
					register();
				}
			};
			timer.schedule(refresh, seconds * 1000L);
		}
	}

	/**
	 * Ends the call and removes the registration, with the last challenge's credentials.
	 */
	public final void stop() {
		// The call is ended first, so its BYE or CANCEL goes out before the unregister.
		if (callState != null) {
			hangUp();
		}
		// The unregister uses a fresh Call-ID and tag and always passes the stored nonce, which is
		// null when no challenge has been seen.
		engine.sendMessage(builder.buildUnregister(AccountInfo.getInstance().getUsername(),
				branch(), newId(), "", ++cseq, newId(), nonce, authType, realm, qop, opaque));
	}

	@Override
	public final void finalize() {
		setTimer(0);
	}
}
