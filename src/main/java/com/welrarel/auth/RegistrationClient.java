/*
 * Performs a UDP registration handshake and turns the server's 48-byte reply into the crypto and
 * VPN settings for a session. performRegistration packs a 32-byte request from the plan limit,
 * account id, MCC, MNC, network type, and the host and retry values held by the ResponseParser
 * singleton, so a response must already have been parsed. sendHandshake encrypts the request under
 * a fresh key, sends it and decrypts the reply. The reply is sliced into a CryptoConfig and
 * VpnParams. Ports, session id and connection index stay in fields; buildKeyPacket reads sessionId
 * and vpnConnectionIndex, which are 0 until a registration succeeds.
 */
package com.welrarel.auth;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.welrarel.config.ConfigSource;
import com.welrarel.config.CryptoConfig;
import com.welrarel.config.PlanInfo;
import com.welrarel.config.VpnParams;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.utils.NetworkUtils;
import com.welrarel.utils.StringUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public final class RegistrationClient {
	private Context context;
	private ResponseParser parser;
	/**
	 * Serializes the send/receive loop when several threads call sendHandshake on one client.
	 */
	private Object lock = new Object();
	private String secret;
	SecretKeySpec cipherKey;
	private int vpnSendPort;
	private int vpnReceivePort;
	private int rtpSendPort;
	private int rtpRecvPort;
	private int rtpPortBase;
	private int sessionId;
	private int rtpBundleSize;
	private int rtpQueueMax;
	private int rtpDropMax;
	private int vpnConnectionIndex;
	private int remotePort;
	private String remoteIp;
	private String localIp;
	private int localPort;
	private Map<Integer, Integer> ports;
	private boolean registered;
	public String serverAddress;

	public RegistrationClient(final Context context) {
		this.context = context;
		ports = new HashMap<Integer, Integer>();
		this.registered = false;
		parser = ResponseParser.getInstance();
		// Tokens 2 and 3 of the native token list, the same list AuthProvider reads, are the
		// secret and the server address. The list needs at least four tokens.
		final String[] split = StringUtils.decode(AudioInterface.initAudio()).split(" ");
		this.secret = split[2];
		this.serverAddress = split[3];
		cipherKey = new SecretKeySpec(secret.getBytes(), new String(new char[0]));
	}

	/**
	 * Writes two lowercase hex digits per byte, each followed by a space: {0x0A, 0xFF} gives "0a
	 * ff ".
	 */
	private static String toHex(final byte[] buf) {
		final StringBuffer sb = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; ++i) {
			if ((buf[i] & 0xFF) < 0x10) {
				sb.append("0");
			}
			sb.append(Long.toString(buf[i] & 0xFF, 16));
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Builds a 16-byte block: bytes 2 and 3, a 16-bit connection index, a 16-bit session id, then
	 * ten random bytes. It encrypts the block under a fresh 128-bit key and returns the raw key,
	 * the ciphertext and 5 to 16 random trailing bytes. If any crypto step throws, it returns
	 * null.
	 */
	public final byte[] buildKeyPacket() {
		byte[] array = null;
		try {
			final KeyGenerator instance = KeyGenerator.getInstance(new String(new char[0]));
			instance.init(128);

			final ByteBuffer allocate = ByteBuffer.allocate(16);
			final byte[] encoded = instance.generateKey().getEncoded();
			final SecretKeySpec secretKeySpec = new SecretKeySpec(encoded, new String(new char[0]));
			final Cipher instance2 = Cipher.getInstance(new String(new char[0]));
			instance2.init(1, secretKeySpec);
			final Cipher instance3 = Cipher.getInstance(new String(new char[0]));
			instance3.init(2, secretKeySpec);
			String sessId = "session  id=" + sessionId;
			final String vpnconnidx = "vpnconnection index=" + vpnConnectionIndex;
			allocate.put((byte) 2);
			allocate.put((byte) 3);
			// Values above 32767 are narrowed to short but keep their low 16 bits, which putShort
			// writes as they are.
			allocate.putShort((short) vpnConnectionIndex);
			allocate.putShort((short) sessionId);
			for (int i = 6; i < 16; ++i) {
				allocate.put((byte) (Math.random() * 256.0));
			}
			final byte[] doFinal = instance2.doFinal(allocate.array());
			// nextInt(12) yields 0 to 11, so 5 to 16 padding bytes follow.
			final int n = new Random().nextInt(12) + 5;
			final ByteBuffer allocate2 = ByteBuffer.allocate(doFinal.length + encoded.length + n);
			allocate2.put(encoded);
			allocate2.put(doFinal);

			// k runs from the end of key plus ciphertext up to j, filling exactly n bytes.
			for (int j = n + (encoded.length + doFinal.length), k = encoded.length + doFinal.length; k < j; ++k) {
				allocate2.put((byte) (Math.random() * 256.0));
			}
			array = allocate2.array();
		} catch (NoSuchAlgorithmException ignored) {
		} catch (NoSuchPaddingException ignored) {
		} catch (InvalidKeyException ignored) {
		} catch (IllegalBlockSizeException ignored) {
		} catch (BadPaddingException ignored) {
		}
		return array;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null if there
	 * is none or enumeration throws.
	 */
	private static String getLocalIpv4() {
		try {
			final Iterator<NetworkInterface> iterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
			while (iterator.hasNext()) {
				for (final InetAddress inetAddress : Collections.list(iterator.next().getInetAddresses())) {
					if (!inetAddress.isLoopbackAddress()) {
						final String hostAddress = inetAddress.getHostAddress();
						if (InetAddressUtils.isIPv4Address(hostAddress)) {
							return hostAddress;
						}
					}
				}
			}
		} catch (SocketException ignored) {
		}
		return null;
	}

	/**
	 * Encrypts the payload with a fresh key, sends key, ciphertext and random padding over UDP (up to five tries)
	 * and returns the decrypted first 48 bytes of the reply, or null when no reply arrived.
	 */
	private byte[] sendHandshake(final byte[] array, final String s, final int n) throws SocketException, UnknownHostException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final KeyGenerator instance = KeyGenerator.getInstance(new String(new char[0]));
		instance.init(128);
		final int n2 = new Random().nextInt(12) + 5;
		// The size allows a 16-byte key, ciphertext exactly as long as the input, and n2 padding
		// bytes.
		final ByteBuffer allocate = ByteBuffer.allocate(array.length + 16 + n2);
		final byte[] encoded = instance.generateKey().getEncoded();
		allocate.put(encoded);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(encoded, new String(new char[0]));
		final Cipher instance2 = Cipher.getInstance(new String(new char[0]));
		instance2.init(1, secretKeySpec);
		final Cipher instance3 = Cipher.getInstance(new String(new char[0]));
		instance3.init(2, secretKeySpec);
		allocate.put(instance2.doFinal(array));
		for (int i = 0; i < n2; ++i) {
			allocate.put((byte) (Math.random() * 256.0));
		}
		final InetAddress byName = InetAddress.getByName(s);
		final byte[] array2 = allocate.array();
		final DatagramPacket p = new DatagramPacket(array2, array2.length, byName, n);
		// Port 0 lets the system pick a free port; it is recorded below as localPort and reported
		// as the VPN source port.
		final DatagramSocket sock = new DatagramSocket(0);
		sock.setSoTimeout(10000);
		final DatagramPacket p2 = new DatagramPacket(new byte[2048], 2048);
		synchronized (lock) {
			int n3 = 5;
			// Each attempt resends the same packet and waits up to 10 seconds. A successful
			// receive breaks with n3 still above 0, so n3 reaches 0 only when the fifth attempt
			// fails.
			while (0 < n3) {
				try {
					final String s2 = 5 - n3 + 1 + " try for Registration request.";
					sock.send(p);
					sock.receive(p2);
					break;
				} catch (Exception ignored) {
					if (--n3 == 0) {
						break;
					}
					else{
						continue;
					}
					
				}
			
			}
			if (n3 == 0) {
				sock.close();
				return null;
			}
		}
		// Only the first 48 bytes are decrypted. Bytes past a shorter reply are still zero from
		// the fresh 2048-byte buffer.
		final byte[] copyOfRange = Arrays.copyOfRange(p2.getData(), 0, 48);

		if (!sock.isClosed()) {
			this.localPort = sock.getLocalPort();
			String n4 = "Handshake local port : " + this.localPort;
		}

		final byte[] doFinal = instance3.doFinal(copyOfRange);
		sock.close();
		return doFinal;
	}

	public final ConfigSource performRegistration(){
		ConfigSource sesisonInfo = null;
		try {
			final CryptoConfig crypo = new CryptoConfig();

			// The request layout: bytes 0 to 2 hold the header 1, 11, 0; byte 3 the limit; bytes 4
			// to 7 the account id; 8 to 9 the MCC; 10 to 11 the MNC; 12 the network type; 13 to 16
			// the host octets; 17 to 18 the retry value; 19 to 31 are random.
			final ByteBuffer allocate = ByteBuffer.allocate(32);
			allocate.put((byte) 1);
			allocate.put((byte) 11);
			allocate.put((byte) 0);
			final PlanInfo userInfo = PlanInfo.getInstance();
			// An enabled plan of type HIGH, MEDIUM or LOW sends 20, 8 or 4. Any other type, or a
			// disabled plan, sends field 10 of the parsed response, narrowed to a byte.
			if (userInfo.isEnabled()) {
				if (userInfo.getType().equals(PlanInfo.TYPE_HIGH)) {
					allocate.put((byte) 20);
				} else 
					if (userInfo.getType().equals(PlanInfo.TYPE_MEDIUM)) {
					allocate.put((byte) 8);
				} else 
					if (userInfo.getType().equals(PlanInfo.TYPE_LOW)) {
					allocate.put((byte) 4);
				} else {
					allocate.put((byte) ResponseParser.getInstance().getLimit());
				}
			} else {
				allocate.put((byte) ResponseParser.getInstance().getLimit());
			}
			allocate.putInt(com.welrarel.sip.AccountInfo.getInstance().getAccountId());
			// A non-numeric code makes parseShort throw; the outer catch then returns null.
			final short short1 = Short.parseShort(NetworkUtils.getMobileCountryCode((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)));
			final short short2 = Short.parseShort(NetworkUtils.getMobileNetworkCode((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)));
			allocate.putShort(short1);
			allocate.putShort(short2);
			allocate.put((byte) NetworkUtils.getNetworkType(this.context));
			final ResponseParser instance = ResponseParser.getInstance();
			final String host = instance.getHost();
			final String[] split = host.split("\\.");
			// The host must be a dotted quad. An octet of 200 parses as short 200 and is stored as
			// byte 0xC8.
			allocate.put((byte) Short.parseShort(split[0]));
			allocate.put((byte) Short.parseShort(split[1]));
			allocate.put((byte) Short.parseShort(split[2]));
			allocate.put((byte) Short.parseShort(split[3]));
			allocate.putShort((short) instance.getRetry());
			for (int i = 19; i < 32; ++i) {
				allocate.put((byte) (Math.random() * 256.0));
			}
			// Field 0 of the parsed response is the server host and field 1 is its port.
			final byte[] sendHandshake = sendHandshake(allocate.array(), parser.getVersion(), parser.getPort());
			if (sendHandshake == null) {
				sesisonInfo = null;
			} else {
				final String key = "Encryption Key for req : " + toHex(slice(sendHandshake, 0, 16));
				// Reply layout: bytes 0 to 15 are the key; 16 to 27 hold six 16-bit values (VPN
				// send and receive ports, RTP send, receive and base ports, session id); 28 to 30
				// are single bytes; 31 to 32 the connection index; 42 to 45 the remote IPv4; 46 to
				// 47 the remote port.
				crypo.setKey(slice(sendHandshake, 0, 16));
				this.vpnSendPort = readUnsignedShort(slice(sendHandshake, 16, 18));
				this.vpnReceivePort = readUnsignedShort(slice(sendHandshake, 18, 20));
				crypo.setVpnSendPort(this.vpnSendPort);
				crypo.setVpnSendPortText("" + this.vpnSendPort);
				crypo.setVpnPort(this.vpnSendPort);
				crypo.setVpnAddress(parser.getVersion() + ":" + this.vpnSendPort);
				this.rtpSendPort = readUnsignedShort(slice(sendHandshake, 20, 22));
				crypo.setRtpSendPort(this.rtpSendPort);
				crypo.setRtpSendPortText("" + this.rtpSendPort);
				this.rtpRecvPort = readUnsignedShort(slice(sendHandshake, 22, 24));
				crypo.setRtpReceivePort(this.rtpRecvPort);
				this.rtpPortBase = readUnsignedShort(slice(sendHandshake, 24, 26));
				crypo.setRtpPortBase(this.rtpPortBase);
				this.sessionId = readUnsignedShort(slice(sendHandshake, 26, 28));
				crypo.setSessionId(this.sessionId);
				// Integer division runs first, so a raw 20 gives 20/8*10 = 20 and a raw 161 gives
				// 200.
				this.rtpBundleSize = (sendHandshake[28] & 0xFF) / 8 * 10;
				crypo.setRtpBundleSize(this.rtpBundleSize);
				this.rtpQueueMax = (sendHandshake[29] & 0xFF);
				crypo.setRtpQueueMax(this.rtpQueueMax);
				this.rtpDropMax = (sendHandshake[30] & 0xFF);
				crypo.setRtpDropMax(this.rtpDropMax);
				this.vpnConnectionIndex = readUnsignedShort(slice(sendHandshake, 31, 33));
				crypo.setVpnConnectionIndex(this.vpnConnectionIndex);
				final String string2 = "VPN Send Port        : " + this.vpnSendPort + "\nVPN Receive Port     : " + this.vpnReceivePort + ""
						+ this.rtpSendPort + "" + this.rtpRecvPort + "" + this.rtpPortBase + "\nSession ID           : " + this.sessionId + "\nRTP BundleSize       : "
						+ this.rtpBundleSize + "\nRTP Queue  Max       : " + this.rtpQueueMax + "\nRTP Drop  Max       : " + this.rtpDropMax
						+ "\nVPN Connection Index : " + this.vpnConnectionIndex;
				crypo.setServerHost(parser.getVersion());
				crypo.setRtpBaseAddress(parser.getVersion() + ":" + this.rtpPortBase);
				crypo.setRtpSendAddress(parser.getVersion() + ":" + this.rtpSendPort);
				crypo.commit();
				final VpnParams vpnParams = new VpnParams();
				final byte[] slice = slice(sendHandshake, 42, 46);
				// The same four bytes are rendered dotted here and packed big-endian by readInt
				// for setRemoteIp.
				this.remoteIp = (slice[0] & 0xFF) + "." + (slice[1] & 0xFF) + "." + (slice[2] & 0xFF) + "." + (slice[3] & 0xFF);
				final byte[] slice2 = slice(sendHandshake, 46, 48);
				this.remotePort = readUnsignedShort(slice2);
				vpnParams.setRemotePort(this.remotePort);
				final String string3 = "Putting to map : " + 0 + " , " + this.remotePort;
				// Only key 0 is ever written to ports.
				this.ports.put(0, this.remotePort);
				// This is the device's first IPv4 address; the handshake socket itself is bound to
				// all interfaces.
				this.localIp = getLocalIpv4();
				vpnParams.setLocalIp(this.localIp);
				vpnParams.setLocalPort(this.localPort);
				final String string4 = "Local Orig IP/Port : " + this.localIp + ":" + this.localPort;
				vpnParams.setLocalAddress(this.localIp + ":" + this.localPort);
				vpnParams.setRemoteIp(readInt(slice(sendHandshake, 42, 46)));
				vpnParams.setSourcePort(this.localPort);
				sesisonInfo = new ConfigSource(crypo,vpnParams);
			}
		} catch (Exception ignored) {
			// Any exception, including a null handshake result or a failed parse, makes the method
			// return null.
			sesisonInfo = null;
		}
		return sesisonInfo;
	}

	/** Reads a big-endian int from the first four bytes. */
	private static int readInt(final byte[] array) {
		int n = 0;
		for (int i = 0; i < 4; ++i) {
			n = (n << 8 | (array[0 + i] & 0xFF));
		}
		return n;
	}

	/**
	 * Copies indexes n up to but not including n2, so slice(a, 16, 18) returns two bytes. Only the
	 * start and the order are checked; an end beyond the array throws from the copy loop.
	 */
	private static byte[] slice(final byte[] array, final int n, int n2) {
		if (array == null) {
			throw new NullPointerException();
		}
		if (n < 0 || n > array.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (n > n2) {
			throw new IllegalArgumentException();
		}
		final byte[] array2 = new byte[n2 - n];
		for (int i = 0; i < n2 - n; ++i) {
			array2[i] = array[n + i];
		}
		return array2;
	}

	private static int readUnsignedShort(final byte[] array) {
		// Reads big-endian unsigned 16 bits: {0x13, 0x88} gives 19*256 + 136 = 5000.
		return (array[0] & 0xFF) * 256 + (array[1] & 0xFF);
	}
}
