/*
 * Drives the whole app inside a Robolectric JUnit test that main() launches, passing the
 * command-line account along as system properties. run() loops every 100 ms until the time limit
 * runs out. On each pass, serve() drains the main looper, turns the queued service and activity
 * starts into real Robolectric components, and prints any dialer text that changed. The dialer is
 * the latest shown activity that has a state_text view, and the account is entered once, right
 * after the dialer first appears.
 */
package com.welrarel.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welrarel.bdcall.R;
import com.welrarel.bdcall.SplashScreen;
import com.welrarel.sip.SipService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: runs the dialer under Robolectric, its host here, from its launcher SplashScreen.
 * It does only the host's part (the permissions a user grants, a SIM operator and device id as a
 * phone has, creating and binding SipService, showing the activities the app opens), enters the
 * account from the command line through the account screen, and prints what the dialer screen
 * shows as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDialer {
    /**
     * SHOWN and LABELS are parallel arrays: LABELS[i] names the view SHOWN[i] in the printed
     * lines, and last[i] keeps the text last printed for it.
     */
    private static final int[] SHOWN = { R.id.state_text, R.id.auth_error_text, R.id.balance_text, R.id.error_text };
    private static final String[] LABELS = { "state", "auth error", "balance", "error" };

    private Application app;
    private SipService service;
    Activity dialer;
    private final String[] last = new String[SHOWN.length];

    /**
     * The operator code, user and password are required, and the seconds default to 20. They
     * travel as system properties because JUnitCore builds the test class itself and passes it no
     * arguments.
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: StartDialer OPERATOR_CODE USER PASSWORD [SECONDS]");
            System.exit(2);
        }
        System.setProperty("dialer.operator", args[0]);
        System.setProperty("dialer.user", args[1]);
        System.setProperty("dialer.password", args[2]);
        System.setProperty("dialer.seconds", args.length > 3 ? args[3] : "20");
        Result result = JUnitCore.runClasses(StartDialer.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only when the test passed and 1 when it failed; 2, above, means bad
        // usage.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // The permissions, SIM operator and device id are set before any activity starts, so the
        // app sees them from its first read.
        host.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("47001");
        shadowOf(tm).setDeviceId("356938035643809");

        System.out.println("launching SplashScreen");
        // setup() takes SplashScreen through create, start and resume; the starts it makes are
        // only queued, and serve() acts on them.
        Robolectric.buildActivity(SplashScreen.class).setup();
        serve(host);
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("dialer.seconds"));
        boolean accountEntered = false;
        while (System.currentTimeMillis() < end) {
            serve(host);
            if (dialer != null && !accountEntered) {
                enterAccount(host);
                accountEntered = true;
            }
            // The sleep gives the app's own threads time between passes that drain the looper.
            Thread.sleep(100);
        }
        // service stays null if no SipService start was ever seen, so there is then nothing to
        // shut down.
        if (service != null) {
            service.shutdown();
        }
    }

    /** The host's part: creates started services, answers binds and shows the opened activities. */
    private void serve(ShadowApplication host) {
        // Idling first runs the posted main-thread work, which may queue the starts that are read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = host.getNextStartedService()) != null) {
            // Only the first SipService start creates the service, and later ones are drained and
            // dropped. Its binder is registered so that later bindService calls from activities
            // reach this same instance.
            if (service == null && SipService.class.getName().equals(started.getComponent().getClassName())) {
                service = Robolectric.buildService(SipService.class, started).create().startCommand(0, 1).get();
                host.setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                        service.onBind(started));
                System.out.println("SipService created");
            }
        }
        Intent opened;
        while ((opened = host.getNextStartedActivity()) != null) {
            try {
                // Any class named by an intent is built; one missing from the classpath is
                // reported and skipped.
                Class<? extends Activity> type = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
                Activity shown = Robolectric.buildActivity(type, opened).setup().get();
                System.out.println("showing " + type.getSimpleName());
                // A later screen with a state_text view replaces the one held in dialer.
                if (shown.findViewById(R.id.state_text) != null) {
                    dialer = shown;
                }
            } catch (ClassNotFoundException e) {
                System.out.println("cannot show " + opened);
            }
        }
        // Idling again lets the new activities' posted work settle before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        printDialer();
    }

    private void enterAccount(ShadowApplication host) {
        // The click queues the account screen's intent on the dialer itself, which is why it is
        // read from the dialer's shadow rather than from host.
        dialer.findViewById(R.id.account_button).performClick();
        Intent opened = shadowOf(dialer).getNextStartedActivity();
        Activity account = Robolectric.buildActivity(
                com.welrarel.androiddialer.AccountPreference.class, opened).setup().get();
        ((EditText) account.findViewById(R.id.operator_code_field)).setText(System.getProperty("dialer.operator"));
        ((EditText) account.findViewById(R.id.username_field)).setText(System.getProperty("dialer.user"));
        ((EditText) account.findViewById(R.id.password_field)).setText(System.getProperty("dialer.password"));
        // Saving goes through the screen's own save button, so the account is stored by the same
        // code a user's tap runs; serve() then handles whatever the save started.
        account.findViewById(R.id.save_button).performClick();
        System.out.println("account entered: operator code " + System.getProperty("dialer.operator")
                + ", user " + System.getProperty("dialer.user"));
        serve(host);
    }

    private void printDialer() {
        if (dialer == null) {
            return;
        }
        for (int i = 0; i < SHOWN.length; i++) {
            String text = ((TextView) dialer.findViewById(SHOWN[i])).getText().toString();
            // A line is printed only when a view's text differs from what was last printed. On the
            // first pass all four views print, since last starts out null.
            if (!text.equals(last[i])) {
                last[i] = text;
                System.out.println("dialer screen, " + LABELS[i] + ": " + text);
            }
        }
    }
}
