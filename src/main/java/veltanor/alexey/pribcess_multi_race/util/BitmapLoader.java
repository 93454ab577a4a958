/*
 * Loads images from the app's files directory, scales them to a requested size and keeps the
 * results in a static map of soft references that the garbage collector may clear under memory
 * pressure. loadScaledBitmap caches two kinds of entry per file: the unscaled decoded source under
 * "name|" and each scaled result under "name|width|height". A later request for a new size then
 * skips the file decode. decodeSampledResource instead reads a packaged resource, with a
 * power-of-two sample size chosen from its bounds. createBitmap and loadScaledBitmap catch every
 * Throwable, log it and return what they hold at that point, usually null.
 */
package veltanor.alexey.pribcess_multi_race.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import veltanor.alexey.pribcess_multi_race.MyApplication;

public class BitmapLoader {
    /**
     * Created on the first loadScaledBitmap call that has nonzero dimensions. A SoftReference
     * stored here can be cleared at any time, so a present key does not guarantee a usable bitmap.
     */
    private static HashMap<String, SoftReference<Bitmap>> bitmapCache;
    private static BitmapPool pool = null;

    /**
     * Returns a new blank bitmap. It returns null when either dimension is zero or when allocation
     * throws, and in that case the throwable goes to the app logger.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap result = null;
        try {
            if (width == 0 || height == 0) {
                Log.e("UM", "width:" + width + "  height:" + height);
                return null;
            }
            result = Bitmap.createBitmap(width, height, config);
            if (pool == null)
                pool = new BitmapPool();

            return result;

        } catch (Throwable e) {
            MyApplication.getInstance().getLogger().logExceptionInThread(e, "createBitmap");
            return result;
        }
    }

    /**
     * Returns a width × height bitmap decoded from getFilesDir()/fileName, or the cached one when
     * a live entry exists for that exact size. It returns null for a zero dimension, a missing or
     * undecodable file, or repeated out-of-memory failures.
     */
    public static Bitmap loadScaledBitmap(Context context, String fileName, int width,
                                          int height) {
        Bitmap result = null;
        try {
            if (width == 0 || height == 0) {
                Log.e("UM", "width:" + width + "  height:" + height);
                return result;
            }
            if (bitmapCache == null)
                bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
            // A non-null reference can still yield null once it has been cleared, and in that case
            // the method falls through and reloads.
            SoftReference<Bitmap> resultRef = bitmapCache.get(fileName + "|" + width + "|" + height);
            if (resultRef != null)
                result = resultRef.get();
            if (result != null)
                return result;

            if (pool == null)
                pool = new BitmapPool();
            Bitmap preResult = null;
            resultRef = bitmapCache.get(fileName + "|");
            if (resultRef != null)
                preResult = resultRef.get();

            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            String dataDir = null;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                dataDir = packageInfo.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("yourtag", "Error Package name not found ", e);
            }

            // Each OutOfMemoryError raises inSampleSize by one and retries, so scale runs 1, 2, 3
            // and so on; when it reaches 100 the loop stops and the method returns null.
            int scale = 1;
            File file = new File(context.getFilesDir()+"/"+fileName);
            // on out-of-memory, retry with a larger sample size
            while (preResult == null) {
                if (scale == 100) {
                    Log.e("UM", "preResult==null");
                    break;
                }
                // The file is reopened on each attempt because the stream from a failed decode has
                // already been partly consumed.
                try (FileInputStream input = new FileInputStream(file)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = scale;
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    preResult = BitmapFactory.decodeStream(input, null, opts);
                    if (!(preResult == null))
                        bitmapCache.put(fileName + "|", new SoftReference<Bitmap>(preResult));
                    // A null decode means the data is not a readable image, so more sampling would
                    // not help and the method ends at once.
                    if (preResult == null)
                        return null;

                } catch (OutOfMemoryError ex) {
                    scale++;
                }

            }
            if (preResult == null) return null;

            result = Bitmap.createScaledBitmap(preResult, width, height, true);
            // An immutable scaled result is replaced by a mutable copy with the same config before
            // it is cached.
            if (!result.isMutable()) {
                Bitmap newImg = result.copy(result.getConfig(), true);
                try {
                    // Scaling to the same size returns the cached source itself, which stays.
                    if (result != preResult) result.recycle();
                    result = newImg;
                    Log.e("TMP", "bitmap not mutable!!! start make copy...");
                } catch (Throwable tr) {
                    // If recycling throws, the copy is still returned but is not put in the cache.
                    return newImg;
                }
            }

            // A repeat call with the same file and size returns this same instance while the
            // reference lives, so callers that draw on it share the changes.
            bitmapCache.put(fileName + "|" + width + "|" + height, new SoftReference<Bitmap>(result));
            return result;
        } catch (Throwable e) {
            MyApplication.getInstance().getLogger().logExceptionInThread(e, "loadScaledBitmap");
            return result;
        }

    }

    // simple decode from res
    public static Bitmap decodeSampledResource(int resID, int requestedWidth, Bitmap.Config config) {

        // A null config falls back to ARGB_4444.
        if (config == null)
            config = Bitmap.Config.ARGB_4444;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(MyApplication.getContext().getResources(), resID, options);
        int width = options.outWidth;
        int height = options.outHeight;

        int inSampleSize = 1;
        // Doubles the sample size until both sampled sides are at most requestedWidth, so the
        // value also bounds height. For example a 1000×600 image with requestedWidth 300 tries 1,
        // then 2 (500 wide), then 4 (250 wide), which fits.
        while ((width / inSampleSize) > requestedWidth || (height / inSampleSize) > requestedWidth) {
            inSampleSize *= 2;
        }

        Bitmap bitmap;
        try {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = inSampleSize;
            decodeOptions.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), resID, decodeOptions);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

}
