/*
 * Drives the game shelf end to end under Robolectric. Each test opens a fresh Hub and calls the
 * page bridge the way the web page would. It then checks results through the WebView shadow, the
 * files under the store's directories, the state JSON and the next started activity. Background
 * work is observed by awaiting page events or by polling, so assertions always come after those
 * waits. The tests cover page serving, cancelling and resuming downloads, the player, imports,
 * upkeep, updates, crash reports, links and games that are not emulated.
 */
package com.draralor.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * Origin the in-app pages are served from; asset URLs are built on it, and the same paths on
     * other hosts are expected to get a 404.
     */
    static final String PAGE = "https://appassets.androidplatform.net";

    @Test
    public void shelfOpensOnTheIndexPageWithCatalogAndLiveShelf() throws Exception {
        Hub hub = Hub.open();
        // Opening the hub loads the index page, and the page is then fetched through the same
        // WebViewClient the WebView uses.
        assertEquals(PAGE + "/index.html", shadowOf(hub.activity.web).getLastLoadedUrl());
        WebViewClient page = shadowOf(hub.activity.web).getWebViewClient();
        // The served result is read as a status code followed by the body, so one prefix check
        // covers both.
        assertTrue(Hub.serve(page, PAGE + "/index.html").startsWith("200 <!doctype html>"));
        // The bare root also gets an HTML response, so the index is served for the directory path
        // too.
        assertEquals("text/html", page.shouldInterceptRequest(null, Hub.request(PAGE + "/", true)).getMimeType());
        assertTrue(Hub.serve(page, PAGE + "/catalog.json").contains("\"pixel-quest\""));
        assertTrue(Hub.serve(page, "https://games.example/index.html").startsWith("404"));
        JSONObject state = hub.state();
        // An online game is installed and flagged online without any download, while a
        // downloadable game is absent until fetched.
        assertTrue(state.getJSONObject("installed").getJSONObject("arena-online").getBoolean("online"));
        assertFalse(state.getJSONObject("installed").has("pixel-quest"));
        // The live shelf: the valid game is listed and cached, the one with an off-list host is rejected.
        assertEquals("shelf-runner", state.getJSONArray("shelf").getJSONObject(0).getString("id"));
        // Exactly one shelf entry survives, and the shelf is written to shelf.json in the store
        // root.
        assertEquals(1, state.getJSONArray("shelf").length());
        assertTrue(new File(hub.store.root, "shelf.json").isFile());
        // Refreshing again reports one rejected entry, matching the game dropped for its host.
        assertEquals(1, hub.store.refreshShelf().getInt("rejected"));
        // The page also receives a native-shelf event carrying the game count.
        assertEquals(1, hub.await("native-shelf").getInt("games"));
        // A shelf game downloads like a catalog game and then shows under installed.
        assertEquals("shelf-runner", hub.download("shelf-runner").getString("id"));
        assertTrue(hub.state().getJSONObject("installed").has("shelf-runner"));
    }

    @Test
    public void downloadCancelsAndResumesFromTheKeptParts() throws Exception {
        Hub hub = Hub.open();
        // The page taps Cancel as soon as progress shows.
        GameStore.Listener page = hub.store.listener;
        // The page's listener is kept so that events still reach the page and it can be restored
        // after the cancelled run.
        hub.store.listener = (name, detail) -> {
            // Cancelling from inside the progress callback lands the cancel mid-download, after a
            // part file has been written.
            if (name.equals("native-progress") && detail.optString("title").equals("Pixel Quest")) hub.bridge.cancel();
            page.event(name, detail);
        };
        assertEquals("Download cancelled. Tap Download to resume.", hub.download("pixel-quest").getString("error"));
        hub.store.listener = page;
        File dir = new File(hub.store.games, "pixel-quest");
        // The kept part file and the nonzero partialBytes are what the resume builds on.
        assertTrue(new File(dir, "pixel-quest.nes.part-0").isFile());
        assertTrue(hub.state().getLong("partialBytes") > 0);

        // The bridge answers at once with a JSON string; the second call shows that only one
        // download runs at a time.
        assertTrue(hub.bridge.download("pixel-quest").contains("started"));
        assertTrue(hub.bridge.download("tiny-racer").contains("Another download is in progress."));
        assertEquals("pixel-quest", hub.await("native-complete").getString("id"));
        JSONObject state = hub.state();
        // After completion the ROM has its full 9000 bytes, the partial count is zero, the engine
        // was fetched, and the part file is gone.
        assertEquals(9000, state.getJSONObject("installed").getJSONObject("pixel-quest").getLong("bytes"));
        assertEquals(0, state.getLong("partialBytes"));
        assertTrue(state.getLong("engineBytes") > 0);
        assertFalse(new File(dir, "pixel-quest.nes.part-0").exists());
    }

    @Test
    public void playOpensThePlayerWhichAloneGetsTheCoreAndRom() throws Exception {
        Hub hub = Hub.open();
        // Play refuses a game that isn't downloaded and one marked coming soon, each with a toast
        // and no started activity; the toasts are polled for.
        hub.bridge.play("pixel-quest");
        Hub.until(() -> "Download this game first.".equals(ShadowToast.getTextOfLatestToast()));
        hub.bridge.play("star-drift");
        Hub.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Coming soon"));
        assertNull(hub.nextActivity());

        hub.download("pixel-quest");
        // With the engine gone, play fetches it first and then opens the player.
        GameStore.deleteTree(new File(hub.store.engines, "nes"));
        hub.bridge.play("pixel-quest");
        // Play first fetches the missing engine, ending in native-complete, and only then starts
        // the player intent.
        hub.await("native-complete");
        Intent open = hub.nextActivity();
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("pixel-quest", open.getStringExtra("game"));

        // The player is built from the exact intent that play started, so its game extra picks the
        // page and the ROM.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        assertEquals(PAGE + "/player.html?game=pixel-quest", shadowOf(player.web).getLastLoadedUrl());
        Object bridge = shadowOf(player.web).getJavascriptInterface("PlayerNative");
        // The player's JavaScript bridge describes the game it was opened for, including its
        // system.
        assertEquals("nes", new JSONObject(((PlayerActivity.PlayerBridge) bridge).game()).getString("system"));
        WebViewClient served = shadowOf(player.web).getWebViewClient();
        // The player's client serves the engine core and the ROM named for its game; other files
        // under that game's ROM path get 404.
        assertTrue(Hub.serve(served, PAGE + "/engine/nes/core.data").startsWith("200 placeholder: nes engine core"));
        assertTrue(Hub.serve(served, PAGE + "/rom/pixel-quest/pixel-quest.nes").startsWith("200 placeholder: Pixel Quest"));
        assertTrue(Hub.serve(served, PAGE + "/rom/pixel-quest/other.nes").startsWith("404"));
        // The shelf page's client refuses the same ROM and engine URLs, so only the player WebView
        // can read them.
        WebViewClient page = shadowOf(hub.activity.web).getWebViewClient();
        assertTrue(Hub.serve(page, PAGE + "/rom/pixel-quest/pixel-quest.nes").startsWith("404"));
        assertTrue(Hub.serve(page, PAGE + "/engine/nes/core.data").startsWith("404"));

        // A page that cannot load gets the failure screen; Back to games leaves.
        served.onReceivedError(player.web, Hub.request(PAGE + "/player.html", true), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(player.failed);
        ((PlayerActivity.PlayerBridge) bridge).close();
        // Closing through the bridge and then idling finishes the activity, which is the Back to
        // games path.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /** The document picker's answer: a file with a display name and size. */
    public static class Picked extends ContentProvider {
        /**
         * Set by pick before each import; static because Robolectric creates the provider instance
         * itself.
         */
        static String name;
        static long size;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row of display name and size, whatever the URI or projection.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size"});
            c.addRow(new Object[] {name, size});
            return c;
        }
        @Override public String getType(Uri u) { return "application/octet-stream"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Simulates a user picking a file: the bridge asks to import for a system, the
     * ACTION_OPEN_DOCUMENT request is answered with the content URI, and the native-import detail
     * is returned.
     */
    static JSONObject pick(Hub hub, String system, String name, byte[] data) throws Exception {
        Picked.name = name;
        Picked.size = data.length;
        Uri uri = Uri.parse("content://picked/" + name);
        // The shadow resolver supplies the file bytes, while Picked supplies the name and size.
        shadowOf(Hub.app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        hub.bridge.importFile(system);
        // Idling lets the picker request reach the activity before it is read back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent request = shadowOf(hub.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(hub.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return hub.await("native-import");
    }

    @Test
    public void importedGameIsListedPlayedAndRemoved() throws Exception {
        // The provider must be registered under the picked authority before any pick, because pick
        // builds its URIs on it.
        Robolectric.setupContentProvider(Picked.class, "picked");
        Hub hub = Hub.open();
        // A wrong extension is refused; the valid name with a space is stored as My_Game.nes under
        // an id starting with import-.
        assertEquals("Unsupported file extension", pick(hub, "nes", "notes.txt", new byte[] {1, 2}).getString("error"));
        String id = pick(hub, "nes", "My Game.nes", "homebrew rom".getBytes()).getString("id");
        assertTrue(id.startsWith("import-"));
        JSONObject state = hub.state();
        assertEquals("My_Game.nes", state.getJSONArray("imports").getJSONObject(0).getString("filename"));
        assertTrue(state.getJSONObject("installed").has(id));
        hub.download("pixel-quest"); // brings the NES engine
        // An imported game plays once its system's engine exists, and remove drops it from the
        // imports list.
        hub.bridge.play(id);
        assertEquals(id, hub.nextActivity().getStringExtra("game"));
        assertEquals("{\"removed\":true}", hub.bridge.remove(id));
        assertEquals(0, hub.state().getJSONArray("imports").length());
    }

    @Test
    public void removeAndUpkeepAreRefusedDuringADownload() throws Exception {
        Hub hub = Hub.open();
        // Holds the three bridge answers given mid-download; during[0] being null limits the
        // capture to the first progress event.
        String[] during = new String[3];
        GameStore.Listener page = hub.store.listener;
        hub.store.listener = (name, detail) -> {
            if (name.equals("native-progress") && during[0] == null) {
                during[0] = hub.bridge.remove("pixel-quest");
                during[1] = hub.bridge.clearUnusedEngines();
                during[2] = hub.bridge.clearPartialDownloads();
            }
            page.event(name, detail);
        };
        hub.download("pixel-quest");
        // Each upkeep call gives its own refusal while a download runs.
        assertTrue(during[0].contains("Cancel the download before removing its files."));
        assertTrue(during[1].contains("Wait until the download finishes."));
        assertTrue(during[2].contains("Cancel the active download first."));

        // Clearing unused engines keeps the NES engine while an installed game needs it; after the
        // game is removed, the same call frees it and engineBytes reaches zero.
        assertEquals("{}", hub.bridge.clearUnusedEngines());
        assertTrue(new File(hub.store.engines, "nes/core.data").isFile());
        assertEquals("{\"removed\":true}", hub.bridge.remove("pixel-quest"));
        assertFalse(new File(hub.store.games, "pixel-quest").exists());
        assertEquals("{}", hub.bridge.clearUnusedEngines());
        assertEquals(0, hub.state().getLong("engineBytes"));

        // A hand-made part file is counted in partialBytes and deleted by clearPartialDownloads,
        // so cleanup goes by the files on disk.
        File partial = new File(hub.store.games, "tiny-racer/tiny-racer.gba.part-0");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[100]);
        assertEquals(100, hub.state().getLong("partialBytes"));
        assertEquals("{}", hub.bridge.clearPartialDownloads());
        assertEquals(0, hub.state().getLong("partialBytes"));
    }

    @Test
    public void updateIsCheckedAndInstalledThroughPackageInstaller() throws Exception {
        Hub hub = Hub.open();
        // checkUpdate answers by running JavaScript on the page, so the test polls for a
        // native-update event and then checks availability and version.
        hub.bridge.checkUpdate();
        Hub.until(() -> String.valueOf(shadowOf(hub.activity.web).getLastEvaluatedJavascript()).contains("native-update"));
        String js = shadowOf(hub.activity.web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"available\":true") && js.contains("\"version\":\"1.7.0\""));

        // installUpdate reports native-complete with update set to true.
        hub.bridge.installUpdate();
        JSONObject done = hub.await("native-complete");
        assertTrue(done.toString(), done.getBoolean("update"));
        // The session succeeded: the downloaded APK is gone.
        File apk = new File(Hub.app().getCacheDir(), "update.apk");
        // Idling runs the queued work that removes the APK after a successful session.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        // The installer asks the user: the confirmation opens and the APK stays.
        Files.write(apk.toPath(), new byte[10]);
        // Broadcasts to the app's own package under Updater.SESSION_DONE stand for installer
        // results; pending user action opens the embedded intent in a new task and keeps the APK.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Hub.app().sendBroadcast(new Intent(Updater.SESSION_DONE).setPackage(Hub.app().getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent opened = hub.nextActivity();
        assertEquals(confirm.getAction(), opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(apk.isFile());
        // A failure status shows the installer's message in a toast and deletes the APK.
        Hub.app().sendBroadcast(new Intent(Updater.SESSION_DONE).setPackage(Hub.app().getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("The update was not installed: conflict", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        // Raising the installed versionCode to 8 makes the offered release look stale, so
        // installUpdate ends with an error.
        PackageInfo installed = shadowOf(Hub.app().getPackageManager()).getInternalMutablePackageInfo(Hub.app().getPackageName());
        installed.versionCode = 8;
        hub.bridge.installUpdate();
        assertEquals("You already have the latest release.", hub.await("native-complete").getString("error"));
    }

    @Test
    public void crashReasonDescribesTheLastNativeCrashAndRetryClearsTheFlag() throws Exception {
        Hub hub = Hub.open();
        String pkg = Hub.app().getPackageName();
        ActivityManager am = Hub.app().getSystemService(ActivityManager.class);
        // Plants a native-crash exit record for the app's process, with a trace holding a signal
        // line, an abort message and a first frame.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(pkg).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setDescription("crash")
                .setTraceInputStream(new ByteArrayInputStream(("signal 11 (SIGSEGV), code 1\nAbort message: boom\n"
                        + "    #00 pc 000123  /lib/libcricket.so (play)\n").getBytes())).build());
        // Noting the engine as native adds "native engine" to the bracketed part of the reason.
        CricketActivity.noteEngine(hub.activity, "native");
        String reason = new JSONObject(hub.bridge.crashReason()).getString("reason");
        // The reason joins its pieces with dashes: kind with process and engine, description,
        // signal line, abort message, then the first frame after a bar, trimmed and with its
        // double space collapsed.
        assertEquals("native crash [" + pkg + ", native engine] — crash — signal 11 (SIGSEGV), code 1"
                + " — Abort message: boom | #00 pc 000123 /lib/libcricket.so (play)", reason);

        // retryNativeEngine deletes the attempt flag file that was written here.
        File flag = CricketActivity.attemptFlag(hub.activity);
        Files.write(flag.toPath(), "7".getBytes());
        assertEquals("{}", hub.bridge.retryNativeEngine());
        assertFalse(flag.exists());
    }

    @Test
    public void linksAndSmallBridges() throws Exception {
        Hub hub = Hub.open();
        // openLink opens https links on one exact host and mailto links, but starts nothing for a
        // subdomain or for plain http.
        hub.bridge.openLink("https://quenq.com/ports");
        assertEquals("https://quenq.com/ports", hub.nextActivity().getDataString());
        hub.bridge.openLink("mailto:help@games.shelf.example");
        assertEquals("mailto", hub.nextActivity().getData().getScheme());
        hub.bridge.openLink("https://sub.quenq.com/");
        hub.bridge.openLink("http://quenq.com/");
        assertNull(hub.nextActivity());
        hub.bridge.openReference();
        assertEquals("https://cricket07.netmovie.site/", hub.nextActivity().getDataString());
        // Links that leave the in-app host open outside; in-app ones stay.
        WebViewClient page = shadowOf(hub.activity.web).getWebViewClient();
        assertFalse(page.shouldOverrideUrlLoading(hub.activity.web, Hub.request(PAGE + "/index.html", true)));
        // Returning true keeps the WebView from loading the URL, which is instead handed to an
        // outside viewer.
        assertTrue(page.shouldOverrideUrlLoading(hub.activity.web, Hub.request("https://pixr.dev/", true)));
        assertEquals("https://pixr.dev/", hub.nextActivity().getDataString());

        hub.bridge.copyText("crash text");
        // Idling lets the clipboard write posted by copyText run before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClipboardManager clip = Hub.app().getSystemService(ClipboardManager.class);
        assertEquals("crash text", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A pause and resume makes the page receive a synthetic focus event.
        hub.controller.pause().resume();
        assertTrue(shadowOf(hub.activity.web).getLastEvaluatedJavascript().contains("new Event('focus')"));
        // Back asks the page first; the app leaves only when the page has nothing to close.
        hub.activity.onBackPressed();
        // The test answers the page's callback itself: "true" means the page closed something, and
        // "false" lets the activity finish.
        shadowOf(hub.activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(hub.activity.isFinishing());
        hub.activity.onBackPressed();
        shadowOf(hub.activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(hub.activity.isFinishing());

        // With activity checks on, a start that resolves to nothing fails, so online play takes
        // its not-installed path and shows the toast.
        shadowOf(Hub.app()).checkActivities(true);
        hub.bridge.openCricketOnline();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Install or enable Chrome to play Cricket 07 online.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineAndSeparateAppGames() throws Exception {
        Hub hub = Hub.open();
        // For an online game, download reports ready at once, and play opens the online play
        // address.
        assertEquals("{\"ready\":true}", hub.bridge.download("arena-online"));
        hub.bridge.play("arena-online");
        assertEquals(MainActivity.PLAY_ONLINE, hub.nextActivity().getDataString());
        // Not installed: its download link opens.
        assertEquals("{\"ready\":true}", hub.bridge.download("kart-rally"));
        assertEquals("https://games.example/downloads/kart-rally.apk", hub.nextActivity().getDataString());
        // Registering a launcher activity for the separate app makes it count as installed, so
        // play launches that component.
        ComponentName main = new ComponentName("com.example.kartrally", "com.example.kartrally.Main");
        shadowOf(Hub.app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Hub.app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertTrue(hub.state().getJSONObject("installed").getJSONObject("kart-rally").getBoolean("app"));
        hub.bridge.play("kart-rally");
        assertEquals(main, hub.nextActivity().getComponent());
    }
}
