package com.draralor.games;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static GameStore store;
    WebView web;
    // System the next file picked for import is meant for.
    String importSystem = "nes";

    // Default Cricket 07 content mod.
    static final String CRICKET_MOD = "modern-2026";

    static final String PLAY_ONLINE = "https://games.shelf.example/cricket07/play/?online";

    // Extra https hosts that openLink may hand to the browser.
    private static final Set<String> PORT_HOSTS = new HashSet<>(
            Arrays.asList("quenq.com", "iii.quenq.com",
                    "gta.rabisco.net", "ports-mirror.example", "pixr.dev"));

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            // store is static and outlives any single activity, so it is built once per process
            // and reused when the activity is recreated.
            if (store == null) store = new GameStore(this);
        } catch (Exception err) {
            // A shelf that can't be set up gets a dialog instead of a launch crash.
            new AlertDialog.Builder(this).setMessage("Could not load the game shelf: " + err.getMessage())
                .setPositiveButton("Close", (d, w) -> finish()).show();
            return;
        }
        web = new WebView(this);
        // Match the background to the system dark mode so the page doesn't flash the wrong colour while loading.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Both colours are opaque ARGB values: black in dark mode, a light grey otherwise.
        web.setBackgroundColor(dark ? 0xFF000000 : 0xFFF2F2F7);
        settings(web);
        // Bridge methods are called on the WebView's own JavaScript thread, not the UI thread.
        // That is why the methods that touch views or start activities wrap their work in
        // runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "NativeHub");
        web.setWebViewClient(new HubWebClient(this, store, false));
        setContentView(web);

        // The store may call this from any thread. evaluateJavascript must run on the UI thread,
        // and web is null once onDestroy has run. The name is quoted into a JS string literal, and
        // detail's JSON text is pasted in as an object literal.
        store.listener = (name, detail) -> runOnUiThread(() -> {
            if (web == null) return;
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                    + JSONObject.quote(name) + ",{detail:" + detail.toString() + "}));", null);
        });

        web.loadUrl("https://appassets.androidplatform.net/index.html");
    }

    // Shared WebView configuration.
    static void settings(WebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // No file: or content: access; the pages are served from app assets.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // https pages may never load http sub-resources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(true);
        // Scripts can still open windows, but only from a user gesture.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSafeBrowsingEnabled(true);
        w.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // This setting is static and applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false);
    }

    // Opens a URL in the browser, styled as a Custom Tab where supported.
     void openExternal(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Bundle extras = new Bundle();
            // An intent that carries the session extra, even a null binder, is how a browser that
            // supports Custom Tabs knows to show one. Browsers without that support simply open
            // the URL.
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            i.putExtras(extras);
            i.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF05050A);
            startActivity(i);
        } catch (Exception err) {
            // Any failure to start the intent lands here, including no app that can handle the
            // URL.
            Toast.makeText(this, "Install or enable a web browser first.", Toast.LENGTH_LONG).show();
        }
    }

    // Games played on the website rather than in the app.
     boolean isOnline(String id) {
        // If the lookup throws, the game counts as not online, and the same goes for the other
        // checks below.
        try { JSONObject g = store.game(id); return g != null && g.optBoolean("online"); }
        catch (Exception err) { return false; }
    }

    // Games delivered as their own APK.
     boolean separateApp(String id) {
        try { JSONObject g = store.game(id); return g != null && !g.optString("apk", "").isEmpty(); }
        catch (Exception err) { return false; }
    }

    // Cricket 07 entries, which have their own download and remove paths.
     boolean isCricket(String id) {
        try { JSONObject g = store.game(id); return g != null && "cricket".equals(g.optString("system")); }
        catch (Exception err) { return false; }
    }
    // The content mod behind a Cricket 07 shelf entry, or the default one.
     String cricketMod(String id) {
        // The default mod is used both for an unknown id and for an entry without a "mod" key.
        try { JSONObject g = store.game(id); return g == null ? CRICKET_MOD : g.optString("mod", CRICKET_MOD); }
        catch (Exception err) { return CRICKET_MOD; }
    }

     /**
      * This overload starts the default mod.
      */
     JSONObject startCricket(boolean downloadBase) {
        return startCricket(downloadBase, CRICKET_MOD);
    }

    // Without downloadBase this only fetches the Cricket 07 bundle. Otherwise it fetches it, applies the
    // chosen mod and starts the native engine, falling back to the browser player when the engine is
    // missing, failed to start last time, or can't be started.
     JSONObject startCricket(boolean downloadBase, String mod) {
        // This path fetches the bundle only, with no callback, so nothing is launched when it
        // lands.
        if (!downloadBase) return store.downloadCricket(null);
        boolean engine = new File(getApplicationInfo().nativeLibraryDir, "libcricket.so").isFile();
        // The engine library is missing from the APK, so the browser player opens on the UI
        // thread. The caller gets {"player":true} straight away instead of a download result.
        if (!engine) { runOnUiThread(() -> { CricketActivity.noteEngine(MainActivity.this, "browser"); openCricketPlayer(mod); }); return GameStore.json("player", true); }
        // The stale-flag cleanup has to run before the flag file is captured and checked below.
        // Otherwise a flag left by an older start would send this play to the browser player.
        CricketActivity.clearStaleAttempt(MainActivity.this);
        File attempt = CricketActivity.attemptFlag(MainActivity.this);
        // The callback runs only after the bundle is ready. Applying the mod happens on its own
        // thread, and everything that touches views or starts activities hops back to the UI
        // thread. If the mod fails, nothing is started.
        return store.downloadCricket(() -> new Thread(() -> {
            try {
                // A missing pack is fetched in the download slot, outside the store lock that applying holds.
                if (!mod.isEmpty() && !store.cricketModReady(mod)) {
                    if (!store.claim("cricket07")) throw new IOException("Another download is in progress.");
                    try { store.ensureCricketMod(mod); } finally { store.release(); }
                }
                store.applyCricketMod(mod);
            }
            catch (Exception err) { runOnUiThread(() -> Toast.makeText(MainActivity.this,
                    "Couldn’t switch the teams: " + err.getMessage(), Toast.LENGTH_LONG).show()); return; }
            runOnUiThread(() -> {
                if (isFinishing()) return;
                // The flag is still there when the previous native start never completed.
                if (attempt.exists()) {
                    CricketActivity.noteEngine(MainActivity.this, "browser");
                    Toast.makeText(MainActivity.this,
                            "The native engine didn’t start last time, so this is the browser player. "
                            + "Settings → Use native to retry.", Toast.LENGTH_LONG).show();
                    openCricketPlayer(mod); return;
                }
                // The flag is written before CricketActivity starts. If the native start dies
                // before finishing, the flag is still there on the next play, and the check above
                // picks the browser player instead.
                try {
                    FileOutputStream out = new FileOutputStream(attempt);
                    out.write(CricketActivity.versionCode(MainActivity.this).getBytes("UTF-8"));
                    out.close();
                    CricketActivity.noteEngine(MainActivity.this, "native");
                    // The world-2026 mod gets a note on where its teams are listed.
                    if ("world-2026".equals(mod)) {
                        Toast.makeText(MainActivity.this,
                            "Cricket 07 · 2026 — nations under International; IPL, World XI and all-time XIs under Other.",
                            Toast.LENGTH_LONG).show();
                    }
                    startActivity(new Intent(MainActivity.this, CricketActivity.class));
                } catch (Throwable err) {
                    // A failure on this side is not a native engine failure, so the flag is
                    // removed and the next play tries native again.
                    attempt.delete();
                    CricketActivity.noteEngine(MainActivity.this, "browser");
                    Toast.makeText(MainActivity.this, "Couldn’t start the native engine: " + err, Toast.LENGTH_LONG).show();
                    openCricketPlayer(mod);
                }
            });
        }, "cricket-expansion").start());
    }

    // Describes how this app's main process last ended abnormally, or empty.
     String lastExitReason() {
        // ApplicationExitInfo exists only from API 30. Before that, callers always get an empty
        // string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Pid 0 asks for every process of this package. At most the 5 most recent exits are
            // looked at, and the first one that counts as a failure wins.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(getPackageName(), 0, 5);
            for (ApplicationExitInfo e : exits) {
                // Skip exits that aren't failures.
                int reason = e.getReason();
                if (reason == ApplicationExitInfo.REASON_USER_REQUESTED
                        || reason == ApplicationExitInfo.REASON_USER_STOPPED
                        || reason == ApplicationExitInfo.REASON_EXIT_SELF
                        || reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED
                        || reason == ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE
                        || reason == ApplicationExitInfo.REASON_FREEZER) continue;
                // Exits of the app's other processes are skipped. Only the main process, whose
                // name equals the package name, is reported.
                if (!getPackageName().equals(e.getProcessName())) continue;
                String what;
                switch (reason) {
                    case ApplicationExitInfo.REASON_CRASH_NATIVE: what = "native crash"; break;
                    case ApplicationExitInfo.REASON_CRASH: what = "Java exception"; break;
                    case ApplicationExitInfo.REASON_ANR: what = "not responding"; break;
                    case ApplicationExitInfo.REASON_SIGNALED: what = "signal " + e.getStatus(); break;
                    case ApplicationExitInfo.REASON_LOW_MEMORY: what = "out of memory"; break;
                    default:
                        what = "reason " + reason;
                        break;
                }
                String extra = e.getDescription(), sig = tombstone(e);
                String engine = CricketActivity.lastEngine(MainActivity.this);
                // The process that died, and which cricket engine was last used.
                String layer = "[" + e.getProcessName() + (engine.isEmpty() ? ""
                        : ", " + ("native".equals(engine) ? "native engine" : "browser player")) + "]";
                return what + " " + layer
                        + (extra != null && !extra.isEmpty() ? " — " + extra : "")
                        + (sig.isEmpty() ? "" : " — " + sig);
            }
        } catch (Throwable ignored) { }
        return "";
    }
    // The signal line, abort message and first frames from a native crash's tombstone. Reads at most
    // about 512 KB of the trace; other crash reasons give empty.
    private String tombstone(ApplicationExitInfo e) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "";
        if (e.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) return "";
        try (InputStream s = e.getTraceInputStream()) {
            if (s == null) return "";
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int n;
            while ((n = s.read(chunk)) != -1 && buf.size() < 512 * 1024) buf.write(chunk, 0, n);
            // ISO-8859-1 maps every byte to one char, so binary bytes in the trace never fail to
            // decode and the regexes still run.
            String text = new String(buf.toByteArray(), "ISO-8859-1");
            StringBuilder out = new StringBuilder();
            Matcher sig = Pattern
                .compile("signal [0-9]+ \\([A-Z]+\\)[^\\n]{0,120}").matcher(text);
            if (sig.find()) out.append(sig.group().trim());
            Matcher abort = Pattern
                .compile("Abort message: [^\\n]{0,160}").matcher(text);
            if (abort.find()) out.append(out.length() > 0 ? " — " : "").append(abort.group().trim());
            // Up to four of the leading backtrace frames.
            Matcher fr = Pattern
                .compile("#0[0-3] +pc +[0-9a-f]+ +[^\\n]{0,120}").matcher(text);
            for (int i = 0; fr.find() && i < 4; i++)
                out.append(out.length() > 0 ? " | " : "").append(fr.group().trim().replaceAll(" +", " "));
            return out.toString();
        } catch (Throwable ignored) { return ""; }
    }

    // Opens Cricket 07 in the browser player with the given mod.
     void openCricketPlayer(String mod) {
        // A null mod is passed as an empty string, so the extra is always set.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("game", "cricket07").putExtra("remove", false)
                .putExtra("mod", mod == null ? "" : mod));
    }
     void openPlayer(String id, boolean remove) {
        // Hand the chosen game to the engine player.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("game", id).putExtra("remove", remove));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // 41 is the request code that importFile uses for the picker. The system the file is for
        // comes from importSystem, set when the picker was opened.
        if (req == 41 && res == RESULT_OK && data != null && data.getData() != null)
            store.importFile(data.getData(), importSystem);
    }

    @Override protected void onResume() {
        super.onResume();
        // The page gets a focus event on every return to this screen, so it can refresh its state
        // after the player or another activity closes.
        if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('focus'));", null);
    }

    @Override public void onBackPressed() {
        // Let the page close an open dialog or step back to the home screen first; finish only when it
        // has nothing left to close.
        if (web != null) web.evaluateJavascript(
            "(()=>{const d=document.querySelector('dialog[open]');if(d){d.close();return true;}"
            + "const p=document.getElementById('store-product');if(p&&!p.hidden){document.getElementById('store-back').click();return true;}"
            + "if(!document.body.classList.contains('on-springboard')){"
            + "document.getElementById('store-back').click();document.querySelectorAll('[data-home]').forEach(b=>b.click());return true;}"
            + "return false;})()",
            v -> { if (!"true".equals(v)) finish(); });
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (store != null) store.listener = null;   // the store outlives this activity; stop it posting to a dead view
        if (web != null) {
            // The interface is removed before destroy so no further page script can reach the
            // bridge.
            web.removeJavascriptInterface("NativeHub");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // --------------------------------------------------------------------
    // JS Bridge
    // --------------------------------------------------------------------

    // One update check at a time.
    final AtomicBoolean checkingUpdate =
            new AtomicBoolean();

    class Bridge {

        /** Asks the release feed whether this build is behind, and answers on the 'native-update' event.
            A failed check answers too, with an error. */
        @JavascriptInterface
        public void checkUpdate() {
            if (!checkingUpdate.compareAndSet(false, true)) return;   // already asking; the answer is coming
            new Thread(() -> {
                JSONObject out = new JSONObject();
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL("https://games.shelf.example/mobile/release.json").openConnection();
                    // With redirects off, a 3xx answer fails the 200 check below and reports as an
                    // error.
                    c.setInstanceFollowRedirects(false);   // no redirects
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    c.setRequestProperty("Cache-Control", "no-cache");
                    if (c.getResponseCode() != 200) throw new IOException();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    try (InputStream s = c.getInputStream()) {
                        byte[] chunk = new byte[1024]; int n;
                        while ((n = s.read(chunk)) != -1) {
                            // A body of exactly 32,768 bytes is accepted. One byte more fails the
                            // check.
                            if (buf.size() + n > 32 * 1024) throw new IOException();   // cap: never buffer an unbounded feed body
                            buf.write(chunk, 0, n);
                        }
                    }
                    JSONObject r = new JSONObject(buf.toString("UTF-8"));
                    String version = r.getString("version");
                    int code = r.getInt("code");
                    // Accepted versions look like "1.4.2" or "1.4.2-beta.1", and code must be at
                    // least 1. A missing key makes getString or getInt throw, which also ends in
                    // the error answer.
                    if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.-]+)?") || code < 1) throw new IOException();
                    // An update counts as available only when the feed's code is strictly greater
                    // than the installed versionCode. An equal code is not newer.
                    boolean available = code > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    out.put("available", available);
                    out.put("version", version);
                    out.put("adds", r.optString("adds", ""));
                } catch (Exception e) {
                    try { out.put("error", "Could not check for updates. Try again when you’re online."); } catch (Exception ignored) { }
                } finally {
                    if (c != null) c.disconnect();
                    // Releasing the flag in finally means a failed check never blocks later ones.
                    checkingUpdate.set(false);
                }
                // The event is always sent, carrying either the result fields or the error, unless
                // the page has gone.
                runOnUiThread(() -> { if (web != null && !isFinishing())
                        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('native-update',{detail:"
                            + out.toString() + "}));", null); });
            }, "shelf-release-check").start();
        }

        @JavascriptInterface
        public String state() {
            try { return store.state().toString(); } catch (Exception err) { return GameStore.json("error", err.getMessage()).toString(); }
        }

        @JavascriptInterface
        public String download(String id) {
            // Online games need no download; separate-APK games go straight to play().
            if (isOnline(id)) return GameStore.json("ready", true).toString();
            // play() posts its work to the UI thread, so "ready" comes back before the game
            // actually opens.
            if (separateApp(id)) { play(id); return GameStore.json("ready", true).toString(); }
            // Cricket 07 entries fetch the shared base bundle.
            if (isCricket(id)) return startCricket(false, cricketMod(id)).toString();
            return store.download(id, null).toString();
        }

        @JavascriptInterface
        public void cancel() { store.cancelled.set(true); }

        @JavascriptInterface
        public void installUpdate() {
            runOnUiThread(() -> Updater.run(MainActivity.this, store));
        }

        @JavascriptInterface
        public String remove(String id) {
            // The base Cricket 07 game removes the whole bundle (and the native start flag); other
            // Cricket 07 entries remove only their mod.
            if (id.equals("cricket07")) {
                CricketActivity.attemptFlag(MainActivity.this).delete();
                return store.removeCricket().toString();
            }
            if (isCricket(id)) return store.removeCricketMod(cricketMod(id)).toString();
            return store.remove(id).toString();
        }

        @JavascriptInterface
        public void play(String id) {
            // Picks how the game runs: website, native install screen, web link, separate app,
            // Cricket 07 engine, or the engine player.
            runOnUiThread(() -> {
                try {
                    JSONObject g = store.game(id);
                    if (!store.released(g)) {
                        Toast.makeText(MainActivity.this, "Coming soon. Follow @shelfgamesapp for release updates.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Online entries are checked first, ahead of every other kind.
                    if (g.optBoolean("online")) { openExternal(PLAY_ONLINE); return; }
                    // A native entry whose library is bundled opens its install screen.
                    if ("brianlara".equals(g.optString("native"))
                            && new File(getApplicationInfo().nativeLibraryDir, "libbrianlara.so").isFile()) {
                        startActivity(new Intent(MainActivity.this, BrianInstallActivity.class));
                        return;
                    }
                    // Link entries open in Chrome when their bundled entry asks for it, otherwise in the
                    // in-app web game screen.
                    if (!g.optString("link", "").isEmpty()) {
                        JSONObject link = WebGameActivity.bundledEntry(MainActivity.this, id);
                        if (link != null && "chrome".equals(link.optString("android"))) {
                            // mobileLink wins when it is non-empty, otherwise link is used.
                            String url = link.optString("mobileLink", "").isEmpty()
                                    ? link.optString("link") : link.optString("mobileLink");
                            WebGameActivity.openGameTab(MainActivity.this, url);
                        } else {
                            startActivity(new Intent(MainActivity.this, WebGameActivity.class).putExtra("game", id));
                        }
                        return;
                    }
                    // Separate-APK game: launch it if installed, otherwise open its download link.
                    String apk = g.optString("apk", "");
                    if (!apk.isEmpty()) {
                        // getLaunchIntentForPackage gives null when the package isn't installed.
                        // In that case the apk value is opened as a URL.
                        Intent app = getPackageManager().getLaunchIntentForPackage(g.optString("package", ""));
                        if (app != null) startActivity(app); else openExternal(apk);
                        return;
                    }
                    if ("cricket".equals(g.optString("system"))) {
                        // A result whose text contains "error" is shown as raw JSON in a toast.
                        // Any other result means the start is under way.
                        String result = startCricket(true, g.optString("mod", CRICKET_MOD)).toString();
                        if (result.contains("error")) Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The game file has to be present before its engine is considered.
                    if (!store.hasGame(g)) { Toast.makeText(MainActivity.this, "Download this game first.", Toast.LENGTH_LONG).show(); return; }
                    // Engine missing: fetch it and start the player once it lands.
                    if (!store.hasEngine(g.getString("system"))) {
                        // Once the engine arrives, the player opens on the UI thread.
                        String result = store.download(id, () -> runOnUiThread(() -> openPlayer(id, false))).toString();
                        if (result.contains("error")) Toast.makeText(MainActivity.this, result, Toast.LENGTH_LONG).show();
                        return;
                    }
                    openPlayer(id, false);
                } catch (Exception err) {
                    Toast.makeText(MainActivity.this, err.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void importFile(String system) {
            runOnUiThread(() -> {
                // Only while idle: an import must not race a running download.
                if (store.downloading) { Toast.makeText(MainActivity.this, "Finish or cancel the download first.", Toast.LENGTH_LONG).show(); return; }
                importSystem = system;
                // The picked file comes back in onActivityResult.
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
                // This code must stay equal to the one onActivityResult checks.
                startActivityForResult(pick, 41);
            });
        }

        /** Clears the failed-start flag so the next Cricket 07 play tries the native engine again. */
        @JavascriptInterface
        public String retryNativeEngine() {
            CricketActivity.attemptFlag(MainActivity.this).delete();
            // This always returns "{}", whether or not a flag existed.
            return "{}";
        }

        /** How the last run ended abnormally, or empty. */
        @JavascriptInterface
        public String crashReason() {
            return GameStore.json("reason", lastExitReason()).toString();
        }

        /** Clears game engines no installed game still uses. */
        @JavascriptInterface
        public String clearUnusedEngines() {
            try {
                store.clearUnusedEngines();
                return "{}";
            }
            catch (Exception err) { return GameStore.json("error", err.getMessage()).toString(); }
        }

        // Clears half-finished download files.
        @JavascriptInterface
        public String clearPartialDownloads() {
            try {
                store.clearPartialDownloads();
                return "{}";
            }
            catch (Exception err) { return GameStore.json("error", err.getMessage()).toString(); }
        }

        // Dark status and navigation bar icons when the page is light.
        @JavascriptInterface
        public void setLightStatusBar(boolean light) {
            runOnUiThread(() -> {
                if (isFinishing()) return;
                View decor = getWindow().getDecorView();
                // Both light-appearance bits are passed as the mask, so light=false clears both of
                // them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController c = decor.getWindowInsetsController();
                    if (c != null) c.setSystemBarsAppearance(light
                        ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                } else {
                    int f = decor.getSystemUiVisibility();
                    // Older APIs toggle one visibility flag bit and keep every other bit as it
                    // was.
                    decor.setSystemUiVisibility(light ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
                }
            });
        }

        @JavascriptInterface
        public void openCricketOnline() {
            // Online play opens in Chrome specifically.
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_ONLINE));
                // Because the package is pinned, no other browser is offered. If that app is
                // missing or disabled, the catch below shows the toast.
                i.setPackage("com.android.chrome");
                try { startActivity(i); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "Install or enable Chrome to play Cricket 07 online.", Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void openReference() { runOnUiThread(() -> openExternal("https://cricket07.netmovie.site/")); }

        // Opens a mailto: link, or an https link to an allowed host, outside the app.
        @JavascriptInterface
        public void openLink(String url) {
            runOnUiThread(() -> {
                // https hosts are matched exactly, so look-alike hosts don't pass.
                Uri u = Uri.parse(url);
                String scheme = u.getScheme();
                if ("mailto".equals(scheme)) {
                    openExternal(url);
                    return;
                }
                // Every scheme other than mailto and https is dropped silently, http included.
                if (!"https".equals(scheme)) return;
                String host = u.getHost();
                // Subdomains are not covered by their parent host, so each one has to be listed on
                // its own, as iii.quenq.com is. The host can be null for URLs without an
                // authority.
                if ("games.shelf.example".equals(host) || "www.instagram.com".equals(host)
                        || "instagram.com".equals(host) || "ig.me".equals(host)
                        || (host != null && PORT_HOSTS.contains(host))) openExternal(url);
            });
        }

        // Copies text to the system clipboard.
        @JavascriptInterface
        public void copyText(String text) {
            runOnUiThread(() -> {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Game Shelf", text));
                } catch (Throwable ignored) { }
            });
        }
    }
}
