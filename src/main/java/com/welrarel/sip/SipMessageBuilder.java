/*
 * Builds SIP requests and responses as CRLF-terminated text for one account talking to one server
 * over UDP. The constructor fixes the account, the server endpoint and the local endpoint.
 * setUserHost can add a user address and domain, which change the Request-URI of ACK, CANCEL and
 * BYE. Most request builders write their own request line, reuse buildHeaders for the shared
 * block, add an Authorization line from AuthenticationHandler only when a nonce is given, and end
 * with Content-Length and a blank line. The builder keeps no per-call state: branch, tags, CSeq
 * and Call-ID come from the caller every time.
 */
package com.welrarel.sip;

import com.welrarel.utils.CodecUtils;
import com.welrarel.utils.SignalMessage;
import com.welrarel.utils.StringUtils;

public final class SipMessageBuilder {

	/**
	 * Supplies the username for From, Contact and Authorization, and the password for
	 * Authorization.
	 */
	private AccountInfo account;
	private String serverHost;
	private int serverPort;
	/**
	 * Derived once from host and port, e.g. example.org and 5060 give example.org:5060. It is used
	 * in Request-URIs, Route, From and To; only BYE's Route uses serverHost alone.
	 */
	private String serverAddress;
	private String localHost;
	private int localPort;
	/**
	 * Written as the SDP s= line.
	 */
	private String sessionName;
	/**
	 * Read by buildAck and buildCancel as their Request-URI; when it is empty or exactly @, they
	 * fall back to the server address.
	 */
	private String userAddress;
	private String userName;
	private String domain;

	/**
	 * Only endpoint data is stored here; userName, domain and userAddress stay null until
	 * setUserHost runs.
	 */
	public SipMessageBuilder(AccountInfo account, String serverHost,
			int serverPort, String localHost, int localPort, String sessionName) {
		this.account = account;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.serverAddress = serverHost + ":" + serverPort;
		this.localHost = localHost;
		this.localPort = localPort;
		this.sessionName = sessionName;
	}

	public final void setUserHost(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
		if (this.userName.isEmpty()) {
			this.userAddress = domain;
		} else
			this.userAddress = this.userName + "@" + this.domain;
	}

	/**
	 * Header block shared by requests: Via, From, To, Contact, CSeq, Call-ID, Supported and
	 * Max-Forwards. From is always the account user at the server, and To is toUser at
	 * destServer. Callers add the request line, Route, Authorization and body.
	 */
	private String buildHeaders(String destServer, String toUser,
			String method, int expires, String branch, String fromTag,
			String toTag, int cseq, String callID) {
		StringBuilder request = new StringBuilder();
		request.append("Via: SIP/2.0/UDP ");
		// rport asks the server to reply to the source port the packet came from.
		request.append(localHost + ":" + localPort);

		request.append(";");
		request.append("branch=");
		request.append(branch);
		request.append(";rport");
		request.append("\r\n");

		// From always names the account user at the server, whatever the request target is.
		request.append("From: <sip:");
		request.append(this.account.getUsername());
		request.append("@");
		request.append(serverAddress);
		request.append(">;");
		request.append("tag=");
		request.append(fromTag);
		request.append("\r\n");

		request.append("To: <sip:");
		request.append(toUser);
		request.append("@");
		request.append(destServer);
		request.append(">");
		// The To tag is written only when toTag is non-empty.
		if (!StringUtils.isEmpty(toTag)) {
			request.append(";tag=" + toTag);
		}
		request.append("\r\n");

		request.append("Contact: <sip:");
		request.append(this.account.getUsername());
		request.append("@");
		request.append(localHost + ":" + localPort);
		request.append(">");
		// INVITE gets no expires parameter on Contact; every other method gets the caller's value,
		// e.g. REGISTER with 3600 yields ;expires=3600.
		if (!method.equalsIgnoreCase("INVITE")) {
			request.append(";expires=");
			request.append(expires);
		}
		request.append("\r\n");
		// A separate Expires header appears only for an expiry of 0. buildUnregister therefore
		// produces both ;expires=0 on Contact and an Expires: 0 line.
		if (expires == 0) {
			request.append("Expires: ");
			request.append(expires);
			request.append("\r\n");
		}

		request.append("CSeq: ");
		request.append(cseq);
		request.append(" " + method);
		request.append("\r\n");

		request.append("Call-ID: ");
		request.append(callID);
		request.append("\r\n");

		// Only INVITE gets a fixed Expires of 40 and the Allow list, whatever expires argument was
		// passed.
		if (method.equalsIgnoreCase("INVITE")) {
			request.append("Expires: 40\r\n");
			request.append("Allow: INVITE,ACK,BYE,CANCEL,MESSAGE,INFO,PING");
			request.append("\r\n");
		}

		request.append("Supported: sec-agree");
		request.append("\r\n");

		request.append("Max-Forwards: 70");
		request.append("\r\n");

		return request.toString();
	}

	/**
	 * Registers the account with itself as the To user and a fixed expiry of 3600. An empty nonce
	 * sends no Authorization; a non-empty one adds a header computed from realm, qop, opaque and
	 * the account password.
	 */
	public final String buildRegister(String branch, String fromTag,
			String toTag, int cseq, String callID, String nonce,
			AuthenticationHandler.AuthType authenticationType, String realm,
			String qop, String opaque) {

		StringBuilder request = new StringBuilder();
		request.append("REGISTER sip:");
		request.append(serverAddress);
		request.append(" SIP/2.0");
		request.append("\r\n");

		// The ;lr parameter marks the server as a loose router.
		request.append("Route: ");
		request.append("<sip:" + serverAddress + ";lr>");
		request.append("\r\n");

		request.append(buildHeaders(serverAddress, this.account.getUsername(), "REGISTER", 3600, branch,
				fromTag, toTag, cseq, callID));

		if (!StringUtils.isEmpty(nonce)) {
			// The uri passed to the digest is built from the local host and port.
			String uri = "sip:" + localHost + ":" + localPort;
			request.append(AuthenticationHandler
					.buildAuthorization(authenticationType, "REGISTER",
							realm, this.account.getUsername(), this.account
									.getPassword(), uri, nonce, qop, opaque));
			request.append("\r\n");
		}

		request.append("Content-Length: 0");
		request.append("\r\n");
		request.append("\r\n");

		return request.toString();
	}

	/**
	 * Sends a text/plain MESSAGE whose Request-URI and To are toUserAddress at the server address.
	 */
	public final String buildMessage(String toUserAddress, String branch,
			String fromTag, String toTag, int cseq, String callID,
			String nonce, AuthenticationHandler.AuthType authenticationType,
			String realm, String qop, String opaque, String message) {

		StringBuilder request = new StringBuilder();
		request.append("MESSAGE sip:");
		request.append(toUserAddress + "@" + serverAddress);
		request.append(" SIP/2.0");
		request.append("\r\n");

		request.append("Route: ");
		request.append("<sip:" + serverAddress + ";lr>");
		request.append("\r\n");

		request.append(buildHeaders(serverAddress, toUserAddress,
				"MESSAGE", 3600, branch, fromTag, toTag, cseq, callID));

		if (!StringUtils.isEmpty(nonce)) {
			String uri = "sip:" + localHost + ":" + localPort;
			request.append(AuthenticationHandler
					.buildAuthorization(authenticationType, "MESSAGE",
							realm, this.account.getUsername(), this.account
									.getPassword(), uri, nonce, qop, opaque));
			request.append("\r\n");
		}

		request.append("Content-Type: text/plain");
		request.append("\r\n");

		// Content-Length counts the bytes of message in the platform default charset, so a
		// multi-byte character adds more than one.
		request.append("Content-Length: " + message.getBytes().length);
		request.append("\r\n");
		request.append("\r\n");

		request.append(message);
		request.append("\r\n");
		request.append("\r\n");
		return request.toString();
	}

	/**
	 * localSdpIp and sdpPort reach only the SDP body. The 3600 passed to buildHeaders adds no
	 * Contact expires, because the method is INVITE.
	 */
	public final String buildInvite(String localSdpIp, String toUserAddress,
			String sdpPort, String branch, String fromTag, String toTag, int cseq, String callID,
			String nonce, AuthenticationHandler.AuthType authenticationType,
			String realm, String qop, String opaque) {

		StringBuilder request = new StringBuilder();
		request.append("INVITE " + "sip:" + toUserAddress + "@");
		request.append(serverAddress);
		request.append(" SIP/2.0");
		request.append("\r\n");

		request.append(buildHeaders(serverAddress, toUserAddress,
				"INVITE", 3600, branch, fromTag,toTag, cseq, callID));

		if (!StringUtils.isEmpty(nonce)) {
			String uri = "sip:" + localHost + ":" + localPort;
			request.append(AuthenticationHandler
					.buildAuthorization(authenticationType, "INVITE",
							realm, this.account.getUsername(), this.account
									.getPassword(), uri, nonce, qop, opaque));
			request.append("\r\n");
		}

		request.append("Content-Type: application/sdp");
		request.append("\r\n");

		// The SDP is built first so its length is known. The length adds 4 for the two CRLFs
		// appended after the body, e.g. a 300-character SDP gives Content-Length 304.
		String sdp = this.buildSdp(localSdpIp, sdpPort);
		request.append("Content-Length: ");
		request.append(sdp.length() + 4);
		request.append("\r\n");
		request.append("\r\n");
		request.append(sdp);
		request.append("\r\n");
		request.append("\r\n");
		return request.toString();
	}

	/**
	 * Offers one audio stream with payload types 18, 0, 97 and 101, listed in that order on the m=
	 * line and each mapped by an rtpmap line. ip fills both the origin and the connection line.
	 * The final ptime line has no trailing CRLF; callers append it.
	 */
	private String buildSdp(String ip, String sdpPort) {

		String sdpPayload = "v=0\r\n";
		// The origin uses a fixed session id and version 0.
		String oLine = "o=- " + 89876 + " 0 IN IP4 " + ip;
		sdpPayload += oLine + "\r\n";
		sdpPayload += "s=" + sessionName + "\r\n";
		sdpPayload += "c=IN IP4 " + ip + "\r\n";
		sdpPayload += "t=0 0" + "\r\n";

		sdpPayload += "m=audio " + sdpPort + " RTP/AVP 18 0 97 101"
				+ "\r\n";
		sdpPayload += "a=rtpmap:97 iLBC/8000" + "\r\n";
		sdpPayload += "a=fmtp:97 mode=30" + "\r\n";

		sdpPayload += "a=rtpmap:18 G729/8000" + "\r\n";
		sdpPayload += "a=rtpmap:0 PCMU/8000" + "\r\n";
		sdpPayload += "a=rtpmap:101 telephone-event/8000" + "\r\n";
		// Offers DTMF events 0 to 15 over payload type 101.
		sdpPayload += "a=fmtp:101 0-15" + "\r\n";
		sdpPayload += "a=sendrecv" + "\r\n";
		// annexb=no declares G.729 without Annex B.
		sdpPayload += "a=fmtp:18 annexb=no" + "\r\n";

		String ptimeAttr = "a=ptime:" + CodecUtils.getPacketDuration();
		sdpPayload += ptimeAttr;

		return sdpPayload;
	}

	/**
	 * The Request-URI is userAddress when set, else the to-user at the server. The headers are
	 * written here rather than by buildHeaders, so Route follows Via, and there is no Supported
	 * header and no expires on Contact.
	 */
	public final String buildAck(String toUserAddress, String branch,
			String fromTag, String toTag, int cseq, String callID,
			String nonce, AuthenticationHandler.AuthType authenticationType,
			String realm, String qop, String opaque) {

		StringBuilder request = new StringBuilder();
		request.append("ACK sip:");
		// Falls back to the to-user at the server when setUserHost never ran or gave an empty
		// address or exactly @.
		if (StringUtils.isEmpty(userAddress) || userAddress.equals("@")) {
			request.append(toUserAddress + "@");
			request.append("" + serverAddress);
		} else {
			request.append(userAddress);
		}
		request.append(" SIP/2.0");
		request.append("\r\n");

		request.append("Via: SIP/2.0/UDP ");
		request.append(localHost + ":" + localPort);

		request.append(";");
		request.append("branch=");
		request.append(branch);
		request.append(";rport");
		request.append("\r\n");

		// Route carries the from-tag as ftag alongside lr=on.
		request.append("Route: " + "<sip:" + serverAddress
				+ ";lr=on;ftag=" + fromTag + ">");
		request.append("\r\n");

		request.append("From: <sip:");
		request.append(this.account.getUsername());
		request.append("@");
		request.append(serverAddress);
		request.append(">;");
		request.append("tag=");
		request.append(fromTag);
		request.append("\r\n");

		// Contact pairs toUserAddress, not the account username, with the local endpoint.
		request.append("Contact: <sip:" + toUserAddress + "@" + localHost + ":"
				+ localPort + ">");
		request.append("\r\n");

		request.append("To: <sip:");
		request.append(toUserAddress);
		request.append("@");
		request.append(serverAddress);
		request.append(">");
		if (!StringUtils.isEmpty(toTag)) {
			request.append(";tag=" + toTag);
		}
		request.append("\r\n");

		request.append("Call-ID: ");
		request.append(callID);
		request.append("\r\n");

		request.append("CSeq: ");
		request.append(cseq);
		request.append(" ACK");
		request.append("\r\n");

		request.append("Max-Forwards: 70");
		request.append("\r\n");

		// Authorization, when present, comes after Max-Forwards.
		if (!StringUtils.isEmpty(nonce)) {
			String uri = "sip:" + localHost + ":" + localPort;
			request.append(AuthenticationHandler
					.buildAuthorization(authenticationType, "ACK", realm,
							this.account.getUsername(), this.account
									.getPassword(), uri, nonce, qop, opaque));
			request.append("\r\n");
		}

		request.append("Content-Length: 0");
		request.append("\r\n");
		request.append("\r\n");

		return request.toString();
	}

	/**
	 * The Request-URI is the bare server address when domain is null or empty; otherwise it is the
	 * to-user at the domain given to setUserHost.
	 */
	public final String buildBye(String toUserAddress, String branch,
			String fromTag, String toTag, int cseq, String callID,
			String nonce, AuthenticationHandler.AuthType authenticationType,
			String realm, String qop, String opaque) {

		StringBuilder request = new StringBuilder();
		request.append("BYE sip:");
		if (this.domain == null || this.domain.isEmpty()) {
			request.append(serverAddress);
			request.append(" SIP/2.0");
		} else {
			request.append(toUserAddress + "@" + this.domain);
			request.append(" SIP/2.0");
		}
		request.append("\r\n");

		request.append(buildHeaders(serverAddress, toUserAddress,
				"BYE", 3600, branch, fromTag, toTag, cseq, callID));
		if (!StringUtils.isEmpty(nonce)) {
			String uri = "sip:" + localHost + ":" + localPort;
			request.append(AuthenticationHandler
					.buildAuthorization(authenticationType, "BYE", realm,
							this.account.getUsername(), this.account
									.getPassword(), uri, nonce, qop, opaque));
			request.append("\r\n");
		}

		// Route comes after the shared headers and any Authorization, and uses serverHost without
		// the port.
		request.append("Route: <sip:" + serverHost
				+ ";lr=on;ftag=" + fromTag + ">");
		request.append("\r\n");
		request.append("Content-Length: 0");
		request.append("\r\n");
		request.append("\r\n");

		return request.toString();
	}

	public final String buildUnregister(String toUserAddress, String branch, String fromTag,
			String toTag, int cseq, String callID, String nonce,
			AuthenticationHandler.AuthType authenticationType, String realm,
			String qop, String opaque) {

		StringBuilder request = new StringBuilder();
		request.append("REGISTER sip:");
		request.append(serverAddress);
		request.append(" SIP/2.0");
		request.append("\r\n");

		request.append("Route: ");
		request.append("<sip:" + serverAddress + ";lr>");
		request.append("\r\n");

		// An expiry of 0 removes the registration
		request.append(buildHeaders(serverAddress, toUserAddress, "REGISTER", 0, branch,
				fromTag, toTag, cseq, callID));

		if (!StringUtils.isEmpty(nonce)) {
			String uri = "sip:" + localHost + ":" + localPort;
			request.append(AuthenticationHandler
					.buildAuthorization(authenticationType, "REGISTER",
							realm, this.account.getUsername(), this.account
									.getPassword(), uri, nonce, qop, opaque));
			request.append("\r\n");
		}

		request.append("Content-Length: 0");
		request.append("\r\n");
		request.append("\r\n");

		return request.toString();
	}

	/**
	 * A 200 OK with no body and no Contact. The Via branch and rport appear only when branch is
	 * non-empty, and cseqMethod names the method being answered, e.g. cseq 5 and BYE give CSeq: 5
	 * BYE.
	 */
	public final String buildOkResponse(String toUserAddress, String cseqMethod,
			String branch, String fromTag, String toTag, int cseq, String callID) {

		StringBuilder response = new StringBuilder();
		response.append("SIP/2.0 200 OK");
		response.append("\r\n");

		response.append("Via: SIP/2.0/UDP " + localHost + ":" + localPort);
		if (!StringUtils.isEmpty(branch)) {
			response.append(";");
			response.append("branch=");
			response.append(branch);
			response.append(";rport");
		}
		response.append("\r\n");

		response.append("From: <sip:");
		response.append(this.account.getUsername());
		response.append("@");
		response.append(serverAddress);
		response.append(">;");
		response.append("tag=");
		response.append(fromTag);
		response.append("\r\n");

		response.append("To: <sip:");
		response.append(toUserAddress);
		response.append("@");
		response.append(serverAddress);
		response.append(">");
		if (!StringUtils.isEmpty(toTag)) {
			response.append(";tag=" + toTag);
		}
		response.append("\r\n");

		response.append("Call-ID: ");
		response.append(callID);
		response.append("\r\n");

		response.append("CSeq: ");
		response.append(cseq);
		response.append(" " + cseqMethod);
		response.append("\r\n");

		response.append("Content-Length: 0");
		response.append("\r\n");
		response.append("\r\n");

		return response.toString();
	}

	/**
	 * Writes no Authorization and no Content-Length; the message ends with the blank line after
	 * Max-Forwards. The fallback Request-URI is the server address alone, without the to-user that
	 * buildAck adds.
	 */
	public final String buildCancel(String toUserAddress, String branch,
			String fromTag, String toTag, int cseq, String callID) {

		StringBuilder request = new StringBuilder();
		request.append("CANCEL sip:");
		if (StringUtils.isEmpty(userAddress) || userAddress.equals("@")) {
			request.append("" + serverAddress);
		} else {
			request.append(userAddress);
		}
		request.append(" SIP/2.0");
		request.append("\r\n");

		request.append("Via: SIP/2.0/UDP ");
		request.append(localHost + ":" + localPort);

		request.append(";");
		request.append("branch=");
		request.append(branch);
		request.append(";rport");
		request.append("\r\n");

		request.append("Route: " + "<sip:" + serverAddress
				+ ";lr=on;ftag=" + fromTag + ">");
		request.append("\r\n");

		request.append("From: <sip:");
		request.append(this.account.getUsername());
		request.append("@");
		request.append(serverAddress);
		request.append(">;");
		request.append("tag=");
		request.append(fromTag);
		request.append("\r\n");

		request.append("To: <sip:");
		request.append(toUserAddress);
		request.append("@");
		request.append(serverAddress);
		request.append(">");
		if (!StringUtils.isEmpty(toTag)) {
			request.append(";tag=" + toTag);
		}
		request.append("\r\n");

		request.append("CSeq: ");
		request.append(cseq);
		request.append(" CANCEL");
		request.append("\r\n");

		request.append("Call-ID: ");
		request.append(callID);
		request.append("\r\n");

		request.append("Max-Forwards: 70");
		request.append("\r\n");

		request.append("\r\n");
		return request.toString();
	}

	/**
	 * 200 OK answering an incoming INVITE. Via, From, To, Call-ID and CSeq are copied from the
	 * request so the response matches that transaction. sdpIp is the SDP address.
	 */
	public final String buildOkResponseFromRequest(String sdpIp,
			SignalMessage req, String sdpPort,String toTag) {
		StringBuilder request = new StringBuilder();
		String sdp = this.buildSdp(sdpIp, sdpPort);
		request.append("SIP/2.0 200 OK");
		request.append("\r\n");

		// Header values are copied as getHeader returns them.
		request.append("Via: " + req.getHeader("Via"));
		request.append("\r\n");

		request.append("From: " + req.getHeader("From"));
		request.append("\r\n");

		request.append("To: " + req.getHeader("To"));
		// toTag is appended after the copied To value.
		if (!StringUtils.isEmpty(toTag)) {
			request.append(";tag=" + toTag);
		}
		request.append("\r\n");

		request.append("Call-ID: " + req.getHeader("Call-ID"));
		request.append("\r\n");

		request.append("CSeq: " + req.getHeader("CSeq"));
		request.append("\r\n");

		// Contact gives the account user at the local endpoint as the address for later requests
		// in the call.
		request.append("Contact: <sip:" + this.account.getUsername() + "@" + localHost
				+ ":" + localPort + ">");
		request.append("\r\n");

		request.append("Content-Type: application/sdp");
		request.append("\r\n");
		// The SDP is written into the body followed by two CRLFs.
		request.append("Content-Length: " + (sdp.length() + 2));
		request.append("\r\n");
		request.append("\r\n");
		request.append(sdp);
		request.append("\r\n");
		request.append("\r\n");

		return request.toString();
	}

	/**
	 * Static because it needs only the request. The 486 Busy Here response echoes Via, From, To,
	 * Call-ID and CSeq, with no Contact and no body.
	 */
	public static String buildBusyResponse(SignalMessage req, String toTag) {
		StringBuilder request = new StringBuilder();

		request.append("SIP/2.0 486 Busy Here");
		request.append("\r\n");

		request.append("Via: " + req.getHeader("Via"));
		request.append("\r\n");

		request.append("From: " + req.getHeader("From"));
		request.append("\r\n");

		request.append("To: " + req.getHeader("To"));
		if (!StringUtils.isEmpty(toTag)) {
			request.append(";tag=" + toTag);
		}
		request.append("\r\n");

		request.append("Call-ID: " + req.getHeader("Call-ID"));
		request.append("\r\n");

		request.append("CSeq: " + req.getHeader("CSeq"));
		request.append("\r\n");

		request.append("Content-Length: 0");
		request.append("\r\n");

		request.append("\r\n");

		return request.toString();
	}
}
