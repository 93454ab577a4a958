/*
 * Manages short-lived particle clouds drawn with one AnimatedTextProgram and a shared spark
 * texture. Each Particle adds itself to the particles list when constructed and removes itself
 * when its data has the wrong size or, for a Spark, when its lifetime runs out inside update.
 * Vertex data holds one unit direction per vertex and is copied into a GL buffer on first draw.
 * RecycledSpark builds only three such buffers and reuses them.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import static android.opengl.GLES20.*;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import veltanor.alexey.pribcess_multi_race.GameScene;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;

public class SparkSystem {
	private GameRenderer renderer;//игровой рендерер
	private ShaderPrograms.AnimatedTextProgram sparkProgram;
	/**
	 * Buffer ids shared by all RecycledSpark instances, filled up to three.
	 */
	private ArrayList<Integer> recycledIds = new ArrayList<>(); 
	private ArrayList<Integer> spareIds = new ArrayList<>(); 
	TextureCache.CacheEntry sparkTexture;
	final ArrayList<Particle> particles = new ArrayList<>();
	SparkSystem(GameRenderer renderer) {
		this.renderer = renderer;
		sparkTexture  = renderer.shapeLibrary.new ResourceTexture(R.drawable.iskra, GLES20.GL_NEAREST, GLES20.GL_NEAREST );
		sparkProgram = new ShaderPrograms.AnimatedTextProgram();
	}

	abstract class Particle {
		Particle() {
			synchronized (particles) {
				particles.add(this);
			}
		} 
		Particle(int vertexCount) {
			this();
			setVertexCount(vertexCount);
		}
		abstract void update();
		Integer bufferId;
		float[] modelMatrix, offsets;
		float alpha;
		int vertexCount;
		int floatCount;
		int byteCount;
		FloatBuffer vertexBuffer;
		/**
		 * Data whose length is not floatCount unregisters the particle and gives null. Otherwise
		 * the data goes into a native-order direct buffer, as GL requires, rewound to the start.
		 * An exception is logged, and whatever vertexBuffer holds is returned.
		 */
		FloatBuffer createBuffer(float[] values) {
			if (values == null || values.length != floatCount) {
				synchronized (particles) {
					particles.remove(this);
				}
				return null;
			}

		try{
			vertexBuffer = ByteBuffer
					.allocateDirect(byteCount).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			vertexBuffer.put(values);

			vertexBuffer.position(0);

		}catch(Exception e){MyApplication.getInstance().getLogger().logExceptionInThread(e,"createBuffer(float[] buffer)");}		return vertexBuffer;	}
		/**
		 * Without a full vertexBuffer the particle unregisters. Otherwise the data is copied into
		 * a new static GL buffer, which is then unbound, and the client copy is dropped, so only
		 * bufferId remains and draw takes the buffer path.
		 */
		void uploadToGpu(){
			if (vertexBuffer == null
					|| vertexBuffer.capacity() != floatCount ) {
				synchronized (particles) {
					particles.remove(this);
				}
				return;
			}
			Log.e("Iskri", "loadFloatBufferToGL");
				int[] buffers = new int[1];
				GLES20.glGenBuffers(1, buffers, 0);
				bufferId = buffers[0];
				glBindBuffer(GL_ARRAY_BUFFER, bufferId);
				
				glBufferData(GL_ARRAY_BUFFER, byteCount, vertexBuffer,
						GL_STATIC_DRAW);
				GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);

				vertexBuffer.clear();
				vertexBuffer = null;
		}
		/**
		 * Three floats per vertex at four bytes each; for example, 30 vertices give 90 floats and
		 * 360 bytes. Must run before createBuffer, which checks against floatCount.
		 */
		void setVertexCount(int vertexCount) {
			this.vertexCount = vertexCount;
			floatCount = this.vertexCount * 3;
			byteCount = floatCount * 4;
		}

		void removeSelf(){
			synchronized(particles){
				particles.remove(this);
			}
		}
		
		void draw() {
			if(sparkProgram == null)sparkProgram = new ShaderPrograms.AnimatedTextProgram();
			sparkProgram.use();
			// Uploads lazily on first draw; without a buffer id it draws from the client-side
			// vertexBuffer instead.
			if(bufferId == null)uploadToGpu();
			if (bufferId != null)
				sparkProgram.drawVbo(
					 vertexCount, 
					 bufferId,
					sparkTexture,			
						offsets,
						modelMatrix,
						ShaderPrograms.ShaderProgram.viewProjectionMatrix, true, alpha);
					else {
						sparkProgram.drawBuffer(
							 vertexCount, 
							vertexBuffer,
						sparkTexture,			
							offsets,
							modelMatrix,
							ShaderPrograms.ShaderProgram.viewProjectionMatrix, true, alpha);
					}
		}
		
		
		FloatBuffer randomDirections() {
			float[] directions = new float[floatCount];

			Random random = new Random();
			// Each vertex gets a random direction normalised to length 1; an all-zero draw stays
			// zero.
			for (int i = 0; i < floatCount; i += 3) {
				directions[i + 0] =
						(random.nextFloat() - .5f);
				directions[i + 1] =
						(random.nextFloat() - 0.5f);
				directions[i + 2] =
						(random.nextFloat() - 0.5f);
				float length = (float) Math.hypot(Math.hypot(directions[i + 0], directions[i + 1]), directions[i + 2]);
				if (length != 0) {
					directions[i + 0] /= length;
					directions[i + 1] /= length;
					directions[i + 2] /= length;
				}
			}
			return createBuffer(directions);
		}
	}
	private class Spark extends Particle {
		private Spark(float x, float y, float z, float[] offsets, int vertexCount){
			super(vertexCount);
			this.posX = x; this.posY = y; this.posZ = z;
			modelMatrix = new float[16];
			this.offsets = offsets;
			
		}

		float posX, posY, posZ

		;
		float scale = 0.1f;
		float velocity = 0.05f;
		int lifetime = 100;
		float scaleGrowth = 0.02f
;		float velocityDecay = 0.002f
;
		/**
		 * alpha is lifetime * timeScale, so a 1280x720 view (sum 2000) gives 0.2: alpha starts at
		 * 20 and falls by 0.2 per update.
		 */
		float timeScale =
				(MyApplication.getInstance().getMeshView().renderer.viewHeight + 
				MyApplication.getInstance().getMeshView().renderer.viewWidth )/10000.0f;
		
		@Override
		void update() {

			// Each update the spark grows by 0.02 and its rising speed drops by 0.002, so from the
			// 26th update the speed is negative and it sinks. It is drawn before the lifetime
			// check, so the 100th update still draws before removal.
			scale += scaleGrowth;
			velocity -= velocityDecay;
			posZ += velocity;
			alpha = lifetime-- * timeScale;
			ShaderPrograms.setIdentity( modelMatrix);
			ShaderPrograms.translate( posX, posY, posZ, modelMatrix );
			ShaderPrograms.scale( scale, scale, scale, modelMatrix );
			
			draw();
			
			if (lifetime <= 0) {
				removeSelf();
				return;
			}
		}

		

		@Override
		void removeSelf(){
			synchronized(particles){
				particles.remove(this);
			}
		}
		
	}
	
	
	public class RecycledSpark extends Spark {
		public RecycledSpark(float x, float y, float z, float[] offsets) {
			super(x, y, z, offsets, 30);
			
			scale = 0.1f;
			velocity = 0.05f;
			lifetime = 100;
			scaleGrowth = 0.02f;
			velocityDecay = 0.002f;
			// Ten times the base factor: a 1280x720 view gives 2.0, so alpha starts at 200.
			timeScale = 
					(MyApplication.getInstance().getMeshView().renderer.viewHeight + 
					MyApplication.getInstance().getMeshView().renderer.viewWidth )/1000.0f;



		}
		public RecycledSpark(GameScene.SparkSpec sparkSpec) {
			this(sparkSpec.x, 
					sparkSpec.y, 
					sparkSpec.z, 
					sparkSpec.offsets);
		}
		
		// первые три буфера создаются, дальше используются повторно
		@Override
		void uploadToGpu(){

			// The first three RecycledSparks upload their own random directions. Later ones pick a
			// buffer by the whole part of |posY| modulo the count, for example posY -7.6 picks 7 %
			// 3 = 1. Reused buffers skip createBuffer, so their vertexBuffer stays null.
			if( recycledIds.size() < 3){
					randomDirections();
					super.uploadToGpu();
					if(bufferId != null) recycledIds.add(bufferId);
			}else {
				 bufferId = recycledIds.get( (int) Math.abs(posY) %  recycledIds.size());
			}
			
		}
	}
	
}
