/*
 * The app's start here: the real MainActivity in Robolectric, which plays the Android host. Reads one
 * command a line from standard input and plays the host's part (touches, typing, the scanner, the
 * permission prompt, the WebView engine's events and the clock), then prints what the tablet shows.
 * Not a test: surefire runs only *Test classes. Commands are listed in the README.
 */
package fr.rendarix.tablette;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies the Android framework, so main runs this class through JUnitCore
 * rather than calling run directly.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private MainActivity activity;
    private WebView web;
    /**
     * lastUrl, lastToast, lastAsk and lastDialog hold what report printed last, so each change is
     * printed once.
     */
    private String lastUrl;
    private Toast lastToast;
    private AlertDialog lastDialog;
    private ShadowActivity.PermissionsRequest lastAsk;
    /**
     * The callback already answered, so ready never answers the same script twice.
     */
    private ValueCallback<String> answered;
    /**
     * Set by report when the scanner is started and cleared once a scan result is delivered.
     */
    private Intent scanIntent;

    public static void main(String[] args) {
        // Failures go to standard error; the exit code is 0 only if run succeeded.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A request as the WebView engine hands it to the client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest are fixed as a plain GET with a
        // gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Reports once before any command so the first page is printed.
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The name is split at the first space only, so "tap 10 10" gives the command "tap"
            // with "10 10".
            String[] w = line.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                // A failing command is printed and the loop goes on; report still runs after it.
                command(w[0], arg);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            report();
        }
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is returned even once dismissed, hence the isShowing test.
        return d != null && d.isShowing() ? d : null;
    }

    /** A finger down and up at pixel x, y. */
    static void tap(Activity activity, float x, float y) {
        // Down and up share one timestamp, read from the clock the looper drives.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The dialog's list items, or null when it has none. */
    private static CharSequence[] items(AlertDialog d) {
        try {
            // A NullPointerException here is taken to mean the dialog has no list.
            return shadowOf(d).getItems();
        } catch (NullPointerException noList) {
            return null;
        }
    }

    private void command(String name, String arg) throws Exception {
        // Read before the command so each case acts on the dialog and page as they were.
        AlertDialog d = dialog();
        String url = web.getUrl();
        switch (name) {
            case "tap":
                String[] xy = arg.split(" ");
                tap(activity, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            case "back":
                if (d != null) d.onBackPressed(); else activity.onBackPressed();
                break;
            case "press":
                if (d == null) throw new IllegalStateException("no dialog");
                CharSequence[] items = items(d);
                for (int i = 0; items != null && i < items.length; i++) {
                    // List items are matched before buttons; the first exact label wins.
                    if (items[i].toString().equals(arg)) { shadowOf(d).clickOnItem(i); return; }
                }
                // Then the positive button, then the negative.
                for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = d.getButton(b);
                    if (button != null && button.getText().toString().equals(arg)) { button.performClick(); return; }
                }
                throw new IllegalArgumentException("no such item or button");
            case "type":
                if (d == null) throw new IllegalStateException("no dialog");
                ((EditText) shadowOf(d).getView()).setText(arg);
                break;
            case "allow":
            case "deny":
                ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
                boolean allow = name.equals("allow");
                if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
                // Answers the latest request with its own code and permissions; with no request,
                // ask is null and the exception is printed as an error.
                activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{
                        allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "scan":
                if (scanIntent == null) throw new IllegalStateException("no scanner started");
                // An empty argument means cancel; any text is returned as the scan result.
                shadowOf(activity).receiveResult(scanIntent, arg.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        arg.isEmpty() ? new Intent() : new Intent().putExtra("SCAN_RESULT", arg));
                // Cleared so that a second scan fails until the scanner is started again.
                scanIntent = null;
                break;
            case "loaded":
                // Started before finished, in the order the engine calls them.
                shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
                break;
            case "failed":
                // Always a main-frame failure for the current page.
                shadowOf(web).getWebViewClient().onReceivedError(web, request(url, true), null);
                break;
            case "ready":
                ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
                // Refuses when no script has been evaluated yet or the latest one was already
                // answered.
                if (callback == null || callback == answered) throw new IllegalStateException("no pending script");
                answered = callback;
                callback.onReceiveValue(arg);
                break;
            case "console":
                shadowOf(web).getWebChromeClient().onConsoleMessage(
                        new ConsoleMessage(arg, url, 1, ConsoleMessage.MessageLevel.ERROR));
                break;
            case "link":
                // true means the client handled the link itself, so it is not loaded.
                if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(arg, true))) {
                    System.out.println("link dropped");
                } else {
                    web.loadUrl(arg);
                }
                break;
            case "js":
                String[] call = arg.split(" ", 2);
                Object bridge = shadowOf(web).getJavascriptInterface("Android");
                // "js save x" calls save with the String x; "js paired" calls paired with no
                // argument.
                Method m = call.length > 1
                        ? bridge.getClass().getMethod(call[0], String.class) : bridge.getClass().getMethod(call[0]);
                m.setAccessible(true);
                Object back = call.length > 1 ? m.invoke(bridge, call[1]) : m.invoke(bridge);
                if (m.getReturnType() != void.class) System.out.println("returns " + back);
                break;
            case "wait":
                // The probe runs on a real thread: real time passes while the "connecting" view shows.
                for (int i = 0; i < 300 && String.valueOf(web.getUrl()).contains("connexion=1"); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                // The argument is in seconds: "wait 6" advances the clock by 6000 ms and "wait
                // 0.5" by 500 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                break;
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    private void report() {
        // Runs pending main-thread work first so the state read below is up to date.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Asking for a permission also starts an activity: only the scanner's is reported.
        if (started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getClassName().endsWith("CaptureActivity")) {
            scanIntent = started.intent;
            System.out.println("scanner started");
        }
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Printed only for a new request object.
        if (ask != null && ask != lastAsk) { lastAsk = ask; System.out.println("permission asked"); }
        String url = web.getUrl();
        if (url != null && !url.equals(lastUrl)) { lastUrl = url; System.out.println("page: " + url); }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog d = dialog();
        if (d != null && d != lastDialog) {
            System.out.println("dialog: " + shadowOf(d).getTitle());
            CharSequence[] items = items(d);
            for (int i = 0; items != null && i < items.length; i++) System.out.println("  item: " + items[i]);
            CharSequence message = shadowOf(d).getMessage();
            // Lines of a multi-line message are indented under the title.
            if (message != null && message.length() > 0) System.out.println("  " + message.toString().replace("\n", "\n  "));
            View field = shadowOf(d).getView();
            if (field instanceof EditText) System.out.println("  field: " + ((EditText) field).getText());
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = d.getButton(b);
                // Only visible buttons are printed.
                if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("  button: " + button.getText());
            }
        }
        // Set even to null, so a dialog that is hidden and then shown again is reported anew.
        lastDialog = d;
        // Printed after every command once the activity is finishing.
        if (activity.isFinishing()) System.out.println("closed");
    }
}
