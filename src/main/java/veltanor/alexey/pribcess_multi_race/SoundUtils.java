/*
 * Measures a sound's length in milliseconds by preparing a throwaway MediaPlayer on it. source may
 * be a raw resource id (Integer), a path (String) or a File. Any other type, or an Exception
 * during setup or prepare, gives 0. The player is released on every path.
 */
package veltanor.alexey.pribcess_multi_race;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;

import java.io.File;

public class SoundUtils {
    public static long getSoundDurationMs(Context context, Object source){
        MediaPlayer mp = new MediaPlayer();
        int durationMillisecond = 0;
        try {
            Class cls=source.getClass();
            if(cls==Integer.class){
                Resources res = context.getResources();
                // The descriptor is closed once setDataSource has taken it.
                try (AssetFileDescriptor afd = res.openRawResourceFd((Integer) source)) {
                    mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                }
            }else if(cls==String.class){
               mp.setDataSource((String)source);
            }else if(cls==File.class){
                mp.setDataSource(((File)source).getAbsolutePath());
            }
            mp.prepare();
            // A stream with no known duration gives -1 here, which the <=0 check in loadSound
            // turns into 1000 ms.
            durationMillisecond = mp.getDuration();
        }
        catch (Exception e) {
            mp.release();
            return durationMillisecond;
        }
        catch (Throwable e) {
            mp.release();
            throw e;
        }
        mp.release();

        return durationMillisecond;
    }
}
