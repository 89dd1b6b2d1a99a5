/*
 * Robolectric tests that drive the install screen against GameServer's routes with a real
 * BrianDownloadService instance. One installs the light edition and launches the game with its
 * controls. One cancels while the worker is blocked on a socket that never answers. One corrupts a
 * chunk and expects the failure on screen. The service's running, finished and problem fields are
 * static and shared across tests, so each test first waits out any worker left from the one
 * before.
 */
package com.draralor.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BrianTest {
    Hub hub;
    /**
     * Controller of the service startLight built, kept so the cancel test can destroy it.
     */
    ServiceController<BrianDownloadService> service;

    @Before
    public void openShelf() throws Exception {
        // Without this wait a leftover worker would still report running, and startLight's status
        // check and fresh start would see its state.
        Hub.until(() -> !BrianDownloadService.running);
        BrianDownloadService.stopNow(Hub.app());
        hub = Hub.open();
    }

    /** Play on the shelf, choose light, tap Download, and run the service the screen started. */
    BrianInstallActivity startLight() throws Exception {
        // Playing this id on the shelf opens the install screen rather than the game.
        hub.bridge.play("brianlara");
        Intent open = hub.nextActivity();
        assertEquals(BrianInstallActivity.class.getName(), open.getComponent().getClassName());
        BrianInstallActivity screen = Robolectric.buildActivity(BrianInstallActivity.class, open).setup().get();
        assertEquals("Choose an edition to download.", screen.status.getText().toString());
        // Checking id 2 fires the listener, which stores the light edition before Download checks
        // that a choice exists.
        screen.editions.check(2);
        screen.download.performClick();
        // Robolectric only records startForegroundService, so the test builds the service from
        // that intent and delivers onStartCommand itself.
        Intent started = shadowOf(Hub.app()).getNextStartedService();
        service = Robolectric.buildService(BrianDownloadService.class, started).create();
        service.startCommand(0, 1);
        // A foreground notification shows this start launched a worker; the cancel test expects
        // none on its second start.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        return screen;
    }

    /**
     * A down and an up at the same point and time, which the controls take as one press and
     * release.
     */
    static void tap(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void lightEditionInstallsAndPlaysWithTheBrianLaraControls() throws Exception {
        BrianInstallActivity screen = startLight();
        // The worker runs on its own thread; until idles the main looper between checks so the
        // service's posts are delivered.
        Hub.until(() -> !BrianDownloadService.running);
        // The stored problem is the assertion message, so a failed install reports why.
        assertTrue(BrianDownloadService.problem, BrianDownloadService.finished);
        File dir = BrianLaraActivity.gameDir(Hub.app());
        // The light edition records a replacement for the intro movie in substitutions.txt and
        // never writes the movie file itself.
        assertEquals("movies/intro.bik=movies/blank.bik\n", new String(Files.readAllBytes(new File(dir, "substitutions.txt").toPath())));
        assertEquals(4000, new File(dir, "Game/BLC07.exe").length());
        assertFalse(new File(dir, "Game/movies/intro.bik").exists());
        Notification done = shadowOf(Hub.app().getSystemService(NotificationManager.class)).getNotification(4207);
        assertEquals("Ready to play", done.extras.getString(Notification.EXTRA_TEXT));
        // 600 ms spans more than one 500 ms tick, so the screen has polled the idle service at
        // least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Ready to play", screen.status.getText().toString());

        // Plants the other game's flag, so the end of the test can show that clearing this game's
        // flag leaves it alone.
        File cricketFlag = CricketActivity.attemptFlag(Hub.app());
        Files.write(cricketFlag.toPath(), "7".getBytes());
        screen.play.performClick();
        Intent start = hub.nextActivity();
        assertEquals(BrianLaraActivity.class.getName(), start.getComponent().getClassName());
        // Play writes the flag before the start, so it exists even though the game activity has
        // not been created yet.
        assertTrue(BrianLaraActivity.attemptFlag(Hub.app()).exists());

        PrintStream console = System.out;
        ByteArrayOutputStream engine = new ByteArrayOutputStream();
        // The engine prints each key event to standard output; capturing it shows which keys
        // arrived, and finally restores the console.
        System.setOut(new PrintStream(engine, true));
        try {
            ActivityController<BrianLaraActivity> game = Robolectric.buildActivity(BrianLaraActivity.class, start).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(dir.getAbsolutePath(), game.get().getArguments()[0]);
            ViewGroup root = game.get().findViewById(android.R.id.content);
            // The controls are the last child of the content view, and a 1920x1080 layout fixes
            // where the taps land.
            View controls = root.getChildAt(root.getChildCount() - 1);
            controls.layout(0, 0, 1920, 1080);
            tap(controls, 1792, 1006);   // HIT: keypad 2
            // engineMenu posts to the UI thread, so the looper must idle before the next tap sees
            // the menu pad set.
            BrianLaraActivity.engineMenu(1);
            shadowOf(Looper.getMainLooper()).idle();
            tap(controls, 1792, 1006);   // SELECT takes HIT's place in the menu: Return
            String keys = engine.toString();
            assertTrue(keys, keys.contains("engine: key 0x5a down\nengine: key 0x5a up\n"));
            // endsWith shows that the menu tap sent only the menu key, with nothing after it.
            assertTrue(keys, keys.endsWith("engine: key 0x28 down\nengine: key 0x28 up\n"));
            // After four seconds of running, the game removes its own flag but not the cricket
            // game's.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertFalse(BrianLaraActivity.attemptFlag(Hub.app()).exists());
            assertTrue(cricketFlag.exists());
        } finally {
            System.setOut(console);
        }
    }

    @Test
    public void cancelStopsTheServiceAndNoSecondWorkerStartsWhileTheFirstFinishes() throws Exception {
        // Saved so the finally block can put the port back for later tests.
        String port = System.getProperty("gameserver.port");
        // A server that never answers keeps the worker in its read after the cancel.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system choose a free port; setting the property sends the download
            // there.
            System.setProperty("gameserver.port", String.valueOf(silent.getLocalPort()));
            BrianInstallActivity screen = startLight();
            // Cancel goes through stopNow, which Robolectric records as a stopped service.
            screen.cancel.performClick();
            assertEquals(BrianDownloadService.class.getName(),
                    shadowOf(Hub.app()).getNextStoppedService().getComponent().getClassName());
            // Destroying the service leaves its worker blocked in the read.
            service.destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // running stays true until the worker returns, and the screen follows it by keeping
            // Download hidden.
            assertTrue(BrianDownloadService.running);
            assertEquals(View.GONE, screen.download.getVisibility());
            // A second start while the first worker lives gets no foreground notification, so no
            // new worker begins.
            ServiceController<BrianDownloadService> again = Robolectric.buildService(BrianDownloadService.class).create();
            again.startCommand(0, 2);
            assertNull(shadowOf(again.get()).getLastForegroundNotification());
        } finally {
            System.setProperty("gameserver.port", port);
        }
        // Closing the socket ends the blocked read; a cancelled worker finishes without recording
        // a problem.
        Hub.until(() -> !BrianDownloadService.running);
        assertNull(BrianDownloadService.problem);
    }

    @Test
    public void chunkWithAWrongHashEndsInTheProblemOnScreen() throws Exception {
        // Flips one bit of the chunk on disk; finally writes the good bytes back for the other
        // tests.
        Path chunk = Paths.get("stubs/www/brian-lara/light/Game_data_pitch.dat.0");
        byte[] good = Files.readAllBytes(chunk);
        byte[] bad = good.clone();
        bad[0] ^= 1;
        Files.write(chunk, bad);
        try {
            BrianInstallActivity screen = startLight();
            Hub.until(() -> !BrianDownloadService.running);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // The problem reaches the screen as the exception's class name and message.
            assertEquals("Stopped: IOException: Chunk failed its check", screen.status.getText().toString());
            // The stored problem also relabels the Download button.
            assertEquals("Try again", screen.download.getText().toString());
        } finally {
            Files.write(chunk, good);
        }
    }
}
