/*
 * Shows a single pulsing button that switches the dispatcher to the play screen when tapped, while
 * back goes to the menu screen. update() renders the button, and its render() runs draw() first,
 * so the pulse follows the clock on every frame.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.util.Log;

import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.graphics.TextureCache;

public class PauseScreen extends Screen {
    private TouchDispatcher owner;
    private ResumeButton resumeButton;

    PauseScreen(TouchDispatcher dispatcher) {
        owner = dispatcher;
        resumeButton = new ResumeButton();
    }

    @Override
    public void onEnter() {
        Log.i("TMP", "nextFragment= Pause");
        MyApplication.getInstance().getLogger().logScreen("Pause");
    }

    @Override
    void onSelect(float x, float y) {

        resumeButton.setHighlighted(resumeButton.hitTest(x, y));
    }

    @Override
    void onMove(float x, float y, long time) {

    }

    @Override
    void update() {
        resumeButton.render();
    }

    @Override
    void onClick(float x, float y) {
        if (resumeButton.hitTest(x, y)) {
            resumeButton.onClick();
        }
        // The highlight is cleared after every tap, whether it hit the button or not.
        onDeselectAll();
    }

    @Override
    void draw() {
        resumeButton.draw();
    }

    @Override
    void onShow() {

    }

    @Override
    void onHide() {

    }

    @Override
    void onDeselectAll() {
        resumeButton.setHighlighted(false);
    }

    @Override
    public void onBack() {
        owner.setNextScreen(owner.menuScreen);
    }

    private class ResumeButton extends Sprite {
        TextureCache.CacheEntry labelTexture;
        private ResumeButton() {
            super(owner.view, null);
            background.texture = owner.view.button0Background;
            highlight.texture = owner.view.button0Decor;
        }
        /**
         * The pulse periods divide the millisecond clock inside sin; equal values keep width and
         * height pulsing in phase.
         */
        float periodX;
        float periodY;
        {
            periodX = 500;
            periodY = periodX;
        }
        @Override
        public void draw() {
            if (labelTexture == null) {
                float[] scaleHolder = {0};
                labelTexture = owner.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.resume), owner.view.fontSize * 2, -1, scaleHolder, owner.view.fontSize * 2);
                scale = scaleHolder[0];
                foreground.texture = labelTexture;
            }
            if (owner.view.aspectRatio > 1) { // ширина > высота
                centerX = .5f;
                centerY = 0.5f;
                // Width swings by 0.02 either way around 0.2, with one cycle every 2π·500 ≈ 3142
                // ms, and the modulo keeps the sin argument within one cycle. For example, t mod
                // 3142 = 785 gives sin(1.57) ≈ 1 and a width of 0.22.
                width = (float) (0.2f + Math.sin(System.currentTimeMillis() % (Math.PI * 2 * periodX) / periodX) * 0.02);
                height = (float) (0.2f + Math.sin(System.currentTimeMillis() % (Math.PI * 2 * periodY) / periodY) * 0.02);
            } else {
                centerX = .5f;
                centerY = 0.4f;
                // Portrait uses a wider, flatter button, 0.5 ± 0.03 by 0.1 ± 0.01, centered at y =
                // 0.4.
                width = (float) (.5f + Math.sin(System.currentTimeMillis() % (Math.PI * 2 * periodX) / periodX) * .03);
                height = (float) (.1f + Math.sin(System.currentTimeMillis() % (Math.PI * 2 * periodY) / periodY) * .01);
            }
            super.draw();
        }

        @Override
        public void onClick() {
            owner.setNextScreen(owner.playScreen);
            Log.d("TMP", "StartButton click");
        }

        @Override
        public void render() {
            // draw() runs first so the size and position used by render match this frame's pulse.
            draw();
            super.render();
        }
    }
}
