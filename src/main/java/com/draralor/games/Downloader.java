/*
 * Downloads a file split into parts over HTTPS, saving each part to its own temporary file beside
 * the output, then joins the parts into one file that replaces the output. Each part resumes from
 * its current length with a byte range and gets up to three attempts, and it must match its
 * expected size and SHA-256. The joined file is checked for total length and, if given, an overall
 * hash before it is renamed. A shared AtomicBoolean lets another thread cancel between reads, and
 * Progress receives bytes done so far across all parts. connection is also used by
 * HubWebClient.remote.
 */
package com.draralor.games;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Downloader {
    public static final class Part {
        /**
         * bytes is the exact expected length, and sha256 is compared with sha's lowercase hex
         * output using String.equals, so letter case matters.
         */
        public final String url; public final long bytes; public final String sha256;
        public Part(String u, long b, String s) { url = u; bytes = b; sha256 = s; }
    }
    /**
     * done counts bytes across all parts finished so far plus the current one, and total is the
     * sum of all part sizes; an exception thrown here aborts the download.
     */
    public interface Progress { void update(long done, long total) throws IOException; }

    public static String sha(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[128 * 1024];
        try (InputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(buf)) != -1;) md.update(buf, 0, n);
        }
        StringBuilder out = new StringBuilder();
        // b & 255 turns the signed byte into 0..255, so -1 prints as "ff"; the result is 64
        // lowercase hex characters.
        for (byte b : md.digest()) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    static HttpURLConnection connection(String value, long offset) throws IOException {
        URL url = new URL(value);
        // Redirects are followed by hand for at most six hops, so each hop's protocol is checked
        // again and the Range header is sent again.
        for (int redirects = 0; redirects < 6; redirects++) {
            if (!"https".equals(url.getProtocol()))
                throw new IOException("Only HTTPS downloads are supported.");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0)
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int status = connection.getResponseCode();
            // Any response outside 3xx is returned, including error statuses, so callers must
            // check the status themselves.
            if (status < 300 || status >= 400) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) throw new IOException("Missing download location");
            // Resolving against the current URL lets a relative Location header work.
            url = new URL(url, location);
        }
        throw new IOException("Too many download redirects");
    }

    public static void download(File output, List<Part> parts, String expectedSha, AtomicBoolean cancelled, Progress progress) throws Exception {
        if (parts.isEmpty()) throw new IOException("No download parts");
        long total = 0;
        for (Part part : parts) {
            // Each part must be between 1 byte and 2 GiB.
            if (part.bytes <= 0 || part.bytes > 2L * 1024 * 1024 * 1024)
                throw new IOException("Invalid download size");
            total += part.bytes;
        }
        File parent = output.getParentFile();
        if (!parent.exists() && !parent.mkdirs())
            throw new IOException("Cannot create game storage");
        List<File> files = new ArrayList<>();
        long base = 0;
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            // The name is the output name plus ".part-" and the index, for example
            // "game.bin.part-0", so a later call finds the same files and resumes them.
            File temporary = new File(parent, output.getName() + ".part-" + i);
            files.add(temporary);
            // A part already on disk with the expected size and hash is reused as is.
            boolean complete =
                temporary.length() == part.bytes && sha(temporary).equals(part.sha256);
            // A file that is longer than expected, or full length with the wrong hash, is deleted;
            // a shorter file is kept so it can be resumed.
            if ((temporary.length() > part.bytes
                    || (temporary.length() == part.bytes && !complete))
                && !temporary.delete())
                throw new IOException("Cannot replace incomplete download");
            if (complete) {
                base += part.bytes; progress.update(base, total); continue;
            }
            Exception error = null;
            // Each attempt resumes from the temporary file's current length.
            for (int attempt = 0; attempt < 3; attempt++) {
                if (cancelled.get())
                    throw new InterruptedIOException("Download cancelled. Tap Download to resume.");
					// Reset at the start of each attempt, so a successful attempt leaves error
					// null and nothing is rethrown.
					error = null;
					HttpURLConnection connection = null;
					try {
						long existing = temporary.length();
						connection = connection(part.url, existing);
						int status = connection.getResponseCode();
						if (status != 200 && status != 206)
							throw new IOException("Download server returned " + status);
						// Append only when the server honoured the requested range.
						boolean ranged = status == 206 && existing > 0;
						if (ranged) {
							String range = connection.getHeaderField("Content-Range");
							// For example, with existing = 1000 the header must begin "bytes
							// 1000-", or the appended bytes would not line up.
							if (range == null || !range.startsWith("bytes " + existing + "-"))
								throw new IOException("Invalid resumed download response");
						}
						long received = ranged ? existing : 0;
						try (InputStream in = connection.getInputStream();
								OutputStream out = new FileOutputStream(temporary, ranged)) {
							byte[] buf = new byte[128 * 1024];
							for (int n; (n = in.read(buf)) != -1;) {
								if (cancelled.get())
									throw new InterruptedIOException("Download cancelled. Tap Download to resume.");
								received += n;
								// This stops writing as soon as the server sends more than the
								// part size.
								if (received > part.bytes)
									throw new IOException("Download is larger than expected");
								out.write(buf, 0, n);
								progress.update(base + received, total);
							}
						}
						if (temporary.length() != part.bytes)
							throw new IOException("Download ended early");
						// The bad file is deleted, so the next attempt starts again at offset 0.
						if (!sha(temporary).equals(part.sha256)) {
							temporary.delete();
                            throw new IOException("Integrity check failed; retrying download");
                        }
                        break;
                    } catch (InterruptedIOException ex) {
						error = ex;
						if (cancelled.get()) throw ex;
                    } catch (Exception ex) {
						error = ex;
					} finally {
						if (connection != null) connection.disconnect();
					}
				}
				// After three failed attempts the last exception propagates, and the temporary
				// files stay on disk for a later resume.
				if (error != null) throw error;
				base += part.bytes;
				progress.update(base, total);
			}
        if (cancelled.get())
            throw new InterruptedIOException("Download cancelled. Tap Download to resume.");
        // Joining into a separate file means the existing output is replaced only after every
        // check passes.
        File assembling = new File(parent, output.getName() + ".assembling");
        boolean complete = false;
        try {
            try (OutputStream out = new FileOutputStream(assembling)) {
                byte[] buf = new byte[128 * 1024];
                for (File file : files) {
                    try (InputStream in = new FileInputStream(file)) {
                        for (int n; (n = in.read(buf)) != -1;) {
                            if (cancelled.get()) throw new InterruptedIOException("Download cancelled");
                            out.write(buf, 0, n);
                        }
                    }
                }
            }
            // If expectedSha is null the overall hash check is skipped, but the length must still
            // equal the sum of the part sizes.
            if (assembling.length() != total ||
                (expectedSha != null && !sha(assembling).equals(expectedSha)))
                throw new IOException("Final game integrity check failed");
            if (output.exists() && !output.delete())
                throw new IOException("Cannot replace existing download");
            if (!assembling.renameTo(output)) throw new IOException("Cannot finish download");
            complete = true;
            // Parts are deleted only after the rename succeeds.
            for (File file : files) file.delete();
        } finally {
            // A partial joined file is removed on any failure or cancel, while the part files are
            // kept.
            if (!complete && assembling.exists()) assembling.delete();
        }
    }
}
