/*
 * Runs the install in a foreground service: a start spawns one worker thread that loads the
 * manifest, writes substitutions and calls the installer while holding a partial wake lock and
 * updating a progress notification. Static volatile fields carry running state, byte progress and
 * the last outcome to the installer screen, which reads them without binding, as onBind returns
 * null. Stopping the service sets a cancel flag the worker polls, and the worker's finally clears
 * running, releases the lock and stops the service.
 */
package com.draralor.games;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Downloads the game files in a foreground service with a notification
 * and a wake lock, so the work goes on after leaving the app and with
 * the screen off.
 */
public class BrianDownloadService extends Service {
    /**
     * One id is shared by progress, error and ready notices, so each replaces the one before.
     */
    private static final int NOTE = 4207;

    /** Notification channel id. */
    static final String CHANNEL = "brian-lara-install";

    // --- state shared with the installer screen ---
    static volatile boolean running = false;
    static volatile boolean finished = false;     // last run completed OK
    static volatile String problem = null;        // last run's error
    /**
     * Bytes, written by the worker's progress callback and cleared by stopNow.
     */
    static volatile long total = 0;
    static volatile long done = 0;

    private Thread worker;
    /**
     * Belongs to the instance, so a new service instance starts uncancelled after an earlier one
     * was destroyed.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);
    private PowerManager.WakeLock wake;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void stopNow(Context c) {
        // The shared fields are cleared right after asking the service to stop; running is left
        // for the worker's finally to clear.
        c.stopService(new Intent(c, BrianDownloadService.class));
        finished = false;
        problem = null;
        total = 0;
        done = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while a worker is running is ignored, so one download runs at a time;
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (running) {
            return START_NOT_STICKY;
        }
        running = true;
        finished = false;
        problem = null;
        startForeground(NOTE, note("Starting the download…", 0, 0));
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gameapp:brian-install");
        // The lock lapses after three hours, 10,800,000 ms, even if it is never released.
        wake.acquire(3 * 60 * 60 * 1000L);
        worker = new Thread(this::run, "brian-download");
        worker.start();
        return START_NOT_STICKY;
    }

    private void run() {
        try {
            BrianLaraActivity.gameDir(this);
            BrianLaraActivity.makeTree(this);
            JSONObject manifest = BrianData.manifest(this);
            BrianData.writeSubstitutions(this, manifest);
            // Set before install so the screen has a total before the first progress report.
            total = manifest.getLong("bytes");
            // A one-element array lets the lambda update the timestamp, since captured locals must
            // be effectively final.
            long[] lastUpdate = {0};
            BrianData.install(this, manifest, cancel, (got, all) -> {
                done = got;
                total = all;
                long now = System.currentTimeMillis();
                // Updates at most once a second, but the report where got reaches all is not
                // skipped, so the final figure gets shown.
                if (now - lastUpdate[0] < 1000 && got < all) {
                    return;                 // throttle notification updates
                }
                lastUpdate[0] = now;
                notifyNow(gb(got) + " of " + gb(all), got, all);
            });
            // A cancelled run sets no outcome, leaving that to whatever stopped the service.
            if (!cancel.get()) {
                finished = true;
                notifyDone();
            }
        } catch (Exception e) {
            // Errors after a cancel are expected, so they are neither recorded nor shown.
            if (!cancel.get()) {
                problem = e.getClass().getSimpleName() + ": " + e.getMessage();
                Log.e("brianlara", "download failed", e);
                notifyNow("Stopped: " + problem, done, total);
            }
        } finally {
            running = false;
            try {
                if (wake != null && wake.isHeld()) {
                    wake.release();
                }
            } catch (Exception ignored) {}
            // false keeps the last notification after leaving the foreground, so the error or
            // ready notice stays visible.
            stopForeground(false);
            stopSelf();
        }
    }

    private Notification note(String text, long got, long all) {
        // Runs on every call; creating a channel whose id already exists keeps the existing
        // channel and the user's settings.
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Game downloads", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        Intent open = new Intent(this, BrianInstallActivity.class);
        PendingIntent pe = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setContentTitle("Brian Lara 2007")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pe);
        if (all > 0) {
            // Progress is scaled to 0–1000: 250,000,000 of 1,000,000,000 bytes gives 250.
            b.setProgress(1000, (int) (got * 1000 / all), false);
        }
        return b.build();
    }

    private void notifyNow(String text, long got, long all) {
        try {
            // Failures to post are swallowed so a notification problem does not stop the download.
            getSystemService(NotificationManager.class)
                    .notify(NOTE, note(text, got, all));
        } catch (Exception ignored) {}
    }

    private void notifyDone() {
        try {
            Intent open = new Intent(this, BrianInstallActivity.class);
            PendingIntent pe = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Unlike the progress notice this one is not ongoing and clears when tapped.
            Notification n = new Notification.Builder(this, CHANNEL)
                    .setContentTitle("Brian Lara 2007")
                    .setContentText("Ready to play")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setAutoCancel(true)
                    .setContentIntent(pe)
                    .build();
            getSystemService(NotificationManager.class).notify(NOTE, n);
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // The worker checks this flag between buffers and between 500 ms sleeps, so it stops soon
        // after. running stays set until the worker's finally, so no second worker starts before.
        cancel.set(true);
        try {
            if (wake != null && wake.isHeld()) {
                wake.release();
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    private static String gb(long bytes) {
        // Decimal gigabytes, with the UK locale fixing a point as separator: 1,500,000,000 bytes
        // gives "1.50 GB".
        return String.format(Locale.UK, "%.2f GB", bytes / 1_000_000_000d);
    }
}
