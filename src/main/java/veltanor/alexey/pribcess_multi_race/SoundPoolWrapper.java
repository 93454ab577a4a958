/*
 * Wraps an Android SoundPool with its own stream counting. Each loaded clip becomes a SoundSample
 * with its pool id, priority and duration, and each playback becomes an ActivePlay tracked until
 * that duration has passed. Before playing, plays whose time is up are removed. When maxStreams
 * plays are still active, the lowest-priority one is stopped to make room, or the new sound is
 * skipped if that play outranks it.
 */
package veltanor.alexey.pribcess_multi_race;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundPoolWrapper {
    private int maxStreams;
    private SoundPool soundPool;

    public class SoundSample {
        final int soundId;
        final int priority;
        final int durationMs;

        public SoundSample(int soundId, int priority, int durationMs) {
            this.soundId = soundId;
            this.priority = priority;
            this.durationMs = durationMs;
        }
    }

    private final ArrayList<SoundSample> sounds = new ArrayList<>();
    private final CopyOnWriteArrayList<ActivePlay> activePlays = new CopyOnWriteArrayList<>();

    public SoundPoolWrapper(int lowSdkMaxStreamsLimit, int newSdkMaxStreamsLimit) {
        // In a new instance soundPool is still null, so this branch runs.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                maxStreams = lowSdkMaxStreamsLimit;
            } else {
                maxStreams = newSdkMaxStreamsLimit;
            }
            // SoundPool.Builder exists from Lollipop on; older systems use the constructor on the
            // music stream.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                createLegacyPool();
            } else {
                createPool();
            }
        }

    }

    @SuppressLint("NewApi")
    private void createPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(maxStreams)
                .build();
    }

    private void createLegacyPool() {
        soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }
    private void releaseFinished(){
        // Plays are pruned by wall-clock time against durationMs, not by pool callbacks; walking
        // backward keeps indices valid while stop removes entries.
        for(int i = activePlays.size() - 1; i>=0; i--){
            ActivePlay activePlay = activePlays.get(i);
            if(System.currentTimeMillis() - activePlay.startTime > activePlay.sample.durationMs){
                activePlay.stop();
            }
        }
    }
    public int loadSound(int resId, int priority, int durationMs) {
        // SoundPool.load works asynchronously; the returned id plays once loading has completed.
        int loadedSound = getPool().load(MyApplication.getContext(), resId, 0);
        // The duration falls back to the measured clip length, then to 1000 ms when that comes
        // back 0 or less.
        if(durationMs<=0) {
            durationMs = (int) SoundUtils.getSoundDurationMs(MyApplication.getContext(), resId);
        }
        if(durationMs<=0){
            durationMs = 1000;
        }
        Log.d("load loadedSound", "duration="  + durationMs);

        SoundSample soundSample = new SoundSample(loadedSound, priority, durationMs);
        sounds.add(soundSample);
        // Returns the list index, which callers pass to playSound; samples are only ever added, so
        // indices stay stable.
        return sounds.indexOf(soundSample);
    }

    SoundPool getPool() {
        return soundPool;
    }

    public void playSound(int soundId, float volume, int priority) {
        releaseFinished();
        SoundSample sound = sounds.get(soundId);
        // Example with maxStreams 5 and active priorities 3, 1, 2, 1, 4: the first 1 is the
        // lowest; a new sound of priority 1 or more stops it, while priority 0 is skipped.
        if(activePlays.size() >= maxStreams){
            ActivePlay leastPriority = activePlays.get(0);
            for(int i = 1; i < activePlays.size(); i++){
                // Strict < keeps the earliest-added play among equal priorities.
                if(activePlays.get(i).priority < leastPriority.priority){
                    leastPriority = activePlays.get(i);
                }
            }
            if(leastPriority.priority <= priority) {
                leastPriority.stop();
            }else{
                return;
            }
        }

        ActivePlay activePlay = new ActivePlay(sound, priority);
        activePlay.start(volume);
    }

    class ActivePlay{
        SoundSample sample;
        int priority;
        int streamId;
        long startTime;
        ActivePlay(SoundSample sample, int priority){
            this.sample = sample;
            this.priority = priority;
        }
        public void stop(){
            // Goes through the static SoundManager pool, which is this same wrapper when it was
            // created by SoundManager.getPool.
            SoundManager.getPool().getPool().stop(streamId);
            synchronized (activePlays){
                activePlays.remove(this);
            }
        }
        void start(float volume){
            // Registered before play so the stream counts toward maxStreams; startTime is taken
            // after play returns.
            synchronized (activePlays) {
                activePlays.add(this);
                // Both channels get the requested volume; the system scales it by the music
                // stream volume itself: 0.8 at 0.5 system volume plays at 0.4.
                this.streamId = SoundManager.getPool().getPool().play(sample.soundId,
                        volume, volume,
                        priority, 0, 1.0f);
                this.startTime = System.currentTimeMillis();
            }
        }

    }

}
