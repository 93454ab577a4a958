/*
 * Hosts MainActivity in Robolectric and plays the device's side against it. start opens a rate
 * server when none is configured, sets up the activity and feeds the renderer its surface
 * callbacks and a first frame. frames draws later frames at a fixed pace, and touch, tap and drag
 * send MotionEvents to the game view. run feeds script lines through play and prints state after
 * each, and stop tears the activity down last.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import rateserver.RateServer;
import veltanor.alexey.pribcess_multi_race.GameLevel;
import veltanor.alexey.pribcess_multi_race.GameScene;
import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.graphics.GameRenderer;
import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

/**
 * The start: Robolectric hosts MainActivity, and this driver does the device's part. It calls the
 * renderer's surface callbacks and draws frames as GLSurfaceView would, and plays the touches of a
 * script (-Dstart.script=FILE), printing the game's state after each line.
 * Run: mvn -q test -Dtest=StartDriver -Dstart.script=FILE [-Dstart.size=WxH] [-Dstart.rateServer=HOST:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class StartDriver {
    public ActivityController<MainActivity> controller;
    public GameRenderer renderer;
    /**
     * Set only when start opens a server itself; it stays null when the rateServer setting was
     * already present.
     */
    public RateServer server;

    /**
     * Starts the app as a device would: activity, surface, first frame. Without the setting
     * "rateServer" the rate server stand-in is started here on a free port, and set in it.
     */
    public void start(int width, int height) throws Exception {
        // Port 0 gives the server any free port, and its address is stored before the activity is
        // set up.
        if (SettingsStore.getString("rateServer", MyApplication.getContext()) == null) {
            server = new RateServer(0);
            SettingsStore.putString("rateServer", MyApplication.getContext(), "127.0.0.1:" + server.getPort());
        }
        // setup runs create, start and resume; the surface callbacks then get null GL objects, and
        // one frame is drawn.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        renderer = controller.get().gameView.renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        renderer.onDrawFrame(null);
    }

    /** Frames at the timer's pace, one every 30 ms. */
    public void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // The 30 ms sleep lets time pass between frames, so frames(100) takes about three
            // seconds.
            Thread.sleep(30);
            renderer.onDrawFrame(null);
        }
    }

    void touch(int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        controller.get().gameView.dispatchTouchEvent(event);
        // recycle returns the event to MotionEvent's pool after dispatch.
        event.recycle();
    }

    public void tap(float x, float y) throws InterruptedException {
        // Down and up share one down time, so the view sees a single short touch, followed by one
        // frame.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
        frames(1);
    }

    /** A finger moved in ten steps, a frame after each, then lifted. */
    public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1, down);
        for (int i = 1; i <= 10; i++) {
            // Step i puts the finger i tenths of the way; from x 300 to 1000, the third move is at
            // 510.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, down);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2, down);
        frames(1);
    }

    public String state() {
        TouchDispatcher hud = renderer.hud;
        GameLevel level = MyApplication.getInstance().getCurrentLevel();
        // The cast needs the current level to be a GameScene; any other kind throws
        // ClassCastException.
        GameScene.Player player = ((GameScene) level).player;
        return "screen=" + (hud.currentScreen == null ? "none" : hud.currentScreen.getClass().getSimpleName())
                + " level=" + level.levelIndex + " x=" + player.x + " y=" + player.y + " z=" + player.z
                + " ended=" + level.ended + " won=" + level.won + " best=" + level.bestScore
                + " opened=" + MainActivity.getOpenedLevels() + " score=" + MainActivity.getScore()
                + " login=" + MainActivity.getLogin() + " mode=" + MainActivity.controlMode
                + " rates=" + (hud.menuScreen.rates == null ? 0 : hud.menuScreen.rates.size())
                + " errors=" + ShadowLog.getLogsForTag("ERROR").size();
    }

    public void play(String line) throws InterruptedException {
        String[] word = line.trim().split("\\s+");
        float[] n = new float[word.length];
        // Word 0 is the command, so n[0] stays 0. Every later word must parse as a float, and a
        // missing argument throws ArrayIndexOutOfBoundsException.
        for (int i = 1; i < word.length; i++) n[i] = Float.parseFloat(word[i]);
        switch (word[0]) {
            // The cast truncates, so frames 2.7 runs 2 frames.
            case "frames": frames((int) n[1]); break;
            case "tap": tap(n[1], n[2]); break;
            case "drag": drag(n[1], n[2], n[3], n[4]); break;
            // back and resume each end with a frame so their result shows in state; pause draws
            // none.
            case "back": controller.get().onBackPressed(); frames(1); break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); frames(1); break;
            default: throw new IllegalArgumentException("unknown script line: " + line);
        }
    }

    @Test
    public void run() throws Exception {
        String[] size = System.getProperty("start.size", "1280x720").split("x");
        String script = System.getProperty("start.script");
        List<String> lines = script == null ? Arrays.asList("frames 200") : Files.readAllLines(Paths.get(script));
        String address = System.getProperty("start.rateServer");
        // Storing an address here keeps start from opening a server of its own.
        if (address != null) SettingsStore.putString("rateServer", MyApplication.getContext(), address);
        start(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        System.out.println("start " + state());
        for (String line : lines) {
            // The # check runs on the untrimmed line, so only a comment in the first column is
            // skipped. An indented one reaches play and throws as unknown.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            play(line);
            System.out.println(line.trim() + ": " + state());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ERROR")) System.err.println(item.msg);
        stop();
    }

    public void stop() throws Exception {
        // The activity goes through pause, stop and destroy in lifecycle order, and the server is
        // closed only if start opened it.
        controller.pause().stop().destroy();
        if (server != null) server.close();
    }
}
