/*
 * Turns a bitmap, or a drawable resource decoded at a reduced size, into an OpenGL ES 2.0 texture
 * on the current context and returns its GL name. Each GL call is followed by glGetError, but
 * errors are only logged, so setup carries on past them. The texture repeats on both axes and gets
 * mipmaps only when the minification filter uses them.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.util.BitmapLoader;

public class TextureLoader {
    /**
     * resource is decoded down to at most maxSize.
     */
    public static int loadTexture(Context context, int resource, int minFilter, int magFilter, int maxSize, Bitmap.Config preferredConfig) {
        Bitmap bitmap = null;
        // A failed decode, including an Error such as running out of memory, is only logged and
        // leaves bitmap null, so a texture name with no image is still created and returned.
        try {
            bitmap = BitmapLoader.decodeSampledResource(resource, maxSize, preferredConfig);
        } catch (Error | Exception e) {
            MyApplication.getInstance().getLogger().logExceptionInThread(e, "loadTexture");
        }
        return bitmapToTexture(bitmap, minFilter, magFilter);
    }

    /**
     * Shortcut that recycles the bitmap after the upload.
     */
    public static int bitmapToTexture(Bitmap bitmap, int minFilter, int magFilter) {
        return bitmapToTexture(bitmap, minFilter, magFilter, true);
    }
    public static int bitmapToTexture(Bitmap bitmap, int minFilter, int magFilter, boolean recycleOnLoad) {
        // -2 is only a starting value; glGenTextures writes the new name over it.
        final int[] textureHandle = new int[]{-2};
        GLES20.glGenTextures(1, textureHandle, 0);
        int err = GLES20.glGetError();
        if (err != 0)
            Log.d("GLES", "glGenTextures.error:" + err);
        int bitmapSize[] = {0, 0};
        // Name 0 never refers to a generated texture, so nothing is bound or uploaded for it, and
        // 0 is returned.
        if (textureHandle[0] != 0) {
            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            err = GLES20.glGetError();
            if (err != 0)
                Log.d("GLES", "glBindTexture.error:" + err);
            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
            err = GLES20.glGetError();
            if (err != 0)
                Log.d("GLES", "glBindTexture.GL_TEXTURE_MIN_FILTERerror:" + err);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
            err = GLES20.glGetError();
            if (err != 0)
                Log.d("GLES", "glBindTexture.GL_TEXTURE_MAG_FILTER error:" + err);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            err = GLES20.glGetError();
            if (err != 0)
                Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_S error:" + err);

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            err = GLES20.glGetError();
            if (err != 0)
                Log.d("GLES", "glBindTexture.GL_TEXTURE_WRAP_T error:" + err);

            // With a null bitmap the texture keeps its parameters but gets no image. texImage2D
            // copies the pixels into GL, so the bitmap can be recycled right after.
            if (bitmap != null) {
                // Load the bitmap into the bound texture.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                err = GLES20.glGetError();
                if (err != 0)
                    Log.d("GLES", "texImage2D.error:" + err);
                // The size is read before recycle() so that the log line below can report it.
                bitmapSize[0] = bitmap.getWidth();
                bitmapSize[1] = bitmap.getHeight();
                if (recycleOnLoad)
                bitmap.recycle();
                // Mipmaps are built only for the four mipmapped filters; they are derived from
                // level 0, so this has to follow texImage2D.
                if ((minFilter == GLES20.GL_LINEAR_MIPMAP_NEAREST) || (minFilter == GLES20.GL_LINEAR_MIPMAP_LINEAR)
                        || (minFilter == GLES20.GL_NEAREST_MIPMAP_NEAREST) || (minFilter == GLES20.GL_NEAREST_MIPMAP_LINEAR))
                    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
        }

        Log.d("TMP", (textureHandle[0] >= 0 ? ("texture loaded  id=" + textureHandle[0] + "bitmapSize=" + bitmapSize[0] + "," + bitmapSize[1]) : ("texture not loaded  id=" + textureHandle[0])));

        return textureHandle[0];

    }
}
