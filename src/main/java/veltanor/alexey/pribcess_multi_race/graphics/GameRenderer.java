/*
 * Drives the OpenGL ES 2.0 render loop of the game. onSurfaceCreated sets the clear colour, depth
 * testing and alpha blending and builds two shader programs. onSurfaceChanged derives the
 * viewport, aspect factors, font size, projection and a fixed starting camera. onDrawFrame clears
 * the screen, adapts a quality level from measured FPS, feeds the model-loading queue, renders the
 * scene and then draws the HUD with depth testing off. The camera vectors feed updateCamera, which
 * writes the shared static view and view-projection matrices, while screenRay and intersectPlane
 * map screen points onto a horizontal plane.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import static android.opengl.GLES20.*;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import veltanor.alexey.pribcess_multi_race.GameTouchControl;
import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.math.Vector3;
import veltanor.alexey.pribcess_multi_race.menu.TouchDispatcher;
import veltanor.alexey.pribcess_multi_race.util.BitmapLoader;

public class GameRenderer implements GLSurfaceView.Renderer{
    /**
     * Incremented once per onDrawFrame; FpsCounter uses it to time its logging and its
     * fragment-shader check window.
     */
    public static  int frameCount;
	public static FpsCounter fpsCounter;
	public static final Vector3
	axisX = new Vector3(1.0f, 0.0f, 0.0f),
	axisY = new Vector3(0.0f, 1.0f, 0.0f),
	axisZ = new Vector3(0.0f, 0.0f, 1.0f);
	/**
	 * Written in onSurfaceChanged; volatile so that reads on any thread see the latest size.
	 */
	public volatile int viewWidth, viewHeight;
	/**
	 * Width and height are each divided by the mean of the two sides, so they sum to 2; for
	 * example, 1280x720 gives a mean of 1000, aspectX 1.28 and aspectY 0.72.
	 */
	public float aspectX,  aspectY;
	public float aspectRatio, inverseAspectRatio;
	public TrackScene scene;
	public final TextureCache shapeLibrary = new TextureCache();
	public final ModelLoader meshLibrary = new ModelLoader();
	
	
	ShaderPrograms.TexturedProgram texturedProgram;
	ShaderPrograms.TexturedOnceProgram texturedOnceProgram;
	
	/**
	 * defaultScale * 2 * unitScale is the near-plane distance, 1, which screenRay also uses so
	 * that its offsets line up with the frustum edges.
	 */
	private final float defaultScale = 0.5f
			,unitScale=1f;
	public final float farPlane = 300f;

	private final boolean paused=false;
	private final boolean muted=false;

	/**
	 * onSurfaceChanged resets these to position (0,0,5), looking along +Y with +Z up.
	 */
	public Vector3 cameraPosition = new Vector3(0f, -1f, 3f)
	,cameraUp = new Vector3(0f, 0f, 1f),cameraForward = new Vector3(0f, 1f, 0f);
	private Vector3 cameraRight = new Vector3(1f, 0f, 0f);
	public final LoadRequest planeFigure = new LoadRequest(meshLibrary,
			1.0f, "standart_figures", "plane_1x1",-1);

	private static EmbossMaskFilter embossFilter = new EmbossMaskFilter(
			new float[] { 0.5f, 0.8f, 1 }, 0.8f, 3f, 1f
	);
	private static BlurMaskFilter blurFilter = new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL);
	public final TextureCache.CacheEntry 
	button0Background = shapeLibrary.new ResourceTexture(R.drawable.button_0_fon),
	button0Decor = shapeLibrary.new ResourceTexture(R.drawable.button_0_decor),
	button1Background = shapeLibrary.new ResourceTexture(R.drawable.button_1_fon),
	button1Decor = shapeLibrary.new ResourceTexture(R.drawable.button_1_decor);

	public TouchDispatcher hud = new TouchDispatcher(this);
	GameTouchControl touchControl;

	/**
	 * Отношение ширины текста к его высоте при размере шрифта, подобранном под высоту height.
	 */
	public static float textAspectRatio(String text, int height) {
		// The result comes entirely from the bounds filled by fitTextSize: the widest line divided
		// by the summed line heights, so a widest line of 200 px over a total of 50 px gives 4.0.
		// If the lines have no height, the float division gives NaN or infinity.
		Paint paint = new Paint();
		String[] lines = text.split("\n");
		Rect[] bounds = new Rect[lines.length];
		paint.setTextSize(fitTextSize(lines, height, bounds));
		paint.setAntiAlias(false);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.SANS_SERIF);
		int totalHeight = 0;
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			totalHeight += bounds[i].height();
			maxWidth = Math.max(maxWidth, bounds[i].width());
		}
		return maxWidth * 1.0f / totalHeight;
	}

	/**
	 * Подбирает размер шрифта, при котором суммарная высота строк достигает height.
	 * Границы строк записываются в bounds.
	 */
	public static int fitTextSize(String[] lines, float height, Rect[] bounds) {
		// Starts at size 2 and steps up by one, remeasuring every line into a fresh Rect, until
		// the summed heights reach height. Each pass measures at size + 1, and the loop ends with
		// size + 1 being returned, so bounds match the returned size. Past 1000 it returns 1 with
		// bounds from the last try. A height of 0 or less skips the loop, returns 2 and leaves
		// bounds unfilled.
		Paint paint = new Paint();
		paint.setTypeface(Typeface.SANS_SERIF);
		int totalHeight = 0;
		int size = 1;
		while (totalHeight < height) {
			if (++size > 1000) {
				return 1;
			}
			paint.setTextSize(size + 1);
			totalHeight = 0;
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				Rect rect = new Rect();
				paint.getTextBounds(line, 0, line.length(), rect);
				bounds[i] = rect;
				totalHeight += rect.height();
			}
		}
		// Returns the size that bounds holds the measurements at, size + 1.
		size++;
		return size;
	}

	/**
	 * Рисует многострочный текст с размытой тенью в новый битмап шириной widthFactor * height.
	 */
	public static Bitmap createTextBitmap(String text, int height, int color, Integer textHeight, int widthFactor,
			Bitmap.Config config) {
		// With textHeight null the size is fitted to height. Otherwise textHeight is split evenly
		// between lines, for example 60 over 3 lines gives size 20, and the bounds are measured at
		// that size. Returns null when BitmapLoader gives no bitmap.
		Paint paint = new Paint();
		String[] lines = text.split("\n");
		Rect[] bounds = new Rect[lines.length];
		int textSize;
		if (textHeight == null) {
			textSize = fitTextSize(lines, height, bounds);
		} else {
			textSize = textHeight.intValue() / lines.length;
			paint.setTextSize(textSize);
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				Rect rect = new Rect();
				paint.getTextBounds(line, 0, line.length(), rect);
				bounds[i] = rect;
			}
		}
		paint.setTextSize(textSize);
		paint.setAntiAlias(false);
		paint.setARGB(255, 255, 255, 255);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setColor(color);
		int totalHeight = 0;
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			totalHeight += bounds[i].height();
			maxWidth = Math.max(maxWidth, bounds[i].width());
		}
		int width = widthFactor * height;
		Bitmap bitmap = BitmapLoader.createBitmap(width, height, config);
		if (bitmap == null) {
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		// Starts the stacked lines so that the whole block sits centred vertically in the bitmap.
		int top = height / 2 - totalHeight / 2;
		for (int i = 0; i < lines.length; i++) {
			// серая размытая тень
			paint.setColor(0xFF888888);
			paint.setMaskFilter(blurFilter);
			String line = lines[i];
			float centerX = width / 2;
			// Each line is drawn twice at the same spot: first grey through the blur filter as a
			// shadow, then in color with no filter on top. The baseline is top - bounds.top
			// because bounds.top is negative above the baseline, so the glyphs' upper edge lands
			// at top.
			canvas.drawText(line, centerX, top - bounds[i].top, paint);
			paint.setColor(color);
			paint.setMaskFilter(null);
			canvas.drawText(lines[i], centerX, top - bounds[i].top, paint);
			top += bounds[i].height();
		}
		return bitmap;
	}

	/**
	 * Estimates FPS and moves quality within 0..1 by qualityStep per call: down below 28 fps and
	 * up above 31 fps. A check window opens once when quality climbs past 0.1. After more than
	 * checkInterval frames, the next frame outside 28..31 fps sets fragmentShaderBlocked, and a
	 * low reading also clears fragmentCheckAllowed.
	 */
	public class FpsCounter {
		boolean fragmentCheckAllowed = true;
		private final int sampleCount = 5;

		private final LinkedList<Long> frameTimes = new LinkedList<>();
		private final float qualityStep = 0.003f;
		public float quality = 0.1f;
		private int checkInterval=600, checkStartFrame;
		private final int lowFpsThreshold = 28, highFpsThreshold = 31;
		private int fps = -1;
		boolean fragmentShaderBlocked;

		/**
		 * Adds the current time. On the sixth sample it drops the oldest, averages the gap over
		 * the remaining five stamps (four intervals) and clears the list, so a value comes out
		 * every six calls and -1 otherwise. For example, stamps 16 ms apart give 64 / 4 = 16 ms
		 * and 1000 / 16 = 62 fps. A zero gap is raised to 1 ms before the division.
		 */
		private int computeFps() {
			synchronized (frameTimes) {
				frameTimes.add(System.currentTimeMillis());
				if (frameTimes.size() > sampleCount) {
					frameTimes.removeFirst();
					int interval = (int) Math.abs(
							(frameTimes.getFirst() - frameTimes.getLast()) / (frameTimes.size() - 1));
					if(interval<=0) interval = 1;
					frameTimes.clear();
					return 1000 / interval;
				}
				return -1;
			}
		}
		public void reset(){
			synchronized (frameTimes) {
				frameTimes.clear();
			}
		}

		/**
		 * Keeps the last real reading in fps, so a -1 from computeFps leaves it unchanged, and
		 * does nothing until a first reading exists. Every 21000 frames it logs the version name
		 * and fps, with "-1" as the version if the package lookup fails.
		 */
		void updateQuality() {
			int fpsNew = computeFps();
			if (fpsNew > 0) fps = fpsNew;
			if (fps < 0) return;
			if (frameCount%21000 == 0) {
				String version = "-1";
				try {
					version = MyApplication.getContext().getPackageManager().getPackageInfo(MyApplication.getContext().getPackageName(), 0).versionName;
				} 
				catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				MyApplication.getInstance().getLogger().logEvent("version:"+version+"  FPS", fps + "fps");
			}

			if (fps < lowFpsThreshold ) {
				if (fragmentShaderBlocked)
					quality = Math.max(0f, quality - qualityStep );
				else {
					quality = Math.max(0f, quality - qualityStep );
					if (checkStartFrame > 0 && (frameCount - checkStartFrame) > checkInterval) {

						fragmentCheckAllowed = false;
						fragmentShaderBlocked = true;

						Log.d("RSC", "cant use if in fragmentShader!!!");
					}
				}
			} else if (fps > highFpsThreshold) {
				if (fragmentShaderBlocked)
					quality = Math.min(1f, quality + qualityStep );
				else {
					float newQuality = Math.min(1f, quality + qualityStep );
					// Opens the window only on the step that carries quality from below 0.1 to
					// above it. Quality starts at exactly 0.1, so it must first fall below 0.1
					// before this can happen.
					if (checkStartFrame == 0 && newQuality > 0.1f && quality < 0.1f) {
						checkStartFrame = frameCount;
						Log.d("RSC", "start check if in fragmentShader ...");
					}
					quality = newQuality;
					if (checkStartFrame > 0 && (frameCount - checkStartFrame) > checkInterval) {
						fragmentShaderBlocked = true;
						Log.d("RSC", "can use if in fragmentShader :)");
					}
				}
			}
			// Runs after the step above, so below 10 fps quality drops by qualityStep plus 0.1 in
			// one call, for example from 0.5 to 0.397.
			if (fps < 10) quality = Math.max(0, this.quality - 0.1f);
		}

		public int getFps() {
			return fps;
		}
	}

	/**
	 * Maps x and y, where ±0.5 reaches the frustum edges, to a unit direction: forward at distance
	 * 1 plus the right and up vectors scaled by x * aspectX and y * aspectY. These match the
	 * frustum half-extents at the near plane, so x = 0.5 lands on its right edge. Right is rebuilt
	 * from the cross product of forward and up, so it follows the current camera.
	 */
	public Vector3 screenRay(float x, float y) {
		Vector3 result = new Vector3(cameraForward);
		result.scale(unitScale);
		Vector3 up = new Vector3(cameraUp);
		up.scale(y*2 * defaultScale * aspectY);
		Vector3 right = result.cross(cameraUp);
		right.normalize();
		right.scale(x*2 * defaultScale * aspectX);
		result.add(right);
		result.add(up);
		result.normalize();
		return result;
	}

	/**
	 * Scales a copy of the ray so that its Z component spans from the camera's Z to targetZ, then
	 * adds it to the camera position. For example, camera z 5, ray z -0.5 and targetZ 0 give a
	 * scale of 10. A ray with zero Z gives an infinite or NaN scale.
	 */
	public Vector3 intersectPlane(Vector3 screenRay, float targetZ) {
		screenRay = new Vector3(screenRay);
		screenRay.scale ( ((cameraPosition.getZ()) - targetZ)/ -screenRay.getZ());
		return new Vector3(cameraPosition.getX() + screenRay.getX(), cameraPosition.getY() + screenRay.getY(), targetZ);
	}
	/**
	 * Needs projectionMatrix from onSurfaceChanged and must run again after any change to the
	 * camera vectors, because draws read the shared static viewProjectionMatrix.
	 */
	void updateCamera(){
		
		final float[] centerOfView = new float[] {
				  cameraPosition.getX() + cameraForward.getX(),
				  cameraPosition.getY() + cameraForward.getY(),
				  cameraPosition.getZ() + cameraForward.getZ() 
		};
		Matrix.setLookAtM(ShaderPrograms.ShaderProgram.viewMatrix, 0,
				cameraPosition.getX(), cameraPosition.getY(), cameraPosition.getZ(),
				centerOfView[0], centerOfView[1], centerOfView[2],
				cameraUp .getX(), cameraUp .getY(), cameraUp .getZ());			
		Matrix.multiplyMM(ShaderPrograms.ShaderProgram.viewProjectionMatrix, 0, ShaderPrograms.ShaderProgram.projectionMatrix, 0, ShaderPrograms.ShaderProgram.viewMatrix, 0 );
	}
	
	

	
	@Override	public void onDrawFrame(GL10 gl) {
		// The outer catch logs any error instead of letting it leave onDrawFrame.
		try{
		frameCount++;
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

		// Built lazily on the GL thread, after onSurfaceCreated has made the programs.
		if (scene == null) {
			scene= new TrackScene(this);
		}
		// Quality adapts only while no models are loading, so frames spent loading do not feed the
		// FPS samples. Errors here are swallowed.
		try{if(meshLibrary.isIdle()){ fpsCounter.updateQuality();
		if(frameCount%100 == 0)Log.i("FPS", fpsCounter.getFps() + "  fps. avg.   quality=" + fpsCounter.quality);
		}}catch(Throwable t){}

		// While work is pending, processQueue is called once per frame, so loading is interleaved
		// with drawing.
		if(!meshLibrary.isIdle()){
			meshLibrary.processQueue();
		}

		try{scene.renderFrame();
		}catch(Throwable t){
			MyApplication.getInstance().getLogger().logExceptionInThread(t, "gameRenderer.draw()");}

		ShaderPrograms.setIdentity(ShaderPrograms.scratchMatrix);
		// With depth testing off, the HUD is drawn over the scene in call order; it is switched
		// back on below for the next frame.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		texturedOnceProgram.use();

		hud.updateScreen();
	   
	      // Texture attributes are disabled only after the program has drawn once.
	      if(texturedOnceProgram.firstDrawDone)texturedOnceProgram.disableTextureAttribs();
	      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}catch(Throwable t){ MyApplication.getInstance().getLogger().logException(t);}
	}

	public  int fontSize = 32;
	@Override	public void onSurfaceChanged(GL10 gl, final int width, final int height) {
		Log.d("GLES", "onSurfaceChanged width" + width + "   height" + height);
		MeshView view = MyApplication.getInstance().getMeshView() ;
		viewWidth = width;
		view .width = width;
		viewHeight = height;
		view.height = height;
		// Sets a default only when no control mode has been chosen yet.
		if(MainActivity.controlMode == null)
			MainActivity.controlMode = MainActivity.ControlMode.buttonsAndSwipes;
		// Размер шрифта - наибольшая степень двойки (от 8 до 128), не превышающая 1/12 меньшей стороны
		{
			// For example, at 1280x720: 720 / 12 = 60, which passes 8, 16 and 32 and stops at 64,
			// giving 32.
			int n  = Math.min(width, height) / 12;
			int pow = 1;
			for (int i = 3; i < 8; i++) {
				if(n < (int)Math.round(Math.pow(2,i))) break;
				pow = (int)Math.round( Math.pow(2,i) );
			}
			fontSize = pow;
		}
		Log.d("TMP", "fontSize = "+fontSize);
		glViewport(0, 0, width, height); 		
		final float ratio = ( width + height) / 2;
		aspectX = width
				/
				ratio
		;
		aspectY = height
				/
				ratio
		;
		aspectRatio = (float) width / height;
		inverseAspectRatio = (float) height / width;
		float left = -0.5f * aspectX;
		float right = 0.5f * aspectX;
		float top = 0.5f * aspectY;
		float bottom = -0.5f * aspectY;
		// The near plane is at 1 and the far plane at 300; at distance 1 the half-extents 0.5 *
		// aspectX and 0.5 * aspectY match the offsets used by screenRay.
		float near = unitScale * defaultScale * 2f;
		float far = unitScale * farPlane ;
		
		Matrix.frustumM(ShaderPrograms.ShaderProgram.projectionMatrix, 0, left, right, bottom,
				top, near, far);

		// Every surface change puts the camera back to the start pose and rebuilds the
		// view-projection, overwriting any camera the scene had set.
		cameraPosition.set(0,0,5);
		cameraForward = new Vector3(axisY);
		cameraUp = new Vector3(axisZ);
		updateCamera();

		hud.draw();

		// Created only once, with the first surface size; later size changes do not reach it.
		if(touchControl==null) {
			touchControl = new GameTouchControl( width, height);
			MyApplication.getInstance().getMeshView().setOnTouchListener( touchControl);
		}
		// Moves on to the start screen only while hud is still on its initial screen.
		if(hud.currentScreen == hud.initialScreen) {
			hud.setNextScreen(hud.startScreen);
		}
	}


@Override
public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {		Log.d("GLES", "onSurfaceCreated.");
	
	// A new GL context gets a new counter, so quality restarts at 0.1 and old samples are
	// discarded.
	fpsCounter = new FpsCounter();

	glClearColor(0f, 97/256f, 150/256f, 0f);
	GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	
	glEnable(GL_BLEND);
	// Blends as src * alpha + dst * (1 - alpha).
	glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
	
	// Built here because a GL context must be current; onDrawFrame uses texturedOnceProgram on
	// every frame.
	texturedProgram = new ShaderPrograms.TexturedProgram();
	texturedOnceProgram = new ShaderPrograms.TexturedOnceProgram();
}




}
