package veltanor.alexey.pribcess_multi_race;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veltanor.alexey.pribcess_multi_race.menu.StartDriver;
import veltanor.alexey.pribcess_multi_race.menu.TouchDispatcher;

/**
 * Starts the app through the start driver on a 1280x720 surface, with the rate server stand-in.
 * The real timer thread is retired (the app's own way: a replaced timer exits), and the tests tick
 * the game themselves, a frame after each tick, so that every run is the same.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final StartDriver app = new StartDriver();
    protected MyApplication game;
    protected TouchDispatcher hud;

    @Before
    public void startApp() throws Exception {
        app.start(1280, 720);
        game = MyApplication.getInstance();
        // Dropping the reference retires the activity's timer; from here only ticks() advances the
        // game.
        game.timerThread = null;
        hud = app.renderer.hud;
        // Ticks through loading until the menu shows, for at most 1000 ticks.
        for (int i = 0; i < 1000 && hud.currentScreen != hud.menuScreen; i++) ticks(1);
    }

    @After
    public void stopApp() throws Exception {
        app.stop();
    }

    protected void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            game.onTimerTick();
            // A frame after each tick lets the screen switches queued by the tick land before the
            // next check.
            app.renderer.onDrawFrame(null);
            Thread.sleep(1);
        }
    }

    /** Ticks until the condition holds, at most 2000 ticks. */
    protected void ticksUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) ticks(1);
    }

    /** A tap at a point given in screen units. */
    protected void tap(float x, float y) throws InterruptedException {
        // Screen units to pixels of the 1280x720 surface.
        app.tap(x * 1280, y * 720);
    }

    protected GameScene level() {
        // getCurrentLevel only ever makes a GameScene.
        return (GameScene) game.getCurrentLevel();
    }
}
