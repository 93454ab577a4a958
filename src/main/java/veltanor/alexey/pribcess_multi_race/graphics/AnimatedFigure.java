package veltanor.alexey.pribcess_multi_race.graphics;

public class AnimatedFigure extends Figure {
	/**
	 * The spot lights that SpotLightProgram sends, stored as given; this class does not read them.
	 */
	public float[][] spotLights;

	public AnimatedFigure(
			LoadRequest mesh, int frame, TextureCache.CacheEntry textureSheet,
			float x, float y, float z,
			float scaleX, float scaleY, float scaleZ, float rotX, float rotY, float rotZ,
			float[][] spotLights) {
		super(mesh, frame, textureSheet, x, y, z, scaleX, scaleY, scaleZ, rotX, rotY, rotZ);
		this.spotLights = spotLights;
	}
	public AnimatedFigure(LoadRequest mesh, int frame, TextureCache.CacheEntry textureSheet, float[] modelMatrix,float[][] spotLights) {
		super(mesh, frame, textureSheet, modelMatrix);
		this.spotLights = spotLights;
	}

}
