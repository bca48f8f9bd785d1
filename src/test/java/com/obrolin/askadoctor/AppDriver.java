package com.obrolin.askadoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obrolin.askadoctor.ui.activities.EditProfileLoginFlowActivity;
import com.obrolin.askadoctor.ui.activities.LandingActivity;
import com.obrolin.askadoctor.ui.activities.OtpActivity;
import com.obrolin.askadoctor.ui.activities.SyncActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as a device would: starts the stand-in servers, runs the main
 * looper while background work finishes, and opens each activity that the app starts.
 */
public class AppDriver {

    /** Starts the stand-ins once per JVM and points the app at them. */
    public static synchronized void startStubs() throws Exception {
        if (System.getProperty("askadoctor.api") == null) {
            java.io.PrintStream out = System.out;
            System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    out.write(b);
                    console.write(b);
                }
            }, true));
            stub.StubServers.start();
            System.setProperty("askadoctor.api", stub.StubServers.backendUrl());
            System.setProperty("askadoctor.pubnub", stub.StubServers.pubnubHostPort());
        }
    }

    /**
     * Waits, up to 20 s, for app work that the test left running on other threads (such as a
     * history catch-up), as the end of its process would have stopped it; else it would write into
     * the next test's database.
     */
    public static void awaitAppThreads() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.obrolin.")))) {
            Thread.sleep(50);
        }
    }

    private static final java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();

    /** The last OTP that the backend stand-in printed for the mobile number, or null. */
    public static String otpFor(String mobile) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("OTP for " + mobile + ": (\\d+)").matcher(console.toString());
        String otp = null;
        while (matcher.find()) {
            otp = matcher.group(1);
        }
        return otp;
    }

    /** Runs the main looper, with the clock moving on, until the condition holds or time runs out. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }

    /** The next activity that the app starts within the timeout, created and resumed; else null. */
    public static Activity next(long timeoutMillis) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = app.getNextStartedActivity()) != null, timeoutMillis);
        return started[0] == null ? null : open(started[0]);
    }

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Opens the activity; those that have finished are first taken through onDestroy, as the system does. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        end(false);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Destroys the finished activities, or all of them (as when the process ends). */
    public static void end(boolean all) {
        for (ActivityController<? extends Activity> c : new ArrayList<>(opened)) {
            if (c.get().getApplication() != RuntimeEnvironment.getApplication()) {
                opened.remove(c);
            } else if (all || c.get().isFinishing()) {
                c.pause().stop().destroy();
                opened.remove(c);
            }
        }
    }

    /** Recreates the opened activity, as a configuration change does, and returns the new one. */
    public static Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == activity) {
                return c.recreate().get();
            }
        }
        return null;
    }

    /** Starts the launcher activity, as the device's launcher does. */
    public static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /**
     * Signs a new patient up through the app's screens, from the launcher through OTP, the
     * profile and the first sync, and returns the screen that follows the sync (Home).
     */
    public static Activity signUp(String mobile) throws Exception {
        launch();
        next(5000);
        Activity screen = next(5000);
        assertTrue(String.valueOf(screen), screen instanceof LandingActivity);
        ((EditText) screen.findViewById(R.id.txt_input_mobile_number)).setText("+91" + mobile);
        screen.findViewById(R.id.btn_continue).performClick();
        screen = next(10000);
        assertTrue(String.valueOf(screen), screen instanceof OtpActivity);
        ((EditText) screen.findViewById(R.id.otp)).setText(otpFor(mobile));
        screen = next(10000);
        assertTrue(String.valueOf(screen), screen instanceof EditProfileLoginFlowActivity);
        ((EditText) screen.findViewById(R.id.txt_input_firstname)).setText("Asha");
        ((EditText) screen.findViewById(R.id.txt_input_lastname)).setText("Rao");
        ((EditText) screen.findViewById(R.id.edt_birth_date)).setText("1990-05-14");
        ((RadioButton) screen.findViewById(R.id.radio_female)).setChecked(true);
        screen.findViewById(R.id.btn_continue).performClick();
        screen = next(10000);
        assertTrue(String.valueOf(screen), screen instanceof SyncActivity);
        return next(20000);
    }

    /** Creates and starts each service the app asked to start since the last call, as the system does. */
    @SuppressWarnings("unchecked")
    public static void startServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** The texts and hints of the shown text views of the activity, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts and hints of the shown text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
