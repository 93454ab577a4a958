/*
 * Static front end to one shared SoundPoolWrapper. loadSound creates the pool on first use and
 * returns the wrapper's sample index, which playSound takes as its id. It also reads the
 * music-stream volume as a 0..1 fraction and loads the saved music volume setting.
 */
package veltanor.alexey.pribcess_multi_race;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public class SoundManager {
    public static int noSoundId = -1;
    public static int noStreamId = -1;
    public static int noMusicId = -1;
    static SoundPoolWrapper soundPool;
    public static int minStreams = 2;
    public static int maxStreams = 5;
    public static int loadSound(int resId) {
        // Priority 1 and duration 0, so the wrapper measures the clip length itself.
        return getPool().loadSound(resId, 1, 0);
    }
    static List<Integer> loadedSoundIds = new ArrayList<>();
    static float systemVolume;
    public static void readSystemVolume() {
        AudioManager audioManager = (AudioManager) MyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Fraction of the maximum: 7 of 15 steps gives about 0.47.
        systemVolume = currentVolume * 1.0f / maxVolume;
    }

    static SoundPoolWrapper getPool() {
        if (soundPool == null) {
            // minStreams applies below Ice Cream Sandwich, maxStreams on newer systems.
            soundPool = new SoundPoolWrapper(minStreams, maxStreams);
        }
        return soundPool;
    }
    private float musicVolume;

    public SoundManager() {
        readSystemVolume();
        musicVolume = SettingsStore.getFloat("musicVolume", MyApplication.getContext());
    }

    public void playSound(int soundId, float volume, int priority) {
        try{
            // Reads the field directly, so a sound must be loaded first, which creates the pool;
            // any failure is logged and swallowed.
            soundPool.playSound(soundId, volume, priority);
        }catch (Throwable e){
            e.printStackTrace();
            Log.e("ERROR", "cant play sound " + soundId);
        }
    }

    public float getSystemVolume() {
        return systemVolume;
    }
}
