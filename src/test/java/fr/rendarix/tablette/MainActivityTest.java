/*
 * Drives the real MainActivity under Robolectric and checks, through the shadows of its WebView,
 * toasts, dialogs and permission requests, what the kiosk shows in each situation. Most tests
 * store a PC address in the "config" preferences with launch, then call awaitProbe until the probe
 * started at launch has replaced the "connexion=1" page. The PC is played either by a JDK
 * HttpServer that answers with the status named in its path, or by a ServerSocket that accepts
 * nothing and never replies. Page loads, console errors, script results and bridge calls are fed
 * in by hand, and idle moves the main looper's clock forward to reach timed checks.
 */
package fr.rendarix.tablette;

import static org.junit.Assert.*;
import static fr.rendarix.tablette.Start.dialog;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SETUP = "file:///android_asset/setup.html";
    /**
     * Start of the toast expected when a saved address lacks the host, the t parameter or the
     * tablette parameter.
     */
    private static final String BAD_QR = "Ce n'est pas le QR code du logiciel";
    private MainActivity activity;
    /**
     * Created on first use by pc or silentPc and released in stopPc, so no port stays open from
     * one test to the next.
     */
    private HttpServer pc;
    private ServerSocket silent;

    @After
    public void stopPc() throws Exception {
        // A zero delay stops the server at once; closing the socket also drops any connection the
        // probe left waiting in its backlog.
        if (pc != null) pc.stop(0);
        if (silent != null) silent.close();
    }

    /** A PC that takes the connection and never answers, until the test closes it. */
    private String silentPc() throws Exception {
        // Port 0 lets the system pick a free port, and nothing ever calls accept, so the probe's
        // connection waits unanswered; the tests close the socket to make it fail, which they
        // expect to end on the erreur=1 page.
        silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The token is "secret" so the admin diagnostic can be checked to hide it.
        return "http://127.0.0.1:" + silent.getLocalPort() + "/?t=secret&tablette=1";
    }

    /** A local PC answering every request with the status named by the path, as in /401. */
    private String pc(int status) throws Exception {
        // One server per test serves every status, so pc(200) returns the same URL each time and
        // can be compared with shown().
        if (pc == null) {
            pc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            pc.createContext("/", x -> {
                // For the path "/401", substring(1) gives "401" and the reply is a 401; the length
                // -1 sends headers with no body.
                x.sendResponseHeaders(Integer.parseInt(x.getRequestURI().getPath().substring(1)), -1);
                x.close();
            });
            pc.start();
        }
        return "http://127.0.0.1:" + pc.getAddress().getPort() + "/" + status + "?t=k&tablette=1";
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    }

    private void launch(String stored) {
        // commit writes synchronously, so the address is stored before the activity is created and
        // reads it.
        prefs().edit().putString("url", stored).commit();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private WebView web() {
        // The WebView is taken to be the first child of the content view; every helper below
        // relies on this.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    private String shown() {
        // This is the last URL given to loadUrl, which is what the assertions compare.
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** Runs the main looper until the probe thread's answer has loaded a page. */
    private void awaitProbe() throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s: the probe answers from another thread, so real
        // time must pass and the looper must run to deliver its result. It stops as soon as the
        // URL changes and never fails by itself; the next assertion does.
        for (int i = 0; i < 500 && shown().contains("connexion=1"); i++) {
            idle(0);
            Thread.sleep(20);
        }
    }

    private void idle(long millis) {
        // Moving the paused looper's clock runs every task falling due within that span, so
        // second-long retries are reached without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void finishLoad() {
        client().onPageFinished(web(), web().getUrl());
    }

    private ValueCallback<String> check() {
        // Each evaluateJavascript call leaves a new callback, so comparing callbacks by identity
        // tells whether another check ran.
        return shadowOf(web()).getLastEvaluatedJavascriptCallback();
    }

    private void consoleError(String message) {
        shadowOf(web()).getWebChromeClient().onConsoleMessage(new ConsoleMessage(message,
                "http://127.0.0.1/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
    }

    private Object bridge(String name, String... arg) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("Android");
        // The count of arguments chooses between the no-argument and the one-String method;
        // setAccessible lets the call go through even if the bridge's class is not public.
        Method m = arg.length == 0 ? bridge.getClass().getMethod(name) : bridge.getClass().getMethod(name, String.class);
        m.setAccessible(true);
        Object back = m.invoke(bridge, (Object[]) arg);
        // Runs whatever the bridge posted to the main thread before the caller asserts.
        idle(0);
        return back;
    }

    private void taps(int count, float x, float y) {
        // The looper is not advanced between taps, so all count taps carry the same time.
        for (int i = 0; i < count; i++) Start.tap(activity, x, y);
        idle(0);
    }

    private String title() {
        return dialog() == null ? null : shadowOf(dialog()).getTitle().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstLaunchShowsSetupPage() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // With no stored address the setup page opens with a wv parameter and v=1.0.
        assertTrue(shown(), shown().matches("file:///android_asset/setup\\.html\\?wv=[^&]+&v=1\\.0"));
    }

    @Test
    public void pairedStartProbesThePc() throws Exception {
        launch(silentPc());
        assertTrue(shown(), shown().startsWith(SETUP + "?connexion=1&wv="));
        // Closing the socket fails the pending probe.
        silent.close();
        awaitProbe();
        assertTrue(shown(), shown().startsWith(SETUP + "?erreur=1&"));
        launch(pc(200));
        awaitProbe();
        assertEquals(pc(200), shown());
        for (int status : new int[]{401, 403}) {
            launch(pc(status));
            awaitProbe();
            // Both 401 and 403 are expected to send the tablet to the QR error page.
            assertTrue(shown(), shown().startsWith(SETUP + "?erreur=qr&"));
        }
    }

    @Test
    public void readinessCheckRetriesThenShowsTheError() throws Exception {
        launch(pc(200));
        awaitProbe();
        finishLoad();
        // No check exists 5900 ms after the load finished, and one appears at 6000 ms.
        idle(5900);
        assertNull(check());
        idle(100);
        ValueCallback<String> ready = check();
        ready.onReceiveValue("true");
        // After a "true" answer, 20 s pass with no new check.
        idle(20000);
        assertSame("no further check", ready, check());

        finishLoad();
        for (int attempt = 1; attempt <= 3; attempt++) {
            ValueCallback<String> before = check();
            // The first retry comes 6000 ms after the load, each later one 7000 ms after the
            // previous; three "false" answers lead to the page error.
            idle(attempt == 1 ? 6000 : 7000);
            assertNotSame(before, check());
            check().onReceiveValue("false");
        }
        assertTrue(shown(), shown().startsWith(SETUP + "?erreur=page&"));
        assertTrue(shown(), shown().endsWith("&msg=La%20page%20ne%20s'est%20pas%20initialis%C3%A9e."));
        consoleError("not recorded on the setup page");
        taps(5, 10, 10);
        // Item 3 of the admin menu shows the diagnostic; a console error raised on the setup page
        // is expected not to be kept as the last error.
        shadowOf(dialog()).clickOnItem(3);
        idle(0);
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Dernière erreur : aucune"));
        dialog().dismiss();

        launch(pc(200));
        awaitProbe();
        finishLoad();
        consoleError("x is undefined");
        idle(6000);
        check().onReceiveValue("false");
        // A console error from the PC page replaces the default message, with its file and line
        // appended and percent-encoded.
        assertTrue(shown(), shown().endsWith("&msg=x%20is%20undefined%20(app.js%3A12)"));

        launch(pc(200));
        awaitProbe();
        // Whatever callback exists before these loads: it is still the latest 6 s after the first
        // load, so that load's timer was dropped, and a new check appears 6 s after the second
        // load.
        ValueCallback<String> older = check();
        finishLoad();
        idle(3000);
        finishLoad();
        idle(3000);
        assertSame("the older load's check drops out", older, check());
        idle(3000);
        assertNotSame(older, check());
    }

    @Test
    public void onlyLinksToThePcStayInTheWebView() throws Exception {
        launch("http://192.0.2.7:8080/?t=k&tablette=1");
        // A link to the PC's host stays in the WebView even with another scheme and no port.
        assertFalse(client().shouldOverrideUrlLoading(web(), Start.request("https://192.0.2.7/fiche", true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), Start.request("http://example.org/", true)));
        // Another host, or another scheme carrying the PC's address as text, is handed out of the
        // WebView.
        assertTrue(client().shouldOverrideUrlLoading(web(), Start.request("mailto:192.0.2.7", true)));

        launch(pc(200));
        awaitProbe();
        // A failed sub-resource (main frame false) leaves the page as it is, while a main-frame
        // failure leads to the connection error page.
        client().onReceivedError(web(), Start.request(pc(200) + "&img", false), null);
        assertEquals(pc(200), shown());
        client().onReceivedError(web(), Start.request(pc(200), true), null);
        assertTrue(shown(), shown().startsWith(SETUP + "?erreur=1&"));
    }

    @Test
    public void qrScanNeedsTheCameraAndStoresItsResult() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge("scan");
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // The camera request is expected to use request code 42.
        assertEquals(42, ask.requestCode);
        activity.onRequestPermissionsResult(42, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle(0);
        assertTrue(toast(), toast().startsWith("Sans la caméra"));
        // Refusal gives a toast and opens the dialog for typing the address instead.
        assertEquals("Adresse affichée sous le QR code", title());
        dialog().dismiss();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(42, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        while (scan.getComponent() == null) scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        assertEquals("Scannez le QR code affiché sur le PC de l'accueil", scan.getStringExtra("PROMPT_MESSAGE"));
        assertFalse(scan.getBooleanExtra("BEEP_ENABLED", true));
        assertFalse(scan.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));

        ShadowToast.reset();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        // A cancelled scan stores nothing and shows no toast.
        assertEquals("", prefs().getString("url", ""));
        assertNull(toast());
        String address = silentPc();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", address));
        assertEquals(address, prefs().getString("url", ""));
        // A good scan result is stored as is and starts a new probe.
        assertTrue(shown(), shown().contains("connexion=1"));
    }

    @Test
    public void typedAddressIsPrefilledAndValidated() throws Exception {
        launch(pc(401));
        awaitProbe();
        bridge("manual");
        // The typed-address dialog is prefilled with the stored address; cancel closes it with
        // nothing changed.
        assertEquals(pc(401), ((EditText) shadowOf(dialog()).getView()).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNull(dialog());

        bridge("manual");
        ((EditText) shadowOf(dialog()).getView()).setText(pc(200));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(pc(200), prefs().getString("url", ""));
    }

    @Test
    public void addressNeedsHostTokenAndTablette() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        for (String wrong : new String[]{"http://127.0.0.1/?tablette=1", "http://127.0.0.1/?t=k", "  "}) {
            ShadowToast.reset();
            bridge("save", wrong);
            assertTrue(wrong, String.valueOf(toast()).startsWith(BAD_QR));
            assertEquals("", prefs().getString("url", ""));
        }
        String address = silentPc();
        bridge("save", " " + address.substring("http://".length()) + " ");
        assertEquals(address, prefs().getString("url", ""));
        assertTrue(shown(), shown().contains("connexion=1"));
    }

    @Test
    public void adminMenuOpensOnFiveQuickCornerTaps() throws Exception {
        String address = silentPc();
        launch(address);
        silent.close();
        awaitProbe();
        taps(5, 500, 500);
        taps(4, 10, 10);
        // Real time, not the looper clock, separates the fourth and fifth corner taps; the test
        // expects these 3.1 s to have reset the count.
        Thread.sleep(3100);
        taps(1, 10, 10);
        assertNull("taps outside the corner or over more than 3 s", dialog());
        // The single tap after the pause plus these four make five, which is expected to open the
        // menu.
        taps(4, 10, 10);
        assertEquals("Menu de l'accueil", title());

        shadowOf(dialog()).clickOnItem(3);
        idle(0);
        String diag = shadowOf(dialog()).getMessage().toString();
        // The diagnostic shows the PC address with the token replaced by "…".
        assertTrue(diag, diag.contains("PC : " + address.replace("secret", "…")));
        assertFalse(diag, diag.contains("secret"));

        taps(5, 10, 10);
        // Item 2 reconnects and item 4 closes the activity.
        shadowOf(dialog()).clickOnItem(2);
        assertTrue(shown(), shown().contains("connexion=1"));
        taps(5, 10, 10);
        shadowOf(dialog()).clickOnItem(4);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeActsOnlyFromItsPage() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(false, bridge("paired"));
        launch(pc(401));
        awaitProbe();
        assertEquals(true, bridge("paired"));
        bridge("manual");
        assertNotNull(dialog());
        dialog().dismiss();
        pc.stop(0);
        // Cleared so that stopPc does not stop it again and the next pc call starts a new server
        // on a new port.
        pc = null;
        bridge("reconnect");
        awaitProbe();
        assertTrue(shown(), shown().startsWith(SETUP + "?erreur=qr&"));

        launch(pc(200));
        awaitProbe();
        bridge("manual");
        bridge("scan");
        bridge("save", "http://127.0.0.1/?t=other&tablette=1");
        bridge("retry");
        assertNull(dialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // From the PC's own page, manual, scan, save and retry are expected to do nothing: no
        // dialog, no permission request, same page.
        assertEquals(pc(200), shown());
        pc.stop(0);
        bridge("reconnect");
        awaitProbe();
        assertTrue(shown(), shown().startsWith(SETUP + "?erreur=1&"));
    }

    @Test
    public void kioskKeepsScreenOnAndIgnoresBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // FLAG_KEEP_SCREEN_ON must be set on the window, back must not finish the activity, and
        // pause and resume must reach the WebView.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        controller.pause();
        assertTrue(shadowOf(web()).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web()).wasOnResumeCalled());
    }
}
