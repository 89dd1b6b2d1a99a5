/*
 * Runs a game's web page full screen in landscape, picking the game by id from the catalog bundled
 * in the app's assets and letting main-frame navigation reach only https hosts taken from that
 * catalog entry. onCreate looks up the entry, builds the host allow list, sets up the WebView
 * through configure, and stacks the key pad, control bar and hint over it in one FrameLayout
 * before loading the start URL. WebView callbacks send load errors and renderer crashes to
 * showFailure, whose retry button can build a new WebView. The pad sends keys through sendKey as
 * synthetic KeyEvents. Because web becomes null after a renderer crash or onDestroy, most paths
 * check it before use.
 */
package com.draralor.games;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a game's own website inside the app.
 *
 * The WebView only loads https URLs whose host is on the game's allow list;
 * other main-frame navigations are refused, or handed to the system browser
 * when the user tapped a link. On top of the page sit a small control bar
 * (pad toggle, reload, open in Chrome, leave), a hint line, an optional
 * on-screen key pad for keyboard games, and a failure screen for when the
 * site cannot be loaded.
 */
public class WebGameActivity extends Activity {

    /**
     * Intent extra that carries the game id; onCreate passes it to bundledEntry.
     */
    static final String EXTRA_GAME = "game";

    /**
     * Catalog entry for the running game, set once in onCreate and read by the bar, the failure
     * card and the pad preference.
     */
    JSONObject game;
    /**
     * Root container whose child order sets the stacking: WebView at index 0, then pad, bar, hint,
     * and any failure card last.
     */
    FrameLayout frame;
    /**
     * Null after the renderer process dies (until retry) and after onDestroy.
     */
    WebView web;
    /**
     * Non-null while the page shows a custom fullscreen view; back then leaves fullscreen before
     * it offers to quit.
     */
    View fullscreen;
    WebChromeClient.CustomViewCallback fullscreenCallback;
    LinearLayout bar;
    TextView hint;
    /**
     * Set while a failure card is showing so that later errors add no second card; the retry
     * button clears it.
     */
    boolean failed;

    /** Hosts the WebView may load: the catalog's list plus the hosts of the
     *  game's links, without a leading "www.". */
    final Set<String> hosts = new HashSet<>();

    /**
     * Posts the hint timeouts under the "hint" token; onDestroy removes all of its pending work.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * On-screen key pad; its visibility is saved per game in the "web-pad" preferences.
     */
    PadView pad;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Also null when the extra is absent, because no catalog id equals null.
        game = bundledEntry(this, getIntent().getStringExtra(EXTRA_GAME));
        if (game == null) {
            Toast.makeText(this, "That game is not in this version of the app.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The mobile link wins when it is non-empty; otherwise the desktop link is used. The retry
        // button repeats the same choice.
        String url = game.optString("mobileLink", "").isEmpty() ? game.optString("link") : game.optString("mobileLink");

        JSONArray declared = game.optJSONArray("hosts");
        if (declared != null) {
            for (int i = 0; i < declared.length(); i++) {
                hosts.add(declared.optString(i).toLowerCase(Locale.ROOT).replaceFirst("^www\\.", ""));
            }
        }
        // The hosts of both start links are added too, so an https start URL always passes
        // allowed().
        for (String u : new String[]{game.optString("link"), game.optString("mobileLink", "")}) {
            if (!u.isEmpty()) hosts.add(hostOf(u).replaceFirst("^www\\.", ""));
        }
        // hostOf yields "" for a URL it cannot parse. An empty entry would match any https URL
        // without a host, because allowed() maps a null host to "".
        hosts.remove("");

        // Keeps the screen awake during play, since touches on the page may be rare.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the content extend into the display cutout area on Android P and later.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF000000);

        // The first child of the frame, so every overlay added later draws above the page.
        web = new WebView(this);
        configure(web);
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The pad shows for games marked "pad", or when the player turned it
        // on for this game before.
        pad = new PadView(this, game.optJSONArray("pad"), this::sendKey);
        frame.addView(pad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The catalog's "mobile" value of "pad" forces the pad on; otherwise the per-game
        // preference written by togglePad decides.
        boolean showPad = "pad".equals(game.optString("mobile"))
                || getSharedPreferences("web-pad", MODE_PRIVATE).getBoolean(game.optString("id"), false);
        pad.setVisibility(showPad ? View.VISIBLE : View.GONE);

        buildBar();

        setContentView(frame);
        // Hides the system bars before the first load; they are hidden again on focus, resume and
        // fullscreen changes.
        immersive();
        web.loadUrl(url);

        // The hint text depends on how the catalog says the game is played on mobile.
        String mobile = game.optString("mobile");
        String tip;
        if ("keyboard-mouse".equals(mobile)) {
            tip = "Built for keyboard & mouse — pair Bluetooth ones, or try the pad 🎮";
        } else if ("pad".equals(mobile)) {
            tip = "Keyboard game: the on-screen pad sends its keys. 🎮 hides it";
        } else {
            tip = "Tap ✕ or press back to leave";
        }
        // Shows the tip for 4.5 seconds. A later flashHint, such as the pad toggle, cuts this
        // timeout short.
        flashHint(tip, 4500);
    }

    /** WebView settings and clients for a game page: JavaScript and storage
     *  on; file access, pop-ups and permission requests off. */
    @SuppressLint("SetJavaScriptEnabled")
    void configure(WebView w) {
        // Called from onCreate and from the retry button, so a rebuilt WebView gets the same
        // settings and clients.
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // An https page may not load http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(true);          // new windows are then refused in onCreateWindow
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Together with the wide viewport, pages without a viewport tag are scaled to fit the
        // screen width.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        // Strip the WebView markers from the user agent so pages see a regular browser.
        String ua = s.getUserAgentString().replace("; wv)", ")").replaceAll(" Version/[0-9.]+", "");
        s.setUserAgentString(ua);

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies must be enabled for each WebView, so configure enables them for
        // every new instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);

        w.setOverScrollMode(View.OVER_SCROLL_NEVER);
        w.setFocusable(true);
        w.setFocusableInTouchMode(true);

        w.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL, and returning true cancels it.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Only main-frame navigations are filtered; subframe loads go ahead whatever their
                // host.
                if (!r.isForMainFrame()) return false;
                if (allowed(u)) return false;
                // Not a permitted host. If the user tapped, it is a link they
                // meant; else it is something the page did uninvited.
                if ("https".equals(u.getScheme()) && r.hasGesture()) openExternal(u.toString());
                return true;
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                h.cancel(); // an invalid certificate is never waved through
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Errors on subresources are ignored; only a failed main page shows the card.
                if (r.isForMainFrame()) showFailure("The game's site could not be reached. Check your connection and try again.");
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
                // Only 5xx responses count as failures. A 404 page, for example, stays on screen
                // as the site rendered it.
                if (r.isForMainFrame() && resp.getStatusCode() >= 500) {
                    showFailure("The game's site is having trouble (" + resp.getStatusCode() + "). Try again in a moment.");
                }
            }
            // Returning true tells the system the crash was handled, so the app keeps running
            // without this WebView.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Drop the dead WebView and show the failure screen instead of crashing.
                frame.removeView(v);
                v.destroy();
                // Clears the field only when the dead view is the current one; after a retry, web
                // may point to a newer WebView.
                if (v == web) web = null;
                showFailure("Android stopped this game — it may need more memory or graphics than this phone has.");
                return true;
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // While a fullscreen view is showing, a second request is refused at once by
                // reporting it hidden.
                if (fullscreen != null) { cb.onCustomViewHidden(); return; }
                fullscreen = view;
                fullscreenCallback = cb;
                // Inserted at index 1, above the page but below the pad and bar, so those controls
                // stay usable in fullscreen.
                frame.addView(view, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                immersive();
            }
            @Override public void onHideCustomView() { leaveFullscreen(); }
            @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message m) {
                return false; // no pop-ups
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                request.deny(); // no camera, microphone or other device access
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                // Denies the location request and asks the WebView not to remember the choice.
                cb.invoke(origin, false, false);
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier chooser callback that is still open is answered with null before it
                // is replaced.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = cb;
                try {
                    // Request code 77 is matched in onActivityResult.
                    startActivityForResult(p.createIntent(), 77);
                } catch (Exception e) {
                    pendingFiles = null;
                    cb.onReceiveValue(null);
                    Toast.makeText(WebGameActivity.this, "No file picker on this phone.", Toast.LENGTH_LONG).show();
                }
                // Returning true means this activity now owns the callback and must answer it.
                return true;
            }
        });

        // Downloads go to the system browser, https only.
        w.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Non-https downloads are ignored.
            if (url.startsWith("https:")) openExternal(url);
        });
    }

    /**
     * Callback from the open file chooser; it waits for onActivityResult, and at most one is held
     * at a time.
     */
    ValueCallback<Uri[]> pendingFiles;

    /** The control bar and hint line, laid over the page in the activity's
     *  own frame. */
    void buildBar() {
        // Built after the pad is added, so the bar and hint draw and receive touches above the
        // pad.
        bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        bar.addView(barButton("🎮", v -> togglePad()));
        // Does nothing while no WebView exists.
        bar.addView(barButton("↻", v -> { if (web != null) web.reload(); }));
        bar.addView(barButton("↗", v -> {
            // Continue the current page (or the game's link) in a Chrome tab.
            openGameTab(this, web != null && web.getUrl() != null && web.getUrl().startsWith("https:")
                    ? web.getUrl() : game.optString("link"));
            finish();
        }));
        bar.addView(barButton("✕", v -> confirmLeave()));

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        int m = dp(6);
        // The right margin is 8dp larger than the others, moving the bar further from the edge.
        p.setMargins(m, m, m + dp(8), m);
        // Kept partly transparent so the bar hides less of the game.
        bar.setAlpha(0.55f);
        frame.addView(bar, p);

        hint = new TextView(this);
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(13);
        hint.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawableCompat.round(hint, 0xCC000000, dp(18));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hp.topMargin = dp(10);
        // Hidden until flashHint shows it.
        hint.setVisibility(View.GONE);
        frame.addView(hint, hp);
    }

    /**
     * Makes a 40dp square round button; successive buttons sit 6dp apart.
     */
    TextView barButton(String label, View.OnClickListener go) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextSize(17);
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        GradientDrawableCompat.round(b, 0x99000000, dp(20));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.leftMargin = dp(6);
        b.setLayoutParams(lp);
        b.setOnClickListener(go);
        return b;
    }

    void togglePad() {
        // The new state is the opposite of the current visibility.
        boolean on = pad.getVisibility() != View.VISIBLE;
        // Releases held keys before the switch, so hiding the pad never leaves a key down in the
        // page.
        pad.releaseAll();
        pad.setVisibility(on ? View.VISIBLE : View.GONE);
        // Saved under the game's id and read back in onCreate the next time this game opens.
        getSharedPreferences("web-pad", MODE_PRIVATE)
                .edit().putBoolean(game.optString("id"), on).apply();
        flashHint(on ? "Pad on — its buttons press the keys written on them" : "Pad off", 2000);
    }

    /**
     * Each call replaces the pending hide. For example, a 4500 ms tip followed 1 s later by a 2000
     * ms hint disappears at 3 s.
     */
    void flashHint(String text, long ms) {
        hint.setText(text);
        hint.setVisibility(View.VISIBLE);
        main.removeCallbacksAndMessages("hint");
        // Posting with the "hint" token lets the next call, and onDestroy, remove this hide before
        // it runs.
        main.postAtTime(() -> hint.setVisibility(View.GONE), "hint", SystemClock.uptimeMillis() + ms);
    }

    /** Delivers a pad key to the page as a key event dispatched to the WebView. */
    void sendKey(int code, boolean down) {
        // Keys pressed while there is no WebView are dropped.
        if (web == null) return;
        long t = SystemClock.uptimeMillis();
        // Focus is needed for the WebView to pass the event to the page's key handlers.
        if (!web.hasFocus()) web.requestFocus();
        // The down time and event time are both now, with repeat count 0, no meta state, the
        // virtual keyboard device and no scan code.
        web.dispatchKeyEvent(new KeyEvent(t, t,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    void confirmLeave() {
        // The negative button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Leave " + game.optString("title") + "?")
                .setMessage("Anything the game has not saved will be lost.")
                .setPositiveButton("Leave", (d, w) -> finish())
                .setNegativeButton("Keep playing", null)
                .show();
    }

    /** Covers the game with one error card offering to retry, to continue in
     *  Chrome, or to go back. Shown at most once until retried. */
    void showFailure(String detail) {
        // Builds the card on the UI thread, whichever thread the call comes from.
        runOnUiThread(() -> {
            // Nothing is shown while a card is already up or the activity is closing.
            if (failed || isFinishing()) return;
            failed = true;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(30), dp(30), dp(30), dp(30));
            card.setBackgroundColor(0xF00B1020);
            // Clickable so that taps on the card do not reach the page or pad underneath.
            card.setClickable(true);

            TextView title = new TextView(this);
            title.setText(game.optString("title"));
            title.setTextColor(0xFFF6F8FF);
            title.setTextSize(22);
            card.addView(title);

            TextView msg = new TextView(this);
            msg.setText(detail);
            msg.setTextColor(0xFFB8C9DF);
            msg.setPadding(0, dp(12), 0, dp(16));
            card.addView(msg);

            Button retry = new Button(this);
            retry.setText("Try again");
            retry.setOnClickListener(v -> {
                frame.removeView(card);
                failed = false;
                // After a renderer crash, a new WebView goes in at index 0 so it stays beneath the
                // pad and bar.
                if (web == null) { web = new WebView(this); configure(web); frame.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); }
                // Reloads the start URL, not the page that failed.
                web.loadUrl(game.optString("mobileLink", "").isEmpty() ? game.optString("link") : game.optString("mobileLink"));
            });
            card.addView(retry);

            Button chrome = new Button(this);
            chrome.setText("Play in Chrome");
            chrome.setOnClickListener(v -> { openGameTab(this, game.optString("link")); finish(); });
            card.addView(chrome);

            Button back = new Button(this);
            back.setText("Back to games");
            back.setOnClickListener(v -> finish());
            card.addView(back);

            // Added last, so the card covers everything, bar included.
            frame.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        });
    }

    void openExternal(String url) {
        // Any browser can handle the URL; if none exists, a toast explains.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, "Install or enable a web browser first.", Toast.LENGTH_LONG).show(); }
    }

    void leaveFullscreen() {
        // Safe to call when fullscreen is not active.
        if (fullscreen == null) return;
        frame.removeView(fullscreen);
        // The field is cleared before the callback runs, so a nested call back into this method
        // returns at the first check.
        fullscreen = null;
        if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
        immersive();
    }

    void immersive() {
        // Sticky immersive mode hides the status and navigation bars and lets a swipe show them
        // briefly. Callers reapply it because the system can clear these flags.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(6) gives 16.5, which rounds to 17.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Finds a game in the catalog bundled with the app's assets. Returns null
     * when it is missing, has no link, or the catalog cannot be read.
     */
    static JSONObject bundledEntry(Context c, String id) {
        try {
            // Any read or parse exception ends the search, and the method returns null.
            JSONObject catalog = new JSONObject(GameStore.read(c.getAssets().open("catalog.json")));
            JSONArray games = catalog.getJSONArray("games");
            for (int i = 0; i < games.length(); i++) {
                JSONObject g = games.getJSONObject(i);
                // The first entry with a matching id and a non-empty link is returned.
                if (g.optString("id").equals(id) && !g.optString("link").isEmpty()) return g;
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Opens the URL in a Custom Tab with a dark toolbar, no sharing and a
     * hiding URL bar, in Chrome when it is installed.
     */
    static void openGameTab(Context c, String url) {
        Intent tab = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle b = new Bundle();
        // A session extra with a null binder marks this view intent as a Custom Tabs request
        // without a session.
        b.putBinder("android.support.customtabs.extra.SESSION", null);
        tab.putExtras(b);
        tab.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF000000);
        tab.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
        tab.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
        tab.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2); // no share
        tab.putExtra("androidx.browser.customtabs.extra.COLOR_SCHEME", 2); // dark
        try {
            // getPackageInfo throws when Chrome is absent, and the intent then stays open to any
            // handler.
            c.getPackageManager().getPackageInfo("com.android.chrome", 0);
            tab.setPackage("com.android.chrome"); // prefer Chrome when installed
        } catch (Exception ignored) { }
        try { c.startActivity(tab); }
        catch (Exception e) { Toast.makeText(c, "Install or enable Chrome to play this one.", Toast.LENGTH_LONG).show(); }
    }

    static String hostOf(String url) {
        try { String h = Uri.parse(url).getHost(); return h == null ? "" : h.toLowerCase(Locale.ROOT); }
        catch (Exception e) { return ""; }
    }

    /**
     * True for https URLs whose host is an allowed host or one of its
     * subdomains.
     */
    boolean allowed(Uri u) {
        // Null URIs and every scheme other than https are rejected.
        if (u == null || !"https".equals(u.getScheme())) return false;
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        for (String allow : hosts) {
            // With "example.com" allowed, "example.com" and "a.example.com" pass, but
            // "badexample.com" fails because the match needs the dot.
            if (host.equals(allow) || host.endsWith("." + allow)) return true;
        }
        return false;
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // parseResult gives null when the user cancels, which still answers the page's chooser;
        // the callback is then dropped.
        if (code == 77 && pendingFiles != null) {
            pendingFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            pendingFiles = null;
        }
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Focus comes back after dialogs and other windows, which may have shown the system bars.
        if (has) immersive();
    }

    @Override public void onBackPressed() {
        // Back first leaves video fullscreen; only otherwise does it ask to quit.
        if (fullscreen != null) { leaveFullscreen(); return; }
        // Ask before leaving the game.
        confirmLeave();
    }

    @Override protected void onPause() {
        // Held keys are released before pausing, so the page does not keep a key down while the
        // app is in the background.
        if (pad != null) pad.releaseAll();
        if (web != null) web.onPause();
        // Writes cookies to storage so the game's login or progress survives if the process is
        // killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        immersive();
    }

    @Override protected void onDestroy() {
        // Removes pending hint hides so none run after the views are gone.
        main.removeCallbacksAndMessages(null);
        if (web != null) {
            web.stopLoading();
            web.loadUrl("about:blank"); // release video/audio before the view dies
            // Detached before destroy, matching the crash path.
            frame.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * On-screen controls for games built for a keyboard: a D-pad sending the
     * arrow keys and a few buttons sending the keys named in the catalog.
     * Several fingers can hold keys at once.
     */
    static final class PadView extends View {

        /**
         * Receives each key change as a key code plus down or up; the activity passes sendKey.
         */
        interface Sink { void key(int keyCode, boolean down); }

        /**
         * One pressable key. fingers holds the ids of the pointers pressing it, and down stays
         * true while at least one remains; box is set in onSizeChanged.
         */
        static final class Key {
            RectF box = new RectF();
            final int code;
            final String label;
            final Set<Integer> fingers = new HashSet<>();
            boolean down;
            Key(int code, String label) { this.code = code; this.label = label; }
        }

        /**
         * The arrow keys are hit-tested by angle through directions(), not by their boxes, and
         * they are not in buttons.
         */
        final Key up, down, left, right;
        final List<Key> buttons = new ArrayList<>();
        final RectF dpad = new RectF();

        /**
         * Pointer id to the button it presses. The value can be null after the finger slides off
         * all buttons, which keeps the pointer tracked so it can slide onto another button.
         */
        final Map<Integer, Key> owner = new HashMap<>();
        /**
         * Pointer id to the set of arrow keys that pointer is holding right now.
         */
        final Map<Integer, Set<Key>> dirOwner = new HashMap<>();

        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Sink sink;
        final float dp;

        PadView(Context c, JSONArray spec, Sink sink) {
            super(c);
            this.sink = sink;
            // Screen density, used to size everything in onSizeChanged and drawKey.
            this.dp = c.getResources().getDisplayMetrics().density;
            // Default buttons when the catalog gives none.
            if (spec == null || spec.length() == 0) {
                // Used when the catalog gives no buttons; a parse failure leaves the pad with
                // arrows only.
                try { spec = new JSONArray("[{\"key\":\"KeyZ\",\"label\":\"Z\"},{\"key\":\"KeyX\",\"label\":\"X\"},{\"key\":\"Space\",\"label\":\"SPACE\"},{\"key\":\"Enter\",\"label\":\"ENTER\"},{\"key\":\"Escape\",\"label\":\"ESC\"},{\"key\":\"ShiftLeft\",\"label\":\"SHIFT\"}]"); }
                catch (JSONException e) { spec = new JSONArray(); }
            }
            for (int i = 0; i < spec.length(); i++) {
                JSONObject b = spec.optJSONObject(i);
                if (b == null) continue;
                // Entries whose key name keyCode does not know are skipped without a button.
                int code = keyCode(b.optString("key"));
                if (code != KeyEvent.KEYCODE_UNKNOWN) {
                    // The label falls back to the key name when the entry has none.
                    buttons.add(new Key(code, b.optString("label", b.optString("key"))));
                }
            }

            up = new Key(KeyEvent.KEYCODE_DPAD_UP, "▲");
            down = new Key(KeyEvent.KEYCODE_DPAD_DOWN, "▼");
            left = new Key(KeyEvent.KEYCODE_DPAD_LEFT, "◀");
            right = new Key(KeyEvent.KEYCODE_DPAD_RIGHT, "▶");

            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(2 * dp);
            stroke.setColor(0x99FFFFFF);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
        }

        /** Maps a DOM key code name to an Android key code; 0 for names it
         *  does not know. */
        static int keyCode(String name) {
            // Relies on the Android letter and digit codes being consecutive, so "KeyD" maps to
            // KEYCODE_A + 3, which is KEYCODE_D.
            if (name.matches("Key[A-Z]")) return KeyEvent.KEYCODE_A + (name.charAt(3) - 'A');
            if (name.matches("Digit[0-9]")) return KeyEvent.KEYCODE_0 + (name.charAt(5) - '0');
            switch (name) {
                case "ArrowUp": return KeyEvent.KEYCODE_DPAD_UP;
                case "ArrowDown": return KeyEvent.KEYCODE_DPAD_DOWN;
                case "ArrowLeft": return KeyEvent.KEYCODE_DPAD_LEFT;
                case "ArrowRight": return KeyEvent.KEYCODE_DPAD_RIGHT;
                case "Space": return KeyEvent.KEYCODE_SPACE;
                case "Enter": return KeyEvent.KEYCODE_ENTER;
                case "Escape": return KeyEvent.KEYCODE_ESCAPE;
                case "ShiftLeft": return KeyEvent.KEYCODE_SHIFT_LEFT;
                case "ShiftRight": return KeyEvent.KEYCODE_SHIFT_RIGHT;
                case "ControlLeft": return KeyEvent.KEYCODE_CTRL_LEFT;
                case "ControlRight": return KeyEvent.KEYCODE_CTRL_RIGHT;
                case "AltLeft": return KeyEvent.KEYCODE_ALT_LEFT;
                case "Tab": return KeyEvent.KEYCODE_TAB;
                case "Backspace": return KeyEvent.KEYCODE_DEL;
                default: return KeyEvent.KEYCODE_UNKNOWN;
            }
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            // d is the D-pad radius. For example, with h = 1080 and density 3, it is min(259.2,
            // 285) = 259.2, and the 26dp margin is 78 px.
            float d = Math.min(h * 0.24f, 95 * dp);
            float pad = 26 * dp;
            // The D-pad square sits in the bottom-left corner. In the example it spans x 78 to
            // 596.4 and y 483.6 to 1002.
            dpad.set(pad, h - pad - d * 2, pad + d * 2, h - pad);
            // Each arrow box is a third of the diameter wide (172.8 px in the example) and sits
            // against one edge of the square.
            float u = d * 2 / 3f;
            up.box.set(dpad.centerX() - u / 2, dpad.top, dpad.centerX() + u / 2, dpad.top + u);
            down.box.set(dpad.centerX() - u / 2, dpad.bottom - u, dpad.centerX() + u / 2, dpad.bottom);
            left.box.set(dpad.left, dpad.centerY() - u / 2, dpad.left + u, dpad.centerY() + u / 2);
            right.box.set(dpad.right - u, dpad.centerY() - u / 2, dpad.right, dpad.centerY() + u / 2);

            int n = buttons.size();
            float sz = Math.min(64 * dp, h * 0.16f), gap = 12 * dp;
            // Columns: 6 buttons give 3, 4 give 2, and 1 or 2 give 1, so two buttons stack
            // vertically.
            int cols = Math.min(3, Math.max(1, (n + 1) / 2));
            for (int i = 0; i < n; i++) {
                int col = i % cols, row = i / cols;
                // Button 0 sits in the bottom-right corner; later ones fill leftward along a row,
                // then the next row up.
                float cx = w - pad - col * (sz + gap);
                float cy = h - pad - row * (sz + gap);
                buttons.get(i).box.set(cx - sz, cy - sz, cx, cy);
            }
            // The label size scales with the button size but never drops below 11dp.
            text.setTextSize(Math.max(11 * dp, sz * 0.26f));
        }

        @Override protected void onDraw(Canvas c) {
            fill.setColor(0x33000000);
            c.drawCircle(dpad.centerX(), dpad.centerY(), dpad.width() / 2, fill);
            c.drawCircle(dpad.centerX(), dpad.centerY(), dpad.width() / 2, stroke);
            // Arrow keys draw as rounded rectangles and buttons as outlined ovals.
            for (Key k : new Key[]{up, down, left, right}) drawKey(c, k, false);
            for (Key k : buttons) drawKey(c, k, true);
        }

        void drawKey(Canvas c, Key k, boolean round) {
            fill.setColor(k.down ? 0xCCFFCC33 : 0x66000000);
            if (round) {
                c.drawOval(k.box, fill);
                c.drawOval(k.box, stroke);
            } else {
                c.drawRoundRect(k.box, 8 * dp, 8 * dp, fill);
            }
            text.setColor(k.down ? 0xFF111111 : 0xFFFFFFFF);
            float ts = text.getTextSize();
            // Labels longer than three characters, such as "SPACE", shrink to 72%; the size is
            // restored afterwards so it does not compound from one key to the next.
            if (k.label.length() > 3) text.setTextSize(ts * 0.72f);
            c.drawText(k.label, k.box.centerX(),
                    k.box.centerY() - (text.descent() + text.ascent()) / 2, text);
            text.setTextSize(ts);
        }

        /** Which directions a point on the pad points to. Diagonals engage
         *  both keys. */
        Set<Key> directions(float x, float y) {
            Set<Key> s = new HashSet<>();
            float dx = x - dpad.centerX(), dy = y - dpad.centerY();
            float r = dpad.width() / 2;
            float outer = r * 1.6f, inner = r * 0.18f;
            // Touches count up to 1.6 times the pad radius, beyond the drawn circle; the central
            // 18% is a dead zone.
            if (dx * dx + dy * dy > outer * outer) return s;   // well off the pad
            if (dx * dx + dy * dy < inner * inner) return s;   // dead centre
            // dy is negated because screen y grows downward, so 0° points right and 90° points up.
            double deg = Math.toDegrees(Math.atan2(-dy, dx));
            if (deg < 0) deg += 360;
            // Each direction covers 135°, overlapping its neighbours by 45°. At 45° both right and
            // up press, at 10° only right, and at 100° only up.
            if (deg < 67.5 || deg >= 292.5) s.add(right);
            if (deg >= 22.5 && deg < 157.5) s.add(up);
            if (deg >= 112.5 && deg < 247.5) s.add(left);
            if (deg >= 202.5 && deg < 337.5) s.add(down);
            return s;
        }

        Key buttonAt(float x, float y) {
            for (Key k : buttons) {
                // The hit area is 6dp larger than the drawn oval on each side; the first match in
                // list order wins.
                RectF hit = new RectF(k.box);
                hit.inset(-6 * dp, -6 * dp);
                if (hit.contains(x, y)) return k;
            }
            return null;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            boolean claimed = false;
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                int idx = e.getActionIndex();
                int p = e.getPointerId(idx);
                float x = e.getX(idx), y = e.getY(idx);
                Key b = buttonAt(x, y);
                if (b != null) {
                    owner.put(p, b);
                    press(b, p);
                    claimed = true;
                } else {
                    Set<Key> dirs = directions(x, y);
                    if (!dirs.isEmpty()) {
                        dirOwner.put(p, new HashSet<>());
                        steer(p, dirs);
                        claimed = true;
                    } else {
                        // A touch that misses every control is claimed only for a non-first
                        // pointer. A first finger on empty space is refused, so the gesture goes
                        // to the page.
                        claimed = p != 0;
                    }
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int p = e.getPointerId(i);
                    // A direction pointer keeps steering after it leaves the pad: beyond the outer
                    // radius all its arrows lift, and they press again when it returns.
                    if (dirOwner.containsKey(p)) {
                        steer(p, directions(e.getX(i), e.getY(i)));
                        claimed = true;
                    } else if (owner.containsKey(p)) {
                        // A button you slide off lifts.
                        Key now = buttonAt(e.getX(i), e.getY(i));
                        Key was = owner.get(p);
                        // Sliding from one button to another lifts the first and presses the
                        // second.
                        if (now != was) {
                            if (was != null) lift(was, p);
                            owner.put(p, now);
                            if (now != null) press(now, p);
                        }
                        claimed = true;
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                List<Integer> gone = new ArrayList<>();
                if (action == MotionEvent.ACTION_CANCEL) {
                    // A cancel releases every tracked pointer, not just the one in the event.
                    gone.addAll(owner.keySet());
                    gone.addAll(dirOwner.keySet());
                } else {
                    gone.add(e.getPointerId(e.getActionIndex()));
                }
                for (int p : gone) {
                    Key b = owner.remove(p);
                    if (b != null) lift(b, p);
                    // Steering to an empty set lifts this pointer's arrows before its entry is
                    // removed.
                    if (dirOwner.containsKey(p)) steer(p, Collections.emptySet());
                    dirOwner.remove(p);
                }
                claimed = !owner.isEmpty() || !dirOwner.isEmpty() || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
            }
            // Keep the gesture while any finger holds a control; other
            // touches fall through to the page.
            return claimed || !owner.isEmpty() || !dirOwner.isEmpty()
                    || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
        }

        /**
         * Lifts the keys this pointer holds that are not in target, then presses the new ones. It
         * iterates over a copy because the held set changes inside the loop.
         */
        void steer(int pointer, Set<Key> target) {
            Set<Key> now = dirOwner.get(pointer);
            if (now == null) return;
            for (Key k : new ArrayList<>(now)) {
                if (!target.contains(k)) {
                    now.remove(k);
                    lift(k, pointer);
                }
            }
            for (Key k : target) {
                if (now.add(k)) press(k, pointer);
            }
        }

        void press(Key key, int pointer) {
            // Only the first finger on a key sends key-down; a second finger on the same key is
            // counted but sends nothing.
            boolean wasUp = key.fingers.isEmpty();
            key.fingers.add(pointer);
            if (wasUp) {
                key.down = true;
                sink.key(key.code, true);
                invalidate();
            }
        }

        void lift(Key key, int pointer) {
            key.fingers.remove(pointer);
            // Key-up is sent only when the last finger leaves the key.
            if (key.fingers.isEmpty() && key.down) {
                key.down = false;
                sink.key(key.code, false);
                invalidate();
            }
        }

        /** Releases every held key, e.g. when the pad is hidden or the
         *  activity pauses. */
        void releaseAll() {
            // Clears the finger sets even for keys not marked down, so stale pointer ids cannot
            // hold a key later.
            for (Key k : new Key[]{up, down, left, right}) {
                if (!k.fingers.isEmpty() || k.down) {
                    k.fingers.clear();
                    if (k.down) { k.down = false; sink.key(k.code, false); }
                }
            }
            for (Key k : buttons) {
                k.fingers.clear();
                if (k.down) { k.down = false; sink.key(k.code, false); }
            }
            // Clearing both maps makes the moves that follow ignore fingers that were holding
            // controls.
            owner.clear();
            dirOwner.clear();
            invalidate();
        }
    }

    /** A rounded solid background for a view. */
    static final class GradientDrawableCompat {
        /**
         * Replaces the view's background with a solid colour and rounded corners.
         */
        static void round(View v, int color, float radius) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(color);
            g.setCornerRadius(radius);
            v.setBackground(g);
        }
    }
}
