/*
 * A GLSurfaceView that renders through a GameRenderer once initRenderer has been called.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

    public class MeshView extends GLSurfaceView {
        public GameRenderer renderer;
        int width,height;
        public MeshView(Context context) {
            super(context);
            Log.d("TMP", "GLESView.");

        }
        public void initRenderer(){
            // ES 2 must be chosen before setRenderer and the render mode set after it; in
            // RENDERMODE_WHEN_DIRTY a frame is drawn only on request.
            setEGLContextClientVersion(2);
            setPreserveEGLContextOnPause(true);
            renderer = new GameRenderer();
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

    }
