/*
 * Copies a zip pack asset into no-backup app storage, under a directory named by the pack's
 * SHA-256 hex, and checks it against a manifest carried inside the pack. install hashes the pack
 * and reads its manifest, which must be the first zip entry. If a directory whose ready marker and
 * file hashes all match already exists, it is reused; otherwise the pack is extracted into a
 * ".tmp" sibling, marked, renamed into place and validated again. The asset is opened three times
 * because each pass uses up its stream, and afterwards every other child of the root is deleted.
 */
package com.fenlavia.zombiesurvivor.audio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs the short-effect pack into app-private storage.
 *
 * <p>Extraction writes into a temporary tree, verifies every entry's size and hash,
 * then renames that tree to a directory named after the pack's SHA-256.</p>
 */
public final class RuntimeSfxInstaller {
    /**
     * Path of the pack inside the APK assets; every open in install reads this same asset.
     */
    static final String ASSET_PATH = "audio/runtime-sfx.pack";

    /**
     * Per-entry limit of 2 MiB, checked against declared sizes in the manifest and against bytes
     * read during extraction.
     */
    private static final long MAX_ENTRY_BYTES = 2L * 1024L * 1024L;
    /**
     * Limit of 16 MiB summed over all extracted entries.
     */
    private static final long MAX_TOTAL_BYTES = 16L * 1024L * 1024L;
    /**
     * Limit of 256 KiB for manifest.json, used both when it is parsed and when extract skips past
     * it.
     */
    private static final long MAX_MANIFEST_BYTES = 256L * 1024L;
    private static final int COPY_BUFFER_BYTES = 16 * 1024;
    /**
     * Marker file whose text is the pack SHA-256 plus a newline; a tree without it never
     * validates.
     */
    private static final String READY_MARKER = ".ready";

    private RuntimeSfxInstaller() {
        // Static utility.
    }

    /**
     * Extracts the pack unless a validated install with the same SHA-256 already exists,
     * then removes every other entry under the install root.
     */
    public static InstallResult install(Context context) throws IOException {
        // elapsedMillis covers hashing, validation and any extraction, so a reused install still
        // reports the time spent re-hashing.
        long startedNanos = System.nanoTime();
        String packSha;
        try (InputStream packInput = context.getAssets().open(ASSET_PATH)) {
            packSha = digest(packInput);
        }

        // getNoBackupFilesDir keeps the extracted files out of automatic backup.
        File root = new File(context.getNoBackupFilesDir(), "runtime-sfx");
        ensureDirectory(root);
        File destination = new File(root, packSha);

        Manifest manifest;
        try (InputStream manifestInput = context.getAssets().open(ASSET_PATH)) {
            manifest = readManifest(manifestInput);
        }
        // Validation re-hashes every installed file, so reuse still reads the whole install once.
        boolean reused = validateInstalled(destination, packSha, manifest);
        if (!reused) {
            File tempRoot = new File(root, packSha + ".tmp");
            // Removes a temp tree left by an interrupted earlier run before starting fresh.
            deleteTree(tempRoot);
            ensureDirectory(tempRoot);
            try (InputStream packInput = context.getAssets().open(ASSET_PATH)) {
                extract(packInput, tempRoot, manifest);
            } catch (Throwable error) {
                deleteTree(tempRoot);
                if (error instanceof IOException) {
                    throw (IOException) error;
                }
                throw new IOException("runtime SFX extraction failed", error);
            }
            // The marker is written only after every entry has passed its size and hash check.
            writeMarker(tempRoot, packSha);
            if (destination.exists()) {
                // A destination that exists here failed validation, and it must go so the rename
                // can take its name.
                deleteTree(destination);
            }
            // renameTo reports failure by returning false, not by throwing.
            if (!tempRoot.renameTo(destination)) {
                deleteTree(tempRoot);
                throw new IOException("could not atomically activate runtime SFX " + destination);
            }
            if (!validateInstalled(destination, packSha, manifest)) {
                deleteTree(destination);
                throw new IOException("activated runtime SFX failed final validation");
            }
        }
        // Removes older SHA directories and any leftover .tmp trees, keeping only the active one.
        pruneStale(root, destination);
        long elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000L;
        return new InstallResult(destination, packSha, manifest.entries.size(), reused, elapsedMillis);
    }

    static Manifest readManifest(InputStream pack) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(pack)) {
            ZipEntry first = zip.getNextEntry();
            // The manifest must be the first zip entry, named exactly manifest.json and not a
            // directory; extract depends on that order for nothing, but install reads it before
            // extracting.
            if (first == null || !"manifest.json".equals(first.getName()) || first.isDirectory()) {
                throw new IOException("runtime SFX manifest must be first");
            }
            String text = new String(readEntry(zip, MAX_MANIFEST_BYTES), StandardCharsets.UTF_8);
            try {
                JSONObject root = new JSONObject(text);
                // Only schema 1 is accepted, and entryCount must equal the array length.
                if (root.getInt("schema") != 1) {
                    throw new IOException("unsupported SFX schema");
                }
                JSONArray entriesJson = root.getJSONArray("entries");
                if (root.getInt("entryCount") != entriesJson.length()) {
                    throw new IOException("SFX manifest count mismatch");
                }
                Map<String, Entry> entries = new HashMap<>();
                for (int i = 0; i < entriesJson.length(); i++) {
                    JSONObject object = entriesJson.getJSONObject(i);
                    String path = object.getString("path");
                    // Each path must pass isSafeAssetPath and appear only once.
                    if (!isSafeAssetPath(path) || entries.containsKey(path)) {
                        throw new IOException("unsafe or duplicate SFX path " + path);
                    }
                    long size = object.getLong("size");
                    // Declared sizes must lie in the range 0 to MAX_ENTRY_BYTES inclusive.
                    if (size < 0L || size > MAX_ENTRY_BYTES) {
                        throw new IOException("invalid SFX length " + path);
                    }
                    // The sha256 text is stored as given; later checks compare it case-sensitively
                    // with the lowercase hex from hex().
                    entries.put(path, new Entry(path, size, object.getString("sha256")));
                }
                return new Manifest(entries);
            } catch (JSONException error) {
                // JSON errors are wrapped, so callers deal with a single exception type.
                throw new IOException("invalid SFX manifest JSON", error);
            }
        }
    }

    static void extract(InputStream pack, File destination, Manifest manifest) throws IOException {
        // The trailing separator stops a sibling prefix from matching; for example, a root of
        // /r/abc.tmp must not accept /r/abc.tmpx/file.
        String canonicalRoot = destination.getCanonicalPath() + File.separator;
        Set<String> materialized = new HashSet<>();
        long totalWritten = 0L;
        try (ZipInputStream zip = new ZipInputStream(pack)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String path = entry.getName();
                if ("manifest.json".equals(path)) {
                    readEntry(zip, MAX_MANIFEST_BYTES);
                    continue;
                }
                Entry expected = manifest.entries.get(path);
                // Rejects directory entries, names missing from the manifest and names already
                // written, which materialized.add reports by returning false.
                if (entry.isDirectory() || expected == null || !materialized.add(path)) {
                    throw new IOException("unexpected SFX pack entry " + path);
                }
                File output = new File(destination, path);
                // Compares the canonical path so that "..", symlinks and similar tricks cannot
                // place output outside the temp root.
                if (!output.getCanonicalPath().startsWith(canonicalRoot)) {
                    throw new IOException("SFX path escapes private root " + path);
                }
                // Manifest paths hold subdirectories such as audio/sfx/, so the parent directories
                // are created per entry.
                ensureDirectory(output.getParentFile());
                MessageDigest digest = sha256();
                long entryWritten = 0L;
                byte[] buffer = new byte[COPY_BUFFER_BYTES];
                try (FileOutputStream file = new FileOutputStream(output)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        entryWritten += read;
                        totalWritten += read;
                        // The check runs before the write. Example: an entry declared as 1000
                        // bytes that reads 800 and then 800 fails at 1600, before the second chunk
                        // reaches disk.
                        if (entryWritten > expected.size || totalWritten > MAX_TOTAL_BYTES) {
                            throw new IOException("SFX pack exceeds declared limits " + path);
                        }
                        digest.update(buffer, 0, read);
                        file.write(buffer, 0, read);
                    }
                    // Syncs each file to disk before the marker is written after it.
                    file.getFD().sync();
                }
                // The loop only enforces an upper bound, so a short entry is caught here by the
                // exact size check, together with the hash.
                if (entryWritten != expected.size || !hex(digest.digest()).equals(expected.sha256)) {
                    throw new IOException("SFX entry integrity mismatch " + path);
                }
            }
        }
        // materialized only holds manifest paths, so equal counts mean every declared entry was
        // present.
        if (materialized.size() != manifest.entries.size()) {
            throw new IOException("SFX pack missing manifest entries");
        }
    }

    /**
     * Any IOException counts as not installed. Each manifest file is checked by size before its
     * full hash, so a size mismatch costs no read; files not in the manifest are not checked.
     */
    private static boolean validateInstalled(File destination, String packSha, Manifest manifest) {
        try {
            File marker = new File(destination, READY_MARKER);
            if (!destination.isDirectory() || !marker.isFile()) {
                return false;
            }
            // trim drops the newline that writeMarker appends.
            if (!packSha.equals(readText(marker).trim())) {
                return false;
            }
            for (Entry entry : manifest.entries.values()) {
                File file = new File(destination, entry.path);
                if (!file.isFile() || file.length() != entry.size) {
                    return false;
                }
                try (InputStream input = new FileInputStream(file)) {
                    if (!entry.sha256.equals(digest(input))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    private static void writeMarker(File destination, String packSha) throws IOException {
        try (FileOutputStream output = new FileOutputStream(new File(destination, READY_MARKER))) {
            output.write((packSha + "\n").getBytes(StandardCharsets.US_ASCII));
            output.getFD().sync();
        }
    }

    private static String readText(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            // The 256-byte cap means an oversized marker throws, and validateInstalled then
            // returns false.
            return new String(readEntry(input, 256), StandardCharsets.US_ASCII);
        }
    }

    /**
     * Reads the stream fully into memory and throws as soon as the total would exceed limit; a
     * size exactly equal to limit is allowed.
     */
    private static byte[] readEntry(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The long cast keeps the sum from overflowing int.
            if (output.size() + (long) read > limit) {
                throw new IOException("entry too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Reads to end of stream without closing it; every caller closes it in a try-with-resources.
     */
    private static String digest(InputStream input) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[COPY_BUFFER_BYTES];
        int read;
        while ((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must support SHA-256, so its absence is treated as impossible.
            throw new AssertionError(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // The & 0xff turns a signed byte into 0 to 255, so byte -1 prints as "ff" and 10
            // prints as "0a".
            builder.append(String.format("%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Requires the audio/sfx/ prefix and the .wav suffix, and rejects backslashes and "." or ".."
     * segments. For example, "audio/sfx/hit.wav" passes, while "audio/sfx/../x.wav" fails.
     */
    static boolean isSafeAssetPath(String path) {
        return path != null
                && path.startsWith("audio/sfx/")
                && path.endsWith(".wav")
                && !path.startsWith("/")
                && !path.contains("\\")
                && !path.contains("/../")
                && !path.contains("/./")
                && !path.endsWith("/..")
                && !path.endsWith("/.");
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (directory == null) {
            throw new IOException("missing directory");
        }
        if (directory.isDirectory()) {
            return;
        }
        // mkdirs can return false when another caller created the directory first, so isDirectory
        // is checked again before failing.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("could not create " + directory);
        }
    }

    private static void pruneStale(File root, File active) {
        File[] children = root.listFiles();
        // listFiles returns null when the root cannot be read, and pruning is then skipped.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!child.equals(active)) {
                deleteTree(child);
            }
        }
    }

    /**
     * Deletes depth-first because a directory must be empty before it can be deleted; anything
     * that still cannot be deleted is queued with deleteOnExit.
     */
    static void deleteTree(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete() && file.exists()) {
            file.deleteOnExit();
        }
    }

    static final class Manifest {
        /**
         * Keyed by the entry path, which is also the entry's name in the zip and its relative path
         * under the install root.
         */
        final Map<String, Entry> entries;

        Manifest(Map<String, Entry> entries) {
            this.entries = entries;
        }
    }

    static final class Entry {
        final String path;
        final long size;
        final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * root is the SHA-named directory that the backend uses as the base for preload paths.
     */
    public static final class InstallResult {
        public final File root;
        public final String packSha256;
        public final int entryCount;
        public final boolean reused;
        public final long elapsedMillis;

        InstallResult(File root, String packSha256, int entryCount, boolean reused, long elapsedMillis) {
            this.root = root;
            this.packSha256 = packSha256;
            this.entryCount = entryCount;
            this.reused = reused;
            this.elapsedMillis = elapsedMillis;
        }
    }
}
