/*
 * Builds a level's track from a generator seeded with the level number, so a given level always
 * has the same layout, and runs the race on it. Segments are laid end to end along y: bridge,
 * zigzag with a mirrored decor row, road, then river, with bonuses keyed by tile y. Each tick,
 * step advances and steers the player, picks the segment by y, checks the tile being entered,
 * collects bonuses and makes ripples, and ends the level by a fall or by passing the river. The
 * touch handler only records the chosen side, which step reads on the next tick.
 */
package veltanor.alexey.pribcess_multi_race;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Random;

import veltanor.alexey.pribcess_multi_race.graphics.TrackScene;
import veltanor.alexey.pribcess_multi_race.menu.TouchDispatcher;
import veltanor.alexey.pribcess_multi_race.util.SettingsStore;

/**
 * One level: the track of bridge, zigzag, road and river built from the level number, and the race
 * on it, one logic step per timer tick.
 */
public class GameScene extends GameLevel {
    /**
     * Indices into segments, in track order along y.
     */
    public static final int BRIDGE = 0, ZIGZAG = 1, DECOR = 2, ROAD = 3, RIVER = 4;
    /** Tiles stand every TILE units of y; the player runs towards +y. */
    static final int TILE = 10;
    /**
     * SPEED is y per tick, so one tile takes 40 ticks; ZIGZAG_X and LANE_X are the side targets
     * for x in the zigzag and everywhere else.
     */
    static final float SPEED = 0.25f, ZIGZAG_X = 5, LANE_X = 2.5f;
    /** The girl art has one run frame. */
    static final int RUN_FRAMES = 1;

    public interface TouchHandler {
        void onSideSelected(boolean right);
    }

    public static class SparkSpec {
        public float x, y, z;
        /** The spark colour, RGBA. */
        public float[] offsets;
    }

    public static class Bonus extends SparkSpec {
        public float[] color;
    }

    public static class Tile {
        public float x, y, z;
        public int type;

        Tile(float x, float y, float z, int type) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.type = type;
        }
    }

    public static class Segment {
        public final SparseArray<Tile> tiles = new SparseArray<>();
        public Tile firstTile, lastTile;
        public float minCameraZ;

        /**
         * Tiles are keyed by integer y; firstTile is the first one added and lastTile the latest.
         */
        void add(Tile tile) {
            tiles.put((int) tile.y, tile);
            if (firstTile == null) firstTile = tile;
            lastTile = tile;
        }
    }

    public static class Player {
        public float x, y, z, direction;
        public int frame;
    }

    private static final float[][] BONUS_COLORS = {{1, 0.85f, 0, 1}, {1, 0.4f, 0.7f, 1}, {0.3f, 0.9f, 1, 1}};

    public final ArrayList<Segment> segments = new ArrayList<>();
    public int currentSegment = BRIDGE;
    public final int themeIndex;
    public final float groundLevel = 0;
    public final Player player = new Player();
    public final SparseArray<Bonus> bonuses = new SparseArray<>();
    public final ArrayList<TouchHandler> touchHandlers = new ArrayList<>();
    /** The chosen side; null until the player steers. */
    Boolean right;
    boolean fallen;

    public GameScene(int levelIndex) {
        super(levelIndex);
        themeIndex = Math.max(0, levelIndex);
        Random random = new Random(levelIndex);
        // Tile counts grow with the level, and one y runs on through all four loops: for level 0
        // the bridge holds y 0-20, the zigzag 30-60, the road 70-100 and the river 110-130.
        for (int i = 0; i < 5; i++) segments.add(new Segment());
        int y = 0;
        for (int i = 0; i < 3 + levelIndex; i++, y += TILE)
            segments.get(BRIDGE).add(new Tile(0, y, groundLevel, random.nextInt(3)));
        boolean side = random.nextBoolean();
        for (int i = 0; i < 4 + levelIndex; i++, y += TILE, side = !side) {
            Tile tile = new Tile(side ? ZIGZAG_X : -ZIGZAG_X, y, groundLevel, 0);
            segments.get(ZIGZAG).add(tile);
            // DECOR mirrors each zigzag tile on the other side, at the same y.
            segments.get(DECOR).add(new Tile(-tile.x, y, groundLevel, 0));
            if (random.nextBoolean()) addBonus(tile.x, tile);
        }
        for (int i = 0; i < 4 + levelIndex; i++, y += TILE) {
            Tile tile = new Tile(0, y, groundLevel, random.nextInt(3));
            segments.get(ROAD).add(tile);
            if (random.nextBoolean())
                addBonus(tile.type == 0 ? (random.nextBoolean() ? LANE_X : -LANE_X) : safeRight(ROAD, tile) ? LANE_X : -LANE_X, tile);
        }
        for (int i = 0; i < 3 + levelIndex; i++, y += TILE)
            segments.get(RIVER).add(new Tile(0, y, groundLevel - 1, 1 + random.nextInt(3)));
        // Needs every segment to have a first tile, which the counts above give for any level
        // index of 0 or more.
        for (Segment segment : segments) segment.minCameraZ = segment.firstTile.z + 3;
        player.z = groundLevel;
        // The bonus total is saved per level; level 0 places 5.
        SettingsStore.putInt("bonusesCount_" + levelIndex, MyApplication.getContext(), bonuses.size());
        touchHandlers.add(new TouchHandler() {
            @Override
            public void onSideSelected(boolean right) {
                GameScene.this.right = right;
            }
        });
        logic = new GameLogic() {
            @Override
            public void update() {
                step();
            }
        };
    }

    private void addBonus(float x, Tile tile) {
        Bonus bonus = new Bonus();
        bonus.x = x;
        bonus.y = tile.y;
        bonus.z = tile.z;
        // The colour cycles through the three by the number of bonuses placed so far, and offsets
        // shares the same array.
        bonus.color = BONUS_COLORS[bonuses.size() % BONUS_COLORS.length];
        bonus.offsets = bonus.color;
        bonuses.put((int) tile.y, bonus);
    }

    /**
     * The side a checked tile must be entered on: a zigzag tile's own side, the side a bad road
     * tile keeps whole (type 1 the right, type 2, turned 180 degrees, the left).
     */
    static boolean safeRight(int segment, Tile tile) {
        // For road tiles only types 1 and 2 are bad; type 0 would read as left here, so the
        // callers pass only bad road tiles.
        return segment == ZIGZAG ? tile.x > 0 : tile.type == 1;
    }

    void step() {
        tickCount++;
        // A fallen player only sinks, 0.3 per tick, and nothing else moves.
        if (fallen) {
            player.z -= 0.3f;
            return;
        }
        // With no side chosen the target stays at x 0, the centre line, which counts as the wrong
        // side on any checked tile. The target uses the segment found on the previous tick.
        float targetX = right == null ? 0 : (right ? 1 : -1) * (currentSegment == ZIGZAG ? ZIGZAG_X : LANE_X);
        float previousY = player.y;
        player.y += SPEED;
        // x closes 20% of its gap to the target each tick, so going from 0 towards 5 it takes 1,
        // 1.8, 2.44. direction is the angle of the remaining gap against one unit ahead, about 76
        // degrees at a gap of 4.
        player.x += (targetX - player.x) * 0.2f;
        player.direction = (float) Math.toDegrees(Math.atan2(targetX - player.x, 1));
        player.frame = tickCount % RUN_FRAMES;
        // Scans from the last segment back and takes the first whose first tile's near edge the
        // player has reached. DECOR is skipped because it shares y with ZIGZAG and, being checked
        // first, would hide it. At y 25 in level 0 this gives ZIGZAG.
        for (int s = RIVER; s >= BRIDGE; s--) {
            if (s != DECOR && player.y >= segments.get(s).firstTile.y - TILE / 2f) {
                currentSegment = s;
                break;
            }
        }
        player.z = segments.get(currentSegment).firstTile.z;
        // Only the tile check stops once the level has ended; bonuses and ripples still run after
        // a win.
        if (!ended) checkTiles(previousY);
        collectBonus(previousY);
        splashLogs(previousY);
        // The player wins once past the far edge of the last river tile, which is y 135 in level
        // 0.
        if (!ended && player.y > segments.get(RIVER).lastTile.y + TILE / 2f) win();
    }

    /** A zigzag or bad road tile entered on the wrong side: the player falls. */
    private void checkTiles(float previousY) {
        // the next tile's near edge, crossed in this step
        int key = ((int) Math.floor((previousY + TILE / 2f) / TILE) + 1) * TILE;
        // Each step crosses at most one edge, since SPEED is below TILE. From previousY 24.9 the
        // key is 30, with its edge at 25, checked once y reaches 25; from 25.0 the key is already
        // 40.
        if (key - TILE / 2f > player.y) return;
        Tile zigzag = segments.get(ZIGZAG).tiles.get(key);
        Tile road = segments.get(ROAD).tiles.get(key);
        Boolean safe = zigzag != null ? (Boolean) safeRight(ZIGZAG, zigzag)
                : road != null && road.type != 0 ? (Boolean) safeRight(ROAD, road) : null;
        // The player falls when x is on or past the centre on the wrong side, so x exactly 0 fails
        // either way. A ZIGZAG tile at the key takes precedence; a good road tile or no tile gives
        // null and no check.
        if (safe != null && (safe ? player.x <= 0 : player.x >= 0)) {
            fallen = true;
            gameOver();
        }
    }

    private void collectBonus(float previousY) {
        // The key is the next multiple of TILE strictly above previousY, so a bonus is taken when
        // y crosses the tile's centre: from 29.9 the key is 30, and from 30 it is 40.
        int key = ((int) Math.floor(previousY / TILE) + 1) * TILE;
        if (key > player.y) return;
        Bonus bonus;
        // The lookup, the lane check and the removal happen together under the lock on bonuses, so
        // a bonus counts once.
        synchronized (bonuses) {
            bonus = bonuses.get(key);
            // The player must be within LANE_X of the bonus x.
            if (bonus == null || Math.abs(bonus.x - player.x) > LANE_X) return;
            bonuses.remove(key);
        }
        bestScore++;
        TrackScene scene = MyApplication.getInstance().getMeshView().renderer.scene;
        if (scene != null && scene.butterflies != null) scene.butterflies.spawn(bonus);
    }

    /** Each river log the player steps on leaves a ripple. */
    private void splashLogs(float previousY) {
        TrackScene scene = MyApplication.getInstance().getMeshView().renderer.scene;
        // Finds the river tile whose span holds the current y.
        Tile tile = segments.get(RIVER).tiles.get((int) Math.floor((player.y + TILE / 2f) / TILE) * TILE);
        if (tile == null || scene == null) return;
        for (int k = 0; k < tile.type; k++) {
            // A tile of type n spreads its n logs two units apart around its centre: type 3 at 110
            // puts them at 108, 110 and 112. A ripple comes when y crosses one of them.
            float logY = tile.y - tile.type + k * 2 + 1;
            if (previousY < logY && player.y >= logY) scene.water.pushRipple(player.x, logY);
        }
    }

    @Override
    public void onCountdownEnd() {
        TouchDispatcher hud = MyApplication.getInstance().getDispatcher();
        // Runs when the countdown after the end runs out: a win leads to the feedback screen and a
        // loss to the ad break.
        hud.setNextScreen(won ? hud.feedbackScreen : hud.showAdsScreen);
    }
}
