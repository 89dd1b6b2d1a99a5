/*
 * Checks a remote release record against the installed version code and, when it is newer,
 * downloads the app package in hashed parts and hands it to the system package installer. run is
 * the entry point: it holds the store's "update" claim for the whole background job, reports
 * progress and the result through store events, and releases the claim on each path shown. fetch
 * reads small JSON documents under a byte cap, install streams the downloaded file into an
 * installer session, and listen registers one receiver per process for session results, which
 * deletes the cached package once an install succeeds or fails.
 */
package com.draralor.games;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Updater {
    static final String RELEASE = "https://games.sample-studio.example/mobile/release.json";
    static final String MANIFEST = "https://games.sample-studio.example/asset-manifest.json";
    static final String APK_KEY = "/mobile/downloads/sample-games-latest.apk";
    /**
     * Action of the installer result broadcast; install aims it at this package and listen's
     * receiver filters on it.
     */
    static final String SESSION_DONE = "com.draralor.games.UPDATE_SESSION";
    /**
     * Read and set only inside the synchronized listen, so the receiver is registered once per
     * process.
     */
    private static boolean listening = false;
    private Updater() {}

    static JSONObject fetch(String url, int cap) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the 200 check below like any other
            // code.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Cache-Control", "no-cache");
            if (conn.getResponseCode() != 200) throw new IOException("The release list is unavailable right now.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The cap is checked before each write; e.g. with cap 32768, 30000 bytes held
                    // and 4000 more read, 34000 exceeds it and the fetch throws.
                    if (out.size() + read > cap) throw new IOException("The release list is bigger than it should be.");
                    out.write(buffer, 0, read);
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally { conn.disconnect(); }
    }

    static void run(final Activity activity, final GameStore store) {
        // When the claim is refused, nothing runs and no completion event is sent.
        if (!store.claim("update")) return;
        store.executor.execute(() -> {
            // Carries id "update" plus either update and version or an error message for the final
            // event.
            final JSONObject result = GameStore.json("id", "update");
            final File apk = new File(activity.getCacheDir(), "update.apk");
            try {
                JSONObject release = fetch(RELEASE, 32768);
                final String version = release.getString("version");
                // Compares the numeric code, not the version string, so an equal code counts as
                // already current.
                if (release.getInt("code") <= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode)
                    throw new IOException("You already have the latest release.");
                // The manifest, allowed up to 4 MB, is keyed by the package's path.
                JSONObject asset = fetch(MANIFEST, 4 * 1024 * 1024).getJSONObject(APK_KEY);
                JSONArray rows = asset.getJSONArray("parts");
                List<Downloader.Part> parts = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String url = row.getString("url");
                    if (!url.startsWith("https://")) url = "https://games.sample-studio.example" + url;
                    parts.add(new Downloader.Part(url, row.getLong("size"), row.getString("sha256")));
                }
                final long size = asset.getLong("size");
                // Keep 32 MB spare on top of the download itself
                if (activity.getCacheDir().getUsableSpace() < size + 32L * 1024 * 1024)
                    throw new IOException("The update needs about " + ((size + 32L * 1024 * 1024) / 1000000) + " MB free.");
                final String title = "Sample Games " + version, digest = asset.getString("sha256");
                final long[] lastReport = {0};
                // The file is checked against the whole-package digest, and the store's cancelled
                // flag is passed along.
                Downloader.download(apk, parts, digest, store.cancelled, (done, total) -> {
                    long now = System.currentTimeMillis();
                    // Progress goes out at most once per 150 ms, but the report with done equal to
                    // total always passes; the total sent is the manifest size.
                    if (now - lastReport[0] > 150 || done == total) {
                        lastReport[0] = now;
                        store.progress = GameStore.json("title", title, "done", done, "total", size, "update", true);
                        store.event("native-progress", store.progress);
                    }
                });
                store.progress = GameStore.json("title", title, "done", size, "total", size, "update", true, "message", "Opening the installer…");
                store.event("native-progress", store.progress);
                // install returns once the session is committed; the outcome arrives later through
                // the broadcast, so "update" true means handed to the installer.
                install(activity, apk);
                result.put("update", true); result.put("version", version);
            } catch (Exception ex) {
                // Removes any partial or unused package so a stale file is not left in the cache.
                apk.delete();
                try { result.put("error", ex.getMessage() == null ? "The update could not be downloaded." : ex.getMessage()); } catch (Exception ignored) {}
            } catch (Throwable fatal) {
                store.release();
                throw fatal;
            }
            store.release();
            store.event("native-complete", result);
        });
    }

    private static void install(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            // The declared length is the file's size, and fsync flushes the written bytes before
            // the stream closes.
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("sample-games", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                session.fsync(out);
            }
            // The receiver is registered before commit so it exists when the result broadcast
            // arrives.
            listen(context);
            // From Android 12 the intent must be mutable because the installer fills in the status
            // extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using the session id as request code keeps each session's pending intent distinct.
            PendingIntent done = PendingIntent.getBroadcast(context, id, new Intent(SESSION_DONE).setPackage(context.getPackageName()), flags);
            session.commit(done.getIntentSender());
        } catch (IOException ex) { session.abandon(); throw ex; }
        finally { session.close(); }
    }

    private static synchronized void listen(Context context) {
        if (listening) return;
        listening = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // A missing status is treated as failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent approve = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // The confirmation screen starts from a non-activity context, which needs
                    // NEW_TASK; the package stays on disk because the install is still pending.
                    if (approve != null) { approve.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); context.startActivity(approve); }
                    return;
                } else if (status != PackageInstaller.STATUS_SUCCESS) {
                    String reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    Toast.makeText(context, reason == null ? "The update was not installed." : "The update was not installed: " + reason, Toast.LENGTH_LONG).show();
                }
                // Reached on success or failure, so the cached package is deleted once the install
                // ends.
                new File(context.getCacheDir(), "update.apk").delete();
            }
        };
        IntentFilter filter = new IntentFilter(SESSION_DONE);
        // The application context keeps the receiver alive past the activity, and on Android 13
        // and later it is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.getApplicationContext().registerReceiver(receiver, filter);
    }
}
