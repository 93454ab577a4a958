/*
 * Plays menu jobs through AppTest's fraction-of-screen taps and frame ticks, and reads the effects
 * back from the game, the renderer, the settings and Robolectric shadows. It covers level
 * selection and scrolling; the camera's drag, pinch and screen ray; volume and control mode; the
 * dress colour kept across a restart; the store links; the ad break; and analytics hits.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import veltanor.alexey.pribcess_multi_race.AppTest;
import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.graphics.TrackScene;
import veltanor.alexey.pribcess_multi_race.math.Vector3;
import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public class MenuJobsTest extends AppTest {
    @Test
    public void aTapSelectsAnOpenLevelButNotALockedOneAndADragScrolls() throws Exception {
        // With levelId 2 stored, the tap at 0.6 of the width picks level 1 and the tap at 0.7
        // changes nothing. A 128-pixel drag to the left then moves the selection on to level 2.
        SettingsStore.putInt("levelId", game, 2);
        tap(0.5f, 0.07f);
        ticks(12);
        tap(0.6f, 0.085f);
        ticks(30);
        assertEquals(1, game.selectedLevel);
        assertEquals(1, level().levelIndex);
        tap(0.7f, 0.085f);
        ticks(30);
        assertEquals(1, game.selectedLevel);
        app.drag(0.55f * 1280, 0.085f * 720, 0.45f * 1280, 0.085f * 720);
        ticks(60);
        assertEquals(2, game.selectedLevel);
        assertEquals(2, level().levelIndex);
    }

    @Test
    public void theLockOfLockedLevelsStaysLoadedWhenAnItemBuiltLockedScrollsAway() throws Exception {
        ticks(2);
        // The id is taken before the list is built. After two taps move the selection to level 6,
        // the same call must give the same id, so the zamok texture was neither freed nor loaded
        // again.
        Integer lock = app.renderer.shapeLibrary.new ResourceTexture(R.drawable.zamok).get();
        SettingsStore.putInt("levelId", game, 10);
        tap(0.5f, 0.07f);
        ticks(12);
        for (int i = 0; i < 2; i++) {
            tap(0.8f, 0.085f);
            ticks(30);
        }
        assertEquals(6, game.selectedLevel);
        assertEquals(lock, app.renderer.shapeLibrary.new ResourceTexture(R.drawable.zamok).get());
    }

    @Test
    public void aDragOrbitsTheMenuCameraWithinItsLimitsAndAPinchZooms() throws Exception {
        TrackScene camera = app.renderer.scene;
        long down = SystemClock.uptimeMillis();
        // Ten moves of 20 pixels under one down time form one gesture that carries the finger 200
        // pixels right and down. One tick later the elevation must sit at maxOffsetY and the yaw
        // must be below -100.
        touch(MotionEvent.ACTION_DOWN, down, 640, 500);
        for (int i = 1; i <= 10; i++) touch(MotionEvent.ACTION_MOVE, down, 640 + 20 * i, 500 + 20 * i);
        ticks(1);
        assertEquals(camera.maxOffsetY, camera.cameraElevation, 0);
        assertTrue(camera.cameraYaw < -100);
        // x cross y is z, and a point right of the centre is seen along a ray to the camera's right
        assertEquals(1f, new Vector3(1, 0, 0).cross(new Vector3(0, 1, 0)).getZ(), 0);
        Vector3 right = app.renderer.cameraForward.cross(app.renderer.cameraUp);
        Vector3 ray = app.renderer.screenRay(0.5f, 0);
        assertTrue(ray.getX() * right.getX() + ray.getY() * right.getY() + ray.getZ() * right.getZ() > 0);
        touch(MotionEvent.ACTION_UP, down, 840, 700);
        // After the finger lifts, ten ticks must shrink the yaw to less than half its size.
        float yaw = camera.cameraYaw;
        ticks(10);
        assertTrue(Math.abs(camera.cameraYaw) < Math.abs(yaw) / 2);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The index in the action's upper bits marks pointer 1 as the finger going down. Spreading
        // the fingers from 200 to 300 pixels apart must leave zoom at 0.
        pinch(ids, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200);
        pinch(ids, MotionEvent.ACTION_MOVE, 300);
        assertEquals(0f, camera.zoom, 0);
    }

    /**
     * Sends one event straight to the game view and draws no frame, so the caller decides when
     * ticks run.
     */
    void touch(int action, long down, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        app.controller.get().gameView.dispatchTouchEvent(event);
    }

    void pinch(MotionEvent.PointerProperties[] ids, int action, float span) {
        // Two pointers on y = 400, span pixels apart; the event passes down and event times of 0
        // and a pointer count of 2.
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 400;
        at[1].x = 400 + span;
        at[0].y = at[1].y = 400;
        app.controller.get().gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void settingsSetTheVolumeFromTheBarAndTheControlModeFromTheOptions() throws Exception {
        tap(0.06f, 0.1f);
        assertSame(hud.settingsScreen, hud.currentScreen);
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // the bar spans 0.4875..0.7125 of the width: its middle is half the volume, its right end all
        tap(0.6f, 0.22f);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // getSystemVolume must give the stream's value over max, for example 7 / 15 = 0.467 when
        // max is 15.
        assertEquals((max / 2) / (float) max, game.getSound().getSystemVolume(), 0.001f);
        tap(0.7f, 0.22f);
        // At 0.7 the tap is 0.1 past the middle of a 0.225-wide bar, so the share is 0.1 / 0.225 +
        // 0.5 = 0.944. With max 15 that is 14.17, cut to 14.
        assertEquals((int) ((0.1f / 0.225f + 0.5f) * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(0.625f, 0.4f);
        assertEquals(MainActivity.ControlMode.swipes, MainActivity.controlMode);
        tap(0.5f, 0.55f);
        assertEquals(MainActivity.ControlMode.buttons, MainActivity.controlMode);
        tap(0.5f, 0.92f);
        assertSame(hud.menuScreen, hud.currentScreen);
        // in the buttons mode a swipe no longer steers
        tap(0.5f, 0.4f);
        ticks(2);
        // The menu tap started play; a 700-pixel drag to the right must then leave the player at x
        // 0 or to its left.
        app.drag(300, 400, 1000, 400);
        ticks(20);
        assertTrue(level().player.x <= 0);
    }

    @Test
    public void thePickedColourDressesThePrincessAndIsReadBackOnTheNextStart() throws Exception {
        tap(0.18f, 0.1f);
        assertSame(hud.paintScreen, hud.currentScreen);
        tap(0.55f, 0.6f);
        float[] picked = game.playerColor.clone();
        int saved = SettingsStore.getInt(game.getString(R.string.skirt), game);
        // The saved colour's red channel over 256, times 2, must equal the live value, so a stored
        // 128 stands for 1.0.
        assertEquals(android.graphics.Color.red(saved) / 256f * 2, picked[0], 0.001f);
        float savedX = SettingsStore.getFloat(game.getString(R.string.skirt) + "0_x", game);
        // The saved x maps the tap into the picker: (0.55 - 0.640625) / 0.28125 + 0.5 = 0.178.
        assertEquals((0.55f - 0.640625f) / 0.28125f + 0.5f, savedX, 0.01f);
        tap(0.4f, 0.6f);
        assertSame(hud.menuScreen, hud.currentScreen);
        app.stop();
        // Whitening the colour before the restart means the next assertions pass only if start
        // reads the saved values back.
        game.playerColor[0] = game.playerColor[1] = game.playerColor[2] = 1;
        app.start(1280, 720);
        assertEquals(picked[0], game.playerColor[0], 0);
        assertEquals(picked[2], game.playerColor[2], 0);
        assertEquals(savedX, app.renderer.hud.paintScreen.layout.selected.offset[0], 0);
    }

    @Test
    public void feedbackOpensTheStorePageAtMostOnceInTwoSeconds() throws Exception {
        hud.setNextScreen(hud.feedbackScreen);
        ticks(1);
        tap(0.5f, 0.375f);
        // The first tap opens an https page, and an immediate second tap must start nothing.
        Intent web = shadowOf(game).getNextStartedActivity();
        assertNotNull(web);
        assertTrue(web.getData().toString().startsWith("https://"));
        tap(0.5f, 0.375f);
        assertNull(shadowOf(game).getNextStartedActivity());
        // Sleeping past two seconds reopens the window. The registered ResolveInfo makes the
        // market intent resolvable, so the tap at (0.6, 0.85) must start that package and return
        // to the menu.
        Thread.sleep(2000);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = store.activityInfo.packageName = "com.android.vending";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + game.getPackageName())), store);
        tap(0.6f, 0.85f);
        assertEquals("com.android.vending", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());
        assertSame(hud.menuScreen, hud.currentScreen);
    }

    @Test
    public void theAdBreakFadesAndReturnsToTheMenuWithOrWithoutAnAd() throws Exception {
        hud.setNextScreen(hud.showAdsScreen);
        // With no ad ready, 101 ticks fade back to the menu with nothing shown.
        ticks(101);
        assertSame(hud.menuScreen, hud.currentScreen);
        assertEquals(0, game.getAds().shown);
        // load(true) makes an ad ready. After 101 ticks one ad has been shown and the break screen
        // stays until 31 more ticks pass.
        game.getAds().load(true);
        hud.setNextScreen(hud.showAdsScreen);
        ticks(101);
        assertEquals(1, game.getAds().shown);
        assertSame(hud.showAdsScreen, hud.currentScreen);
        ticks(31);
        assertSame(hud.menuScreen, hud.currentScreen);
    }

    @Test
    public void analyticsSendsOneErrorEventAndScreenATickUnderTheTrackingId() throws Exception {
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(game).hits;
        ticks(30);
        int before = hits.size();
        for (int i = 0; i < 2; i++) {
            game.getLogger().logEvent("Test", "event" + i);
            game.getLogger().logScreen("Screen" + i);
            game.getLogger().logException(new RuntimeException("test" + i));
        }
        // Thirty earlier ticks let the start's own hits arrive before counting. After that, each
        // tick sends one event, one exception and one screen hit, with the screen hit last of the
        // three, so two rounds need two ticks.
        ticks(1);
        assertEquals(before + 3, hits.size());
        ticks(1);
        assertEquals(before + 6, hits.size());
        Map<String, String> screen = hits.get(before + 5);
        assertEquals("Screen1", screen.get("&cd"));
        assertEquals(game.getString(R.string.tracking_id), screen.get("&tid"));
        assertTrue(hits.stream().anyMatch(h -> "Menu".equals(h.get("&cd"))));
    }
}
