/*
 * Starts the app at 1280x720 through StartDriver and walks its first screens. It checks the
 * loading screen, the menu reached on the frame timer and the analytics hits. It then opens the
 * settings and paint screens by pixel taps, returns with back each time, and finishes the activity
 * on back from the menu.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import veltanor.alexey.pribcess_multi_race.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theAppStartsOnItsTimerAndTheMenuButtonsLeadToTheirScreens() throws Exception {
        StartDriver app = new StartDriver();
        app.start(1280, 720);
        TouchDispatcher hud = app.renderer.hud;
        assertSame(hud.loadingScreen, hud.currentScreen);
        // At most 300 frames of 30 ms, about nine seconds, are allowed for the timer to reach the
        // menu.
        for (int i = 0; i < 300 && hud.currentScreen != hud.menuScreen; i++) app.frames(1);
        assertSame(hud.menuScreen, hud.currentScreen);
        app.frames(20);
        assertTrue(GoogleAnalytics.getInstance(MyApplication.getContext()).hits.size() > 0);
        // Pixels 77, 72 and 230, 72 are about 0.06 and 0.18 of 1280 and 0.1 of 720, the same spots
        // MenuJobsTest taps as fractions.
        app.play("tap 77 72");
        assertSame(hud.settingsScreen, hud.currentScreen);
        app.play("back");
        assertSame(hud.menuScreen, hud.currentScreen);
        app.play("tap 230 72");
        assertSame(hud.paintScreen, hud.currentScreen);
        app.play("back");
        assertSame(hud.menuScreen, hud.currentScreen);
        assertEquals(0, ShadowLog.getLogsForTag("ERROR").size());
        app.play("back");
        assertTrue(app.controller.get().isFinishing());
        app.stop();
    }
}
