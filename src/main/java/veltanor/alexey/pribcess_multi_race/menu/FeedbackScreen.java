/*
 * Shows a feedback prompt: a kitten picture, two text captions under it, and Close and Rate
 * buttons. Tapping the kitten or Rate opens the app's store page, using the store app if one is
 * installed and the web page otherwise. Close, Rate and the back action all hand control to the
 * menu screen. Only the two buttons are in widgets, so only they highlight under a touch; the
 * kitten is hit-tested on its own and the captions ignore taps. Each sprite's draw() recomputes
 * its layout from the view's aspect and size, and the buttons run draw() themselves on every
 * render().
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.graphics.TextureCache;

public class FeedbackScreen extends Screen {
    /**
     * Time of the last attempt to launch the store, used to throttle openMarket().
     */
    private long lastFeedbackTime;
    private TouchDispatcher host;
    private KittenSprite kitten;
    private FeedbackCaption caption;
    private Feedback3Caption caption3;
    private CloseButton closeButton;
    private RateButton rateButton;
    private ArrayList<Sprite> widgets = new ArrayList<>();

    FeedbackScreen(TouchDispatcher host) {
        this.host = host;
        kitten = new KittenSprite();
        caption = new FeedbackCaption();
        caption3 = new Feedback3Caption();
        closeButton = new CloseButton();
        rateButton = new RateButton();
        widgets.add(closeButton);
        widgets.add(rateButton);
    }

    private void openMarket() {
        // Ignores calls within two seconds of the previous attempt: a tap 1500 ms after it returns
        // at once, and one after 2500 ms goes through.
        if (System.currentTimeMillis() - lastFeedbackTime < 2000) return;
        try {
            // Stamped before the launch, so an attempt that throws still starts the two-second
            // pause.
            lastFeedbackTime = System.currentTimeMillis();
            MyApplication.getInstance().getLogger().logEvent("Feedback","go to market");
            Context context = MyApplication.getInstance();
            String appPackageName = MyApplication.getContext().getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

            final PackageManager packageManager = context.getPackageManager();
            // Lists every activity that can handle the market intent, then picks the one from the
            // store app's own package.
            final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            boolean startedMarket = false;
            for (ResolveInfo resolveInfo : activities) {
               if (resolveInfo.activityInfo.applicationInfo.packageName
                       .equals("com.android.vending")) {
                   ActivityInfo activity = resolveInfo.activityInfo;
                   ComponentName name= new ComponentName(activity.applicationInfo.packageName, activity.name);
                   // The context is the application rather than an activity, so NEW_TASK is needed
                   // to start an activity from it.
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                   intent.setComponent(name);
                   context.startActivity(intent);
                   startedMarket = true;
                   break;
               }
           }
            // No store app took the intent, so the same details page is opened over https by
            // whatever handles web links.
            if (!startedMarket) {  //open in browser
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Throwable t) {
            MyApplication.getInstance().getLogger().logException(t);
        }
    }

    @Override
    public void onEnter() {
        Log.i("TMP", "nextFragment= AskFeedback");
        MyApplication.getInstance().getLogger().logScreen("AskFeedback");
    }

    /**
     * Each sprite's render() draws it with the current shader.
     * The order kitten, captions, buttons sets the draw order.
     */
    @Override
    void update() {
        kitten.render();
        caption.render();
        caption3.render();
        closeButton.render();
        rateButton.render();
    }

    @Override
    void onClick(float x, float y) {
        // Each widget under the tap gets onClick, and afterwards all highlights are cleared,
        // whether or not anything was hit.
        for (Sprite item : widgets) if (item.hitTest(x, y)) item.onClick();
        if (kitten.hitTest(x, y)) kitten.onClick();
        onDeselectAll();
    }

    @Override
    void onMove(float x, float y, long duration) {
    }

    @Override
    void onSelect(float x, float y) {
        // Highlights the widgets under the pointer and clears the rest.
        for (Sprite item : widgets) item.setHighlighted(item.hitTest(x, y));
    }

    @Override
    void onDeselectAll() {
        for (Sprite item : widgets) item.setHighlighted(false);
    }

    @Override
    public void onBack() {
        // Asks for the menu as the next screen; Close and Rate come here too.
        host.setNextScreen(host.menuScreen);
    }

    @Override
    void draw() {
        kitten.draw();
        caption.draw();
        caption3.draw();
        closeButton.draw();
        rateButton.draw();
    }

    @Override
    void onShow() {
    }

    @Override
    void onHide() {
    }

    private class KittenSprite extends Sprite {
        KittenSprite() {
            super(host.view, null);
            background = null;
            highlight = null;
            sizeRatio[1] = 1;
        }

        @Override
        public void draw() {
            // The texture is made lazily from the view size. maxSize is set before any get() loads
            // it, so the first decode is limited to half the smaller view side, which is 540 px on
            // a 1080 by 1920 view.
            if (foreground.texture == null) {
                int maxTextureSize = (int) (Math.min(host.view.viewWidth, host.view.viewHeight) * 0.5f);
                Log.d("TMP", "kitten maxSize=" + maxTextureSize);
                foreground.texture = host.view.shapeLibrary.new ResourceTexture(R.drawable.kitten);
                ((TextureCache.ResourceTexture) foreground.texture).maxSize = maxTextureSize;
            }
            // When aspectX exceeds 1 the kitten is taller and sits lower; otherwise it takes half
            // the height, nearer the top.
            if (host.view.aspectX > 1) {
                centerX = 0.5f;
                centerY = 0.375f;
                height = 0.75f;
            } else {
                centerX = 0.5f;
                centerY = 0.3f;
                height = 0.5f;
            }
            // Width, as a view fraction, that makes the sprite square in pixels: height 0.75 on a
            // 1920 by 1080 view gives width 0.421875, and both sides come to 810 px.
            width = (height * host.view.viewHeight) / host.view.viewWidth;
            super.draw();
        }

        @Override
        public void onClick() {
            openMarket();
        }
    }

    private class FeedbackCaption extends Sprite {
        FeedbackCaption() {
            super(host.view, null);
            background = null;
            highlight = null;
            sizeRatio[1] = 1;
            sizeRatio[0] = 1;
            foreground.vertexColors = new float[]{171f / 256, 13f / 256, 154f / 256, 1};
        }

        @Override
        public void onClick() {
        }

        @Override
        public void draw() {
            if (foreground.texture == null) {
                float[] aspectRatio = {1};
                // The string texture reports its aspect ratio through aspectRatio[0], which
                // becomes the sprite scale.
                foreground.texture = host.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.feedback), host.view.fontSize * 2, -1, aspectRatio, host.view.fontSize * 2);
                scale = aspectRatio[0];
            }
            // Placed from the kitten's latest layout, so kitten.draw() must run first, as it does
            // in this screen's draw().
            centerX = kitten.centerX;
            centerY = kitten.centerY - kitten.height * .3f;
            width = .5f * kitten.width;
            height = 0.1f * kitten.height;
            super.draw();
        }
    }

    private class Feedback3Caption extends Sprite {
        Feedback3Caption() {
            super(host.view, null);
            background = null;
            highlight = null;
            sizeRatio[1] = 1;
            sizeRatio[0] = 1;
            foreground.vertexColors = new float[]{171f / 256, 13f / 256, 154f / 256, 1};
        }

        @Override
        public void onClick() {
        }
    @Override
    public void draw() {
        if (foreground.texture == null) {
            float[] aspectRatio = {1};
            // Colour -1 is the ARGB int with every bit set, which is opaque white.
            foreground.texture = host.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.feedback3), host.view.fontSize * 2, -1, aspectRatio, host.view.fontSize * 2);
            scale = aspectRatio[0];
        }
        centerX = kitten.centerX;
        // Sits slightly lower than FeedbackCaption, which is at 0.3 of the kitten height above
        // centre.
        centerY = kitten.centerY - kitten.height * .2f;
        width = .5f * kitten.width;
        height = 0.1f * kitten.height;
        super.draw();
    }
}
private class RateButton extends Sprite {
    /**
     * Half-transparent green, used both as the background tint and as color, so
     * setHighlighted(false) brings back green instead of the default colour.
     */
    float[] tint = {0,1,0, 0.5f};
    TextureCache.CacheEntry textEntry;
    private RateButton() {
        super(host.view, null);
        background.texture = host.view.button0Background;
        highlight.texture = host.view.button0Decor;
        background.vertexColors = color = tint;
    }
    @Override
    public void onClick() {
        openMarket();
        // After launching the store, the screen also returns to the menu.
        onBack();
    }
    @Override
    public void draw() {
        if (textEntry == null) {
            float[] aspectRatio = {0};
            // Same text, size, colour and height as FeedbackCaption, so both get() calls resolve
            // to one stringIds key and one GL texture.
            textEntry = host.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.feedback), host.view.fontSize * 2, -1, aspectRatio, host.view.fontSize * 2);
            scale = aspectRatio[0];
            foreground.texture = textEntry;
        }
        // Rate sits right of centre with its left edge at 0.5; for example, width 0.2 gives
        // centerX 0.6.
        if (host.view.aspectX > 1) {
            width = 0.2f;
            height = 0.2f;
            centerX = 0.5f + width/2;
            centerY = 0.85f;
        } else {
            width = 0.5f;
            height = 0.1f;
            centerX = 0.5f +  width/2;
            centerY = 0.6f;
        }
        super.draw();
    }
    @Override
    public void render() {
        // The layout is refreshed on every render, before the meshes are drawn.
        draw();
        super.render();
    }
}
    private class CloseButton extends Sprite {
        TextureCache.CacheEntry textEntry;
        private CloseButton() {
            super(host.view, null);
            background.texture = host.view.button0Background;
            highlight.texture = host.view.button0Decor;
        }
        @Override
        public void onClick() {
            onBack();
        }
        @Override
        public void draw() {
            if (textEntry == null) {
                float[] aspectRatio = {0};
                textEntry = host.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.Close), host.view.fontSize * 2, -1, aspectRatio, host.view.fontSize * 2);
                scale = aspectRatio[0];
                foreground.texture = textEntry;
            }
            if (host.view.aspectX > 1) {
                width = 0.2f;
                height = 0.2f;
                // Mirror of RateButton: its right edge meets the centre line, so the two buttons
                // touch without overlapping.
                centerX = 0.5f - width/2;
                centerY = 0.85f;
            } else {
                width = 0.5f;
                height = 0.1f;
                centerX = 0.5f -  width/2;
                centerY = 0.6f;
            }
            super.draw();
        }

        @Override
        public void render() {
            draw();
            super.render();
        }

    }

}
