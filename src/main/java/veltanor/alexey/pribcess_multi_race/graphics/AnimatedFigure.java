package veltanor.alexey.pribcess_multi_race.graphics;

public class AnimatedFigure extends Figure {
	/**
	 * Frames are stored as given; this class does not read them.
	 */
	public float[][] frames;

	public AnimatedFigure(
			LoadRequest mesh, int color, TextureCache.CacheEntry textureSheet,
			float x, float y, float z,
			float rotX, float rotY, float rotZ, float lightness, float transparency, float dummy2,
			float[][] frames) {
		super(mesh, color, textureSheet, x, y, z, rotX, rotY, rotZ, lightness, transparency, dummy2);
		this.frames = frames;
	}
	public AnimatedFigure(LoadRequest mesh, int color, TextureCache.CacheEntry textureSheet, float[] modelMatrix,float[][] frames) {
		super(mesh, color, textureSheet, modelMatrix);
		this.frames = frames;
	}

}
