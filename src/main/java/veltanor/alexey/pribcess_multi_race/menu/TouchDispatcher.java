package veltanor.alexey.pribcess_multi_race.menu;

import android.os.SystemClock;

import veltanor.alexey.pribcess_multi_race.graphics.GameRenderer;

/**
 * The renderer's HUD: owns the screens, switches them on the GL thread and hands them the touches
 * that GameTouchControl reports in pixels.
 */
public class TouchDispatcher {
    public static final float[] magentaColor = {1, 0, 1, 1};
    public static final float[] yellowColor = {1, 1, 0, 1};

    public final GameRenderer view;
    public final SplashScreen menuScreen;
    public final MenuScreen settingsScreen;
    public final PaintScreen paintScreen;
    public final PlayScreen playScreen;
    public final PauseScreen pauseScreen;
    public final FeedbackScreen feedbackScreen;
    public final ShowAdsScreen showAdsScreen;
    public final LoadingScreen loadingScreen;
    /** Current before the surface exists; the first surface change moves on to startScreen. */
    public final Screen initialScreen = null;
    public final Screen startScreen;
    /**
     * Null until the first switch; every caller checks for it.
     */
    public volatile Screen currentScreen = initialScreen;
    /**
     * Only the latest request survives until the next frame.
     */
    private volatile Screen nextScreen;

    public final int idleState = 0, pressedState = 1;
    public volatile int state = idleState;

    public TouchDispatcher(GameRenderer view) {
        this.view = view;
        menuScreen = new SplashScreen(this);
        settingsScreen = new MenuScreen(this);
        paintScreen = new PaintScreen(this);
        playScreen = new PlayScreen(this);
        pauseScreen = new PauseScreen(this);
        feedbackScreen = new FeedbackScreen(this);
        showAdsScreen = new ShowAdsScreen(this);
        loadingScreen = new LoadingScreen(this);
        // The first screen after the surface appears is loading.
        startScreen = loadingScreen;
    }

    /** The switch happens at the next frame, on the GL thread. */
    public void setNextScreen(Screen screen) {
        nextScreen = screen;
    }

    /** Lays the current screen out again, after a size change. */
    public void draw() {
        if (currentScreen != null) currentScreen.draw();
    }

    /** Each frame: the pending switch, then the current screen's update. */
    public void updateScreen() {
        // Cleared before the callbacks, so a setNextScreen inside them waits for the following
        // frame.
        Screen next = nextScreen;
        if (next != null) {
            nextScreen = null;
            if (currentScreen != null) currentScreen.onHide();
            currentScreen = next;
            next.onShow();
            next.onEnter();
            next.draw();
        }
        // The new screen updates in the same frame it was switched in.
        if (currentScreen != null) currentScreen.update();
    }

    public void setPointer(float x, float y) {
        state = pressedState;
    }

    public void dispatchPointer(float x, float y) {
        // Read once, so onSelect and onMove go to the same screen even if a switch lands mid-call.
        Screen screen = currentScreen;
        if (screen == null) return;
        // Pixels to screen units: x 640 on a width of 1280 gives 0.5.
        screen.onSelect(x / view.viewWidth, y / view.viewHeight);
        screen.onMove(x / view.viewWidth, y / view.viewHeight, SystemClock.uptimeMillis());
    }

    public void onPointerUp() {
        state = idleState;
        if (currentScreen != null) currentScreen.onDeselectAll();
    }

    public void onClick(float x, float y) {
        if (currentScreen != null) currentScreen.onClick(x / view.viewWidth, y / view.viewHeight);
    }
}
