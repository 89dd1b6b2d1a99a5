/*
 * Robolectric tests of the cricket game's install, team packs and play paths, checked against the
 * installed data archive itself. They download the game through Hub, apply and remove packs
 * through the store, and read index entries of the archive to see where each resource points after
 * a pack goes in or comes out. Other tests follow a native start from the bridge's play call to
 * the keys the engine prints. Others cover the fallback to the browser player when a start flag is
 * left over or the engine library is absent. The last checks that control settings and moved pads
 * persist across new ControlsView instances.
 */
package com.draralor.games;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CricketTest {
    /**
     * Origin that the in-app pages and the player load from; requests to it are answered by the
     * WebViewClients.
     */
    static final String PAGE = "https://appassets.androidplatform.net";

    /**
     * The archive whose index entries the tests read.
     */
    static File gob() { return CricketMod.dataFile(GameStore.cricketGameDir(Hub.app())); }

    /** Index entry (offset, size) at a position, and the archive size header. */
    static long[] entry(int position) throws Exception {
        // Reads offset and size as two big-endian ints at the position, as readInt does. The size
        // header at byte 4 is byte-swapped, so it is stored little-endian. For example, entry(16)
        // after the modern-2026 pack returns 4096, 250 and 4596.
        try (RandomAccessFile f = new RandomAccessFile(gob(), "r")) {
            f.seek(position);
            long offset = f.readInt(), size = f.readInt();
            f.seek(4);
            long header = Integer.reverseBytes(f.readInt());
            return new long[] {offset, size, header};
        }
    }

    static Intent nextStarted() throws Exception {
        // Play may record the start only after background work, so the looper is run until a start
        // appears and then taken.
        Hub.until(() -> shadowOf(Hub.app()).peekNextStartedActivity() != null);
        return shadowOf(Hub.app()).getNextStartedActivity();
    }

    /**
     * Sends one event at a time, so tests can compose down, move and up sequences.
     */
    static void touch(android.view.View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void bundleDownloadsFromChunksAndIsRemovedWithTheStartFlag() throws Exception {
        Hub hub = Hub.open();
        assertFalse(hub.state().getJSONObject("installed").has("cricket07"));
        assertEquals("cricket07", hub.download("cricket07").getString("id"));
        assertTrue(hub.state().getJSONObject("installed").has("cricket07"));
        // A fresh install writes an archive of exactly 4096 bytes.
        assertEquals(4096, gob().length());
        hub.store.applyCricketMod("world-2026");
        File flag = CricketActivity.attemptFlag(hub.activity);
        Files.write(flag.toPath(), "7".getBytes());
        // Removing the game while a pack is applied still deletes the archive, and it deletes the
        // start flag too, so a later play begins without a leftover flag.
        assertEquals("{\"removed\":true}", hub.bridge.remove("cricket07"));
        assertFalse(gob().exists());
        assertFalse(flag.exists());
        assertFalse(hub.state().getJSONObject("installed").has("cricket07"));
        // Installed again, the game takes packs as it did the first time.
        hub.download("cricket07");
        hub.store.applyCricketMod("modern-2026");
        // After reinstalling, entry 16 points at 4096, just past the original 4096 bytes, exactly
        // as after a first-time pack.
        assertArrayEquals(new long[] {4096, 250, 4596}, entry(16));
    }

    @Test
    public void nativePlayAppliesThePackAndKeysReachTheEngine() throws Exception {
        Hub hub = Hub.open();
        hub.download("cricket07");
        // The pack is fetched in the download slot, with the store free for the page meanwhile.
        List<String> packDownload = new CopyOnWriteArrayList<>();
        GameStore.Listener page = hub.store.listener;
        // For each pack-download event, records whether the store's downloading flag is set and
        // whether this thread holds the store's lock. Every record must read true false.
        hub.store.listener = (name, detail) -> {
            if ("Downloading the team pack".equals(detail.optString("title")))
                packDownload.add(hub.store.downloading + " " + Thread.holdsLock(hub.store));
            page.event(name, detail);
        };
        hub.bridge.play("cricket07-world");
        Intent start = nextStarted();
        // An empty list would make the next check pass trivially, so at least one pack event is
        // required.
        assertFalse(packDownload.isEmpty());
        assertEquals(Collections.nCopies(packDownload.size(), "true false"), packDownload);
        assertEquals(CricketActivity.class.getName(), start.getComponent().getClassName());
        // world-2026 repoints teams.dat and kits.dat into the appended pack and widens the header.
        assertArrayEquals(new long[] {4096, 300, 4796}, entry(16));
        assertArrayEquals(new long[] {4396, 400, 4796}, entry(32));
        // Entry 24 still points into the original data at 264. The header, read with each entry,
        // is 4796 under this pack.
        assertArrayEquals(new long[] {264, 300, 4796}, entry(24));
        File flag = CricketActivity.attemptFlag(hub.activity);
        // The flag holds CricketActivity.versionCode, which reads 7 here.
        assertEquals("7", new String(Files.readAllBytes(flag.toPath())));

        PrintStream console = System.out;
        ByteArrayOutputStream engine = new ByteArrayOutputStream();
        System.setOut(new PrintStream(engine, true));
        try {
            ActivityController<CricketActivity> game = Robolectric.buildActivity(CricketActivity.class, start).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The game stays open after setup and an idle looper.
            assertFalse(game.get().isFinishing());
            ViewGroup root = game.get().findViewById(android.R.id.content);
            // The cast shows the controls overlay is the last child of the content view.
            ControlsView controls = (ControlsView) root.getChildAt(root.getChildCount() - 1);
            controls.layout(0, 0, 1920, 1080);
            // Stick pushed right, then let go; ESC on the top bar.
            touch(controls, MotionEvent.ACTION_DOWN, 150, 972);
            touch(controls, MotionEvent.ACTION_UP, 150, 972);
            touch(controls, MotionEvent.ACTION_DOWN, 1840, 44);
            touch(controls, MotionEvent.ACTION_UP, 1840, 44);
            String keys = engine.toString();
            // The stick push sends a fill line before its key pair, and the top-bar tap follows
            // with its own pair.
            assertTrue(keys, keys.contains("engine: fill 1\nengine: key 0x4f down\nengine: key 0x4f up\n"
                    + "engine: key 0x29 down\nengine: key 0x29 up"));
            // The gear opens the settings sheet; Done stores them.
            touch(controls, MotionEvent.ACTION_DOWN, 1274, 44);
            AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
            sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Done writes the settings into the cricket-controls-v1 preferences, which include a
            // scale key.
            assertTrue(Hub.app().getSharedPreferences("cricket-controls-v1", 0).contains("scale"));
            engine.reset();
            game.pause();
            // Pausing the game sends key-up events to the engine; the test looks for one of them.
            assertTrue(engine.toString().contains("engine: key 0x59 up"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Four seconds of running clear the flag that play wrote.
            assertFalse(flag.exists());
        } finally {
            System.setOut(console);
        }
    }

    @Test
    public void leftoverFlagOpensTheBrowserPlayerAndPacksSwitchAndRestore() throws Exception {
        Hub hub = Hub.open();
        hub.download("cricket07");
        // Kept to show later that removing the pack restores the archive byte for byte.
        byte[] original = Files.readAllBytes(gob().toPath());
        hub.bridge.play("cricket07-world");
        // The start is taken but the game activity is never created, so its flag is never cleared.
        nextStarted();
        // The native start never cleared its flag, so the next play goes to the browser player,
        // after switching packs: world-2026 is restored before modern-2026 is applied.
        hub.bridge.play("cricket07");
        Intent browser = nextStarted();
        assertEquals(PlayerActivity.class.getName(), browser.getComponent().getClassName());
        // The browser player receives the pack id as an extra.
        assertEquals("modern-2026", browser.getStringExtra("mod"));
        assertArrayEquals(new long[] {4096, 250, 4596}, entry(16));
        // Under modern-2026, entry 32 points at 564 with size 100, no longer into world-2026's
        // appended data at 4396.
        assertArrayEquals(new long[] {564, 100, 4596}, entry(32));

        hub.store.applyCricketMod("world-2026");
        assertEquals("{\"removed\":true}", hub.bridge.remove("cricket07-world"));
        // Applying world-2026 and then removing its entry restores the original archive and
        // deletes that pack's directory.
        assertArrayEquals(original, Files.readAllBytes(gob().toPath()));
        assertFalse(GameStore.cricketModDir(hub.activity, "world-2026").exists());
    }

    @Test
    public void withoutTheEngineLibraryTheBrowserPlayerGetsItsFilesThroughTheApp() throws Exception {
        Hub hub = Hub.open();
        File none = Files.createTempDirectory("no-engine").toFile();
        // An empty native library directory makes play choose the browser player.
        Hub.app().getApplicationInfo().nativeLibraryDir = none.getPath();
        hub.bridge.play("cricket07");
        Intent open = nextStarted();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        // The launch page is opened with the roster as a query parameter and a bare only flag.
        assertEquals(PAGE + "/cricket-launch.html?roster=modern-2026&only", shadowOf(player.web).getLastLoadedUrl());
        WebViewClient served = shadowOf(player.web).getWebViewClient();
        // Takes the first chunk path of the second file in the bundled manifest, so the requested
        // URL matches one the page would make.
        JSONObject chunk = new JSONObject(GameStore.read(Hub.app().getAssets().open("cricket/game/manifest.json")))
                .getJSONArray("files").getJSONObject(1).getJSONArray("chunks").getJSONObject(0);
        assertTrue(Hub.serve(served, PAGE + "/cricket/game/" + chunk.getString("path")).startsWith("200 placeholder: cricket config"));
        assertTrue(Hub.serve(served, PAGE + "/cricket/mods/modern-2026/modern-pack.bin").startsWith("200 placeholder: modern-2026 teams.dat"));
        // A file from another pack is not served under modern-2026's path.
        assertTrue(Hub.serve(served, PAGE + "/cricket/mods/modern-2026/world-pack.bin").startsWith("404"));
        assertTrue(Hub.serve(served, PAGE + "/cricket/build/cricket07.wasm").startsWith("200 \0asm"));
        WebViewClient page = shadowOf(hub.activity.web).getWebViewClient();
        // The engine build is served to the player's client but not to the hub page's.
        assertTrue(Hub.serve(page, PAGE + "/cricket/build/cricket07.wasm").startsWith("404"));
        ((PlayerActivity.CricketBridge) shadowOf(player.web).getJavascriptInterface("CricketNative")).ready();
        assertTrue(hub.state().getJSONObject("installed").has("cricket07"));
    }

    @Test
    public void controlSettingsAndMovedPositionsSurviveReopening() throws Exception {
        // A second view built on the same context reads back what the first stored.
        ControlsView first = new ControlsView(Hub.app(), false);
        first.layout(0, 0, 1920, 1080);
        String ok = ControlsView.hideKey("OK", null);
        // hideKey gives the key that marks the OK pad hidden; scale and opacity are set alongside
        // it.
        first.applySettings(false, 1.2f, 0.5f, false, false, Collections.singleton(ok));
        first.setEditing(true);
        // In editing mode the drag moves the pad under the finger by the drag distance, here 300
        // left and 300 up, from 1773,998 to 1473,698.
        touch(first, MotionEvent.ACTION_DOWN, 1773, 998);
        touch(first, MotionEvent.ACTION_MOVE, 1473, 698);
        touch(first, MotionEvent.ACTION_UP, 1473, 698);
        first.setEditing(false);

        ControlsView again = new ControlsView(Hub.app(), false);
        StringBuilder keys = new StringBuilder();
        again.setKeyListener((code, down) -> keys.append(code).append(down ? "+ " : "- "));
        again.layout(0, 0, 1920, 1080);
        assertFalse(again.isStickMode());
        assertEquals(1.2f, again.getScalePref(), 0.001);
        assertEquals(0.5f, again.getOpacityPref(), 0.001);
        assertFalse(again.getTopBarPref());
        assertTrue(again.isHidden(ok));
        touch(again, MotionEvent.ACTION_DOWN, 1473, 698);
        // A tap at the moved spot sends the moved pad's key, 22, down and up.
        touch(again, MotionEvent.ACTION_UP, 1473, 698);
        assertEquals("22+ 22- ", keys.toString());

        // In the Brian Lara layout the arrow cross's left pad shares its key with the step pad.
        ControlsView brian = new ControlsView(Hub.app(), true);
        brian.applySettings(false, 1f, 0.8f, true);
        brian.layout(0, 0, 1920, 1080);
        brian.setEditing(true);
        // Drags the left pad of the arrow cross 300 right and 200 up, from 64,788 to 364,588.
        touch(brian, MotionEvent.ACTION_DOWN, 64, 788);
        touch(brian, MotionEvent.ACTION_MOVE, 364, 588);
        touch(brian, MotionEvent.ACTION_UP, 364, 588);
        ControlsView brianAgain = new ControlsView(Hub.app(), true);
        keys.setLength(0);
        brianAgain.setKeyListener((code, down) -> keys.append(code).append(down ? "+ " : "- "));
        brianAgain.layout(0, 0, 1920, 1080);
        touch(brianAgain, MotionEvent.ACTION_DOWN, 364, 588);
        touch(brianAgain, MotionEvent.ACTION_UP, 364, 588);
        // A fresh view honours the move, and the pad sends 80, the code it shares with the step
        // pad.
        assertEquals("80+ 80- ", keys.toString());
    }
}
