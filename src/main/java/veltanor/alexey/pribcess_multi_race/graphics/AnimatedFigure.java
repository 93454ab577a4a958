package veltanor.alexey.pribcess_multi_race.graphics;

public class AnimatedFigure extends Figure {
	/**
	 * Frames are stored as given; this class does not read them.
	 */
	public float[][] frames;

	public AnimatedFigure(
			LoadRequest mesh, int frame, TextureCache.CacheEntry textureSheet,
			float x, float y, float z,
			float scaleX, float scaleY, float scaleZ, float rotX, float rotY, float rotZ,
			float[][] frames) {
		super(mesh, frame, textureSheet, x, y, z, scaleX, scaleY, scaleZ, rotX, rotY, rotZ);
		this.frames = frames;
	}
	public AnimatedFigure(LoadRequest mesh, int frame, TextureCache.CacheEntry textureSheet, float[] modelMatrix,float[][] frames) {
		super(mesh, frame, textureSheet, modelMatrix);
		this.frames = frames;
	}

}
