/*
 * Holds the shared state of one playable level: win and end flags, a countdown started when the
 * level ends, and best-score saving. update advances the logic only while the HUD shows the play
 * or ads screen. After win or gameOver it also counts the countdown down and calls the
 * onCountdownEnd hook when it reaches zero.
 */
package veltanor.alexey.pribcess_multi_race;

import android.util.Log;

import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public abstract class GameLevel {
    public GameLogic logic;
    public boolean won;
    public boolean ended;
    public int bestScore = 0;
    public final int levelIndex;
    public int gameOverTime = 60;
    public int winTime = 60;
    public int pauseCount;

    public GameLevel(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    public void win(){
        Log.e("", "win");
        ended = true;
        won = true;
        // Stores the higher of bestScore and the saved value, so a worse run never lowers the
        // record.
        SettingsStore.putInt("level_"+levelIndex, MyApplication.getContext(), Math.max(bestScore, SettingsStore.getInt("level_"+levelIndex, MyApplication.getContext())));
        // Unlocks the next level by raising "levelId" to at least levelIndex + 1; it never moves
        // backward.
        SettingsStore.putInt("levelId", MyApplication.getContext(),Math.max(levelIndex + 1, SettingsStore.getInt("levelId", MyApplication.getContext())));
        // Each win starts a new rate-server exchange, which submits the current score.
        MyApplication.getInstance().gameRateClient.connect();
        countdown = winTime;
    }

    public void gameOver(){
        ended = true;
        Log.e("", "gameOver");
        countdown = gameOverTime;
    }

    public int countdown;
    public int tickCount = 0;

    /**
     * Returns false without touching the logic when not playing, so menus freeze both the game and
     * the countdown.
     */
    public boolean update(){
        if(!isPlaying()){
            return false;
        }

        logic.update();
        if(ended){
            countdown --;
            // Fires once: the countdown runs 60, 59, ... 0 and then goes negative, so == 0 matches
            // a single tick.
            if(countdown == 0){
                onCountdownEnd();
            }
        }
        return true;
    }

    public void onCountdownEnd(){

    }

    public boolean isPlaying(){
        return MyApplication.getInstance().getMeshView().renderer.hud.currentScreen == MyApplication.getInstance().getMeshView().renderer.hud.playScreen
                || MyApplication.getInstance().getMeshView().renderer.hud.currentScreen == MyApplication.getInstance().getMeshView().renderer.hud.showAdsScreen;
    }
}
