/*
 * Renders one frame of a race track in OpenGL ES around the player, whose position is copied into
 * the static pivot fields each frame. renderFrame builds its layers lazily, then slides a window
 * of integer y indices from 100 units behind the player to visibleLength ahead of it. Each
 * SceneLayer gets unloadTile for indices that left the window and loadTile for indices that
 * entered it, then update, which sets per-figure alpha through fadeAt, and then draw. Layers add
 * themselves to layers when constructed, so construction order is draw order, and the road, river
 * and decor layers borrow textures and models owned by zigzagLayer. Water tiles are drawn before
 * the layers; the player, butterflies and spark particles are drawn after them in the same call.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;

import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.GameScene;
import veltanor.alexey.pribcess_multi_race.math.Vector3;

/**
 * Holds the camera, tile window and layer state for one renderer. The constructor sets up shader
 * programs and water, and renderFrame is then called once per frame.
 */
public class TrackScene {
    /**
     * Null until the first renderFrame creates it.
     */
    public ButterflySwarm butterflies;
    /**
     * Built in the constructor with a 100-unit tile; renderFrame sets its waterLevel and rebuilds
     * it every frame.
     */
    public WaterSurface water;
    /**
     * Built in the constructor and left null if SparkSystem throws; spawn and renderFrame both
     * read it.
     */
    public SparkSystem effects;
    /**
     * Horizontal orbit angle of the camera around the player, in degrees. While the HUD is idle it
     * decays by 10% per frame, for example 10, then 9, then 8.1.
     */
    public float cameraYaw = 0;
    public float cameraPitch = 20;
    public float viewAngle = 60;
    /**
     * Angle in degrees above the horizontal from which the camera looks down on the player; 45
     * gives equal horizontal and vertical offsets.
     */
    public float cameraElevation = 45;
    public float minOffsetY = 10, maxOffsetY = 80;
    /**
     * Player position, copied each frame in renderFrame. It is static, so every TrackScene shares
     * it, and it is read by the camera, fadeAt, the bonus alpha and the bridge animation.
     */
    private static float pivotX, pivotY, pivotZ;
    /**
     * Recomputed from zoom every frame in updateCamera.
     */
    float cameraDistance;
    private float maxCameraDistance = 35;
    private float minCameraDistance = 10;
    /**
     * Blend between the minimum and maximum camera distance: 0 gives 10, 1 gives 35, and the
     * default 0.5 gives 10 + 25 * 0.5 = 22.5.
     */
    public float zoom = 0.5f;
    /**
     * Share of visibleLength ahead of the player that stays fully opaque; alpha falls to zero over
     * the rest.
     */
    private float fadeFraction = 0.5f;
    /**
     * Keyed by bonus tile index. Each entry is {x, y, z, 1, r, g, b, 1}, written in
     * BonusLayer.loadTile and changed in BonusLayer.update.
     */
    private SparseArray<float[]> bonusPositions = new SparseArray<>();
    /**
     * Keyed by bonus tile index and passed as the last argument of each bonus AnimatedFigure; it
     * is cleared together with bonusPositions.
     */
    private SparseArray<float[][]> bonusMatrices = new SparseArray<>();
    /**
     * Filled only by the SceneLayer constructor. Its order is the order of load, unload, update
     * and draw.
     */
    private ArrayList<SceneLayer> layers = new ArrayList<>();
    /**
     * Inclusive range of tile indices loaded in the previous frame. 0 to -1 is an empty range, so
     * the first frame after a reset loads every index in view.
     */
    private int windowStart = 0, windowEnd = -1;
    /**
     * Orders float[] entries by their distance in y from referenceY.
     */
    private DistanceComparator distanceComparator = new DistanceComparator();
    private ShaderPrograms.SpotLightProgram spotLightProgram;
    /**
     * Chosen over waterProgram when quality allows; both programs are built in the constructor's
     * first try.
     */
    private ShaderPrograms.WaterProgram dropWaterProgram;
    private ShaderPrograms.WaterProgram waterProgram;
    private GameRenderer renderer;
    private PlayerSprite playerSprite;
    private BonusLayer bonusLayer;
    private BridgeLayer bridgeLayer;
    private ZigzagLayer zigzagLayer;
    private RiverLayer riverLayer;
    private RoadLayer roadLayer;
    private DecorLayer decorLayer;
    private CastleLayer castleLayer;
    /**
     * Background and water textures, picked per level by themeIndex modulo the array length; they
     * are created on the first frame.
     */
    private TextureCache.ResourceTexture[] bgTextures;
    /**
     * Distance ahead of the player that is loaded and faded. It is set each frame to quality * 60
     * + 40, which gives 40 at quality 0 and 100 at quality 1.
     */
    private float visibleLength;
    /**
     * The level being drawn. renderFrame replaces it, and clears all layers, when the
     * application's current level is a different object.
     */
    GameScene track;
    /**
     * The first thread that ran renderFrame; static, so it is kept across instances.
     */
    static Thread renderThread;

    /**
     * Each GL setup step has its own try, so one failed shader or effect does not stop the rest. A
     * failure leaves its field null, and later code uses spotLightProgram and effects without a check.
     */
    TrackScene(GameRenderer renderer) {
        this.renderer = renderer;

        // World up is +z in this scene; updateCamera later replaces this with an up vector
        // perpendicular to the view.
        renderer.cameraUp = GameRenderer.axisZ;

        try
        {
            // Both water programs share one try, so if the first one throws, the textured one is
            // never built.
            dropWaterProgram = new ShaderPrograms.WaterProgram();
            waterProgram = new ShaderPrograms.WaterProgram(
                    TextResourceReader.readRawResource(MyApplication.getContext(),
                            R.raw.vertex_shader_textured_water),
                    TextResourceReader.readRawResource(MyApplication.getContext(),
                            R.raw.fragment_shader_textured_water));
        }
        catch (Throwable e)
        {
            MyApplication.getInstance().getLogger().logException(e);
        }
        try
        {
            spotLightProgram = new ShaderPrograms.SpotLightProgram();
        }
        catch (Throwable e)
        {
            MyApplication.getInstance().getLogger().logException(e);
        }
        try
        {
            // If SpotLightProgram failed, spotLightProgram is null and this throws; the catch reports it.
            spotLightProgram.use();
        }
        catch (Throwable e)
        {
            MyApplication.getInstance().getLogger().logException(e);
        }
        try
        {
            effects = new SparkSystem(renderer);
        }
        catch (Throwable e)
        {
            MyApplication.getInstance().getLogger().logException(e);
        }
        // Starts quality at 0, so visibleLength is 40 until quality changes.
        GameRenderer.fpsCounter.quality = 0;
        // wavePeriod, halfTile and rippleRadius were computed from the field default tileSize of
        // 30, so setting tileSize to 100 leaves them unchanged. The next two lines scale them by
        // hand, giving wavePeriod 3 * 5 = 15 and halfTile 15 * 2 = 30; rippleRadius stays 300.
        water = new WaterSurface(1);
        water.tileSize = 100;
        water.wavePeriod *= 5;
        water.halfTile *= 2;

        // BonusLayer is built here, so it is the first entry in layers and is drawn before every
        // layer built in renderFrame. CastleLayer is not a SceneLayer and takes no part in tile
        // loading.
        bonusLayer = new BonusLayer();
        castleLayer = new CastleLayer();
    }

    /**
     * Places the camera on an orbit of radius cameraDistance around the player, turned by
     * cameraYaw and raised by cameraElevation, then aims it at the player. With yaw 0, elevation
     * 45 and distance 22.5, the camera sits at x = pivotX, y = playerY - 15.91 and z = pivotZ + 6
     * + 15.91, unless the current segment's minCameraZ is higher.
     */
    private void updateCamera(float playerY) {
        // rotate camera smoothly back
        if (renderer.hud.state == renderer.hud.idleState)
            cameraYaw *= 0.9f;

        // move camera
        cameraDistance = minCameraDistance + (maxCameraDistance - minCameraDistance) * zoom ;
        renderer.cameraPosition.setX((float) (pivotX + cameraDistance * Math.sin(Math.toRadians(cameraYaw)) * Math.cos(Math.toRadians(cameraElevation))));
        renderer.cameraPosition.setY((float) (playerY - cameraDistance * Math.cos(Math.toRadians(cameraYaw)) * Math.cos(Math.toRadians(cameraElevation))));
        // The camera is lifted 6 units plus the elevation offset above the player and never goes
        // below the current segment's minCameraZ. Forward still aims at pivotZ, so the lift tilts
        // the view down toward the player.
        renderer.cameraPosition.setZ((float) Math.max(pivotZ + 6 + cameraDistance * Math.sin(Math.toRadians(cameraElevation)),
                track.segments.get(track.currentSegment).minCameraZ));
        // keep player in the center
        renderer.cameraForward.setX(pivotX - renderer.cameraPosition.getX());
        renderer.cameraForward.setY(playerY - renderer.cameraPosition.getY());
        renderer.cameraForward.setZ(pivotZ - renderer.cameraPosition.getZ());
        renderer.cameraForward.normalize();
        // Up is rebuilt from forward and the world-up vector (axisZ) so it stays perpendicular
        // to the view. This breaks if forward is parallel to world up.
        Vector3 camLeft = GameRenderer.axisZ.cross(renderer.cameraForward);
        renderer.cameraUp = renderer.cameraForward.cross(camLeft);
        // Called last, so the renderer sees position, forward and up all updated together.
        renderer.updateCamera();
    } // updateCamera

    /**
     * Writes a point offset by (-10, +20, +20) from the given center into the first three entries
     * of ShaderPrograms.ambientLight, then calls use() on the current program after the change.
     * renderFrame passes the player position.
     */
    private void setShadowBounds(float centerX, float centerY, float centerZ) {
        ShaderPrograms.ambientLight[0] = centerX - 10;
        ShaderPrograms.ambientLight[1] = centerY + 20;
        ShaderPrograms.ambientLight[2] = centerZ + 20;
        ShaderPrograms.current.use();
    }

    /**
     * Draws the road segment, turning each tile into figures by type. Type 0 gives grass and road;
     * types 1 and 2 give grass, road and ground, with type 2 turned 180 degrees about z. It also
     * adds begin pieces 5 units before firstTile and end pieces 10 units past lastTile.
     */
    class RoadLayer extends SceneLayer
    {
        /**
         * Cloned for each figure, so update can set each figure's alpha on its own copy.
         */
        float[] vertexColor = {2, 2, 2, 1};
        /**
         * Model scale passed to every road LoadRequest.
         */
        float tileSize = 0.36285788f;
        LoadRequest goodGrassModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "good_grass_0", -1);
        LoadRequest goodRoadModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "good_road_0", -1);
        LoadRequest badGrassModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "bad_grass_0", -1);
        LoadRequest badRoadModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "bad_road_0", -1);
        LoadRequest badGroundModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "bad_ground_0", -1);
        LoadRequest endGrassModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "end_grass_0", -1);
        LoadRequest endRoadModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "end_road_0", -1);
        LoadRequest beginGrassModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "begin_grass_0", -1);
        LoadRequest beginRoadModel = new LoadRequest(renderer.meshLibrary, tileSize, "road", "begin_road_0", -1);

        SparseArray<Figure> goodGrassSprites = new SparseArray<>();
        SparseArray<Figure> goodRoadSprites = new SparseArray<>();
        SparseArray<Figure> badGrassSprites = new SparseArray<>();
        SparseArray<Figure> badRoadSprites = new SparseArray<>();
        SparseArray<Figure> badGroundSprites = new SparseArray<>();
        SparseArray<Figure> endGrassSprites = new SparseArray<>();
        SparseArray<Figure> endRoadSprites = new SparseArray<>();
        SparseArray<Figure> beginGrassSprites = new SparseArray<>();
        SparseArray<Figure> beginRoadSprites = new SparseArray<>();

        /**
         * Two texture objects for the same drawable: the first skins the grass, begin and end
         * pieces, and the second skins only the ground pieces.
         */
        TextureCache.ResourceTexture grassRoadTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.grass_road);
        TextureCache.ResourceTexture grassRoadTexture2 = renderer.shapeLibrary.new ResourceTexture(R.drawable.grass_road);

        /**
         * Holds all nine maps in draw order, so draw, update, unloadTile and clear each cover
         * every piece with one loop.
         */
        ArrayList<SparseArray<Figure>> spriteMaps = new ArrayList<>();

        public RoadLayer() {
            super();
            // Textures are capped at the smaller screen side, for example 1080 on a 1080 x 1920
            // view.
            int maxsize = Math.min(renderer.viewWidth, renderer.viewHeight);
            Log.d("TMP", "roadroad maxSize=" + maxsize);
            grassRoadTexture.maxSize = maxsize;
            grassRoadTexture2.maxSize = maxsize;
            spriteMaps.add(goodGrassSprites);
            spriteMaps.add(goodRoadSprites);
            spriteMaps.add(badGrassSprites);
            spriteMaps.add(badRoadSprites);
            spriteMaps.add(badGroundSprites);
            spriteMaps.add(endGrassSprites);
            spriteMaps.add(endRoadSprites);
            spriteMaps.add(beginGrassSprites);
            spriteMaps.add(beginRoadSprites);
        }

        @Override
        void draw() {
            for (SparseArray<Figure> set: spriteMaps) {
                ShaderPrograms.current.drawSparse(set);
            }
        }

        @Override
        void loadTile(int i) {
            // Each layer reads tiles from one fixed segment. Indices with no tile are skipped.
            if (track.segments.get(GameScene.ROAD).tiles.get(i) == null) return;
            GameScene.Tile v = track.segments.get(GameScene.ROAD).tiles.get(i);
            // Types other than 0, 1 and 2 add no body pieces, but the begin and end pieces below
            // are still added.
            switch (v.type) {
                case 0:
                    goodGrassSprites.put(i, new AnimatedFigure(goodGrassModel, 0, grassRoadTexture,
                            v.x, v.y, v.z, 1, 1, 1, 0, 0, 0, null));
                    goodGrassSprites.get(i).vertexColors = vertexColor.clone();
                    // The road texture comes from zigzagLayer, so zigzagLayer must exist before
                    // this runs. themeIndex wraps over its six textures, so theme 7 uses index 1.
                    goodRoadSprites.put(i, new AnimatedFigure(goodRoadModel, 0,
                            zigzagLayer.roadTextures[track.themeIndex % zigzagLayer.roadTextures.length],
                            v.x, v.y, v.z, 1, 1, 1, 0, 0, 0, null));
                    goodRoadSprites.get(i).vertexColors = vertexColor.clone();
                    break;
                case 1:
                    badGrassSprites.put(i, new AnimatedFigure(badGrassModel, 0,
                            grassRoadTexture, v.x, v.y, v.z, 1, 1, 1, 0, 0, 0, null));
                    badGrassSprites.get(i).vertexColors = vertexColor.clone();
                    badRoadSprites.put(i, new AnimatedFigure(badRoadModel, 0,
                            zigzagLayer.roadTextures[track.themeIndex % zigzagLayer.roadTextures.length],
                            v.x, v.y, v.z, 1, 1, 1, 0, 0, 0, null));
                    badRoadSprites.get(i).vertexColors = vertexColor.clone();
                    badGroundSprites.put(i, new AnimatedFigure(badGroundModel, 0,
                            grassRoadTexture2, v.x, v.y, v.z, 1, 1, 1, 0, 0, 0, null));
                    badGroundSprites.get(i).vertexColors = vertexColor.clone();
                    break;
                case 2:
                    badGrassSprites.put(i, new AnimatedFigure(badGrassModel, 0,
                            grassRoadTexture, v.x, v.y, v.z, 1, 1, 1, 0, 0, 180, null));
                    badGrassSprites.get(i).vertexColors = vertexColor.clone();
                    badRoadSprites.put(i, new AnimatedFigure(badRoadModel, 0,
                            zigzagLayer.roadTextures[track.themeIndex % zigzagLayer.roadTextures.length],
                            v.x, v.y, v.z, 1, 1, 1, 0, 0, 180, null));
                    badRoadSprites.get(i).vertexColors = vertexColor.clone();
                    badGroundSprites.put(i, new AnimatedFigure(badGroundModel, 0,
                            grassRoadTexture2, v.x, v.y, v.z, 1, 1, 1, 0, 0, 180, null));
                    badGroundSprites.get(i).vertexColors = vertexColor.clone();
                    break;
            }
            // Identity comparison: only the segment's own firstTile object gets begin pieces, even
            // if another tile has equal values.
            if (v == track.segments.get(GameScene.ROAD).firstTile) {
                beginGrassSprites.put(i, new AnimatedFigure(beginGrassModel, 0,
                        grassRoadTexture, v.x, v.y - 5, v.z, 1, 1, 1, 0, 0, 0, null));
                beginGrassSprites.get(i).vertexColors = vertexColor.clone();
                beginRoadSprites.put(i, new AnimatedFigure(beginRoadModel, 0,
                        zigzagLayer.roadTextures[track.themeIndex % zigzagLayer.roadTextures.length],
                        v.x, v.y - 5, v.z, 1, 1, 1, 0, 0, 0, null));
                beginRoadSprites.get(i).vertexColors = vertexColor.clone();
            }
            if (v == track.segments.get(GameScene.ROAD).lastTile) {
                endGrassSprites.put(i, new AnimatedFigure(endGrassModel, 0, grassRoadTexture,
                        v.x, v.y + 10, v.z, 1, 1, 1, 0, 0, 0, null));
                endGrassSprites.get(i).vertexColors = vertexColor.clone();
                endRoadSprites.put(i, new AnimatedFigure(endRoadModel, 0,
                        zigzagLayer.roadTextures[track.themeIndex % zigzagLayer.roadTextures.length],
                        v.x, v.y + 10, v.z, 1, 1, 1, 0, 0, 0, null));
                endRoadSprites.get(i).vertexColors = vertexColor.clone();
            }
        }

        @Override
        public void update() {
            for (SparseArray<Figure> set: spriteMaps) {
                for (int k = 0; k < set.size(); ++k) {
                    // The sparse key is the tile index, which fadeAt treats as a y coordinate.
                    set.valueAt(k).vertexColors[3] = fadeAt(set.keyAt(k));
                }
            }
        }

        @Override
        void unloadTile(int i) {
            for (SparseArray<Figure> set: spriteMaps) {
                set.remove(i);
            }
        }

        @Override
        void clear() {
            for (SparseArray<Figure> set: spriteMaps) {
                set.clear();
            }
        }
    }

    /**
     * Alpha for a tile at index y. It is 1 for anything behind the player or within visibleLength
     * * fadeFraction ahead, then falls linearly to 0 at pivotY + visibleLength. With pivotY 100,
     * visibleLength 40 and fadeFraction 0.5, y = 115 gives 1, y = 130 gives 1 - (30 - 20) / 20 =
     * 0.5, and y = 140 gives 0. The result is not clamped, so y beyond that point gives a negative
     * value.
     */
    float fadeAt(int y) {
        return (y - pivotY < visibleLength * fadeFraction)
                ? 1 : 1 - (y - pivotY - visibleLength * fadeFraction) / (visibleLength * (1 - fadeFraction));
    }

    /**
     * Draws the river segment: v.type logs per tile, laid one after another along y, and at the
     * last tile the grass, road and sand pieces that close the river.
     */
    class RiverLayer extends SceneLayer
    {
        LoadRequest logModel = new LoadRequest(renderer.meshLibrary, 0.0259f, "river", "brevno0", -1);
        LoadRequest roadModel = new LoadRequest(renderer.meshLibrary, 2, "river", "road", -1);
        LoadRequest grassModel = new LoadRequest(renderer.meshLibrary, 2, "river", "grass", -1);
        LoadRequest sandModel = new LoadRequest(renderer.meshLibrary, 2, "river", "sand", -1);
        TextureCache.ResourceTexture penTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.pen0_texture);
        TextureCache.ResourceTexture grassTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.grass);
        TextureCache.ResourceTexture sandTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.sand);
        SparseArray<ArrayList<Figure>> logSprites = new SparseArray<>();
        SparseArray<Figure> roadSprites = new SparseArray<>();
        SparseArray<Figure> grassSprites = new SparseArray<>();
        SparseArray<Figure> sandSprites = new SparseArray<>();

        RiverLayer() {
            super();
            int maxsize = Math.min(renderer.viewWidth, renderer.viewHeight);
            Log.d("TMP", "RiverRoad maxSize=" + maxsize);
            penTexture.maxSize = maxsize;
            grassTexture.maxSize = maxsize;
            sandTexture.maxSize = maxsize;
        }

        @Override
        void draw() {
            ShaderPrograms.current.drawGroups(logSprites);
            ShaderPrograms.current.drawSparse(roadSprites);
            ShaderPrograms.current.drawSparse(sandSprites);
            ShaderPrograms.current.drawSparse(grassSprites);
        }

        @Override
        void loadTile(int i) {
            if (track.segments.get(GameScene.RIVER).tiles.get(i) == null) return;
            GameScene.Tile v = track.segments.get(GameScene.RIVER).tiles.get(i);
            // One color array is shared by every log of the tile, so all of them take the same
            // alpha; update sets one alpha per tile in any case.
            float[] colors = {2, 2, 2, 1};
            // Logs are centered on v.y and spaced two units apart: for type 3 and v.y 50 they sit
            // at 48, 50 and 52. Each gets a rotation of (v.y + k) * 72 mod 360 on its second axis,
            // so neighbours differ by 72 degrees; for v.y 50 that is 0, then 72.
            for (int k = 0; k < v.type; ++k) {
                Figure log = new AnimatedFigure(logModel, 0, penTexture, v.x,
                        v.y - v.type / 2f * 2 + k * 2 + 1, v.z, 2, 2, 2, 0,
                        (v.y + k) * 72 % 360, 0, null);
                log.vertexColors = colors;
                ArrayList<Figure> row = logSprites.get(i);
                if (row == null) {
                    row = new ArrayList<>();
                    logSprites.put(i, row);
                }
                row.add(log);
            }
            // Bank pieces go just past the last log, at y = v.y + type + 1, for example 54 for
            // type 3 and v.y 50.
            if (v == track.segments.get(GameScene.RIVER).lastTile) {
                grassSprites.put(i, new AnimatedFigure(grassModel, 0, grassTexture,
                        v.x, v.y + v.type / 2f * 2 + 1, v.z, 2, 2, 2, 0, 0, 0, null));
                // Road and sand get the grass figure's modelMatrix instead of position arguments,
                // so grass must be put first.
                roadSprites.put(i, new AnimatedFigure(roadModel, 0,
                        zigzagLayer.roadTextures[track.themeIndex % zigzagLayer.roadTextures.length],
                        grassSprites.get(i).modelMatrix, null));
                sandSprites.put(i, new AnimatedFigure(sandModel, 0,
                        sandTexture, roadSprites.get(i).modelMatrix, null));
            }
        }

        @Override
        public void update() {
            for (int k = 0; k < roadSprites.size(); ++k) {
                roadSprites.valueAt(k).vertexColors[3] = fadeAt(roadSprites.keyAt(k));
            }
            for (int k = 0; k < sandSprites.size(); ++k) {
                sandSprites.valueAt(k).vertexColors[3] = fadeAt(sandSprites.keyAt(k));
            }
            for (int k = 0; k < grassSprites.size(); ++k) {
                grassSprites.valueAt(k).vertexColors[3] = fadeAt(grassSprites.keyAt(k));
            }
            // Each tile's row of logs takes a single alpha from its key.
            for (int k = 0; k < logSprites.size(); ++k) {
                float alpha = fadeAt(logSprites.keyAt(k));
                for (Figure l: logSprites.valueAt(k)) {
                    l.vertexColors[3] = alpha;
                }
            }
        }

        @Override
        void unloadTile(int i) {
            logSprites.remove(i);
            roadSprites.remove(i);
            sandSprites.remove(i);
            grassSprites.remove(i);
        }

        @Override
        void clear() {
            logSprites.clear();
            roadSprites.clear();
            sandSprites.clear();
            grassSprites.clear();
        }
    }

    /**
     * Draws one figure per decor tile: the zigzag cube flattened to a quarter of its height,
     * turned 45 degrees about z and lowered by zigzagLayer.tileSize / 9, about 0.79.
     */
    class DecorLayer extends SceneLayer
    {
        SparseArray<Figure> decorSprites = new SparseArray<>();
        float[] decorColor = {2f, 2f, 2f, 1};

        DecorLayer() {
            super();
        }

        @Override
        void draw() {
            ShaderPrograms.current.drawSparse(decorSprites);
        }

        @Override
        void loadTile(int i) {
            if (track.segments.get(GameScene.DECOR).tiles.get(i) == null) return;
            GameScene.Tile v = track.segments.get(GameScene.DECOR).tiles.get(i);
            // Uses zigzagLayer's model and textures, so zigzagLayer must be built first.
            Figure d = new AnimatedFigure(zigzagLayer.cubeModel, 0,
                    zigzagLayer.roadTextures[track.themeIndex % zigzagLayer.roadTextures.length],
                    v.x, v.y, v.z - zigzagLayer.tileSize / 9, 1, 1, 0.25f,
                    0 , 0, 45, null);
            // Cloned so that each decor figure fades on its own.
            d.vertexColors = decorColor.clone();
            decorSprites.put(i, d);
        }

        @Override
        public void update() {
            for (int k = 0; k < decorSprites.size(); ++k) {
                decorSprites.valueAt(k).vertexColors[3] = fadeAt(decorSprites.keyAt(k));
            }
        }

        @Override
        void unloadTile(int i) {
            decorSprites.remove(i);
        }

        @Override
        void clear() {
            decorSprites.clear();
        }
    }

    /**
     * Draws one cube per zigzag tile and, at the zigzag's first tile, a bridge end piece that
     * joins it to the bridge. It also owns the road textures and cube model that the other layers
     * borrow.
     */
    class ZigzagLayer extends SceneLayer {
        /**
         * About 7.07. It is used both as the cube model's scale and to sink each cube by half of
         * that value.
         */
        float tileSize = (float) Math.sqrt(2) * 5;
        LoadRequest cubeModel = new LoadRequest(renderer.meshLibrary, tileSize, "standart_figures", "centered_cube_1x1", -1);
        LoadRequest bridgeEndModel = new LoadRequest(renderer.meshLibrary, 0.1f, "bridge", "end_bridge_", 0);
        float[] vertexColor = {2, 2, 2, 1};
        SparseArray<Figure> zigzagSprites = new SparseArray<>();
        SparseArray<Figure> endSprites = new SparseArray<>();
        TextureCache.ResourceTexture[] roadTextures;

        public ZigzagLayer() {
            super();
            // Six road textures, one per theme after themeIndex modulo 6.
            int[] texids = {R.drawable.road1, R.drawable.road2, R.drawable.road3,
                    R.drawable.road4, R.drawable.road5, R.drawable.road6};
            roadTextures = new TextureCache.ResourceTexture[texids.length];
            int maxsize = Math.min(renderer.viewWidth, renderer.viewHeight);
            Log.d("TMP", "zigzag maxSize=" + maxsize);
            for (int k = 0; k < texids.length; ++k) {
                roadTextures[k] = renderer.shapeLibrary.new ResourceTexture(texids[k]);
                roadTextures[k].maxSize = maxsize;
            }
        }

        @Override
        void draw() {
            ShaderPrograms.current.drawSparse(zigzagSprites);
            ShaderPrograms.current.drawSparse(endSprites);
        }

        @Override
        void loadTile(int i) {
            if (track.segments.get(GameScene.ZIGZAG).tiles.get(i) == null) return;
            GameScene.Tile v = track.segments.get(GameScene.ZIGZAG).tiles.get(i);
            zigzagSprites.put(i, new AnimatedFigure(cubeModel, 0,
                    roadTextures[track.themeIndex % roadTextures.length], v.x, v.y, v.z - tileSize / 2, 1, 1, 1,
                    0 , 0, 45, null));
            zigzagSprites.get(i).vertexColors = vertexColor.clone();
            // The bridge end piece sits at x 0 and at the y and z of the bridge segment's
            // lastTile, not at this tile, so the bridge segment must have a lastTile.
            if (v == track.segments.get(GameScene.ZIGZAG).firstTile) {
                endSprites.put(i, new AnimatedFigure(bridgeEndModel, 0,
                        roadTextures[track.themeIndex % roadTextures.length], 0,
                        track.segments.get(GameScene.BRIDGE).lastTile.y, track.segments.get(GameScene.BRIDGE).lastTile.z,
                        1, 1, 1, 0, 0, 0, null));
                endSprites.get(i).vertexColors = vertexColor.clone();
            }
        }

        @Override
        public void update() {
            for (int k = 0; k < zigzagSprites.size(); ++k) {
                zigzagSprites.valueAt(k).vertexColors[3] = fadeAt(zigzagSprites.keyAt(k));
            }
            for (int k = 0; k < endSprites.size(); ++k) {
                endSprites.valueAt(k).vertexColors[3] = fadeAt(endSprites.keyAt(k));
            }
        }

        @Override
        void unloadTile(int i) {
            endSprites.remove(i);
            zigzagSprites.remove(i);
        }

        @Override
        void clear() {
            zigzagSprites.clear();
            endSprites.clear();
        }
    }

    /**
     * Draws bridge figures along x 0 at the height of the bridge's firstTile. Non-negative indices
     * get a figure only where the bridge has a tile; negative indices get one every tenth index,
     * whether or not a tile exists there.
     */
    class BridgeLayer extends SceneLayer {
        LoadRequest bridgeModel = new LoadRequest(renderer.meshLibrary, 0.1f, "bridge", "bridge_animated_", 0);
        TextureCache.ResourceTexture bridgeTexture = renderer.shapeLibrary.new ResourceTexture(
                R.drawable.road0, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        SparseArray<Figure> bridgeSprites = new SparseArray<>();

        public BridgeLayer() {
            super();
            int maxsize = Math.min(renderer.viewWidth, renderer.viewHeight);
            Log.d("TMP", "bridge maxSize=" + maxsize);
            bridgeTexture.maxSize = maxsize;
        }

        @Override
        void draw() {
            ShaderPrograms.current.drawSparse(bridgeSprites);
        }

        @Override
        void loadTile(int i) {
            if (i >= 0) {
                if (track.segments.get(GameScene.BRIDGE).tiles.get(i) == null) return;
            } else {
                // Java's % keeps the sign, so -10 and -20 pass, while -15 gives -5 and is skipped.
                if (i % 10 != 0) return;
            }
            GameScene.Tile v = track.segments.get(GameScene.BRIDGE).tiles.get(i);
            // With no tile the rotation is 0. Type 0 alternates between 0 and 180 every ten
            // indices: i 20 gives 2 % 2 * 180 = 0, and i 30 gives 180. Type 2 gives 180, and other
            // types give 0.
            float rotate = v == null ? 0 : v.type == 0 ? i / 10 % 2 * 180 : v.type == 2 ? 180 : 0;
            float z = track.segments.get(GameScene.BRIDGE).firstTile.z;
            Figure segment = new AnimatedFigure(bridgeModel, 0, bridgeTexture, 0, i, z, 1, 1, 1,
                    0 , 0, rotate, null);
            segment.vertexColors = new float[]{2, 2, 2, 1};
            bridgeSprites.put(i, segment);
        }

        @Override
        public void update() {
            for (int k = 0; k < bridgeSprites.size(); ++k) {
                GameScene.Tile v = track.segments.get(GameScene.BRIDGE).tiles.get(bridgeSprites.keyAt(k));
                if (v != null && v.type != 0) {
                        // The frame grows as the player nears the tile. A tile 10 units ahead
                        // gives 150 - 100 = 50, 15 or more units ahead gives 0, and a tile at or
                        // behind the player gives 150, all capped at the last mesh index. Type 0
                        // tiles keep their frame.
                        bridgeSprites.valueAt(k).frame = (int) Math.min(Math.max(0,
                                150 - 10 * (v.y - pivotY)), bridgeModel.meshes.size() - 1);
                }
                bridgeSprites.valueAt(k).vertexColors[3] = fadeAt(bridgeSprites.keyAt(k));
            }
        }

        @Override
        void unloadTile(int i) {
            bridgeSprites.remove(i);
        }

        @Override
        void clear() {
            bridgeSprites.clear();
        }
    }

    /**
     * Holds the castle model, texture and sprite. renderFrame only touches its texture and resets
     * the sprite on a level change.
     */
    private class CastleLayer {
        LoadRequest castleModel = new LoadRequest(renderer.meshLibrary, 0.02f, "road", "castle", -1);
        TextureCache.CacheEntry castleTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.castle1);
        Figure castleSprite;
    }

    /**
     * Draws spinning bonus cubes for tiles that have an entry in track.bonuses, and keeps
     * bonusPositions in step with them. Each bonus figure is rebuilt every frame in update.
     */
    private class BonusLayer extends SceneLayer {
        SparseArray<Figure> bonusSprites = new SparseArray<>();
        LoadRequest bonusModel = new LoadRequest(renderer.meshLibrary, "standart_figures", "cube_1x1",
                (float) Math.sqrt(2), null, -1);
        TextureCache.CacheEntry bonusTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.bonus);

        private BonusLayer() {
            super();
        }

        @Override
        void draw() {
            ShaderPrograms.current.drawSparse(bonusSprites);
        }

        @Override
        void loadTile(int tile) {
            GameScene.Bonus b = null;
            try
            {
                // Reads under the bonuses lock; a failure is printed and treated as no bonus for
                // this tile.
                synchronized (track.bonuses)
                {
                    b = track.bonuses.get(tile);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (b != null)
            {
                float[] m = new float[16];
                //setup transform
                ShaderPrograms.setIdentity(m);
                // Lifts the bonus 1 unit plus a sine bob and spins it about z. Both come from the
                // clock divided by 10, so one full turn takes 3600 ms.
                ShaderPrograms.translate(b.x, b.y, b.z + 1 + (float) Math.sin(Math.toRadians(
                                System.currentTimeMillis() / 10 % 360)), m);
                ShaderPrograms.rotate(0, 0, System.currentTimeMillis() / 10 % 360, m);
                ShaderPrograms.scale(1, 1, 2, m);
                ShaderPrograms.rotate(45, 0, 0, m);
                ShaderPrograms.rotate(0, 0, 45, m);
                ShaderPrograms.translate(0, 0, -0.5f, m);
                AnimatedFigure bonus = new AnimatedFigure(bonusModel, 0, bonusTexture, m,
                        bonusMatrices.get(tile));
                bonus.vertexColors = b.color.clone();
                bonusSprites.put(tile, bonus);
                //track bonus here
                bonusPositions.put(tile, new float[]{b.x, b.y, b.z + 2, 1,
                        bonus.vertexColors[0], bonus.vertexColors[1], bonus.vertexColors[2], 1});
            }
        }

        @Override
        public void update() {
            // Walked backwards, so that a removed sprite shifts none still to be visited.
            for (int k = bonusSprites.size() - 1; k >= 0; --k) {
                int i = bonusSprites.keyAt(k);

                GameScene.Bonus b = null;
                try
                {
                    synchronized (track.bonuses)
                    {
                        b = track.bonuses.get(i);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (b != null)
                {
                    float[] m = new float[16];
                    //setup transform
                    ShaderPrograms.setIdentity(m);
                    ShaderPrograms.translate(b.x, b.y, b.z + 2, m);
                    // Adding 10 * b.y milliseconds before the division by 10 shifts each bonus's
                    // spin by b.y degrees, so bonuses on different rows do not turn in step.
                    ShaderPrograms.rotate(0, 0, (System.currentTimeMillis() + 10 * (long) b.y) / 10 % 360, m);
                    ShaderPrograms.scale(0.5f, 0.5f, 1, m);
                    ShaderPrograms.rotate(45, 0, 0, m);
                    ShaderPrograms.rotate(0, 0, 45, m);
                    ShaderPrograms.translate(0, 0, -0.5f, m);
                    AnimatedFigure bonus = new AnimatedFigure(bonusModel, 0, bonusTexture, m,
                            bonusMatrices.get(i));
                    bonus.vertexColors = b.color.clone();
                    // Replacing the value for an existing key keeps the sparse indices in place,
                    // so the backward walk is not disturbed.
                    bonusSprites.put(i, bonus);
                    // apply visibility fade
                    bonus.vertexColors[3] = Math.max(0, Math.min(1,
                            (pivotY + visibleLength - i) / (visibleLength * fadeFraction)));
                    bonusPositions.get(i)[2] = b.z - 0.3f;
                }
                else
                {
                    // Every key here received a bonusPositions entry in loadTile; unloadTile
                    // removes the sprite but leaves that entry in place.
                    bonusSprites.remove(i);
                    bonusPositions.get(i)[3] = 0;
                }
            }
        }

        @Override
        void unloadTile(int i) {
            bonusSprites.remove(i);
        }

        /**
         * Also empties the shared bonusPositions and bonusMatrices, which only this clear resets.
         */
        @Override
        void clear() {
            bonusSprites.clear();
            bonusPositions.clear();
            bonusMatrices.clear();
        }
    }

    /**
     * Draws the player as two figures, dress and body, at the pivot, facing 180 degrees minus a
     * smoothed direction.
     */
    private class PlayerSprite {
        float smoothedTurn;
        Figure dressSprite;
        Figure bodySprite;
        LoadRequest dressModel = new LoadRequest(renderer.meshLibrary, 0.05f,
                "girl", "girl_olka_run_dress_", 0);
        LoadRequest bodyModel = new LoadRequest(renderer.meshLibrary, 0.05f,
                "girl", "girl_olka_run_body_", 0);
        TextureCache.ResourceTexture dressTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.girl_olka_24);
        TextureCache.ResourceTexture bodyTexture = renderer.shapeLibrary.new ResourceTexture(R.drawable.girl_olya_texture);

        PlayerSprite() {
            // Player textures are capped at 40% of the smaller screen side.
            int maxsize = (int) (Math.min(renderer.viewWidth, renderer.viewHeight) * 0.4f);
            Log.d("TMP", "girl maxSize=" + maxsize);
            dressTexture.maxSize = maxsize;
            bodyTexture.maxSize = maxsize;
        }

        private void drawPlayer()
        {
            if (dressModel.loaded && bodyModel.loaded)
            {
                // Moves 30% of the remaining way toward the player's direction each frame; from 0
                // toward 90 that gives 27, then 45.9.
                smoothedTurn += (track.player.direction - smoothedTurn) * 0.3f;
                int playerFrame = track.player.frame;
                // The figures are built once both models have loaded. The body gets the dress's
                // modelMatrix, and later frames set only the dress transform.
                if (dressSprite == null)
                {
                    dressSprite = new AnimatedFigure(dressModel, playerFrame,
                            dressTexture, pivotX, pivotY, pivotZ, 1, 1, 1, 0, 0, -smoothedTurn + 180, null);
                    bodySprite = new AnimatedFigure(bodyModel, playerFrame,
                            bodyTexture, dressSprite.modelMatrix, null);
                    // playerColor is assigned directly, not cloned.
                    dressSprite.vertexColors = MyApplication.getInstance().playerColor;
                    bodySprite.vertexColors = new float[] {1.3f, 1.3f, 1.3f, 1};
                }
                else
                {
                    dressSprite.setTransform(pivotX, pivotY, pivotZ, 1, 1, 1, 0, 0, -smoothedTurn + 180);
                }
                // Both figures show the player's current animation frame.
                dressSprite.frame = bodySprite.frame = track.player.frame;
                ShaderPrograms.current.drawSingle(dressSprite);
                ShaderPrograms.current.drawSingle(bodySprite);
            }
        }
    }

    /**
     * Short-lived butterflies released from a collected bonus, each drawn as it moves; spawn and
     * updateButterflies both lock activeButterflies.
     */
    public class ButterflySwarm
    {
        Random random = new Random();
        LoadRequest butterflyModel = new LoadRequest(renderer.meshLibrary, 0.01f, "butterfly", "butterfly_", 0);
        TextureCache.ResourceTexture[] butterflyTextures;
        private final ArrayList<Butterfly> activeButterflies;

        ButterflySwarm()
        {
            butterflyTextures = new TextureCache.ResourceTexture[] {
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.red),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.blue),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.green),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.rose),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.violet),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.yellow),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.yellow_2),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.red_yellow_6)};
            activeButterflies = new ArrayList<>();
            int maxsize = (int) (Math.min(renderer.viewWidth, renderer.viewHeight) * 0.3f);
            Log.d("TMP", "butterfly maxSize=" + maxsize);
            for (TextureCache.ResourceTexture e: butterflyTextures) {
                e.maxSize = maxsize;
            }
        }

        void updateButterflies()
        {
            synchronized (activeButterflies)
            {
                // Walked backwards, so removing an expired butterfly does not skip the next one.
                for (int i = activeButterflies.size() - 1; i >= 0; --i)
                {
                    activeButterflies.get(i).update();
                    if (activeButterflies.get(i).age > 100)
                    {
                        activeButterflies.remove(i);
                    }
                }
            }
        }

        public void spawn(GameScene.Bonus bonus)
        {
            synchronized (activeButterflies)
            {
                // Adds ten butterflies at the bonus's x and y, just above track.groundLevel, then
                // one spark for the same bonus.
                for (int i = 0; i < 10; ++i)
                {
                    activeButterflies.add(new Butterfly(new Vector3(bonus.x, bonus.y, track.groundLevel + 0.2f)));
                }
            }
            effects.new RecycledSpark(bonus);
        }

        /**
         * One butterfly, flying in a straight line along a random horizontal direction.
         */
        class Butterfly
        {
            Vector3 position;
            Vector3 velocity;
            float heading;
            int age;
            int textureIndex;

            Butterfly(Vector3 spawnPosition)
            {
                position = new Vector3(spawnPosition);
                velocity = new Vector3(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, 0);
                velocity.normalize();
                // Speed is 0.02 to 0.05 units per update.
                velocity.scale(0.02f + 0.03f * random.nextFloat());
                // atan2(x, y) measures the angle from +y toward +x, so a velocity along +x gives
                // 90 degrees.
                heading = (float) Math.toDegrees(Math.atan2(velocity.getX(), velocity.getY()));
                // A random starting age staggers the animation frames and lifetimes: a butterfly
                // is removed after 82 to 101 updates.
                age = random.nextInt(20);
                textureIndex = random.nextInt(butterflyTextures.length);
            }

            void update()
            {
                age++;
                position.add(velocity);
                AnimatedFigure fly = new AnimatedFigure(butterflyModel,
                        age % butterflyModel.meshes.size(), butterflyTextures[textureIndex],
                        position.getX(), position.getY(), position.getZ(), 1, 1, 1,0, 0, -heading,
                        null);
                // Alpha stays above 1 until age 50, then falls to 0.5 at age 75 and to 0 at age
                // 100.
                fly.vertexColors[3] = (100 - age) / 50.0f;
                ShaderPrograms.current.drawSingle(fly);
            }
        }
    }

    /**
     * Draws an endless water plane as a grid of tiles covering what the camera sees, and feeds
     * wave, light and ripple parameters to the water shaders.
     */
    public class WaterSurface
    {
        public float waterLevel;
        public float[] tint = new float[] {1f, 1f, 1f, 1f};
        private float tileSize = 30;
        private float waveSpeed = 0.003f;
        private float wavePeriod = tileSize / 10f;
        private float rotationPeriod = 300f;
        private float halfTile = tileSize / 2;
        private float rippleRadius = tileSize * 10f;
        private float lightPeriod = 100f;
        private float ripplePlaneHeight = 0.2f;
        private float sinkRate = 0.001f;

        /**
         * The three most recent ripple points as {x, y, height}, newest first.
         */
        private float[][] ripplePoints = new float[][] {
                new float[] {0, 0, 0},
                new float[] {0, 0, 0},
                new float[] {0, 0, 0}
        };

        ArrayList<Figure> tiles = new ArrayList<>();
        LoadRequest tileModel = new LoadRequest(renderer.meshLibrary, 1, "standart_figures", "plane_1x1", -1);

        WaterSurface(int textureScale)
        {
            tileModel.textureScale = textureScale;
        }

        /**
         * Shifts the older points down one slot and drops the oldest. The new point starts at
         * ripplePlaneHeight, 0.2, loses sinkRate on each rebuild and reaches 0 after 200 rebuilds.
         */
        public void pushRipple(float x, float y)
        {
            ripplePoints[2][0] = ripplePoints[1][0];
            ripplePoints[2][1] = ripplePoints[1][1];
            ripplePoints[2][2] = ripplePoints[1][2];

            ripplePoints[1][0] = ripplePoints[0][0];
            ripplePoints[1][1] = ripplePoints[0][1];
            ripplePoints[1][2] = ripplePoints[0][2];

            ripplePoints[0][0] = x;
            ripplePoints[0][1] = y;
            ripplePoints[0][2] = ripplePlaneHeight;
        }

        /**
         * Covers the visible water with a grid of tiles. The four corner rays of the screen hit
         * the water plane, or, when a ray points upward, stop at distance farPlane. The bounding box of
         * those points, padded by one tile and snapped to the tileSize grid, decides which tiles
         * get created.
         */
        public void rebuild(TextureCache.CacheEntry texture)
        {
            Vector3[] p = new Vector3[4];
            // Rebuilds an up vector perpendicular to forward, as updateCamera does, before the
            // corner rays are cast.
            renderer.cameraForward.normalize();
            Vector3 camLeft = GameRenderer.axisZ.cross(renderer.cameraForward);
            renderer.cameraUp = renderer.cameraForward.cross(camLeft);
            renderer.cameraUp.normalize();
            Vector3[] c = new Vector3[] {
                    renderer.screenRay(-0.5f, 0.5f),
                    renderer.screenRay(-0.5f, -0.5f),
                    renderer.screenRay(0.5f, 0.5f),
                    renderer.screenRay(0.5f, -0.5f)
            };
            for (int i = 0; i < 4; ++i)
            {
                // Only rays going down (negative z) can meet the plane. Other rays are capped at
                // farPlane.
                if (c[i].getZ() < 0)
                {
                    p[i] = renderer.intersectPlane(c[i], waterLevel);
                }
                else
                {
                    p[i] = new Vector3(c[i]);
                    p[i].scale(renderer.farPlane);
                    p[i].add(new Vector3(renderer.cameraPosition));
                }
            }
            // A plane hit farther away than farPlane is pulled back to farPlane along its ray.
            for (int i = 0; i < 4; ++i)
            {
                Vector3 v = new Vector3(p[i]);
                v.subtract(renderer.cameraPosition);
                if (v.length() > renderer.farPlane)
                {
                    p[i] = new Vector3(c[i]);
                    p[i].scale(renderer.farPlane);
                    p[i].add(new Vector3(renderer.cameraPosition));
                }
            }
            float x1 = 0;
            float x2 = 0;
            float y1 = 0;
            float y2 = 0;
            // Seeds the bounding box with the first non-null corner.
            for (int i = 0; i < 4; ++i)
            {
                if (p[i] == null) continue;
                x2 = x1 = p[i].getX();
                y2 = y1 = p[i].getY();
                break;
            }
            for (Vector3 corner : p)
            {
                if (corner.getX() > x2)
                {
                    x2 = corner.getX();
                }
                if (corner.getX() < x1)
                {
                    x1 = corner.getX();
                }
                if (corner.getY() > y2)
                {
                    y2 = corner.getY();
                }
                if (corner.getY() < y1)
                {
                    y1 = corner.getY();
                }
            }
            // The phase runs from 2 pi down toward 0 and repeats every rotationPeriod * 2 pi ms,
            // about 1885 ms. The last argument is the wave frequency, 2 pi / 15, about 0.42 after
            // the constructor's change.
            ShaderPrograms.WaterProgram.setFonParams((float) (-System.currentTimeMillis() % (rotationPeriod * 2 * Math.PI)
                            / rotationPeriod + 2 * Math.PI),
                    waveSpeed, (float) (2 * Math.PI / wavePeriod));
            // Passes 1 / halfTile (1/30 after the constructor), rippleRadius 300, and a light
            // phase built like the one above with a period of about 628 ms.
            ShaderPrograms.WaterProgram.setDropParams(1f / halfTile, rippleRadius,
                    (float) (-System.currentTimeMillis() % (lightPeriod * 2 * Math.PI) / lightPeriod + 2 * Math.PI));
            ripplePoints[0][2] -= sinkRate;
            ripplePoints[1][2] -= sinkRate;
            ripplePoints[2][2] -= sinkRate;
            ShaderPrograms.WaterProgram.setDrop0(ripplePoints[0][0], ripplePoints[0][1], ripplePoints[0][2]);
            ShaderPrograms.WaterProgram.setDrop1(ripplePoints[1][0], ripplePoints[1][1], ripplePoints[1][2]);
            ShaderPrograms.WaterProgram.setDrop2(ripplePoints[2][0], ripplePoints[2][1], ripplePoints[2][2]);

            // The tiles are rebuilt from scratch every frame.
            tiles.clear();
            int nodes = 0;
            // Steps one tile at a time from one tile before the box to one tile past it, rounds
            // each step to the nearest multiple of tileSize, and skips centers more than half a
            // tile outside the box. With tileSize 100, x1 -130 and x2 40, j runs -230, -130, -30,
            // 70, which round to -200, -100, 0, 100; only -100 and 0 lie within -180 to 90.
            for (int i = (int) (y1 - tileSize); i < (int) (y2 + tileSize); i += tileSize)
            {
                for (int j = (int) (x1 - tileSize); j < (int) (x2 + tileSize); j += tileSize)
                {
                    // snap to the tile grid
                    float xx = j;
                    xx = Math.round(xx / tileSize) * (int) tileSize;
                    float yy = Math.round(i / tileSize) * (int) tileSize;
                    if (xx < x1 - tileSize / 2 || xx > x2 + tileSize / 2 || yy < y1 - tileSize / 2 || yy > y2 + tileSize / 2)
                    {
                        continue;
                    }
                    // Each tile is centered at the snapped point on the water plane and scaled by
                    // tileSize.
                    Figure tile = new AnimatedFigure(tileModel, 0,
                            texture, xx, yy, waterLevel,
                            tileSize, tileSize, tileSize, 0, 0, 0, null);
                    tiles.add(tile);
                    nodes++;
                }
            }
            // Logs the tile count once every 1000 frames.
            if (GameRenderer.frameCount % 1000 == 0)
            Log.e("TMP", "bg " + nodes + "  nodes");

            ShaderPrograms.current.drawList(tiles);
        }
    }

    /**
     * Base class of the tile-streamed layers. Its constructor appends the new object to layers, so
     * each construction adds one more entry to every load, update and draw loop.
     */
    abstract private class SceneLayer
    {
        SceneLayer() {
            layers.add(this);
        }
        public void update() {}
        abstract void draw();
        abstract void loadTile(int i);
        abstract void unloadTile(int i);
        abstract void clear();
    }

    /**
     * Sorting with this comparator puts the closest entries first: with referenceY 10, y 12
     * (distance 2) comes before y 5 (distance 5).
     */
    private class DistanceComparator implements Comparator<float[]>
    {
        int referenceY = 0;

        public int compareDistance(float[] object1, float[] object2)
        {
            float distance1 = Math.abs(referenceY - object1[1]);
            float distance2 = Math.abs(referenceY - object2[1]);

            if (distance1 == distance2) {
                return 0;
            } else if (distance1 > distance2) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public int compare(float[] lhs, float[] rhs) {
            return compareDistance(lhs, rhs);
        }
    }

    /**
     * Draws one frame. It builds layers and textures lazily, follows the level and the player,
     * streams tiles in and out of the window, then draws the water, layers, player and butterflies
     * and updates the sparks.
     */
    void renderFrame()
    {
        if (renderThread == null) renderThread = Thread.currentThread();

        // Layers are built lazily on the first frame rather than in the constructor, because their
        // constructors read renderer.viewWidth and viewHeight and create textures. SceneLayer's
        // constructor appends each one to layers, so this order is the draw order.
        if (bridgeLayer == null)
        {
            bridgeLayer = new BridgeLayer();
        }
        if (zigzagLayer == null)
        {
            zigzagLayer = new ZigzagLayer();
        }
        if (decorLayer == null)
        {
            decorLayer = new DecorLayer();
        }
        if (roadLayer == null)
        {
            roadLayer = new RoadLayer();
        }
        if (riverLayer == null)
        {
            riverLayer = new RiverLayer();
        }
        if (playerSprite == null)
        {
            playerSprite = new PlayerSprite();
        }
        // Eight textures capped at the smaller screen side; themeIndex modulo 8 picks one for the
        // water each frame.
        if (bgTextures == null)
        {
            bgTextures = new TextureCache.ResourceTexture[] {
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.bg0),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.bg1),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.bg4),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.water0),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.water2),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.water3),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.water4),
                    renderer.shapeLibrary.new ResourceTexture(R.drawable.water5)
            };
            int maxsize = Math.min(renderer.viewWidth, renderer.viewHeight);
            Log.d("TMP", "water maxSize=" + maxsize);
            for (TextureCache.ResourceTexture e: bgTextures) {
                e.maxSize = maxsize;
            }
        }
        if (butterflies == null)
        {
            butterflies = new ButterflySwarm();
        }
        // Identity comparison. A new level object clears every layer, resets the castle sprite and
        // the player's turn, and empties the window, so all visible tiles are loaded from the new
        // level.
        if (track != MyApplication.getInstance().getCurrentLevel())
        {
            track = (GameScene) MyApplication.getInstance().getCurrentLevel();
            for (SceneLayer l: layers) {
                l.clear();
            }
            if (castleLayer != null) castleLayer.castleSprite = null;
            windowStart = 0;
            windowEnd = -1;
            if (playerSprite != null && track != null)
            {
                playerSprite.smoothedTurn = 0;
            }
        }
        visibleLength = GameRenderer.fpsCounter.quality * 60 + 40;
        // get player coordinates
        if (track != null) {
            pivotX = track.player.x;
            pivotY = track.player.y;
            pivotZ = track.player.z;
        }
        // The light point follows the player before the camera moves and the layers are drawn.
        setShadowBounds(pivotX, pivotY, pivotZ);
        // move camera to follow player
        updateCamera(pivotY);
        castleLayer.castleTexture.get();
        effects.sparkTexture.get();

        // The window runs from 100 units behind the player to visibleLength ahead, truncated to
        // int: pivotY 250.7 with visibleLength 40 gives 150 to 290.
        int fadeTop = (int) (pivotY - 100);
        int fadeBottom = (int) (pivotY + visibleLength);

        try
        {
            // Unloads indices of the last window that fall outside the new one. A single try
            // covers the whole loop, so an exception stops the rest of the unloading for this
            // frame.
            for (int i = windowStart; i <= windowEnd; ++i) {
                if (i < fadeTop || i > fadeBottom) {
                    for (SceneLayer s: layers) {
                        s.unloadTile(i);
                    }
                }
            }
        }
        catch (Exception e)
        {
            MyApplication.getInstance().getLogger().logException(e);
        }

        // Loads only indices that are new to the window; on the first frame after a reset the
        // window is 0 to -1, so every index qualifies. Each index has its own try, but a throw
        // skips the later layers for that index.
        for (int i = fadeTop; i <= fadeBottom; ++i) {
            if (i < windowStart || i > windowEnd) {
                try
                {
                    for (SceneLayer s: layers) {
                        s.loadTile(i);
                    }
                }
                catch (Exception e)
                {
                    MyApplication.getInstance().getLogger().logException(e);
                }
            }
        }

        if (water != null) {
            // The water plane sits at the z of the river's last tile, so the river must have a
            // lastTile.
            water.waterLevel = track.segments.get(GameScene.RIVER).lastTile.z;
            (GameRenderer.fpsCounter.quality > 0.1f && GameRenderer.fpsCounter.fragmentCheckAllowed ? dropWaterProgram : waterProgram).use();
            // The background texture is picked by themeIndex modulo 8.
            water.rebuild(bgTextures[track.themeIndex % bgTextures.length]);
        }

        // The spot light program stays current for the layers, the player and the butterflies.
        spotLightProgram.use();
        for (SceneLayer s: layers) {
            // Each layer's update and draw share one try, so a failing layer is skipped for this
            // frame without stopping the rest.
            try
            {
                s.update();
                s.draw();
            }
            catch (Exception e)
            {
                MyApplication.getInstance().getLogger().logException(e);
            }
        }
        try
        {
            if (playerSprite != null)
            {
                playerSprite.drawPlayer();
            }
        }
        catch (Exception e)
        {
            MyApplication.getInstance().getLogger().logException(e);
        }
        try
        {
            if (butterflies != null)
            {
                butterflies.updateButterflies();
            }
        }
        catch (Exception e)
        {
            MyApplication.getInstance().getLogger().logException(e);
        }

        // Saved only after loading, so the next frame compares against the window that was
        // actually loaded.
        windowStart = fadeTop;
        windowEnd = fadeBottom;

        if (effects != null)
        {
            synchronized (effects.particles)
            {
                // Particles are updated from last to first under the particles lock, each in its
                // own try.
                for (int i = effects.particles.size() - 1; i >= 0; --i) {
                    try
                    {
                        effects.particles.get(i).update();
                    }
                    catch (Exception e)
                    {
                        MyApplication.getInstance().getLogger().logException(e);
                    }
                }
            }
        }
    } // renderFrame
}
