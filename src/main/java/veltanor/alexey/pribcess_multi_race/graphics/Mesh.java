package veltanor.alexey.pribcess_multi_race.graphics;

public class  Mesh extends Figure{
    public Mesh(LoadRequest loadRequest, TextureCache.CacheEntry texture, float[] modelMatrix) {
        // A mesh always shows frame 0; the texture and model matrix are passed through unchanged.
        super(loadRequest, 0, texture, modelMatrix);
    }
}
