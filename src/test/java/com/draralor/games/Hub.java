package com.draralor.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens MainActivity as the launcher does, against the game-server stand-in, and plays the page's part. */
final class Hub {
    final org.robolectric.android.controller.ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MainActivity.Bridge bridge;
    final GameStore store;
    /** Every event the store sent to the page, as "name detail". */
    final List<String> events = new CopyOnWriteArrayList<>();

    static Hub open() throws Exception {
        GameServer.route();
        MainActivity.store = null;
        app().getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        Hub hub = new Hub(Robolectric.buildActivity(MainActivity.class).setup());
        until(() -> !hub.store.refreshingShelf.get());
        return hub;
    }

    private Hub(org.robolectric.android.controller.ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        bridge = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("NativeHub");
        store = MainActivity.store;
        GameStore.Listener page = store.listener;
        store.listener = (name, detail) -> { events.add(name + " " + detail); page.event(name, detail); };
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Runs the main looper until the condition holds (20 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    JSONObject state() throws Exception { return new JSONObject(bridge.state()); }

    /** The detail of the first event with this name, waiting for it. */
    JSONObject await(String name) throws Exception {
        until(() -> events.stream().anyMatch(e -> e.startsWith(name + " ")));
        for (String e : events) if (e.startsWith(name + " ")) { events.remove(e); return new JSONObject(e.substring(name.length() + 1)); }
        throw new AssertionError();
    }

    /** Downloads a game through the bridge and returns native-complete's detail. */
    JSONObject download(String id) throws Exception {
        String started = bridge.download(id);
        if (!started.contains("started")) throw new AssertionError(started);
        return await("native-complete");
    }

    /** A page or player request for an in-app URL, as the WebView would make it. */
    static android.webkit.WebResourceRequest request(String url, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /** Status and body of what a WebViewClient served for a URL. */
    static String serve(android.webkit.WebViewClient client, String url) throws Exception {
        android.webkit.WebResourceResponse r = client.shouldInterceptRequest(null, request(url, false));
        return r.getStatusCode() + " " + new String(r.getData().readAllBytes(), "ISO-8859-1");
    }

    Intent nextActivity() { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(app()).getNextStartedActivity(); }
}
