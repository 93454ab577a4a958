/*
 * Drives races through AppTest's deterministic ticks and taps, covering the start, back, pause, a
 * win and a loss with the screens that follow each, the side rule of zigzag and bad road tiles,
 * bonus collection and the end countdown.
 */
package veltanor.alexey.pribcess_multi_race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

public class RaceTest extends AppTest {
    void startRace() throws InterruptedException {
        // A tap at this point on the menu must bring up the play screen at once.
        tap(0.5f, 0.4f);
        assertSame(hud.playScreen, hud.currentScreen);
    }

    /** Taps the side of the next zigzag or bad road tile whenever the princess is not on it. */
    void steerToTheEnd(GameScene level) throws InterruptedException {
        for (int i = 0; i < 2000 && !level.ended; i++) {
            // Uses the same key as GameScene.checkTiles, with TILE 10: the next tile whose near
            // edge is still ahead.
            int key = ((int) Math.floor((level.player.y + 5) / 10) + 1) * 10;
            GameScene.Tile zigzag = level.segments.get(GameScene.ZIGZAG).tiles.get(key);
            GameScene.Tile road = level.segments.get(GameScene.ROAD).tiles.get(key);
            Boolean right = zigzag != null ? (Boolean) (zigzag.x > 0) : road != null && road.type != 0 ? (Boolean) (road.type == 1) : null;
            // Taps only when the princess is not already on the safe side; with about 40 ticks per
            // tile, the easing reaches that side before the edge.
            if (right != null && (right ? level.player.x <= 0 : level.player.x >= 0)) tap(right ? 0.8f : 0.2f, 0.5f);
            ticks(1);
        }
    }

    @Test
    public void theRaceRunsAndBackLeavesIt() throws Exception {
        startRace();
        ticks(40);
        // 40 ticks at 0.25 per tick make 10 units.
        assertEquals(10f, level().player.y, 0.01f);
        app.play("back");
        assertSame(hud.menuScreen, hud.currentScreen);
        ticks(10);
        assertEquals(10f, level().player.y, 0.01f);
    }

    @Test
    public void aWonLevelSavesTheScoreOpensTheNextAndAsksForFeedback() throws Exception {
        startRace();
        GameScene level = level();
        steerToTheEnd(level);
        assertTrue(level.won);
        assertTrue(level.bestScore > 0);
        assertEquals(level.bestScore, SettingsStore.getInt("level_0", game));
        // Winning level 0 opens one more level; getScore adds level_0 and the unplayed level_1,
        // which adds nothing.
        assertEquals(1, MainActivity.getOpenedLevels());
        assertEquals(level.bestScore, MainActivity.getScore());
        ticksUntil(() -> hud.currentScreen == hud.feedbackScreen);
        assertSame(hud.feedbackScreen, hud.currentScreen);
        tap(0.4f, 0.85f);
        assertSame(hud.menuScreen, hud.currentScreen);
        // getCurrentLevel makes a new scene for level 1, since the old one ended and the selection
        // moved on.
        ticks(2);
        assertEquals(1, game.selectedLevel);
        assertEquals(1, level().levelIndex);
        assertFalse(level().ended);
    }

    @Test
    public void aWrongSideLosesAndShowsTheAdBreak() throws Exception {
        startRace();
        GameScene level = level();
        // Nobody steers, so x stays 0, which fails the first zigzag tile whatever its side.
        ticksUntil(() -> level.ended);
        assertFalse(level.won);
        assertEquals(0, MainActivity.getOpenedLevels());
        float z = level.player.z;
        ticks(5);
        // A fallen player keeps sinking.
        assertTrue(level.player.z < z);
        ticksUntil(() -> hud.currentScreen == hud.showAdsScreen);
        assertSame(hud.showAdsScreen, hud.currentScreen);
        ticksUntil(() -> hud.currentScreen == hud.menuScreen);
        assertSame(hud.menuScreen, hud.currentScreen);
        ticks(1);
        // The ended level is replaced once the menu is back.
        assertTrue(level() != level);
    }

    @Test
    public void pauseFreezesTheRaceAndResumeGoesOn() throws Exception {
        startRace();
        ticks(20);
        app.play("pause");
        app.play("resume");
        // Resume starts a new timer thread; dropping it keeps the ticks in the test's hands. The
        // race stays on the pause screen until it is tapped.
        game.timerThread = null;
        assertSame(hud.pauseScreen, hud.currentScreen);
        float y = level().player.y;
        ticks(10);
        assertEquals(y, level().player.y, 0);
        tap(0.5f, 0.5f);
        assertSame(hud.playScreen, hud.currentScreen);
        ticks(10);
        // Counts 10 ticks at 0.25 after the tap.
        assertEquals(y + 2.5f, level().player.y, 0.01f);
    }

    /** Places the princess just before a tile's near edge on one side, and runs her onto it. */
    boolean fallsEntering(GameScene level, float tileY, float x) {
        // One 0.25 step crosses the near edge at tileY - 5. A fresh scene is still in BRIDGE, so
        // the target is plus or minus 2.5: from 5 one easing step gives 4.5, from 2.5 x stays put,
        // and the side never changes.
        level.player.y = tileY - 5 - 0.1f;
        level.player.x = x;
        level.right = x > 0;
        level.step();
        return level.ended;
    }

    @Test
    public void zigzagAndBadRoadTilesMustBeEnteredOnTheirWholeSide() throws Exception {
        startRace();
        // level 0: zigzag tile 30 on the right; road 80 is type 2 (left whole), 90 type 1 (right whole)
        assertTrue(fallsEntering(new GameScene(0), 30, -5));
        assertFalse(fallsEntering(new GameScene(0), 30, 5));
        assertTrue(fallsEntering(new GameScene(0), 80, 2.5f));
        assertFalse(fallsEntering(new GameScene(0), 80, -2.5f));
        assertTrue(fallsEntering(new GameScene(0), 90, -2.5f));
        assertFalse(fallsEntering(new GameScene(0), 90, 2.5f));
        // the good road tile 70 is safe on either side
        assertFalse(fallsEntering(new GameScene(0), 70, -2.5f));
        assertFalse(fallsEntering(new GameScene(0), 70, 2.5f));
    }

    @Test
    public void aBonusIsCollectedOnceAndOnlyOnItsSide() throws Exception {
        startRace();
        GameScene level = new GameScene(0);
        // Level 0 places five bonuses.
        assertEquals(5, SettingsStore.getInt("bonusesCount_0", game));
        level.player.y = 29.9f;
        level.player.x = -5;
        // The zigzag bonus at y 30 sits at x 5. With no side chosen, x eases from -5 to -4, which
        // is too far away, and no tile edge is crossed.
        level.step();
        assertEquals(0, level.bestScore);
        level.player.y = 29.9f;
        level.player.x = 5;
        level.right = true;
        // Now x stays at 5, and crossing y 30 takes the bonus.
        level.step();
        assertEquals(1, level.bestScore);
        assertEquals(null, level.bonuses.get(30));
        level.player.y = 29.9f;
        // The same crossing again finds the bonus gone.
        level.step();
        assertEquals(1, level.bestScore);
    }

    @Test
    public void theCountdownEndsOnceAfterTheLevelEnds() throws Exception {
        startRace();
        final int[] ends = {0};
        GameScene level = new GameScene(0) {
            @Override
            public void onCountdownEnd() {
                ends[0]++;
            }
        };
        level.gameOver();
        // One update short of gameOverTime the countdown has not ended yet; many more updates end
        // it exactly once.
        for (int i = 0; i < level.gameOverTime - 1; i++) level.update();
        assertEquals(0, ends[0]);
        for (int i = 0; i < 100; i++) level.update();
        assertEquals(1, ends[0]);
    }
}
