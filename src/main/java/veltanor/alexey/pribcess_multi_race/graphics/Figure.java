package veltanor.alexey.pribcess_multi_race.graphics;

public abstract class Figure {

	public TextureCache.CacheEntry texture;

	/**
	 * Цвета вершин, скопированные из модели (если у модели они заданы).
	 */
	public float[] vertexColors;
	public int textureId;
	public LoadRequest mesh;
	
	/**
	 * Матрица модели (16 элементов).
	 */
	public float[] modelMatrix = new float[16];


	/**
	 * Конструктор фигуры; матрица модели строится из переданных параметров.
	 */
    public Figure( LoadRequest mesh, int color,
    		TextureCache.CacheEntry textureSheet,float x, float y, float z,
    		float rotX, float rotY, float rotZ, float lightness, float transparency, float dummy2){
        
        // The color argument is stored as textureId.
        this.mesh = mesh;
        textureId = color;
        texture = textureSheet;
        setTransform( x, y, z, rotX, rotY, rotZ, lightness, transparency, dummy2);
        // Vertex colors are copied so that changing them on one figure leaves the mesh and other
        // figures unchanged.
        if(mesh.color != null)
        	vertexColors = mesh.color.clone();
    }
    
	public void setTransform( float x, float y, float z,
			float rotX, float rotY, float rotZ, float lightness,
			float transparency, float dummy2){
        ShaderPrograms.composeModel(modelMatrix, x, y, z, lightness, transparency, dummy2, rotX, rotY, rotZ);
	}

	/**
	* Конструктор фигуры с готовой матрицей модели.
	*/
    public Figure(LoadRequest mesh, int color, TextureCache.CacheEntry textureSheet,  float[] modelMatrix) {
        this.mesh = mesh;
        this.textureId = color;
        this.texture = textureSheet;
        
        // The caller's array is kept, not copied, so later changes to it move this figure.
        this.modelMatrix = modelMatrix;
        if(mesh.color != null)
        	vertexColors = mesh.color.clone();
    } 

}
