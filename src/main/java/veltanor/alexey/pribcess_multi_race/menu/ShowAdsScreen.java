/*
 * Fades the screen to black, offers an interstitial ad at a fixed step, and then returns to the
 * dispatcher's menuScreen. Each update advances fadeStep and raises the alpha of a full-screen
 * black sprite; onShow resets the counter, so it must run before each visit's updates. At step
 * fadeSteps the ad is shown if one is available; otherwise the menu is requested unless an ad is
 * pending. After holdSteps more updates, the menu is requested regardless.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.util.Log;

import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;

public class ShowAdsScreen extends Screen {
// Variables:
    private TouchDispatcher dispatcher;
    private BlackFade blackFade;
    /**
     * Counts updates since onShow and drives both the fade alpha and the two timed decisions.
     */
    private int fadeStep;
    /**
     * With 100 fade steps and 30 hold steps, the ad decision comes on the hundredth update and the
     * forced return on the hundred-and-thirtieth.
     */
    private int fadeSteps = 100;
    private int holdSteps = 30;
// Functions:
    ShowAdsScreen(TouchDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        blackFade = new BlackFade();
    }
//--------------------------------------------------------------------------------------------------
    @Override
    public void onEnter() {
        Log.i("TMP", "nextFragment= ShowAds");
        MyApplication.getInstance().getLogger().logScreen("ShowAds");
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onSelect(float x, float y) {
        if (blackFade.hitTest(x, y)) {
            Log.d("TMP", "shirma here");
        }
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onMove(float x, float y, long dt) {
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void update() {
        // The test uses the counter before the increment and the alpha uses it after: alpha = 1 -
        // min(0.98, 1 - step/100). So step 1 gives 0.02, the floor the clamp sets, step 50 gives
        // 0.5, and step 100 gives 1.
        if (fadeStep++ <= fadeSteps) blackFade.background.vertexColors[3] =
                1 - Math.min(0.98f, 1 -  1f * fadeStep / fadeSteps);
        // fadeStep only grows between onShow calls, so this block runs once per visit.
        if (fadeStep == fadeSteps) {
            // The current MainActivity is handed to the application before the ad check.
            MyApplication.getInstance().setCurrentActivity(MainActivity.getCurrent());
            if (MyApplication.getInstance().getAds().canShowInterstitialAd() ) {
                Log.e("TMP", "canShowInterstitialAd");
                MyApplication.getInstance().getAds().showInterstitialAd();
            } else if (!MainActivity.isAdPending())
                dispatcher.setNextScreen(dispatcher.menuScreen);
        }
        // Fallback exit after 130 updates, whatever happened with the ad or the pending check.
        if (fadeStep >= fadeSteps + holdSteps)
            dispatcher.setNextScreen(dispatcher.menuScreen);
        Log.d("TMP", "shirma.fon0Node.color[3]=" + blackFade.background.vertexColors[3]);
        blackFade.render();
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onClick(float  x, float y) {
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void draw() {
        blackFade.draw();
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onShow() {
        // Resetting here makes every visit replay the full fade and ad timing.
        fadeStep = 0;
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onHide() {
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onDeselectAll() {
    }
//--------------------------------------------------------------------------------------------------
    @Override
    public void onBack() {
    }
//**************************************************************************************************
    private class BlackFade extends Sprite {
    // Functions:
        BlackFade() {
            // The outer dispatcher must already be set, which is why the screen constructor
            // assigns it before creating this sprite.
            super(ShowAdsScreen.this.dispatcher.view, null);
            highlight = null;
            background.texture =   ShowAdsScreen.this.dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.black);
            // Black with alpha 0 at the start; update writes index 3 as the fade alpha.
            background.vertexColors = new float[]{0f, 0f, 0f, 0f};
            foreground = null;
            // Covers the whole view, centred.
            width = 1f;
            height = 1f;
            centerX = 0.5f;
            centerY = 0.5f;
        }
    @Override
        public void draw() {
            super.draw();
        }
    @Override
        public void onClick() {
        }
    }
}
