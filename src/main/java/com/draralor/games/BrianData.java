/*
 * Keeps the player's chosen edition in private preferences, loads the matching bundled JSON
 * manifest, and brings the game directory into line with it. The manifest supplies a byte total,
 * optional substitutions text, and a files list whose entries carry path, size, sha256 and parts,
 * each part with url, size, sha256 and gzip. install walks that list, skips files whose size and
 * hash already match, and hands the rest to fetch. fetch downloads each part through pull with
 * retries, joins the parts into a temporary file, checks it and renames it into place. Progress
 * goes out as cumulative bytes against the manifest total through one callback.
 */
package com.draralor.games;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Knows what is installed and how to put it there again. */
final class BrianData {
    private BrianData() {}

    static String edition(Context c) {
        // Falls back to "full" when nothing was stored; chosen tells whether a choice was ever
        // made.
        return c.getSharedPreferences("brian-lara", Context.MODE_PRIVATE).getString("edition", "full");
    }

    static void setEdition(Context c, String value) {
        c.getSharedPreferences("brian-lara", Context.MODE_PRIVATE).edit().putString("edition", value).apply();
    }

    static boolean chosen(Context c) {
        // Tests whether the key is present rather than its value, so this turns true only after
        // setEdition has run.
        return c.getSharedPreferences("brian-lara", Context.MODE_PRIVATE).contains("edition");
    }

    /** Reads the manifest asset that matches this player's edition. */
    static JSONObject manifest(Context c) throws Exception {
        // Any edition other than "light", the default "full" included, reads the full manifest.
        String asset = "light".equals(edition(c)) ? "brian-lara/manifest-light.json"
                : "brian-lara/manifest.json";
        try (InputStream in = c.getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            // The whole asset is gathered in memory first, because JSONObject parses from one
            // complete string.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    static void writeSubstitutions(Context c, JSONObject manifest) throws Exception {
        File target = new File(BrianLaraActivity.gameDir(c), "substitutions.txt");
        String text = manifest.optString("substitutions", "");
        // An empty or absent substitutions field means none apply, so a file left by an earlier
        // edition is removed rather than kept; a failed delete is an error.
        if (text.isEmpty()) {
            if (target.isFile() && !target.delete()) {
                throw new IOException("Cannot remove " + target);
            }
            return;
        }
        // FileOutputStream truncates an existing file, so it ends up holding exactly the manifest
        // text.
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Bytes still to fetch — what is already whole does not count. */
    static long outstanding(Context c, JSONObject manifest) throws Exception {
        File root = BrianLaraActivity.gameDir(c);
        long rest = 0;
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            // Whole files are counted, not parts, so a file that is only partly fetched counts in
            // full; entries of 100 and 50 bytes with only the second intact give 100.
            if (!whole(new File(root, entry.getString("path")), entry)) {
                rest += entry.getLong("size");
            }
        }
        return rest;
    }

    /** Files up to 8 MB are hashed too, so a wrong one on disk is fetched again. */
    private static boolean whole(File file, JSONObject entry) throws Exception {
        // A missing file has isFile false, so it fails here before any hashing.
        if (!file.isFile() || file.length() != entry.getLong("size")) {
            return false;
        }
        // Above 8 MiB a matching size is accepted without hashing, which keeps checks of large
        // files cheap.
        if (file.length() > 8L * 1024 * 1024) {
            return true;
        }
        return sha256(file).equals(entry.getString("sha256"));
    }

    /** Callback for progress. */
    interface Progress {
        /**
         * Receives cumulative bytes so far and the manifest's byte total, called on the installing
         * thread from both install and pull.
         */
        void update(long done, long total);
    }

    /**
     * Fetches everything still missing, chunk by chunk, verifying each
     * piece and the joined whole. A bad piece is refetched, not kept.
     */
    static void install(Context c, JSONObject manifest, AtomicBoolean cancel,
            Progress progress) throws Exception {
        File root = BrianLaraActivity.gameDir(c);
        JSONArray files = manifest.getJSONArray("files");
        // The total is the manifest's own "bytes" field, not a sum of sizes, so the progress
        // fraction relies on the two agreeing.
        long total = manifest.getLong("bytes");
        long soFar = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            File target = new File(root, entry.getString("path"));
            long size = entry.getLong("size");
            // Intact files still advance progress, so the reported figure covers the whole install
            // and not only what is downloaded.
            if (whole(target, entry)) {
                soFar += size;
                progress.update(soFar, total);
                continue;
            }
            fetch(target, entry, cancel, soFar, total, progress);
            // When fetch returns the file is verified and in place, so its full size is added
            // however many parts were reused.
            soFar += size;
            progress.update(soFar, total);
        }
    }

    private static void fetch(File target, JSONObject entry, AtomicBoolean cancel,
            long soFar, long total, Progress progress) throws Exception {
        File folder = target.getParentFile();
        // The isDirectory test comes first so an existing folder is not mistaken for a failed
        // mkdirs.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        JSONArray chunks = entry.getJSONArray("parts");
        File[] temp = new File[chunks.length()];
        try {
            long bytesSoFar = 0;
            for (int i = 0; i < chunks.length(); i++) {
                JSONObject chunk = chunks.getJSONObject(i);
                // Parts sit beside the target as name.part-i, so a part left by a run that ended
                // before the cleanup below, with the right size and hash, is reused instead of
                // downloaded again.
                File part = new File(folder, target.getName() + ".part-" + i);
                temp[i] = part;
                long size = chunk.getLong("size");
                String sha = chunk.getString("sha256");
                // A missing part fails the length check unless its size is zero, and then fails
                // the hash check, so it is fetched either way.
                if (part.length() != size || !sha256(part).equals(sha)) {
                    part.delete();
                    // soFar plus bytesSoFar is this part's byte offset within the whole install,
                    // so pull's reports carry on from where earlier files and parts stopped.
                    pull(chunk.getString("url"), chunk.getBoolean("gzip"), part, size, sha,
                            cancel, soFar + bytesSoFar, total, progress);
                }
                bytesSoFar += size;
            }
            // Joining into a separate .joining file means the target is replaced only by a
            // complete, checked copy; stopping mid-join leaves the old target untouched.
            File joined = new File(folder, target.getName() + ".joining");
            joined.delete();
            try (OutputStream out = new FileOutputStream(joined)) {
                byte[] buffer = new byte[65536];
                // Parts are joined in manifest order; pull has already undone any gzip, so these
                // are plain file bytes.
                for (File part : temp) {
                    try (InputStream in = new FileInputStream(part)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            // Each part passed its own hash, and the joined file is still checked against the
            // file's size and hash, which catches parts that do not add up to the file.
            if (joined.length() != entry.getLong("size")
                    || !sha256(joined).equals(entry.getString("sha256"))) {
                joined.delete();
                throw new IOException("Downloaded file does not match: " + entry.getString("path"));
            }
            // renameTo is not guaranteed to replace an existing file, so the old target is deleted
            // first.
            target.delete();
            if (!joined.renameTo(target)) {
                throw new IOException("Cannot store " + target);
            }
        } finally {
            // Runs on success and failure alike; slots the loop never reached are still null.
            for (File part : temp) {
                if (part != null) {
                    part.delete();
                }
            }
        }
    }

    private static void pull(String url, boolean gzip, File file, long expectedSize,
            String expectedSha, AtomicBoolean cancel, long soFar, long total,
            Progress progress) throws Exception {
        // Only URLs under one fixed HTTPS prefix are accepted, and anything else fails at once
        // with no retry.
        if (!url.startsWith("https://downloads.example/")) {
            throw new IOException("Refusing to download from " + url);
        }
        // attempts counts ordinary failures toward a limit of five; pause grows on every failure
        // and sets the backoff; offlineSince marks the first network-type failure and is not reset
        // afterwards.
        int attempts = 0;
        int pause = 0;
        long offlineSince = 0;
        while (!cancel.get()) {
            HttpURLConnection con = null;
            // Once the whole chunk has arrived the connection is left as it is.
            boolean streamed = false;
            Exception failure;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(20_000);
                con.setReadTimeout(60_000);
                con.setInstanceFollowRedirects(true);
                // Redirects are followed, so this is the final response's status; anything but
                // 200, 206 included, counts as a failure.
                int status = con.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Server returned " + status + " for " + url);
                }
                long got = 0;
                // got counts bytes after gzip decoding, so expectedSize is the part's uncompressed
                // size.
                try (InputStream raw = con.getInputStream();
                     InputStream in = gzip ? new GZIPInputStream(raw, 65536) : raw;
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancel.get()) {
                            throw new InterruptedIOException("Download cancelled.");
                        }
                        got += read;
                        // Stopping as soon as the count passes the expected size bounds disk use
                        // when a server sends more than the manifest lists.
                        if (got > expectedSize) {
                            throw new IOException("Chunk is larger than expected");
                        }
                        out.write(buffer, 0, read);
                        progress.update(soFar + got, total);
                    }
                }
                // A stream that ends short falls through to "Chunk ended early", which offline
                // treats as a dropped network.
                if (got == expectedSize) {
                    streamed = true;
                    if (!sha256(file).equals(expectedSha)) {
                        throw new IOException("Chunk failed its check");
                    }
                    return;
                }
                throw new IOException("Chunk ended early");
            } catch (InterruptedIOException e) {
                // Read timeouts are InterruptedIOException too, so only a set cancel flag is
                // rethrown and a timeout is retried like any other failure.
                if (cancel.get()) {
                    throw e;
                }
                failure = e;
            } catch (Exception e) {
                failure = e;
            } finally {
                if (con != null && !streamed) {
                    con.disconnect();
                }
            }
            // The partial or rejected file is removed so the next attempt writes from empty.
            file.delete();
            if (offline(failure)) {
                // Wait out a dropped connection, but give up if the
                // network stays gone for five minutes.
                if (offlineSince == 0) {
                    offlineSince = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - offlineSince > 5 * 60_000L) {
                    throw failure;
                }
            } else if (++attempts >= 5) {
                throw failure;
            }
            // Backoff grows by one second per failure and stops at 15 s: the first wait is 1000
            // ms, the third 3000 ms, the fifteenth and later 15000 ms.
            pause++;
            long waited = 0;
            long backoff = Math.min(1000L * pause, 15000L);
            while (waited < backoff) {
                if (cancel.get()) {
                    throw new InterruptedIOException("Download cancelled.");
                }
                try {
                    Thread.sleep(500);
                    waited += 500;
                } catch (InterruptedException ignored) {
                    // A thread interrupt during the wait ends the retries with the last download
                    // failure, not the interruption.
                    throw failure;
                }
            }
        }
        // Reached only when cancel is found set at the top of the loop, including before the first
        // attempt.
        throw new InterruptedIOException("Download cancelled.");
    }

    /** A dropped network is waited out, not counted against us. */
    private static boolean offline(Exception e) {
        // Unknown hosts, socket errors, timeouts, TLS errors, truncated streams and short chunks
        // count as offline and retry for up to five minutes without using attempts; a bad status,
        // oversize chunk or failed hash counts toward the five.
        return e instanceof UnknownHostException
                || e instanceof SocketException
                || e instanceof InterruptedIOException
                || e instanceof SSLException
                || e instanceof EOFException
                || (e != null && "Chunk ended early".equals(e.getMessage()));
    }

    /**
     * Returns lowercase hex, two digits per byte with the high half first, so byte 0x3c gives
     * "3c"; a path that is not a file gives an empty string.
     */
    private static String sha256(File file) throws Exception {
        if (!file.isFile()) {
            return "";
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The mask drops the sign bits that shifting a negative byte brings in, so 0xf0 yields
            // the digit f.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16))
               .append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

}
