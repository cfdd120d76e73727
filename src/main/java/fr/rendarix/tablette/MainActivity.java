/*
 * Runs a full-screen WebView that shows either a bundled setup page or the home PC's page, whose
 * address is stored under the "url" preference. start() probes that address with a HEAD request on
 * a worker thread. It then goes back to the main thread to load the PC page, the QR error view or
 * the setup page with an error flag. After each finished http load, checkReady polls the page for
 * its readiness flag, drops checks from older loads through loadSeq, and falls back to the setup
 * page with the last console error. Addresses from a QR scan, the manual dialog or the JavaScript
 * bridge go through useUrl, which stores them and restarts the connection.
 */
package fr.rendarix.tablette;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Coquille plein ecran pour le logiciel de signature.
 *  - si l'adresse du PC est deja connue (enregistree) : la page s'ouvre directement ;
 *  - mise en veille ecran desactivee ;
 *  - geste cache pour scanner le QR code d'un (re)appairage ;
 *  - si le PC ne repond pas : retour a l'ecran de configuration.
 */
public class MainActivity extends Activity {

    private WebView web;
    private SharedPreferences prefs;
    /**
     * Main-thread handler. The probe thread and the bridge methods post their work here so that
     * the WebView is only touched on the UI thread, and checkReady uses it for its delays.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Reperage du geste cache : 5 appuis dans le coin haut-gauche de l'ecran.
    private int taps = 0;
    /**
     * Time of the first tap in the current 3-second window; taps counts the corner taps made since
     * then.
     */
    private long tapStart = 0;

    // Dernier message d'erreur remonte par la page (console du navigateur integre).
    private String lastError = "";

    /**
     * Example: a load that finishes sets this to 1 and schedules a check for 1. If a later load
     * raises it to 2, the pending check for 1 returns without acting.
     */
    private int loadSeq = 0; // identifiant du chargement courant (ignore les verifs perimees)

    /**
     * The query string picks the page's mode: connexion=1, erreur=1, erreur=qr, or erreur=page
     * with msg. The wv and v diagnostic values are always added.
     */
    private static final String SETUP = "file:///android_asset/setup.html";
    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission answer.
     */
    private static final int CAMERA_REQ = 42;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // This store holds only the "url" key. An empty value means no PC is paired, and both
        // start() and paired() test for that.
        prefs = getSharedPreferences("config", MODE_PRIVATE);

        // Le poste doit rester allume pendant toute la seance.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        // Fond pose avant le chargement pour eviter un flash blanc.
        web.setBackgroundColor(Color.parseColor("#0C2630"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);                 // pas de zoom pince
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);                      // ignore le reglage d'accessibilite systeme
        s.setAllowFileAccess(true);              // charge la page locale setup.html depuis les assets
        s.setUserAgentString(s.getUserAgentString() + " SignatureConsentementApp/1.0");
        web.setLongClickable(false);             // pas de menu contextuel sur la page
        web.setOnLongClickListener(v -> true);
        // The page reaches Bridge as window.Android.
        web.addJavascriptInterface(new Bridge(), "Android");

        web.setWebChromeClient(new WebChromeClient() {
            // Erreurs JavaScript de la page : affichees a l'ecran si le chargement echoue.
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Errors are recorded only off the setup page. checkReady reads lastError to stop
                // retrying, and start() clears it before each new connection.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                        && !onSetupPage()) {
                    // sourceId is a full URL. Only its last segment is kept, so a message reads
                    // like "x is undefined (app.js:12)".
                    String src = Uri.parse(String.valueOf(m.sourceId())).getLastPathSegment();
                    lastError = m.message() + " (" + src + ":" + m.lineNumber() + ")";
                }
                return false; // false : on ne remplace pas la console standard du WebView
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // On reste dans l'application : seuls les liens http vers le PC d'accueil sont suivis.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation. Only links whose scheme begins with
                // "http" and whose host equals the stored address's host load in the WebView;
                // other links, such as mailto: or another host, are dropped and not opened
                // elsewhere. The port is not compared.
                Uri target = request.getUrl();
                Uri home = Uri.parse(prefs.getString("url", ""));
                return target.getScheme() == null
                        || !target.getScheme().startsWith("http")
                        || target.getHost() == null
                        || !target.getHost().equals(home.getHost());
            }

            // Panne reseau pendant le chargement : retour immediat a l'ecran de configuration.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure leaves the page; a failed image or script request is
                // ignored.
                if (request.isForMainFrame()) showSetup(true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hideBars();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The setup asset and non-http pages are never checked, so only the PC's page has
                // to prove it initialised.
                if (url == null || url.startsWith(SETUP) || !url.startsWith("http")) return;
                // Verifie que la page du PC s'est bien initialisee.
                checkReady(++loadSeq, 1);
            }
        });

        setContentView(web);
        start();
    }

    /**
     * Verifie que la page s'est bien initialisee : la page pose window.__soinsignOK = true
     * a la fin de son initialisation. Apres 3 echecs, ou des qu'une erreur a ete lue,
     * l'ecran de configuration affiche l'erreur.
     */
    private void checkReady(final int seq, final int attempt) {
        // The first check runs 6 s after the page finishes and later ones 7 s apart, so the third
        // attempt runs about 20 s (6+7+7) after the load.
        handler.postDelayed(() -> {
            // Checked again after the delay because another load or the setup page may have
            // replaced the page meanwhile.
            if (seq != loadSeq || onSetupPage()) return;
            web.evaluateJavascript(
                    "(window.__soinsignOK===true)",
                    result -> {
                        // Checked once more because evaluateJavascript answers asynchronously.
                        if (seq != loadSeq || onSetupPage()) return;
                        // The result is the JSON text of the expression, so a true flag arrives as
                        // the string "true".
                        if ("true".equals(result)) return; // tout va bien
                        // Nouvel essai tant qu'aucune erreur n'a ete lue et qu'il reste des essais.
                        if (attempt < 3 && lastError.isEmpty()) {
                            checkReady(seq, attempt + 1);
                        } else {
                            String msg = lastError.isEmpty()
                                    ? "La page ne s'est pas initialisée." : lastError;
                            // The message is URI-encoded so that spaces, '&' or '=' in it cannot
                            // break the query string.
                            web.loadUrl(SETUP + "?erreur=page&" + diagQuery()
                                    + "&msg=" + Uri.encode(msg));
                        }
                    });
        }, attempt == 1 ? 6000 : 7000);
    }

    /**
     * Lance la connexion au PC d'accueil : affiche d'abord l'ecran "Connexion...", puis sonde
     * le PC. Une reponse 401/403 mene a la page d'erreur du QR code.
     */
    private void start() {
        String home = prefs.getString("url", "");
        if (home.isEmpty()) {
            showSetup(false);
            return;
        }
        // The "connecting" view shows at once while the probe runs in the background.
        web.loadUrl(SETUP + "?connexion=1&" + diagQuery());
        // Network access cannot run on the main thread on Android, hence the worker thread.
        // Connecting may take up to 5 s and reading up to 6 s.
        new Thread(() -> {
            int code; // -1 = ne repond pas
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(home).openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(5000);
                c.setReadTimeout(6000);
                // Any HTTP status counts as a response, including 404 or 500, so those still load
                // the page below.
                code = c.getResponseCode();
                c.disconnect();
            } catch (Exception e) {
                // Any failure, such as a malformed address, a timeout or a refused connection,
                // becomes -1 and leads to the setup page with an error.
                code = -1;
            }
            final int result = code;
            handler.post(() -> {
                // Cleared so the checks of the coming load start without the previous load's
                // error.
                lastError = "";
                // A 401 or 403 shows the setup page's QR error view instead of loading the PC
                // page.
                if (result == 401 || result == 403) {
                    web.loadUrl(SETUP + "?erreur=qr&" + diagQuery());
                } else if (result > 0) {
                    web.loadUrl(home);
                } else {
                    showSetup(true);
                }
            });
        }).start();
    }

    /** Version du composant Android System WebView (celui qui execute la page). */
    private String webViewVersion() {
        try {
            // getCurrentWebViewPackage exists from API 26. Below that, or if it returns null or
            // throws, the version is read from the user agent.
            PackageInfo pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
            if (pi != null) return pi.versionName;
        } catch (Throwable ignored) { /* fournisseur WebView indisponible */ }
        String ua = web.getSettings().getUserAgentString();
        int i = ua.indexOf("Chrome/");
        // Example: a user agent containing "Chrome/X.Y Mobile Safari" gives "X.Y". Without a
        // "Chrome/" token the result is "?".
        return i < 0 ? "?" : ua.substring(i + 7).split(" ")[0];
    }

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    private String diagQuery() {
        return "wv=" + Uri.encode(webViewVersion()) + "&v=" + Uri.encode(appVersion());
    }

    private void showSetup(boolean err) {
        // Example: with err true this loads setup.html?erreur=1&wv=…&v=…, and with false it loads
        // setup.html?wv=…&v=….
        web.loadUrl(SETUP + "?" + (err ? "erreur=1&" : "") + diagQuery());
    }

    /** Vrai si le WebView affiche l'ecran de configuration. */
    private boolean onSetupPage() {
        // getUrl is null before the first load, which counts as not being on the setup page.
        String u = web.getUrl();
        return u != null && u.startsWith(SETUP);
    }

    // --- Scan du QR code ---------------------------------------------------

    private void startScan() {
        // The request is asynchronous. The answer arrives in onRequestPermissionsResult, which
        // calls startScan again once the permission is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQ);
            return;
        }
        try {
            // Any Throwable while starting the scanner falls back to manual entry.
            launchScanner();
        } catch (Throwable t) {
            // Scanner indisponible : on bascule sur la saisie manuelle.
            Toast.makeText(this, "Impossible d'ouvrir la caméra : saisissez l'adresse affichée sous le QR code.", Toast.LENGTH_LONG).show();
            askAddress();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != CAMERA_REQ) return;
        // An empty results array, as when the request is interrupted, is treated as a refusal.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            Toast.makeText(this, "Sans la caméra, saisissez l'adresse affichée sous le QR code.", Toast.LENGTH_LONG).show();
            askAddress();
        }
    }

    /** Saisie manuelle de l'adresse du PC. */
    private void askAddress() {
        EditText input = new EditText(this);
        // Prefilled with the stored address so it can be edited instead of retyped.
        input.setText(prefs.getString("url", ""));
        new AlertDialog.Builder(this)
                .setTitle("Adresse affichée sous le QR code")
                .setView(input)
                .setPositiveButton("Valider", (d, w) -> useUrl(input.getText().toString()))
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void launchScanner() {
        // The ZXing integrator starts a separate scanning activity, and its answer comes back
        // through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scannez le QR code affiché sur le PC de l'accueil");
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /** Accepte uniquement les adresses avec un hote et les parametres "t" et "tablette". */
    private void useUrl(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (!url.startsWith("http")) url = "http://" + url;
        Uri u = Uri.parse(url);
        // Only the presence of t and tablette is tested, not their values.
        if (u.getHost() != null && u.getQueryParameter("t") != null
                && u.getQueryParameter("tablette") != null) {
            // apply() writes to disk later but updates the in-memory values at once, so start()
            // reads the new address straight away.
            prefs.edit().putString("url", url).apply();
            start();
        } else {
            Toast.makeText(this, "Ce n'est pas le QR code du logiciel ConsenSign.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // A null result means the answer did not come from the scanner, so it goes to the
        // superclass.
        IntentResult r = IntentIntegrator.parseActivityResult(req, res, data);
        if (r != null) {
            // The contents are null when the scan is cancelled. The bars are hidden again after
            // the scanner activity closes.
            if (r.getContents() != null) useUrl(r.getContents());
            hideBars();
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    // --- Geste cache : 5 appuis rapides dans le coin haut-gauche -----------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first finger-down counts. Because this runs before the WebView gets the event,
        // the event still goes on to the page (see the return below).
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // 90 dp converted to pixels; at a density of 2.0 the zone is a 180 px square.
            float zone = 90 * getResources().getDisplayMetrics().density;
            if (ev.getX() < zone && ev.getY() < zone) {
                long now = System.currentTimeMillis();
                // Example: taps at 0, 0.5, 1, 1.5 and 2 s open the menu. A tap 3.5 s after the
                // first one starts a new window with a count of 1.
                if (now - tapStart > 3000) { tapStart = now; taps = 0; }
                if (++taps >= 5) { taps = 0; showAdmin(); }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showAdmin() {
        String[] items = {"Scanner un nouveau QR code", "Saisir l'adresse du PC", "Recharger l'écran",
                "Informations de diagnostic", "Quitter l'application"};
        new AlertDialog.Builder(this)
                .setTitle("Menu de l'accueil")
                .setItems(items, (d, i) -> {
                    // The indexes follow the items array. Index 4, or any other value, closes the
                    // task.
                    if (i == 0) startScan();
                    else if (i == 1) askAddress();
                    else if (i == 2) start();
                    else if (i == 3) {
                        new AlertDialog.Builder(this).setTitle("Diagnostic")
                                .setMessage("Application : " + appVersion()
                                        + "\nNavigateur intégré (WebView) : " + webViewVersion()
                                        + "\nAndroid : " + Build.VERSION.RELEASE
                                        + "\nPC : " + prefs.getString("url", "(non associé)").replaceAll("t=[^&]+", "t=…")
                                        + "\nDernière erreur : " + (lastError.isEmpty() ? "aucune" : lastError))
                                .setPositiveButton("OK", null).show();
                    }
                    else finishAndRemoveTask();
                })
                .setNegativeButton("Fermer", null)
                .show();
    }

    // --- Ecran de la tablette : barres systeme masquees --------------------

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Run on each regained focus, for example after a dialog closes.
        if (focus) hideBars();
    }

    private void hideBars() {
        // API 30 and later use WindowInsetsController; older versions use the deprecated
        // visibility flags, with sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The content is laid out under the area of the hidden bars.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe shows the bars only briefly before they hide again.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    // La touche Retour est desactivee.
    @Override
    public void onBackPressed() {
    }

    /**
     * The WebView is paused and resumed with the activity, and the bars are hidden again on each
     * resume.
     */
    @Override
    protected void onResume() { super.onResume(); web.onResume(); hideBars(); }

    @Override
    protected void onPause() { web.onPause(); super.onPause(); }

    /** API exposee a la page : Android.scan() / save(url) / manual() / retry() / reconnect() / paired(). */
    private class Bridge {
        /**
         * Bridge methods run on a WebView thread, so each action is posted to the main thread.
         * scan, save, retry and manual act only from the setup page.
         */
        @JavascriptInterface
        public void scan() {
            handler.post(() -> { if (onSetupPage()) startScan(); });
        }

        @JavascriptInterface
        public void save(String url) {
            handler.post(() -> { if (onSetupPage()) useUrl(url); });
        }

        @JavascriptInterface
        public void retry() {
            handler.post(() -> { if (onSetupPage()) start(); });
        }

        @JavascriptInterface
        public void manual() {
            handler.post(() -> { if (onSetupPage()) askAddress(); });
        }

        @JavascriptInterface
        public void reconnect() {
            // The one action allowed only from the PC's page: it runs the probe and load again.
            handler.post(() -> { if (!onSetupPage()) start(); });
        }

        @JavascriptInterface
        public boolean paired() {
            // Answered at once from the preferences, without going through the main thread, so the
            // page gets the value directly.
            return !prefs.getString("url", "").isEmpty();
        }
    }
}
