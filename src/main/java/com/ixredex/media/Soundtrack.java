/*
 * Plays short sound effects through a SoundPool, follows the app's pause and resume, and persists
 * the effect volume in shared preferences. The constructor preloads every raw resource whose field
 * name starts with fx_ and creates the pool only when the first one is found. With none, the pool
 * stays null and effect calls do nothing. Each started stream id is recorded so that later pause,
 * resume, stop and volume changes reach it. After close, every public method except close throws
 * IllegalStateException.
 */
package com.ixredex.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.ixredex.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Soundtrack {
    private Context context;
    private AudioManager audioManager;
    private SoundPool soundPool;
    private Map<Integer, Integer> fxIds;
    private List<Integer> fxInstances;
    private SharedPreferences prefs;
    private boolean resumed = true;
    private float fxVolume = 0.5f;

    public Soundtrack(Context context) {
        this(context, null, 3);
    }

    public Soundtrack(Context context, Class<?> rawResourceClass, int fxStreamsCount) {
        // The application's context, so a finished activity is not kept.
        context = context.getApplicationContext();
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // When other music is already playing, the track starts paused, so effects started now are
        // paused until resumeAll.
        if (audioManager != null) resumed = !audioManager.isMusicActive();

        prefs = context.getSharedPreferences("volume", Context.MODE_PRIVATE);
        fxVolume = prefs.getFloat("fx", 0.5f);

        if (fxStreamsCount > 0) {
            // A missing R$raw class or an unreadable field ends loading silently, keeping whatever
            // was loaded so far.
            try {
                if (rawResourceClass == null) rawResourceClass = Class.forName(context.getPackageName() + ".R$raw");
                for (Field f : rawResourceClass.getFields())
                    if (f.getName().startsWith("fx_")) {
                        int id = f.getInt(null);
                        if (soundPool == null) {
                            soundPool = new SoundPool(fxStreamsCount, AudioManager.STREAM_MUSIC, 0);
                            fxInstances = new ArrayList<Integer>(fxStreamsCount);
                            fxIds = new HashMap<Integer, Integer>();
                        }
                        fxIds.put(id, soundPool.load(context, id, 0));
                    }
            } catch (ClassNotFoundException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    // FX

    public void startFX(int resourceId) {
        startFX(resourceId, 0, 1);
    }

    public void startFX(int resourceId, int priority, int repeats) {
        checkAlive();
        // Nothing plays when repeats is zero or less, the volume is zero, or no pool exists.
        if (repeats > 0 && fxVolume > 0 && soundPool != null) {
        	int fxId;
            Integer id = fxIds.get(resourceId);
            if (id == null) {
                id = soundPool.load(context, resourceId, 0);
                Log.w("Soundtrack", "Resource #0x" + Integer.toHexString(resourceId) + " name should start with \"fx_\"");
                fxIds.put(resourceId, id);
            }
            // SoundPool's loop count means extra plays, hence repeats minus one: repeats 1 plays
            // once, and repeats 3 plays three times.
            fxId = soundPool.play(id, fxVolume, fxVolume, priority, Math.max(0, repeats) - 1, 1.0f);
            // While paused, a new effect is started and then paused at once, so resumeAll can
            // continue it.
            if (!resumed) soundPool.pause(fxId);
            if (!(fxInstances.contains(fxId))) fxInstances.add(fxId);
        }
    }

    public void stopAllFX() {
        checkAlive();
        if (soundPool != null) {
            for (int fxId : fxInstances) soundPool.stop(fxId);
            fxInstances.clear();
        }
    }

    /**
     * True pauses the tracked streams so resumeAll can continue them; false stops and forgets
     * them. Either way, new effects start paused until resumeAll.
     */
    public void pauseAll(boolean autoResumable) {
        if (autoResumable) {
            checkAlive();
            if (soundPool != null) {
                for (int fxId : fxInstances) soundPool.pause(fxId);
            }
        } else {
            stopAllFX();
        }
        resumed = false;
    }

    public void resumeAll() {
        checkAlive();
        // While other music is active the track stays paused, so paused streams remain paused and
        // new effects keep being paused.
        if (audioManager.isMusicActive()) return;
        resumed = true;
        if (soundPool != null) {
            for (int fxId : fxInstances) soundPool.resume(fxId);
        }
    }

    public void setFXVolume(float volume) {
        checkAlive();
        fxVolume = clampVolume(volume);
        if (soundPool != null) {
            for (int fxId : fxInstances) soundPool.setVolume(fxId, fxVolume, fxVolume);
        }
        // commit writes the preference synchronously before returning.
        prefs.edit().putFloat("fx", fxVolume).commit();
    }

    // Life cycle

    public void close() {
        if (context != null) {
            // Effects are stopped while context is still set, since stopAllFX would otherwise
            // throw. A second close does nothing.
            stopAllFX();
            if (soundPool != null) {
                for (int id : fxIds.values()) soundPool.unload(id);
                soundPool.release();
                soundPool = null;
                fxIds = null;
                fxInstances = null;
            }
            audioManager = null;
            context = null;
        }
    }

    // Helper

    private void checkAlive() {
        if (context == null) throw new IllegalStateException();
    }

    private float clampVolume(float v) {
        return Utils.minmax(v, 0f, 1f);
    }
}
