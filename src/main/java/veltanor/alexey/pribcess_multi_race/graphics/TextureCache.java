/*
 * Caches OpenGL texture names for three kinds of source: drawable resources, in-memory bitmaps and
 * rendered strings. Each entry type loads lazily on its first get(). It stores the new GL id in
 * its own map, keyed by resource and filters, by bitmap, or by a text key, and also records itself
 * in entriesById under that id. Entries of one kind with equal keys therefore share a GL texture.
 * release() deletes the texture and drops the key, so the next get() loads it again.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import veltanor.alexey.pribcess_multi_race.MyApplication;

public class TextureCache {
    /**
     * Maps ResourceTexture.hashCode() values to GL ids.
     */
    HashMap<Integer, Integer> idByKey = new HashMap<>();
    HashMap<Bitmap, Integer> bitmapIds = new HashMap<>();
    HashMap<String, Integer> stringIds = new HashMap<>();
    /**
     * Reverse index from GL id to the entry that loaded it; load() adds to it and release()
     * removes from it.
     */
    SparseArray<CacheEntry> entriesById = new SparseArray<>();
    /**
     * Base for lazy texture handles: get() returns the GL id and loads on a miss, and release()
     * frees the texture; the filters are fixed at construction.
     */
    public abstract class CacheEntry {
        int minFilter;
        int magFilter;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        /**
         * Set to the wall clock on every get().
         */
        long lastUsedTime;
        String creationStack;
/**
 * Keeps the constructing call's stack trace as text, by printing a fresh Throwable into a string.
 */
CacheEntry (int minFilter, int magFilter) {
        this.minFilter = minFilter;
        this.magFilter = magFilter;
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    new Throwable().printStackTrace(pw);
    creationStack = sw.toString();
        }
        public abstract Integer get();
        abstract void load();
        public abstract void release();

    }
    public class ResourceTexture extends CacheEntry{
        public int maxSize = 512;
        Integer resourceId;
        /**
         * Uses mipmapped minification and linear magnification.
         */
        public ResourceTexture(int resourceId) {
            this (resourceId, GLES20.GL_LINEAR_MIPMAP_NEAREST,GLES20.GL_LINEAR);
        }
        public ResourceTexture(Integer resourceId, int min, int mag) {
            super(min,mag);
            this.resourceId = resourceId;
        }

        public Integer get () {
            lastUsedTime = System.currentTimeMillis();
        // Keyed by hashCode(), so two ResourceTexture objects with the same resource and filters
        // reuse one id.
        Integer id = idByKey.get(hashCode());
        if (id == null) {
            load();
            id = idByKey.get(hashCode());
        }
            return id ;
    }

        /**
         * Combines the resource id and both filters into the idByKey key, so the same drawable
         * asked for with different filters loads a separate texture.
         */
        public int hashCode() {
            return resourceId+1000*magFilter+1000000*minFilter;
        }
    void load () {
        Log.d ("Loading","loading texture:"+resourceId);
        // maxSize is read only here, so a change to it counts only if made before the first get().
        int newId = TextureLoader.loadTexture(MyApplication.getContext(), resourceId,minFilter,magFilter,maxSize, config);
        if (newId != -1) idByKey.put(hashCode(),newId);
        entriesById.put(newId,this);
    }

    public void release() {
        // The id comes through get(), which loads the texture if none is cached; a null id means
        // the load did not store one.
        Integer id = get();
        if (id == null) return;
        // Only positive ids are deleted from GL, but the key is removed below in every case that
        // gets past the null check.
        if (id > 0) {
            int[] i = {id};
            GLES20.glDeleteTextures(1, i, 0);
            Log.d("TMP", "texture remove.  id=" + i[0]);
            entriesById.remove(id);
            // A delete made off the render thread still goes ahead, but it leaves a stack trace in
            // the log.
            if (Thread.currentThread()!=TrackScene.renderThread) {
                Exception e = new Exception();
                e.printStackTrace();
            }
        }
        idByKey.remove(hashCode());
    }

}
    /**
     * Wraps a caller's bitmap; by default the bitmap is recycled once it is uploaded, yet it stays
     * the key in bitmapIds.
     */
    public class BitmapTexture extends CacheEntry{
        Bitmap bitmap;
        boolean recycleOnLoad;
        public BitmapTexture(Bitmap bitmap) {
            this(bitmap, true);
        }

        public BitmapTexture(Bitmap bitmap, boolean recycleOnLoad) {
            super(GLES20.GL_LINEAR,GLES20.GL_LINEAR);
            this.bitmap = bitmap;
            this.recycleOnLoad = recycleOnLoad;
        }

        public Integer get () {
            lastUsedTime = System.currentTimeMillis();
            Integer id = bitmapIds.get(bitmap);
            if (id == null) {
                load();
                id = bitmapIds.get(bitmap);
            }
            return id ;
        }
        void load () {
            Log.d ("Loading","loading texture from Bitmap");
            int newId;
            // Holding the bitmap's monitor keeps other code that synchronizes on the same bitmap
            // out while it is uploaded and possibly recycled.
            synchronized (bitmap) {
                newId = TextureLoader.bitmapToTexture(bitmap, minFilter, magFilter, recycleOnLoad);
                if (newId >=0) bitmapIds.put(bitmap,newId);
                entriesById.put(newId, this);
            }
        }

        public void release() {
            Integer id = get();
            if (id == null) return;
            if (id > 0) {
                int[] i = {id};
                GLES20.glDeleteTextures(1, i, 0);
                Log.d("TMP", "texture remove.  id=" + i[0]);
                entriesById.remove(id);
                if (Thread.currentThread()!=TrackScene.renderThread) {
                    Exception e = new Exception();
                    e.printStackTrace();
                }
            }
            bitmapIds.remove(bitmap);
        }

    }
    public class StringTexture extends CacheEntry{
        public float textScale;
        public int pow2Size;
        Integer textHeight;
        String text;
        int fontSize;
        int color;
        String key;

        /**
         * textAspectRatio is an out-parameter: element 0 receives the measured aspect ratio of the
         * text.
         */
        public StringTexture(String text, int fontSize, int color, float [] textAspectRatio, Integer textHeight) {
            super(GLES20.GL_LINEAR,GLES20.GL_LINEAR);
            config = Bitmap.Config.ARGB_8888;
            this.textHeight = textHeight;
            this.text = text;
            this.fontSize = fontSize;
            this.color = color;
            key = text + "|" + fontSize + "|" + color + "|" + textHeight;
            float aspectRatio = GameRenderer.textAspectRatio(text,fontSize);
            textAspectRatio[0] = aspectRatio;
            textScale = aspectRatio;
            // pow2Size becomes the smallest power of two from 1 to 4096 that is strictly above
            // textScale: 3.2 gives 4, and exactly 4 gives 8. At 4096 or more it stays 0.
            for (int a = 0; a < 13; a++) {
                if (textScale < (int) Math.round(Math.pow(2, a))) {
                    pow2Size = (int) Math.round (Math.pow(2,a));
                    break;
                }
            }

        }

        public Integer get () {
            lastUsedTime = System.currentTimeMillis();
            // Keyed by the text, font size, colour and text height, so only equal strings drawn alike
            // share one texture.
            Integer id = stringIds.get(key);
            if (id == null) {
                load();
                id = stringIds.get(key);
            }
            return id ;
        }
        void load () {
            Log.d ("Loading","loading texture from String "+text);
            // The bitmap is made only for this texture, so it is always recycled after the upload.
            Bitmap bitmap = GameRenderer.createTextBitmap(text,fontSize,color,textHeight, pow2Size, config);
            int newId = TextureLoader.bitmapToTexture(bitmap, minFilter, magFilter, true);
            if (newId >=0) stringIds.put(key,newId);
            entriesById.put(newId, this);
        }

        public void release() {
            Integer id = get();
            if (id == null) return;
            if (id > 0) {
                int[] i = {id};
                GLES20.glDeleteTextures(1, i, 0);
                Log.d("TMP", "texture remove.  id=" + i[0]);
                entriesById.remove(id);
                if (Thread.currentThread()!=TrackScene.renderThread) {
                    Exception e = new Exception();
                    e.printStackTrace();
                }
            }
            stringIds.remove(key);
        }

    }
}
