/*
 * Shows a green progress bar while models load and asks for the main menu once the model library
 * is idle. The switch happens at the next frame, so the bar is still rendered in the frame that
 * asks for it; every other touch and lifecycle hook does nothing.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import veltanor.alexey.pribcess_multi_race.MyApplication;

/**
 * Shows the model loading progress and moves on to the main menu once the model loader is idle.
 */
public class LoadingScreen extends Screen {
    private final TouchDispatcher owner;
    public final ProgressBar progressBar;

    LoadingScreen(TouchDispatcher owner) {
        this.owner = owner;
        progressBar = new ProgressBar();
    }

    @Override
    public void onEnter() {
        MyApplication.getInstance().getLogger().logScreen("Loading");
    }

    @Override
    void onSelect(float x, float y) {
    }

    @Override
    void onMove(float x, float y, long time) {
    }

    @Override
    void update() {
        if (owner.view.meshLibrary.isIdle()) owner.setNextScreen(owner.menuScreen);
        progressBar.render();
    }

    @Override
    void onClick(float x, float y) {
    }

    @Override
    void draw() {
        progressBar.draw();
    }

    @Override
    void onShow() {
    }

    @Override
    void onHide() {
    }

    @Override
    void onDeselectAll() {
    }

    @Override
    public void onBack() {
    }

    public class ProgressBar extends Sprite {
        /**
         * Volatile, so a value set on another thread is seen by the next draw.
         */
        volatile float progress;

        ProgressBar() {
            super(owner.view, null);
            background.texture = owner.view.button0Background;
            // The bar is green, on the button background, with neither highlight nor foreground.
            background.vertexColors = color = new float[]{0f, 1f, 0f, 1f};
            highlight = null;
            foreground = null;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        @Override
        public void draw() {
            // The bar grows from the left edge of a band 0.8 wide.
            width = 0.8f * progress;
            // At progress 0.5 the width is 0.4 and centerX is 0.3, so the bar spans 0.1 to 0.5; at
            // 1 it fills 0.1 to 0.9.
            height = 0.05f;
            centerX = 0.1f + width / 2;
            centerY = 0.5f;
            super.draw();
        }

        @Override
        public void render() {
            // Lays the bar out again first, so each frame shows the latest progress.
            draw();
            super.render();
        }

        @Override
        public void onClick() {
        }
    }
}
