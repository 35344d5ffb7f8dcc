/*
 * Robolectric tests of the app's screens against one real SipService created in setUp(). Each test
 * builds activities directly and drives them with typed text and clicks. It calls the service's
 * callbacks as the engine would, then idles the main looper so the posted updates reach the views
 * before the assertions. Every bind to SipService reaches this instance because setUp() registers
 * its binder with the shadow application.
 */
package com.welrarel.androiddialer;

import static com.welrarel.sip.SipEngine.DialerState.STATE_CALL_END;
import static com.welrarel.sip.SipEngine.DialerState.STATE_CONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.bdcall.R;
import com.welrarel.bdcall.SplashScreen;
import com.welrarel.data.Message;
import com.welrarel.data.MessageStore;
import com.welrarel.sip.SipService;
import com.welrarel.utils.ContactsStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SipService service;

	@Before
	public void setUp() {
		// With no active network the service starts out networkless, which is where the dialer
		// test's expected "No network" comes from.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service = Robolectric.buildService(SipService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
				service.onBind(null));
		// By default no contact matches, so the call test expects "Unknown"; the conversation test
		// installs "Ann" instead.
		ContactsStandIn.install(null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// The lookup goes through the decor view, so the same helper serves both activities and
		// inflated list rows.
		return text(a.getWindow().getDecorView(), id);
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * A button of 0 means no click. The number is typed before any click, so the button's handler
	 * reads it.
	 */
	private ActivityController<WelrarelDialerActivity> dialer(int button, String number) {
		ActivityController<WelrarelDialerActivity> screen = Robolectric.buildActivity(WelrarelDialerActivity.class).setup();
		type(screen.get(), R.id.number_field, number);
		if (button != 0) {
			screen.get().findViewById(button).performClick();
		}
		return screen;
	}

	private String notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Inflates the content view of the notification with id 215 to read its status text; the
		// expected texts start with a space, such as " Connected".
		return text(shadowOf(nm).getNotification(215).contentView.apply(app, null), R.id.status_text);
	}

	@Test
	public void splashStartsTheServiceAndOpensTheDialer() {
		// setup() alone must queue both the SipService start and the dialer screen and leave the
		// splash finishing.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(SipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(WelrarelDialerActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	private void saveAccount(String code) {
		AccountPreference screen = Robolectric.buildActivity(AccountPreference.class).setup().get();
		type(screen, R.id.operator_code_field, code);
		type(screen, R.id.username_field, "u1");
		type(screen, R.id.password_field, "p1");
		screen.findViewById(R.id.save_button).performClick();
		// Idling lets the save's posted work reach the service before the account is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void accountScreenSavesTheAccountForTheService() {
		saveAccount("3317");
		assertEquals("3317", AccountPreference.getAccountId(app));
		assertEquals("u1", service.getAccountInfo().getUsername());
		assertTrue(service.getAccountInfo().isValid());

		// An empty operator code is saved as "" and makes the account invalid.
		// onRegisterRequested() must then send no broadcast, which is checked by comparing the
		// broadcast count before and after.
		saveAccount("");
		assertEquals("", AccountPreference.getAccountId(app));
		assertFalse(service.getAccountInfo().isValid());
		int sent = shadowOf(app).getBroadcastIntents().size();
		service.onRegisterRequested();
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void dialerShowsTheServiceAndDrivesIt() {
		// These values are reported before the dialer exists; the dialer must still show them once
		// bound, so the service has to keep its last values.
		service.onAuthError("inactive");
		// The balance arrives framed as "*Balance|" ... "#"; 3 must show as $3.00 and 12.50 as
		// $12.50.
		service.onBalance("*Balance|3#");
		ActivityController<WelrarelDialerActivity> screen = dialer(0, "5551234");
		WelrarelDialerActivity dialer = screen.get();
		ShadowLooper.idleMainLooper();
		// bound: what the service holds, reported before the dialer was there
		assertEquals("No network", text(dialer, R.id.state_text));
		assertEquals("inactive", text(dialer, R.id.auth_error_text));
		assertEquals("$3.00", text(dialer, R.id.balance_text));
		service.onAuthError("expired");
		service.onBalance("*Balance|12.50#");
		service.onInfo("Network Error");
		ShadowLooper.idleMainLooper();
		// An auth error turns the state text into "Authentication error", and the notification
		// shows the same text with a leading space.
		assertEquals("Authentication error", text(dialer, R.id.state_text));
		assertEquals("expired", text(dialer, R.id.auth_error_text));
		assertEquals("$12.50", text(dialer, R.id.balance_text));
		assertEquals("Network Error", text(dialer, R.id.error_text));
		assertEquals(" Authentication error", notification());
		// back in front: a new auth that began while it was covered has cleared the error
		screen.pause();
		service.onRegisterRequested();
		screen.resume();
		assertEquals("", text(dialer, R.id.auth_error_text));

		// The call button must open CallDialog2 with the typed number in the "dial-number" extra.
		dialer.findViewById(R.id.call_button).performClick();
		Intent call = shadowOf(dialer).getNextStartedActivity();
		assertEquals(CallDialog2.class.getName(), call.getComponent().getClassName());
		assertEquals("5551234", call.getStringExtra("dial-number"));
		// Exit must make the service stop itself and leave no notification behind.
		dialer.findViewById(R.id.exit_button).performClick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void incomingCallOpensTheCallScreenThatFollowsTheCall() {
		// The proximity sensor is added so the call screen can register its listener while
		// connected, and so the test can see the listener removed again at the end.
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		ActivityController<WelrarelDialerActivity> dialer = dialer(0, "");
		service.onIncomingCall("5551234");
		ShadowLooper.idleMainLooper();
		// The call screen is built from the very intent the dialer queued for the incoming call.
		CallDialog2 call = Robolectric.buildActivity(CallDialog2.class, shadowOf(dialer.get()).getNextStartedActivity())
				.setup().get();
		dialer.pause();
		assertEquals(View.VISIBLE, call.findViewById(R.id.answer_button).getVisibility());
		assertEquals("5551234", text(call, R.id.number_text));
		// With no contact installed, the name falls back to "Unknown" and the photo to the caller
		// drawable.
		assertEquals("Unknown", text(call, R.id.name_text));
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) call.findViewById(R.id.photo)).getDrawable();
		assertEquals(R.drawable.caller, shadowOf(photo.getBitmap()).getCreatedFromResId());

		service.onDialerState(STATE_CONNECTED, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("Connected", text(call, R.id.call_state_text));
		assertEquals(" Connected", notification());
		assertTrue(sensors.hasListener(call.proximity));
		// The looper clock moves 65 s while the call is connected, and the ended call must show
		// 01:05, that is 1 min 5 s.
		ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
		// The end code is passed through and shown in brackets after "Call ended".
		service.onDialerState(STATE_CALL_END, 486);
		ShadowLooper.idleMainLooper();
		assertEquals("Call ended (486)", text(call, R.id.call_state_text));
		assertEquals("01:05", text(call, R.id.call_time_text));
		// Ending the call must unregister the proximity listener and finish the call screen.
		assertFalse(sensors.hasListener(call.proximity));
		assertTrue(call.isFinishing());
	}

	@Test
	public void conversationListsSendsAndTakesArrivingMessages() {
		// With "Ann" installed, the header reads the name, a space and the number: "Ann 555".
		ContactsStandIn.install("Ann");
		Message hello = new Message();
		hello.setBody("hello");
		hello.setSender("555");
		hello.setTimestamp(1);
		new MessageStore(app).saveMessage(hello);
		WelrarelDialerActivity dialer = dialer(R.id.message_button, "555").get();
		ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class,
				shadowOf(dialer).getNextStartedActivity()).setup().get();
		assertEquals("Ann 555", text(screen, R.id.contact_name_text));
		type(screen, R.id.message_field, "hi Ann");
		screen.findViewById(R.id.send_button).performClick();
		// The broadcast carries the arriving message from 555; the open screen must add it without
		// being reopened.
		app.sendBroadcast(new Intent("com.welrarel.bdcall.message.arrive")
				.putExtra("com.welrarel.bdcall.message.body", "bye")
				.putExtra("com.welrarel.bdcall.message.sender", "555")
				.putExtra("com.welrarel.bdcall.message.receiver", "me"));
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) screen.findViewById(R.id.conversation_list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			View item = adapter.getView(i, null, list);
			// A row is the user's own when sender_layout is visible, and receiver_layout must then
			// be gone; the text is read from whichever side is shown.
			boolean mine = item.findViewById(R.id.sender_layout).getVisibility() == View.VISIBLE;
			assertEquals(mine, item.findViewById(R.id.receiver_layout).getVisibility() == View.GONE);
			shown[i] = (mine ? "> " : "< ") + text(item, mine ? R.id.sender_msg : R.id.receiver_msg);
		}
		// The expected order is stored, then sent, then arrived, with > marking the user's own
		// messages and < the received ones.
		assertEquals("< hello|> hi Ann|< bye", String.join("|", shown));
	}
}
