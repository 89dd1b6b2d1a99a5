/*
 * Hosts one game in a full-screen WebView served from the app's asset origin, picking a cricket
 * launch page, a cricket removal page or a generic player page from the launching intent's extras.
 * Each page gets one JavaScript bridge: PlayerBridge hands over the game record and can close or
 * open a profile link, while CricketBridge stores a readiness flag, opens outside pages and
 * deletes the cricket engine files. The chrome client and onBackPressed share fullscreen and
 * callback to keep at most one custom fullscreen view over the WebView. showPlayerFailure covers
 * the screen with an error page at most once, and onDestroy unregisters both bridges before
 * destroying the WebView.
 */
package com.draralor.games;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerActivity extends Activity {
    WebView web;
    FrameLayout frame;
    /**
     * Custom view from the page's fullscreen request, or null; non-null only while it sits in
     * frame above the WebView.
     */
    View fullscreen;
    WebChromeClient.CustomViewCallback callback;
    final AtomicBoolean assetsCancelled = new AtomicBoolean();
    /**
     * Set by the first showPlayerFailure so later calls do not stack another error page.
     */
    boolean failed = false;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Reuses the store shared through MainActivity and builds it when still null; if building
        // throws, the activity closes before any view is made.
        try { if (MainActivity.store == null) MainActivity.store = new GameStore(this); }
        catch (Exception ex) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        frame = new FrameLayout(this);
        web = new WebView(this);
        MainActivity.settings(web);
        web.setBackgroundColor(0xFF05050A);
        web.setWebViewClient(new HubWebClient(this, MainActivity.store, true));
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback customCallback) {
                // A second fullscreen request while one is shown is refused at once by telling its
                // callback the view is hidden.
                if (fullscreen != null) { customCallback.onCustomViewHidden(); return; }
                fullscreen = view; callback = customCallback;
                frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            @Override public void onHideCustomView() {
                // Returns early when nothing is shown, so the callback is never told twice.
                if (fullscreen == null) return;
                frame.removeView(fullscreen); fullscreen = null;
                if (callback != null) callback.onCustomViewHidden();
                callback = null;
            }
        });
        frame.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        String game = getIntent().getStringExtra("game");
        try {
            // The remove extra skips the release check so a removal page can open; otherwise an
            // unreleased game shows a notice and closes, and a lookup that throws shows the
            // failure page instead.
            boolean removal = getIntent().getBooleanExtra("remove", false);
            if (!removal && !MainActivity.store.released(MainActivity.store.game(game))) {
                Toast.makeText(this,
                    "Coming soon. Follow @sample_dev for updates.",
                    Toast.LENGTH_LONG)
                    .show();
                finish();
                return;
            }
        } catch (Exception ex) { showPlayerFailure("Game unavailable."); return; }
        if ("cricket07".equals(game)) {
            web.addJavascriptInterface(new CricketBridge(), "CricketNative");
            boolean removal = getIntent().getBooleanExtra("remove", false);
            // With remove set, the cricket folder loads with remove-mobile=1; otherwise the launch
            // page loads with any roster query, e.g. mod "legends" gives ?roster=legends&only.
            web.loadUrl("https://appassets.androidplatform.net" + (removal ? "/cricket/?remove-mobile=1" : "/cricket-launch.html" + cricketModQuery()));
        } else {
            web.addJavascriptInterface(new PlayerBridge(), "PlayerNative");
            // A missing game extra falls back to mario, and the id is URL-encoded before it joins
            // the query.
            web.loadUrl("https://appassets.androidplatform.net/player.html?game=" + Uri.encode(game == null ? "mario" : game));
        }
    }

    String cricketModQuery() {
        String mod = getIntent().getStringExtra("mod");
        // Only 1 to 32 lowercase letters, digits or hyphens pass, so the value needs no encoding;
        // null or anything else yields an empty query.
        if (mod == null || !mod.matches("[a-z0-9-]{1,32}")) return "";
        return "?roster=" + mod + "&only";
    }

    void showPlayerFailure(final String message) {
        // Work is posted to the UI thread; failed and isFinishing keep the page from being added
        // twice or after the activity began closing.
        runOnUiThread(() -> {
            if (failed || isFinishing()) return;
            failed = true;
            LinearLayout page = new LinearLayout(this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            page.setPadding(30, 30, 30, 30);
            page.setBackgroundColor(0xFF0B1020);
            TextView title = new TextView(this);
            title.setText("Player could not open");
            title.setTextColor(0xFFF6F8FF);
            title.setTextSize(23);
            page.addView(title);
            TextView detail = new TextView(this);
            detail.setText(message);
            detail.setTextColor(0xFFB8C9DF);
            detail.setPadding(0, 20, 0, 20);
            page.addView(detail);
            // The browser button appears only for the cricket game id.
            if ("cricket07".equals(getIntent().getStringExtra("game"))) {
                Button open = new Button(this);
                open.setText("Play Cricket 07 in Chrome");
                open.setOnClickListener(v -> new CricketBridge().openBrowser());
                page.addView(open);
            }
            Button back = new Button(this);
            back.setText("Back to games");
            back.setOnClickListener(v -> finish());
            page.addView(back);
            // Added after the WebView, so the page is drawn over it.
            frame.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        });
    }

    @Override public void onBackPressed() {
        // Back first leaves a custom fullscreen view, doing the same steps as onHideCustomView.
        if (fullscreen != null) { frame.removeView(fullscreen); fullscreen = null; if (callback != null) callback.onCustomViewHidden(); callback = null; return; }
        if (web == null) { super.onBackPressed(); return; }
        // The script returns true only when it closed an open dialog, and then back stops there.
        web.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()", result -> {
            // web is null once onDestroy has run, so nothing more is sent to it.
            if ("true".equals(result) || web == null) return;
            // Otherwise the page's SamplePlayerFlush runs when defined, and the activity finishes
            // 200 ms after that script returns.
            web.evaluateJavascript("window.SamplePlayerFlush && window.SamplePlayerFlush()", ignored -> new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 200));
        });
    }
    @Override protected void onPause() {
        if (web != null) {
            // The flush and a synthetic blur event are sent before web.onPause so the page can
            // react while its scripts still run.
            web.evaluateJavascript("window.SamplePlayerFlush && window.SamplePlayerFlush();window.dispatchEvent(new Event('blur'));", null);
            web.onPause();
        }
        super.onPause();
    }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * Loads a blank page and removes both interface names, whichever was added, before destroying
     * the WebView and nulling it.
     */
    @Override protected void onDestroy() { assetsCancelled.set(true); if (web != null) { web.loadUrl("about:blank"); frame.removeView(web); web.removeJavascriptInterface("CricketNative"); web.removeJavascriptInterface("PlayerNative"); web.destroy(); web = null; } super.onDestroy(); }

    /**
     * Methods here are called from page scripts off the UI thread, so finishing and starting
     * activities go through runOnUiThread.
     */
    class PlayerBridge {
        @JavascriptInterface public String game() {
            // Returns the store's record for the intent's game as JSON text, or "{}" if the lookup
            // or conversion throws.
            try { return MainActivity.store.game(getIntent().getStringExtra("game")).toString(); }
            catch (Exception ex) { return "{}"; }
        }
        @JavascriptInterface public void close() { runOnUiThread(() -> finish()); }
        @JavascriptInterface public void openInstagram() {
            runOnUiThread(() -> {
                try {
                    // When no app takes the view intent, a toast shows the profile handle instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/sample_dev/")));
                } catch (Exception ex) {
                    Toast.makeText(PlayerActivity.this,
                        "Open Instagram: @sample_dev",
                        Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    class CricketBridge {
        @JavascriptInterface public void ready() {
            // The readiness flag is saved with apply, so the write finishes in the background.
            MainActivity.store.prefs.edit().putBoolean("cricket-ready", true).apply();
        }

        @JavascriptInterface public void openReference() {
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://cricket07.netmovie.site/"))));
        }

        @JavascriptInterface public void openBrowser() {
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://games.sample-studio.example/cricket07/play/?mobile=1"))); }
                catch (Exception ex) { Toast.makeText(PlayerActivity.this, "Enable Chrome or another compatible browser first.", Toast.LENGTH_LONG).show(); }
            });
        }

        @JavascriptInterface public void removed() {
            // The readiness flag is cleared before the files go; a failed delete is ignored so the
            // toast and finish still happen.
            MainActivity.store.prefs.edit().putBoolean("cricket-ready", false).apply();
            try { GameStore.deleteTree(GameStore.safe(MainActivity.store.engines, "cricket")); } catch (Exception ignored) {}
            runOnUiThread(() -> {
                Toast.makeText(PlayerActivity.this, "Cricket game files removed. Saved games kept.", Toast.LENGTH_LONG).show();
                finish();
            });
        }

        @JavascriptInterface public void close() { runOnUiThread(() -> finish()); }
    }
}
