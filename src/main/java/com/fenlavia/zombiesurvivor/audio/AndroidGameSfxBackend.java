/*
 * Plays short game sound effects from WAV files that RuntimeSfxInstaller extracts. Each call goes
 * to the native methods when the zombie_sfx library loads and nativeCreate succeeds, and to a
 * SoundPool otherwise. create installs the pack first; if that throws, the instance has no asset
 * root, so every preload returns INVALID_HANDLE and every play returns false. preload appends to a
 * list whose index is the handle, and play, pause, resume and diagnostics follow the mode chosen
 * in the constructor. dispose sets a flag that turns later calls into no-ops, and it shares the
 * object lock with play.
 */
package com.fenlavia.zombiesurvivor.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.fenlavia.zombiesurvivor.core.audio.GameSfxBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Oboe backend with a SoundPool fallback. */
public final class AndroidGameSfxBackend implements GameSfxBackend {
    private static final String TAG = "ZombieSfx";

    /**
     * Caps concurrent SoundPool streams; it matters only in fallback mode, because that is the
     * only place the pool is built.
     */
    private static final int MAX_STREAMS = 24;
    /**
     * Static, so a successful load is done once per process; after a failure the flag stays false
     * and the next instance tries again.
     */
    private static final AtomicBoolean NATIVE_LIBRARY_LOADED = new AtomicBoolean();

    private final Context context;
    private final RuntimeSfxInstaller.InstallResult install;
    private final File assetRoot;
    /**
     * The list index is the handle that preload returns; entries are removed only when dispose
     * clears the whole list.
     */
    private final List<LoadedSound> sounds = new ArrayList<>();
    /**
     * Maps a SoundPool sample id to whether its load succeeded. The load callback writes it and
     * play reads it, so every access locks the array itself.
     */
    private final SparseBooleanArray poolLoaded = new SparseBooleanArray();
    /**
     * Java-side dispatch time of play, in microseconds; diagnostics reports this value and the
     * maximum below.
     */
    private final AtomicLong lastJavaDispatchMicros = new AtomicLong();
    private final AtomicLong maxJavaDispatchMicros = new AtomicLong();
    private final AtomicBoolean disposed = new AtomicBoolean();
    private boolean nativeActive;
    private SoundPool soundPool;
    /**
     * Reported by diagnostics as "none", "oboe-init", "oboe-resume" or the simple class name of
     * the install error.
     */
    private String failure = "none";

    private AndroidGameSfxBackend(Context context, RuntimeSfxInstaller.InstallResult install) {
        this.context = context.getApplicationContext();
        this.install = install;
        this.assetRoot = install.root;
        // The && short-circuits, so nativeCreate runs only once the library is loaded.
        nativeActive = loadNativeLibrary() && nativeCreate();
        if (!nativeActive) {
            failure = "oboe-init";
            createSoundPool();
        }
    }

    /**
     * Builds a silent instance: no root, no pool and nativeActive false, so preload and play
     * always fail and pause and resume do nothing.
     */
    private AndroidGameSfxBackend(Context context, Throwable error) {
        this.context = context.getApplicationContext();
        this.install = null;
        this.assetRoot = null;
        this.failure = error.getClass().getSimpleName();
    }

    /**
     * Never lets an install error escape; any Throwable, Errors included, yields the silent
     * instance instead.
     */
    public static AndroidGameSfxBackend create(Context context) {
        try {
            RuntimeSfxInstaller.InstallResult install = RuntimeSfxInstaller.install(context);
            AndroidGameSfxBackend backend = new AndroidGameSfxBackend(context, install);
            Log.i(TAG, "Runtime SFX ready: entries=" + install.entryCount
                    + ", reused=" + install.reused + ", installMs=" + install.elapsedMillis
                    + ", packSha=" + install.packSha256 + ", " + backend.diagnostics());
            return backend;
        } catch (Throwable error) {
            Log.e(TAG, "Runtime SFX unavailable; game continues without short effects", error);
            return new AndroidGameSfxBackend(context, error);
        }
    }

    @Override
    public int preload(String assetPath) {
        // Only paths that pass isSafeAssetPath are accepted, which means they start with
        // audio/sfx/ and end in .wav.
        if (disposed.get() || assetRoot == null || !RuntimeSfxInstaller.isSafeAssetPath(assetPath)) {
            return INVALID_HANDLE;
        }
        File file = new File(assetRoot, assetPath);
        if (!file.isFile()) {
            Log.e(TAG, "Missing extracted SFX " + file);
            return INVALID_HANDLE;
        }

        // -1 and 0 mark the id that the current mode does not use.
        int nativeHandle = -1;
        int poolId = 0;
        if (nativeActive) {
            nativeHandle = nativeLoadWav(file.getAbsolutePath());
            if (nativeHandle == -1) {
                Log.e(TAG, "Native WAV preload rejected " + assetPath);
                return INVALID_HANDLE;
            }
        } else if (soundPool != null) {
            // SoundPool loads asynchronously, so a non-zero id can come back before decoding ends;
            // play checks poolLoaded and returns false until the callback reports success.
            poolId = soundPool.load(file.getAbsolutePath(), 1);
            if (poolId == 0) {
                return INVALID_HANDLE;
            }
        } else {
            return INVALID_HANDLE;
        }
        sounds.add(new LoadedSound(assetPath, nativeHandle, poolId));
        // Handles count up from 0 in order of successful preloads; a failed preload adds nothing
        // and uses no index.
        return sounds.size() - 1;
    }

    @Override
    public synchronized boolean play(int handle, float volume, float pan, float rate, int priority,
            long requestedAtNanos) {
        // Rejects negative handles and handles at or past the end of the list, so failed preload
        // results are never played.
        if (disposed.get() || handle < 0 || handle >= sounds.size()) {
            return false;
        }
        long started = System.nanoTime();
        LoadedSound sound = sounds.get(handle);
        boolean queued = false;
        if (nativeActive) {
            queued = nativePlay(sound.nativeHandle, volume, rate, pan, priority, requestedAtNanos);
        } else if (soundPool != null && isPoolLoaded(sound.poolId)) {
            // Pan attenuates the opposite channel.
            float left = volume * (pan > 0f ? 1f - pan : 1f);
            // Example: volume 0.8 with pan 0.5 gives left 0.4 and right 0.8; pan -0.25 gives left
            // 0.8 and right 0.6.
            float right = volume * (pan < 0f ? 1f + pan : 1f);
            // A loop count of 0 plays the sample once; SoundPool returns stream id 0 on failure,
            // which maps to false.
            queued = soundPool.play(sound.poolId, left, right, priority, 0, rate) != 0;
        }
        // Times only this Java dispatch, not the audio latency, and clamps the value to zero in
        // case the clock goes backwards.
        long elapsed = Math.max(0L, (System.nanoTime() - started) / 1_000L);
        lastJavaDispatchMicros.set(elapsed);
        updateMaximum(maxJavaDispatchMicros, elapsed);
        return queued;
    }

    @Override
    public void pause() {
        if (disposed.get()) {
            return;
        }
        if (nativeActive) {
            nativePause();
        }
        if (soundPool != null) {
            // autoPause pauses every active stream of the pool at once, and autoResume undoes it.
            soundPool.autoPause();
        }
    }

    @Override
    public void resume() {
        if (disposed.get()) {
            return;
        }
        // A failed resume is only recorded and logged; native mode stays active and later plays
        // still go to the native side.
        if (nativeActive && !nativeResume()) {
            failure = "oboe-resume";
            Log.e(TAG, "Oboe stream resume failed");
        }
        if (soundPool != null) {
            soundPool.autoResume();
        }
    }

    @Override
    public synchronized void dispose() {
        // Only the first call releases resources. play holds the same lock, so a play that passed
        // the flag check finishes before teardown and later calls see the flag and return false.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        if (nativeActive) {
            nativeDestroy();
        }
        // After teardown both modes are off, so diagnostics reports backend=silent.
        nativeActive = false;
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
        sounds.clear();
        synchronized (poolLoaded) {
            poolLoaded.clear();
        }
    }

    @Override
    public String diagnostics() {
        // nativeDiagnostics is called only while native mode is active, because dispose tears down
        // the native side first.
        String backend = nativeActive ? nativeDiagnostics()
                : soundPool != null ? "backend=soundpool-fallback" : "backend=silent";
        return backend + ",javaLastDispatchUs=" + lastJavaDispatchMicros.get()
                + ",javaMaxDispatchUs=" + maxJavaDispatchMicros.get()
                + ",route=" + outputRoute(context)
                + ",failure=" + failure
                + (install == null ? "" : ",packReused=" + install.reused
                + ",packInstallMs=" + install.elapsedMillis);
    }

    private void createSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(attributes).build();
        // Status 0 means the load succeeded; any other status is stored as false, so that sample
        // never plays.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            synchronized (poolLoaded) {
                poolLoaded.put(sampleId, status == 0);
            }
            if (status != 0) {
                Log.e(TAG, "SoundPool preload failed id=" + sampleId + ", status=" + status);
            }
        });
    }

    /**
     * An id the callback has not reported yet reads as false.
     */
    private boolean isPoolLoaded(int id) {
        synchronized (poolLoaded) {
            return poolLoaded.get(id, false);
        }
    }

    /**
     * The flag is set only after loadLibrary returns, so a failure leaves it false.
     */
    private static boolean loadNativeLibrary() {
        if (NATIVE_LIBRARY_LOADED.get()) {
            return true;
        }
        try {
            System.loadLibrary("zombie_sfx");
            NATIVE_LIBRARY_LOADED.set(true);
            return true;
        } catch (Throwable error) {
            Log.e(TAG, "Could not load Oboe SFX library", error);
            return false;
        }
    }

    private static String outputRoute(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return "unknown";
        }
        // getDevices needs API 23 (M); on older releases the route is only "legacy-output".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices.length == 0) {
                return "none";
            }
            StringBuilder builder = new StringBuilder();
            for (AudioDeviceInfo device : devices) {
                if (builder.length() > 0) {
                    builder.append('+');
                }
                // Device names are joined with '+', for example "speaker+wired" when two outputs
                // are present.
                builder.append(routeName(device.getType()));
            }
            return builder.toString();
        }
        return "legacy-output";
    }

    private static String routeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "speaker";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "wired";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "bluetooth";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "usb";
            case AudioDeviceInfo.TYPE_HDMI:
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "hdmi";
            default:
                // Types not mapped above appear as "type-" followed by the decimal constant.
                return String.format(Locale.ROOT, "type-%d", type);
        }
    }

    // Lock-free raise of the stored maximum.
    private static void updateMaximum(AtomicLong target, long candidate) {
        long observed = target.get();
        // Retries when another thread changed the value between the read and the compareAndSet,
        // and stops once the stored value is at least the candidate. Example: stored 120 and
        // candidate 150; another thread stores 200 first, the CAS fails, 200 is read again and the
        // loop exits.
        while (candidate > observed && !target.compareAndSet(observed, candidate)) {
            observed = target.get();
        }
    }

    /**
     * These are static, so they take no instance; loadNativeLibrary must succeed before any of
     * them is called.
     */
    private static native boolean nativeCreate();
    private static native int nativeLoadWav(String absolutePath);
    private static native boolean nativePlay(int handle, float volume, float rate, float pan,
                                             int priority, long requestedAtNanos);
    private static native void nativePause();
    private static native boolean nativeResume();
    private static native void nativeDestroy();
    private static native String nativeDiagnostics();

    /**
     * Holds both ids for one preloaded file; only the id for the active mode is meaningful.
     */
    private static final class LoadedSound {
        final String assetPath;
        final int nativeHandle;
        final int poolId;

        LoadedSound(String assetPath, int nativeHandle, int poolId) {
            this.assetPath = assetPath;
            this.nativeHandle = nativeHandle;
            this.poolId = poolId;
        }
    }
}
