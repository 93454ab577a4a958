/*
 * Checks that a sound played at volume 0.8 reaches Robolectric's shadow SoundPool with a left
 * volume of exactly 0.8, even with the music stream at half its maximum. So the stream volume
 * SoundManager has just read is not multiplied in before the pool gets the sound.
 */
package veltanor.alexey.pribcess_multi_race;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;

public class SoundTest extends AppTest {
    @Test
    public void aSoundIsHandedToThePoolAtTheVolumeAskedForTheSystemScalesIt() throws Exception {
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        SoundManager.readSystemVolume();
        int sound = SoundManager.loadSound(R.raw.vertex_shader_textured);
        game.getSound().playSound(sound, 0.8f, 1);
        assertEquals(0.8f, shadowOf(SoundManager.getPool().getPool())
                .getResourcePlaybacks(R.raw.vertex_shader_textured).get(0).leftVolume, 0);
    }
}
