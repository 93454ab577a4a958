package veltanor.alexey.pribcess_multi_race.graphics;

public class  Mesh extends Figure{
    public Mesh(LoadRequest loadRequest, TextureCache.CacheEntry texture, float[] color) {
        // The 0 passed to the Figure constructor is the only difference from a plain Figure; the
        // texture and colour are passed through unchanged.
        super(loadRequest, 0, texture, color);
    }
}
