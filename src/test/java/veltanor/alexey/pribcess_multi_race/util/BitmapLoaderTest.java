/*
 * Writes an 8x8 PNG into the app's private files and loads it at its own size. It then loads the
 * same file at 4x4 and checks that the second bitmap comes back 4 pixels wide.
 */
package veltanor.alexey.pribcess_multi_race.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Test;

import java.io.FileOutputStream;

import veltanor.alexey.pribcess_multi_race.AppTest;

public class BitmapLoaderTest extends AppTest {
    @Test
    public void aFileLoadedAtItsOwnSizeCanBeLoadedAgainAtAnother() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = game.openFileOutput("picture.png", 0)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(BitmapLoader.loadScaledBitmap(game, "picture.png", 8, 8));
        Bitmap half = BitmapLoader.loadScaledBitmap(game, "picture.png", 4, 4);
        assertNotNull(half);
        assertEquals(4, half.getWidth());
    }
}
