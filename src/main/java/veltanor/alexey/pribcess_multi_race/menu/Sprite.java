/*
 * Base for menu widgets drawn as up to three textured quads: a tinted background, a highlight
 * layer and a foreground image or text. Position and size are fractions of the view, with y
 * growing downward. draw() turns them into transforms in OpenGL's -1 to 1 space and fits the
 * foreground inside the box at the aspect ratio given by scale. render() then draws the layers
 * with the current shader, and hitTest() uses the same fractions as the layout.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.graphics.Figure;
import veltanor.alexey.pribcess_multi_race.graphics.GameRenderer;
import veltanor.alexey.pribcess_multi_race.graphics.Mesh;
import veltanor.alexey.pribcess_multi_race.graphics.ShaderPrograms;
import veltanor.alexey.pribcess_multi_race.graphics.TextureCache;

abstract
class Sprite {
    /**
     * Volatile, so writes made by one thread are seen by others.
     */
    volatile float centerX;
    volatile float centerY;
    volatile float width;
    volatile float height;
    float[] color = TouchDispatcher.magentaColor;
    float[] pressedColor = TouchDispatcher.yellowColor;
    float[] matrix = new float[16];
    float scale = 1;
    float drawnHeight;
    float[] sizeRatio = {0.8f, 0.6f}; // share of the sprite size available to the inner texture

    private GameRenderer host;

    public Figure background;
    Figure foreground;
    Figure highlight;

    Sprite(GameRenderer host, TextureCache.CacheEntry textureEntry) {
        this.host = host;
        float[] mat1 = new float[16];
        // Background and highlight are built on the same mat1 array, while draw() calls
        // setTransform only on background.
        background = new Mesh(host.planeFigure, host.button1Background, mat1);
        background.vertexColors = color;
        highlight = new Mesh(host.planeFigure, host.button1Decor, mat1);
        foreground = new Mesh(host.planeFigure, textureEntry, matrix);
    }

    public void draw() {
        float l = 0;
        if (background != null) {
            // Maps the centre into clip space and doubles the size, since clip space spans 2
            // units; for example, centerY 0.85 becomes -0.7.
            background.setTransform(
                    2 * centerX - 1, -2 * centerY + 1, l,
                    2 * width, 2 * height, 1,
                    0, 0, 0
            );
        }
        if (foreground == null) return;
        float innerWidth = width * sizeRatio[0];
        float innerHeight = height * sizeRatio[1];
        float scratchX = host.viewWidth;
        float scratchY = host.viewHeight;
        float viewAspectRatio = (innerWidth * scratchX) / (innerHeight * scratchY);
        // For a string texture this is its pow2Size. Otherwise, when scale is above 1, it is the
        // smallest power of two up to 32 that is not below scale, so 3 gives 4 and exactly 4 also
        // gives 4.
        int tileSize = 1;
        if (foreground.texture instanceof TextureCache.StringTexture)
            tileSize = ((TextureCache.StringTexture)foreground.texture).pow2Size;
        else if (scale > 1) {
                for (int a =0; a<6; a++) {
                    int newTileSize = (int) Math.round (Math.pow(2,a));
                    if (scale <= newTileSize) {
                        tileSize = newTileSize;
                        break;
                    }
                }
        }
        float textureUsage = tileSize/scale;
        // Example: a 1920 by 1080 view, a 0.2 by 0.2 box and scale 3.2 give an inner area of 0.16
        // by 0.12, a viewAspectRatio of about 2.37 and an evenScale of 0.216. That is wider than
        // 0.16, so both values shrink by 0.74, to 0.16 wide and 0.089 high. textureUsage, 4/3.2 =
        // 1.25, then widens the quad to 0.2. With scale 1 the quad comes out square in pixels.
        float evenScale = scale / viewAspectRatio * innerWidth;
        float fittedHeight = innerHeight;
        if (evenScale > innerWidth) {
            float fitting = innerWidth / evenScale;
            fittedHeight *= fitting;
            evenScale *= fitting;
        }
        if (fittedHeight > innerHeight) {
            float fitting = innerHeight / fittedHeight;
            evenScale *= fitting;
            fittedHeight *= fitting;
        }
        float xScale = evenScale * textureUsage;
        foreground.setTransform(
                2 * centerX - 1, -2 * centerY + 1, l,
                2 * xScale, 2 * fittedHeight, 1,
                0, 0, 0
        );
        drawnHeight = fittedHeight;
    }

    void setHighlighted(boolean inside) {
        background.vertexColors = (inside ? pressedColor : color);
    }

    public void render() {
        // Nothing is drawn while the shared plane figure has no meshes.
        if (MyApplication.getInstance().getDispatcher().view.planeFigure.meshes.isEmpty()) return;
        if (background != null) ShaderPrograms.current.drawSingleWith(background, ShaderPrograms.scratchMatrix);
        if (highlight != null) ShaderPrograms.current.drawSingleWith(highlight, ShaderPrograms.scratchMatrix);
        if (foreground != null) ShaderPrograms.current.drawSingleWith(foreground, ShaderPrograms.scratchMatrix);
    }

    boolean hitTest(float x, float y) {
        // The comparisons are strict, so a tap exactly on the edge misses; centerX 0.6 with width
        // 0.2 accepts x only between 0.5 and 0.7.
        return Math.abs(x - centerX) < 0.5f * width && Math.abs(y - centerY) < 0.5f * height;
    }

    public abstract void onClick();
}
