/*
 * Checks the runtime SFX pack installer, first against the pack the app ships and then against
 * hand-built bad packs. The reuse test installs twice from the application context and expects the
 * second call to find the first call's tree. The refusal test zips each bad pack into an
 * asset-only apk, serves it through a ContextWrapper and expects install to throw an IOException
 * with a given message prefix. It also expects no tree to be left behind and
 * AndroidGameSfxBackend.create to fall back to its silent backend. Small helpers build the
 * manifest JSON, the zip bytes and the SHA-256 hex that these packs need.
 */
package com.fenlavia.zombiesurvivor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeSfxInstallerTest {
    /**
     * A path the shipped pack must contain, also used as the single entry of every bad pack.
     */
    private static final String WAV = "audio/sfx/event/ui_confirm.wav";

    /**
     * Gives each test fresh files for its fake apks and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void secondInstallReusesTheExtractedTree() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both calls share the application's no-backup storage, so the second sees what the first
        // extracted.
        RuntimeSfxInstaller.InstallResult first = RuntimeSfxInstaller.install(context);
        RuntimeSfxInstaller.InstallResult second = RuntimeSfxInstaller.install(context);

        assertFalse(first.reused);
        assertTrue(second.reused);
        assertEquals(first.root, second.root);
        // The shipped manifest's count, the same 61 sounds the launcher test expects GameAudio to
        // preload.
        assertEquals(61, second.entryCount);
        assertTrue(new File(second.root, WAV).isFile());
    }

    @Test
    public void refusesBadPacksAndCreateFallsBackToSilence() throws Exception {
        // Arbitrary bytes: the manifest entries only describe their length, 15, and their hash.
        byte[] wav = "RIFF-test-bytes".getBytes(StandardCharsets.US_ASCII);
        // goodEntry matches the bytes exactly, so the first bad pack differs from a valid one only
        // in entry order. The next two cases break the hash (that of one zero byte) and the size
        // (16 instead of 15). The last uses a path with a ".." segment.
        String goodEntry = entry(WAV, wav.length, sha256(wav));
        // Each bad pack with the reason the installer gives.
        Object[] badPacks = {
                zip(WAV, wav, "manifest.json", manifest(goodEntry)),
                "runtime SFX manifest must be first",
                zip("manifest.json", manifest(entry(WAV, wav.length, sha256(new byte[1]))),
                        WAV, wav),
                "SFX entry integrity mismatch",
                zip("manifest.json", manifest(entry(WAV, wav.length + 1, sha256(wav))),
                        WAV, wav),
                "SFX entry integrity mismatch",
                zip("manifest.json", manifest(entry("audio/sfx/../evil.wav", wav.length,
                        sha256(wav))), "audio/sfx/../evil.wav", wav),
                "unsafe or duplicate SFX path",
        };
        // The array alternates pack bytes and expected message prefix, so it is read in pairs.
        for (int i = 0; i < badPacks.length; i += 2) {
            // The wrapper takes its storage from the application, so the emptiness check below
            // also shows that earlier failed cases left nothing.
            Context context = contextWithPack((byte[]) badPacks[i]);
            try {
                RuntimeSfxInstaller.install(context);
                fail("bad pack installed: " + badPacks[i + 1]);
            } catch (IOException expected) {
                // A prefix match leaves the installer free to append detail, such as the offending
                // path.
                assertTrue(expected.getMessage(),
                        expected.getMessage().startsWith((String) badPacks[i + 1]));
            }
            // No tree, not even a half-extracted one, is left behind.
            assertEquals(0, new File(context.getNoBackupFilesDir(), "runtime-sfx").list().length);

            // create runs its own install on the same bad pack and must swallow the failure rather
            // than throw.
            AndroidGameSfxBackend backend = AndroidGameSfxBackend.create(context);
            assertTrue(backend.diagnostics(), backend.diagnostics().startsWith("backend=silent"));
            // The silent backend answers a preload with -1 instead of a sound id.
            assertEquals(-1, backend.preload(WAV));
        }
    }

    /** A context whose assets hold just the given pack, in an asset-only apk. */
    private Context contextWithPack(byte[] pack) throws Exception {
        // An apk is a zip, so the pack only needs to sit under "assets/" at the installer's asset
        // path.
        File apk = temp.newFile();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(zip("assets/" + RuntimeSfxInstaller.ASSET_PATH, pack));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getAbsolutePath());
        // Only the assets are replaced; files directories and everything else come from the
        // application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /**
     * Values go in unescaped, so test paths and hashes must not contain quotes or backslashes.
     */
    private static String entry(String path, long size, String sha256) {
        return "{\"path\":\"" + path + "\",\"size\":" + size + ",\"sha256\":\"" + sha256 + "\"}";
    }

    /**
     * Declares exactly one entry, matching the single entry passed in.
     */
    private static byte[] manifest(String entry) {
        return ("{\"schema\":1,\"entryCount\":1,\"entries\":[" + entry + "]}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Alternating entry names and contents. */
    private static byte[] zip(Object... namesAndBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries are written in argument order, which is how a pack can put the WAV before
            // the manifest; an odd argument count fails on the missing contents.
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Masking with 0xff formats negative bytes as 00 to ff, giving 64 lowercase hex
            // characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
