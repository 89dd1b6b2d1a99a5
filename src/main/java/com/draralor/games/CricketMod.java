/*
 * Patches the game's data.gob archive with a team pack described by a JSON manifest. apply checks
 * the pack's size and SHA-256 and checks that the archive is in a known state. It then appends the
 * pack after the original bytes and verifies the written copy. Only after that does it rewrite the
 * listed index entries to point into the pack and update the size header. restore writes each
 * entry's recorded offset and size back, resets the header and truncates the archive. Both detect
 * their finished state by file length alone, using originalSize and size from the manifest.
 */
package com.draralor.games;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies a team pack to the installed {@code data.gob} by appending it and pointing the
 * listed index entries at it, and restores the original file again.
 */
final class CricketMod {

    private CricketMod() {
    }

    /** The installed data file under the game directory. */
    static File dataFile(File gameDir) {
        return new File(new File(gameDir, "Data"), "data.gob");
    }

    /** True when {@code data.gob} is already the patched size. */
    static boolean isApplied(File gameDir, JSONObject manifest) {
        File data = dataFile(gameDir);
        // Length is the only test: with originalSize 1000 and size 200, a file of exactly 1200
        // bytes counts as applied whatever it holds.
        return data.isFile() && data.length() == originalSize(manifest) + packSize(manifest);
    }

    /** True when {@code data.gob} is the original size. */
    static boolean isPristine(File gameDir, JSONObject manifest) {
        File data = dataFile(gameDir);
        return data.isFile() && data.length() == originalSize(manifest);
    }

    private static long originalSize(JSONObject manifest) {
        // optLong gives 0 when the key is absent.
        return manifest.optLong("originalSize");
    }

    private static long packSize(JSONObject manifest) {
        return manifest.optLong("size");
    }

    /**
     * Append the pack to {@code data.gob} and point every entry at it. Idempotent: a second call
     * finds the widened file and does nothing.
     */
    static void apply(File gameDir, File pack, JSONObject manifest) throws Exception {
        if (isApplied(gameDir, manifest)) {
            return;
        }
        long original = originalSize(manifest);
        long packSize = packSize(manifest);
        if (pack.length() != packSize) {
            throw new IOException("The team pack is the wrong size.");
        }
        String sha256 = manifest.getString("sha256");
        // The pack is hashed before the archive is opened, so a bad pack leaves data.gob
        // unchanged.
        if (!sha256(pack, 0, packSize).equals(sha256)) {
            throw new IOException("The team pack failed its integrity check.");
        }

        JSONArray resources = manifest.getJSONArray("resources");
        // validate runs before any byte is written, so an unrecognised archive is left as it was.
        try (RandomAccessFile data = new RandomAccessFile(dataFile(gameDir), "rw")) {
            validate(data, manifest, resources);
            try (FileInputStream in = new FileInputStream(pack)) {
                // Writing starts at the original length, so bytes from an earlier pack are
                // overwritten rather than kept.
                data.seek(original);
                byte[] buffer = new byte[1024 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
            }
            // Trims any longer earlier layout down to exactly original + packSize.
            data.setLength(original + packSize);
            // The appended bytes are re-hashed from storage before any index entry changes. On
            // failure the file is cut back to its original size, so a later apply does not take it
            // for applied; its entries still point where they did.
            if (!sha256(dataFile(gameDir), original, packSize).equals(sha256)) {
                data.setLength(original);
                throw new IOException("The team pack did not survive being written to storage.");
            }
            // Each new offset is the pack-relative offset plus original: a resource at 64 in a
            // pack appended at 1000 points to 1064.
            for (int i = 0; i < resources.length(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                writeEntry(data, resource.getLong("indexPosition"),
                        original + resource.getLong("offset"), resource.getLong("size"));
            }
            // Written last, so the header changes only after every entry is updated.
            writeSizeHeader(data, original + packSize);
        }
    }

    /**
     * Point every entry at the original resource again and cut the pack back off.
     */
    static void restore(File gameDir, JSONObject manifest) throws Exception {
        // Tests length only, as isApplied does; any other length is restored, and restore does not
        // call validate.
        if (isPristine(gameDir, manifest)) {
            return;
        }
        long original = originalSize(manifest);
        JSONArray resources = manifest.getJSONArray("resources");
        try (RandomAccessFile data = new RandomAccessFile(dataFile(gameDir), "rw")) {
            for (int i = 0; i < resources.length(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                JSONArray was = resource.getJSONArray("originalEntry");
                // originalEntry holds the old offset at index 0 and the old size at index 1.
                writeEntry(data, resource.getLong("indexPosition"), was.getLong(0), was.getLong(1));
            }
            // Entries are reset before truncation, so once restore returns none of them points
            // past the new end.
            writeSizeHeader(data, original);
            data.setLength(original);
        }
    }

    private static void validate(RandomAccessFile data, JSONObject manifest, JSONArray resources)
            throws Exception {
        long original = originalSize(manifest);
        long pack = packSize(manifest);

        // Accepted lengths are the untouched size, this pack applied, a fixed 620140-byte
        // extension, and each previousLayouts size, each added to originalSize.
        List<Long> validSizes = new ArrayList<>();
        validSizes.add(original);
        validSizes.add(pack + original);
        validSizes.add(620140L + original);
        JSONArray previousLayouts = manifest.optJSONArray("previousLayouts");
        // optJSONArray gives null when the key is absent, which the loop condition tests.
        for (int i = 0; previousLayouts != null && i < previousLayouts.length(); i++) {
            validSizes.add(previousLayouts.getJSONObject(i).getLong("size") + original);
        }
        if (!validSizes.contains(data.length())) {
            throw new IOException("The installed game has an unrecognised modification.");
        }

        // Each listed entry must hold either its original pair or a pair pointing into a known
        // pack layout; one mismatch aborts before anything is written.
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            data.seek(resource.getLong("indexPosition"));
            long offset = readUnsignedInt(data);
            long size = readUnsignedInt(data);
            JSONArray was = resource.getJSONArray("originalEntry");
            if ((offset == was.getLong(0) && size == was.getLong(1))
                    || pointsAtPack(manifest, previousLayouts, resource, offset, size, original)) {
                continue;
            }
            throw new IOException("This expansion does not match the installed game.");
        }
    }

    /**
     * Checks the current layout first, then looks for the same resource name in each previous
     * layout with a matching offset and size, all offsets taken relative to original.
     */
    private static boolean pointsAtPack(JSONObject manifest, JSONArray previousLayouts,
                                        JSONObject resource, long offset, long size, long original)
            throws Exception {
        if (offset == original + resource.getLong("offset") && size == resource.getLong("size")) {
            return true;
        }
        String resourceName = resource.optString("resource");
        for (int p = 0; previousLayouts != null && p < previousLayouts.length(); p++) {
            JSONArray oldResources = previousLayouts.getJSONObject(p).optJSONArray("resources");
            for (int j = 0; oldResources != null && j < oldResources.length(); j++) {
                JSONObject oldResource = oldResources.getJSONObject(j);
                if (resourceName.equals(oldResource.optString("resource"))
                        && offset == original + oldResource.getLong("offset")
                        && size == oldResource.getLong("size")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Writes an index entry's offset and size as two big-endian 32-bit words. */
    private static void writeEntry(RandomAccessFile data, long at, long offset, long size)
            throws IOException {
        // For offset 0x01020304 the first four bytes are 01 02 03 04; only the low 32 bits of each
        // value are written.
        byte[] word = new byte[8];
        for (int i = 0; i < 4; i++) {
            word[i] = (byte) (offset >>> (24 - 8 * i));
        }
        for (int i = 0; i < 4; i++) {
            word[4 + i] = (byte) (size >>> (24 - 8 * i));
        }
        data.seek(at);
        data.write(word);
    }

    /** Writes the archive size as a little-endian 32-bit word at offset 4. */
    private static void writeSizeHeader(RandomAccessFile data, long archiveSize)
            throws IOException {
        // For 0x01020304 the bytes are 04 03 02 01, low byte first.
        byte[] word = new byte[4];
        for (int i = 0; i < 4; i++) {
            word[i] = (byte) (archiveSize >>> (8 * i));
        }
        data.seek(4);
        data.write(word);
    }

    private static long readUnsignedInt(RandomAccessFile data) throws IOException {
        // The mask keeps the 32 bits unsigned, so 0xFFFFFFFF reads as 4294967295 rather than -1.
        return data.readInt() & 0xFFFFFFFFL;
    }

    /**
     * Hashes length bytes from position, reading at most 1 MiB per call, and returns lowercase
     * hex; a file that ends before position + length throws.
     */
    private static String sha256(File file, long position, long length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(position);
            byte[] buffer = new byte[1024 * 1024];
            long remaining = length;
            while (remaining > 0) {
                // Math.min bounds the count by the buffer length, so the cast to int loses
                // nothing.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n < 0) {
                    throw new IOException("The file ended earlier than expected.");
                }
                digest.update(buffer, 0, n);
                remaining -= n;
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
