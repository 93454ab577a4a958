package veltanor.alexey.pribcess_multi_race;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import ads.InterstitialAds;
import veltanor.alexey.pribcess_multi_race.graphics.MeshView;
import veltanor.alexey.pribcess_multi_race.menu.TouchDispatcher;

public class MyApplication extends Application {
    /**
     * Set in onCreate, so getInstance and getContext return null before it runs.
     */
    private static MyApplication instance;
    /** Nothing in the program sets it: one player has the whole width. */
    public static boolean splitScreen = false;
    public volatile int selectedLevel;
    /** The dress colour, RGBA; the Paint screen loads the saved one into it and edits it. */
    public final float[] playerColor = {1, 1, 1, 1};
    public GameRateClient gameRateClient;
    public volatile GameTimerThread timerThread;
    private AnalyticsLogger logger;
    private SoundManager sound;
    private InterstitialAds ads;
    private final ThreadScheduler scheduler = new ThreadScheduler();
    private GameScene currentLevel;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        logger = new AnalyticsLogger();
        sound = new SoundManager();
        ads = new InterstitialAds();
        gameRateClient = new GameRateClient();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public AnalyticsLogger getLogger() {
        return logger;
    }

    public MeshView getMeshView() {
        // Goes through the current MainActivity, so it needs an activity created first.
        return getMainActivity().gameView;
    }

    public TouchDispatcher getDispatcher() {
        return getMeshView().renderer.hud;
    }

    /**
     * A level for selectedLevel, made anew when the selection changes or the level has ended,
     * while no race runs.
     */
    public synchronized GameLevel getCurrentLevel() {
        // && binds tighter than ||, so a null level is always made. Otherwise the old level is
        // kept while it plays, even after selectedLevel changes.
        if (currentLevel == null || (currentLevel.levelIndex != selectedLevel || currentLevel.ended) && !currentLevel.isPlaying())
            currentLevel = new GameScene(selectedLevel);
        return currentLevel;
    }

    public SoundManager getSound() {
        return sound;
    }

    public InterstitialAds getAds() {
        return ads;
    }

    public void setCurrentActivity(Activity activity) {
        ads.activity = activity;
    }

    public MainActivity getMainActivity() {
        return MainActivity.getCurrent();
    }

    public void reportOpenedLevels(int openedLevels) {
        logger.logEvent("Levels", "opened " + openedLevels);
    }

    /** One tick of the game timer: the level's step, the queued threads, the analytics, a frame. */
    public void onTimerTick() {
        // The level steps first and the frame is requested last, after this tick's changes.
        getCurrentLevel().update();
        scheduler.pump();
        logger.flush();
        getMeshView().requestRender();
    }
}
