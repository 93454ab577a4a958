/*
 * Holds what one drawable object needs: a mesh request, an animation frame index, a texture entry,
 * a 16-element model matrix and an optional copy of the mesh's vertex colours. One constructor
 * fills the matrix from position, scale and rotation through setTransform; the other keeps the
 * caller's matrix array as it is.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

public abstract class Figure {

	public TextureCache.CacheEntry texture;

	/**
	 * Цвета вершин, скопированные из модели (если у модели они заданы).
	 */
	public float[] vertexColors;
	public int frame;
	public LoadRequest mesh;
	
	/**
	 * Матрица модели (16 элементов).
	 */
	public float[] modelMatrix = new float[16];


	/**
	 * Конструктор фигуры; матрица модели строится из переданных параметров.
	 */
    public Figure( LoadRequest mesh, int frame,
    		TextureCache.CacheEntry textureSheet,float x, float y, float z,
    		float scaleX, float scaleY, float scaleZ, float rotX, float rotY, float rotZ){
        
        this.mesh = mesh;
        this.frame = frame;
        texture = textureSheet;
        setTransform( x, y, z, scaleX, scaleY, scaleZ, rotX, rotY, rotZ);
        // The array is cloned, so edits to this figure's colours leave the mesh's array untouched.
        // A null mesh throws here.
        if(mesh.color != null)
        	vertexColors = mesh.color.clone();
    }
    
	public void setTransform( float x, float y, float z,
			float scaleX, float scaleY, float scaleZ, float rotX,
			float rotY, float rotZ){
        ShaderPrograms.composeModel(modelMatrix, x, y, z, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
	}

	/**
	* Конструктор фигуры с готовой матрицей модели.
	*/
    public Figure(LoadRequest mesh, int frame, TextureCache.CacheEntry textureSheet,  float[] modelMatrix) {
        this.mesh = mesh;
        this.frame = frame;
        this.texture = textureSheet;
        
        // The caller's array is kept by reference, so later writes to that array by the caller
        // also move this figure.
        this.modelMatrix = modelMatrix;
        if(mesh.color != null)
        	vertexColors = mesh.color.clone();
    } 

}
