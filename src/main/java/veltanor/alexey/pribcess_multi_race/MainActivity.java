/*
 * Hosts the game's GL view, runs a fresh game timer thread while the activity is resumed and drops
 * it on pause, and routes the back key to the HUD screens. Its static helpers read the saved
 * login, scores and opened levels.
 */
package veltanor.alexey.pribcess_multi_race;

import android.app.Activity;
import android.os.Bundle;

import veltanor.alexey.pribcess_multi_race.graphics.MeshView;
import veltanor.alexey.pribcess_multi_race.menu.TouchDispatcher;
import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public class MainActivity extends Activity {
    public enum ControlMode {swipes, buttons, buttonsAndSwipes}

    public static volatile ControlMode controlMode;
    /** The analytics property id. */
    public static String trackingId;
    private static MainActivity current;
    public MeshView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the latest created activity; MyApplication reaches the view through it.
        current = this;
        trackingId = getString(R.string.tracking_id);
        gameView = new MeshView(this);
        gameView.initRenderer();
        setContentView(gameView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
        // Each resume makes its own timer and registers it in MyApplication before starting it;
        // onPause clears that reference.
        GameTimerThread timer = new GameTimerThread();
        MyApplication.getInstance().timerThread = timer;
        timer.start();
    }

    @Override
    protected void onPause() {
        // the old timer thread exits on its next pass
        MyApplication.getInstance().timerThread = null;
        TouchDispatcher hud = gameView.renderer.hud;
        // A running race goes to the pause screen, which is switched at the next frame.
        if (hud.currentScreen == hud.playScreen) hud.setNextScreen(hud.pauseScreen);
        gameView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        TouchDispatcher hud = gameView.renderer.hud;
        // Back on the menu leaves the app and any other screen handles it itself; before the first
        // screen, while none is current, back is ignored.
        if (hud.currentScreen == hud.menuScreen) finish();
        else if (hud.currentScreen != null) hud.currentScreen.onBack();
    }

    public static MainActivity getCurrent() {
        return current;
    }

    public static String getLogin() {
        String login = SettingsStore.getString("login", MyApplication.getContext());
        // An unset login reads as empty.
        return login == null ? "" : login;
    }

    /** The sum of the best scores of the opened levels. */
    public static int getScore() {
        int score = 0;
        // The bound is inclusive: with 1 opened level the sum takes both level_0 and level_1.
        for (int i = 0; i <= getOpenedLevels(); i++)
            score += SettingsStore.getInt("level_" + i, MyApplication.getContext());
        return score;
    }

    public static int getOpenedLevels() {
        return SettingsStore.getInt("levelId", MyApplication.getContext());
    }

    public static boolean isAdPending() {
        return MyApplication.getInstance().getAds().isAdPending();
    }
}
