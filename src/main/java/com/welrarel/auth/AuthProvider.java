/*
 * Loads a space-separated token list from the native audio library, keeps a key list and a
 * secret-key spec built from it, and produces the auth response by passing device and network
 * numbers to a native call. The constructor splits and filters the tokens. selectKey picks a
 * starting key from the parity of the account id. getAuthResponse selects the key again, builds
 * six numeric parameters and retries the native call up to four times.
 */
package com.welrarel.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.welrarel.dialer.AudioInterface;
import com.welrarel.exceptions.NoAccountInformationException;
import com.welrarel.sip.AccountInfo;
import com.welrarel.utils.NetworkUtils;
import com.welrarel.utils.StringUtils;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

public final class AuthProvider {
	private SharedPreferences prefs;
	private Random random;

	private short keyStep;
	private short keyIndex;

	private String currentKey;
	private Context context;

	private String[] keys;
	private String[] tokens;
	private int[] cachedIds;

	private DatagramSocket socket = null;
	private SecretKeySpec secretKey;
	public static final int[] EMPTY_INTS = {};
	public static final int[] EMPTY_INT_ARRAY = {};

	private String deviceId = "";

	public AuthProvider(Context context) {
		this.context = context;
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is read once here and parsed as a number later in buildParams.
		deviceId = tm.getDeviceId();
		prefs = context.getSharedPreferences("AUTH_PREF", Context.MODE_PRIVATE);
		random = new Random();
		cachedIds = EMPTY_INTS;
		byte[] array;
		try {
			array = AudioInterface.initAudio();
		} catch (Exception e) {
			// Returning here leaves tokens, keys, secretKey and socket unset for this instance.
			Toast.makeText(context, "Failed to load library. Please restart the application.", 0).show();
			return;
		}

		final String[] split2 = StringUtils.decode(array).split(" ");
		// The first pass only counts non-empty tokens so the array can be sized exactly. The
		// second pass copies them, so runs of spaces leave no empty slots.
		int n = 0;
		for (int i = 0; i < split2.length; ++i) {
			if (split2[i] != null && !split2[i].isEmpty()) {
				++n;
			}
		}
		tokens = new String[n];
		int n2 = 0;
		for (int j = 0; j < split2.length; ++j) {
			if (split2[j] != null && !split2[j].isEmpty()) {
				tokens[n2] = split2[j];
				++n2;
			}
		}
		// Tokens at indexes 2 and 3 are kept out of keys, and index 2 becomes secretKey. With six
		// tokens, keys holds indexes 0, 1, 4 and 5. The list needs at least four tokens for these
		// indexes to exist.
		keys = new String[tokens.length - 2];
		int n3 = 0;
		for (int k = 0; k < tokens.length; ++k) {
			if (k != 2 && k != 3 && !tokens[k].isEmpty()) {
				keys[n3] = tokens[k];
				++n3;
			}
		}
		selectKey();
		secretKey = new SecretKeySpec(tokens[2].getBytes(), new String(new char[0]));
		try {
			socket = new DatagramSocket();
			// Receives time out after 5 seconds. If the socket cannot be created, socket stays
			// null.
			socket.setSoTimeout(5000);
		} catch (SocketException ignored) {
		}
	}

	/**
	 * Picks the starting key and step direction from the parity of the account id.
	 */
	private void selectKey() {
		if (AccountInfo.getInstance().getAccountId() % 2 == 0) {
			keyIndex = (short) (keys.length - 1);
			keyStep = -1;
		} else {
			// With four keys, an even account id starts at index 3 and an odd one at index 2.
			keyIndex = (short) (keys.length / 2);
			keyStep = 1;
		}
		currentKey = keys[keyIndex];
	}

	/**
	 * Collects account id, MCC, MNC, local IPv4 as a number, network type and device id for the native auth call.
	 */
	private long[] buildParams() throws NoAccountInformationException {

		long[] param = new long[6];
		final String accountNumber = Integer.toString(AccountInfo.getInstance().getAccountId());
		final String mcc = NetworkUtils.getMobileCountryCode((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		final String mobileNetwork = NetworkUtils.getMobileNetworkCode((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		
		int type = NetworkUtils.getNetworkType(context);

		String mccLog = "" + mcc;
		String mncLog = "" + mobileNetwork;
		String typeLog = "btype: " + type;
		// The account id must be a non-empty string of digits, so a negative id fails isDigitsOnly
		// and throws.
		if (accountNumber.length() == 0 || !TextUtils.isDigitsOnly(accountNumber)) {
			throw new NoAccountInformationException();
		}

		else {
			param[0] = Integer.parseInt(accountNumber);
			// A non-numeric MCC or MNC makes parseInt throw NumberFormatException, which reaches
			// the caller.
			param[1] = Integer.parseInt(mcc);
			param[2] = Integer.parseInt(mobileNetwork);
		}

		final String localIp = StringUtils.getIpAddress(context);
		if(TextUtils.isEmpty(localIp)){
			param[3] = 0;
		}else{
			final String[] split = localIp.split("\\.");
			int localIpVal = 0;
			int pow = (int) Math.pow(256, split.length - 1);
			for (int i = 0; i < split.length; ++i) {
				localIpVal += Integer.parseInt(split[i].trim()) * pow;
				pow /= 256;
			}
			param[3] = localIpVal;
		}
		param[4] = type;
		if (deviceId.length() == 0) {
			param[5] = 0;
		} else {
			try {
				// A device id that is not a plain number is sent as 0.
				param[5] = Long.parseLong(deviceId);
			} catch (Exception e) {
				param[5] = 0;
			}
		}
		return param;
	}

	public final byte[] getAuthResponse() throws NoAccountInformationException {
		String response = null;
		selectKey();
		final long[] prms = buildParams();
		// Attempt indexes 0 to 3 are passed to the native call, stopping at the first non-empty
		// response. If all four are empty, the method returns null.
		for (int i = 0; i < 4; ++i) {
			// Only the device id stays a long; the other five parameters are narrowed to int.
			response = AudioInterface.createAuth((int) prms[0], (int) prms[1], (int) prms[2], (int) prms[3], (int) prms[4], prms[5], i);
			final String nativeAuthLog = "auth response: " + response;
			if (!TextUtils.isEmpty(response)) {
				break;
			}
		}
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		return response.getBytes();
	}
}
