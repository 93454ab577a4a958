/*
 * Shows a color-picking screen made of a gradient picker texture, one labelled color button bound
 * to the application's player color, a cross marker over the chosen spot, and a close button. Each
 * frame, draw() lays out the sprites and update() renders them. The picker is laid out first
 * because the other sprites size and place themselves from its width and height. Dragging over the
 * picker samples a pixel of its bitmap, writes it into the selected button's rgb array (the same
 * array as the application's playerColor) and saves color and position through SettingsStore.
 * Closing or going back switches the dispatcher to its menu screen.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;

import java.util.ArrayList;

import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.graphics.TextureCache;
import veltanor.alexey.pribcess_multi_race.util.BitmapLoader;
import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public class PaintScreen extends Screen {
    public PaintLayout layout;
    private TouchDispatcher owner;

    PaintScreen(TouchDispatcher owner) {
        this.owner = owner;
        // owner is assigned first because every sprite in the layout reads owner.view in its
        // constructor. buttons already exists here, since field initializers run before the
        // constructor body.
        layout = new PaintLayout();
    }

    @Override
    public void onEnter() {
		Log.i("TMP", "nextFragment= Paint");
        MyApplication.getInstance().getLogger().logScreen("Paint");
    }

    private final float[] red = {1, 0, 0, 1};
    /**
     * Holds the sprites that take part in highlighting and click hit-tests: the close button and
     * each color button. The picker and cross marker are not in it, so the picker reacts only
     * through onMove.
     */
    private ArrayList<Sprite> buttons = new ArrayList<>();
    public class PaintLayout {
        ArrayList<ColorButton> children = new ArrayList<>();
        public ColorButton selected;
        GradientPicker picker = new GradientPicker();
        CrossButton crossButton;
        CloseButton closeButton = new CloseButton();
        PaintLayout() {
            buttons.add(closeButton);
            // the button registers itself in children
            new ColorButton(MyApplication.getContext().getString(R.string.skirt), MyApplication.getInstance().playerColor, 0xFFBD2AC1, new float[] {.17f, .29f});
            buttons.addAll(children);
            crossButton = new CrossButton();
            // This must come after crossButton is created, because select() draws the cross at the
            // new selection's offset.
            children.get(0).select();
        }

        void draw() {
            // The picker goes first because it sets the width and height that the color, close and
            // cross sprites then use for their own layout.
            picker.draw();
            for (Sprite button: buttons) {
                button.draw();
            }
            crossButton.draw();
        }

        void render() {
            picker.render();
            for (Sprite button: buttons) {
                button.render();
            }
            crossButton.render();
        }

        class GradientPicker extends Sprite {
            TextureCache.CacheEntry gradientTexture;
            Bitmap bitmap;
            GradientPicker() {
                super(owner.view, null);
                background.vertexColors = new float[] {1, 1, 1, 1};
                highlight = null;
                foreground = null;
            }
            // start and end run along x when horiz is set, along y otherwise
            private void drawGradient(int start, int end, boolean horiz, int c0, int c1, Canvas canvas, int dim) {
                ShapeDrawable shape = new ShapeDrawable(new RectShape());
                int x0 = horiz ? start : 0;
                int y0 = horiz ? 0 : start;
                int x1 = horiz ? end : dim;
                int y1 = horiz ? dim : end;

                // The gradient vector starts at 0 rather than at start, and MIRROR tiling repeats
                // it back and forth. So a band whose start is an odd multiple of its length runs
                // from c1 to c0. For example, with textureSize 512 the second band, 85 to 170,
                // goes from magenta to blue and joins the first band's magenta end.
                int hor = horiz ? x1 - x0 : 0;
                int ver = horiz ? 0 : y1 - y0;
                LinearGradient gradient = new LinearGradient(0, 0, hor, ver,
                        new int[]{c0, c1},
                        null,
                        Shader.TileMode.MIRROR);
                shape.getPaint().setShader(gradient);
                shape.getPaint().setStyle(Paint.Style.FILL);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setShader(gradient);
                canvas.drawRect(x0, y0, x1, y1, paint);
                Log.d("drawGradient", "x0, y0, x1, y1," + x0 + "," + y0 + "," + x1 + "," + y1 );
            }
            @Override
            public void draw() {
				if (owner.view.aspectRatio > 1) { // ширина > высота
					width = owner.view.inverseAspectRatio * 0.5f;
                    height = 0.5f;
				} else {
					width = 0.5f;
                    height = owner.view.aspectRatio * width;
				}
                // Places the picker's left edge at x = 0.5 and its far edge at y = 1; e.g. width
                // 0.4 gives centerX 0.7.
                centerX = width / 2 + 0.5f;
                centerY = 1 - height / 2 ;
                // textureSize becomes the largest power of two not above the picker width in pixels,
                // capped at 2^11; e.g. 700 px gives 512, and below 1 px it stays 1.
                int minSize = (int) (width * owner.view.viewWidth);
                int textureSize = 1;
                for (int power = 0; power < 12; ++power) {
                    if (minSize < Math.round(Math.pow(2, power))) {
                        break;
                    }
                    textureSize = (int) Math.round(Math.pow(2, power));
                }
				// The texture is generated only once, and later frames only recompute the layout.
				// If both bitmap allocations fail, gradientTexture stays null and generation is
				// tried again on the next draw.
				if (gradientTexture == null) {
                    bitmap = BitmapLoader.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
					if (bitmap == null) {
                        bitmap = BitmapLoader.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					}
                    if (bitmap == null) {
                        return;
                    }
                    Canvas canvas = new Canvas(bitmap);
                    // Six horizontal hue bands; integer division means with small textureSize some bands
                    // can be empty, e.g. textureSize 4 gives widths 0,1,1,0,1,1.
                    drawGradient(0                  , textureSize * 1 / 6 - 0,  true, 0xffff0000, 0xffff00ff, canvas, textureSize);
                    drawGradient(textureSize * 1 / 6 + 0  , textureSize * 2 / 6 - 0,  true, 0xff0000ff, 0xffff00ff, canvas, textureSize);
                    drawGradient(textureSize * 2 / 6 + 0  , textureSize * 3 / 6 - 0,  true, 0xff0000ff, 0xff00ffff, canvas, textureSize);
                    drawGradient(textureSize * 3 / 6 + 0  , textureSize * 4 / 6 - 0,  true, 0xff00ff00, 0xff00ffff, canvas, textureSize);
                    drawGradient(textureSize * 4 / 6 + 0  , textureSize * 5 / 6 - 0,  true, 0xff00ff00, 0xffffff00, canvas, textureSize);
                    drawGradient(textureSize * 5 / 6 + 0  , textureSize * 6 / 6 - 0,  true, 0xffff0000, 0xffffff00, canvas, textureSize);

                    // Two vertical overlays lie over the hue bands. The top half fades from opaque
                    // white to transparent, and, through MIRROR tiling, the bottom half goes from
                    // transparent at the middle to black at the bottom (for an even textureSize).
                    drawGradient(0                  , textureSize * 1 / 2 - 0,  false, 0xffffffff, 0x00000000, canvas, textureSize);
                    drawGradient(textureSize * 1 / 2 + 0  , textureSize,  false, 0xFF000000, 0x00000000, canvas, textureSize);

					gradientTexture = background.texture = owner.view.shapeLibrary.new BitmapTexture(bitmap, false);
				}
                super.draw();
            }

            @Override
            public void onClick() {

            }
            /**
             * Maps the touch to 0..1 within the picker, then to a pixel clamped to the bitmap's
             * edges; e.g. a touch on the far-right edge gives xPickRel 1 and pixel width - 1. It
             * needs the bitmap from draw() and a selected button. The unclamped relative values
             * become the cross offset.
             */
            void pick(float x, float y) {
				float xPickRel = (x - centerX) / width  + 0.5f;
				float yPickRel = (y - centerY) / height + 0.5f;
                int xPix = Math.min(bitmap.getWidth()  - 1, Math.max(0, (int) (bitmap.getWidth()  * xPickRel)));
                int yPix = Math.min(bitmap.getHeight() - 1, Math.max(0, (int) (bitmap.getHeight() * yPickRel)));
                int pixel = bitmap.getPixel(xPix, yPix);
				selected.setColor(pixel, xPickRel, yPickRel);
                selected.saveColor(pixel, xPickRel, yPickRel);
			}
		}
        /**
         * A button bound to one color slot. rgb is the array passed in and is changed in place,
         * and offset is this slot's cross position, 0..1 in picker units.
         */
        public class ColorButton extends Sprite {
            public float[] rgb;
            float[] offset = new float[2];
            String key;
            TextureCache.CacheEntry labelTexture;
            int defaultColor;
            float[] defaultOffset;
            ColorButton(String key, float[] rgb, int defaultColor, float[] defaultOffset) {
                super(owner.view, null);
                this.key = key;
                this.rgb = rgb;
                this.defaultColor = defaultColor;
                this.defaultOffset = defaultOffset;
                // Added before loadColor so that children.indexOf(this) gives a real index for the
                // settings keys instead of -1.
                children.add(this);
                loadColor();
            }
            /**
             * Saves the color under key and the offset under key, the list index and _x or _y;
             * e.g. index 0 writes key + "0_x".
             */
            private void saveColor(int color, float offx, float offy) {
                SettingsStore.putInt(key, MyApplication.getContext(), color);
                SettingsStore.putFloat(key + children.indexOf(this) + "_x", MyApplication.getContext(), offx);
                SettingsStore.putFloat(key + children.indexOf(this) + "_y", MyApplication.getContext(), offy);
            }
            private void loadColor() {
                Integer readColor = SettingsStore.getIntOrNull(key, MyApplication.getContext());
                float x = SettingsStore.getFloat(key + children.indexOf(this) + "_x", MyApplication.getContext());
                float y = SettingsStore.getFloat(key + children.indexOf(this) + "_y", MyApplication.getContext());
                // Stored offsets are used only when a color was stored; otherwise the default
                // color and default offset go together, so with nothing saved the cross starts at
                // 0.17, 0.29 in picker units.
                setColor(readColor != null ? readColor : defaultColor, readColor != null ? x : defaultOffset[0], readColor != null ? y : defaultOffset[1]);
            }

            @Override
            public void draw() {
                if (labelTexture == null) {
                    float[] scaleHolder = {0};
                    labelTexture = owner.view.shapeLibrary.new StringTexture(key, owner.view.fontSize * 2, -1, scaleHolder, owner.view.fontSize * 2);
                    scale = scaleHolder[0];
                    foreground.texture = labelTexture;
                }
                width = height = 0f;
                // The horizontal center lies half a picker width left of the screen middle, and
                // the vertical position starts from the picker's edge at 1 - picker.height,
                // shifted by height for each index in children.
                centerX = .5f - picker.width / 2;
                centerY = 1 - picker.height + height / 2 + height * children.indexOf(this);
                super.draw();
            }
            void setColor(int color, float x, float y) {
                // Each 0..255 channel becomes channel / 256 * 2, so 128 maps to 1.0 and 255 to
                // about 1.99. The values are written into the shared rgb array.
                this.rgb[0] = Color.red(color)   / 256f * 2;
                this.rgb[1] = Color.green(color) / 256f * 2;
                this.rgb[2] = Color.blue(color)  / 256f * 2;
                this.offset[0] = x;
                this.offset[1] = y;
            }
            @Override
            public void onClick() {
                this.select();
                PaintScreen.this.onDeselectAll();
            }
            /**
             * The previous selection gets TouchDispatcher.magentaColor. This button's color then
             * points at its own rgb array, so later setColor calls show on it at once. Finally the
             * cross is moved to this slot's offset.
             */
            void select() {
                if (selected != null) {
                    selected.color = TouchDispatcher.magentaColor;
                }
                selected = this;
                selected.color = this.rgb;
                crossButton.draw();
            }
        }

        class CrossButton extends Sprite {
            CrossButton(){
                super(owner.view, owner.view.shapeLibrary.new ResourceTexture(R.drawable.krestik));
                background = null;
                highlight = null;
            }
            @Override
            public void draw() {
                // Converts the selected slot's 0..1 offset to view coordinates across the picker;
                // e.g. offset 0.5 lands on the picker's center. The marker is 15% of the picker's
                // size in each direction.
                centerX = picker.centerX - picker.width / 2 + selected.offset[0] * picker.width;
                centerY = picker.centerY - picker.height / 2 + selected.offset[1] * picker.height;
                width = picker.width * 0.15f;
                height = picker.height * 0.15f;
                super.draw();
            }

            @Override
            public void onClick() {

            }
        }

        class CloseButton extends Sprite {
            TextureCache.CacheEntry labelTexture;
            private CloseButton() {
                super(owner.view, null);
            }

            @Override
            public void draw() {
                if (labelTexture == null) {
                    float[] scaleHolder = {0};
                    labelTexture = owner.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.Close), owner.view.fontSize * 2, -1, scaleHolder, owner.view.fontSize * 2);
                    scale = scaleHolder[0];
                    foreground.texture = labelTexture;
                }
                // Landscape uses a 0.20 by 0.20 box and portrait a 0.3 by 0.1 one. Either way, its
                // right edge sits at x = 0.5 and its edge lines up with the picker's edge at 1 -
                // picker.height.
                if (owner.view.aspectRatio > 1) { // ширина > высота
                    width = 0.20f;
                    height = 0.20f;
                } else {
                    width = 0.3f;
                    height = 0.1f;
                }
                centerX = .5f - width / 2;
                centerY = 1 - picker.height + height / 2;
                super.draw();

            }

            @Override
            public void onClick() {
                PaintScreen.this.onBack();
            }
        }
    }
    @Override
    void onSelect(float x, float y) {
        for (Sprite button: buttons) {
            button.setHighlighted(button.hitTest(x, y));
        }
    }

    @Override
    void onMove(float x, float y, long time) {
        // Only drags inside the picker change the color, and the cross follows the new offset at
        // once.
        if (layout.picker.hitTest(x, y)) {
            layout.picker.pick(x, y);
            layout.crossButton.draw();
        }
    }


    @Override
    void update() {
        // Rendered every update, so the layout is rebuilt through draw calls each frame.
        layout.render();
    }

    @Override
    void onClick(float x, float y) {
        // Highlights are cleared on each pass, and every button whose hitTest accepts the point
        // gets its onClick.
        for (Sprite sprite: buttons) {
            onDeselectAll();
            if (sprite.hitTest(x, y)) {
                sprite.onClick();
            }
        }
    }

    @Override
    void draw() {
        layout.draw();
    }

	@Override
	void onShow() {

	}

	@Override
	void onHide() {

    }

    @Override
    void onDeselectAll() {
        for (Sprite button: buttons) {
            button.setHighlighted(false);
        }
    }

    @Override
    public void onBack() {
        // Back and the close button both lead to the menu screen; by then pick() has already saved
        // the chosen color.
        owner.setNextScreen(owner.menuScreen);
    }
}
