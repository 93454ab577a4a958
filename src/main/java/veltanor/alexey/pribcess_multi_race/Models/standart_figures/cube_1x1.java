/*
 * Builds a cube mesh from constants: corner points span ±15000 in x and y and 0 to 30000 in z, so
 * its base lies on z = 0 rather than around the origin as in centered_cube_1x1.
 * ModelLoader.prepareMeshWithScale calls createArrays.
 */
package veltanor.alexey.pribcess_multi_race.Models.standart_figures;

import veltanor.alexey.mesh.MeshModel;

public class cube_1x1 extends MeshModel {

 /**
  * containersScale equals the 30000 height of the shape; the parts are registered before
  * MeshModel.createArrays runs.
  */
 @Override public void createArrays() {
containers.add(new Part0());
containers.add(new Part1());
containers.add(new Part2());
trianglesContainers.add(new Triangles0());
 containersScale=30000f;
 textureScale=512f;
  super.createArrays();  
 }
class Triangles0 extends MeshModel.TriangleBuffer {public Triangles0() { super();
val=new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2, 3, 0, 4, 5, 6, 1, 1, 1, 3, 0, 1, 6, 7, 4, 1, 1, 1, 1, 2, 3, 0, 3, 5, 2, 2, 2, 3, 0, 1, 5, 4, 0, 2, 2, 2, 1, 2, 3, 3, 2, 6, 3, 3, 3, 3, 0, 1, 6, 5, 3, 3, 3, 3, 1, 2, 3, 2, 1, 7, 4, 4, 4, 3, 0, 1, 7, 6, 2, 4, 4, 4, 1, 2, 3, 1, 0, 4, 5, 5, 5, 3, 0, 1, 4, 7, 1, 5, 5, 5, 1, 2, 3};}};
class Part0 extends MeshModel.DataPart{public Part0(){super();type=0;val=new short[]{-15000, -15000, 0, -15000, 15000, 0, 15000, 15000, 0, 15000, -15000, 0, -15000, -15000, 30000, 15000, -15000, 30000, 15000, 15000, 30000, -15000, 15000, 30000};}}class Part1 extends MeshModel.DataPart{public Part1(){super();type=1;val=new short[]{0, 0, -5, 0, 0, 5, 0, -5, 0, 5, 0, 0, 0, 5, 0, -5, 0, 0};}}class Part2 extends MeshModel.DataPart{public Part2(){super();type=2;val=new short[]{512, 512, 512, 0, 0, 0, 0, 512};}}
 }
