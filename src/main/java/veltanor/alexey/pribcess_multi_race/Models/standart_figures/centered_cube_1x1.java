/*
 * Builds a cube mesh from constants instead of a database: eight corner points at ±30000 on every
 * axis, so the origin is its centre. LoadRequest.load creates it by reflection from its category
 * and class name, and ModelLoader.prepareMeshWithScale then calls createArrays.
 */
package veltanor.alexey.pribcess_multi_race.Models.standart_figures;

import veltanor.alexey.mesh.MeshModel;

public class centered_cube_1x1 extends MeshModel {

 /**
  * The parts and both scales are in place before MeshModel.createArrays runs; a containersScale of
  * 60000 is twice the 30000 coordinate magnitude.
  */
 @Override public void createArrays() {
containers.add(new Part0());
containers.add(new Part1());
containers.add(new Part2());
trianglesContainers.add(new Triangles0());
 containersScale=60000f;
 textureScale=512f;
  super.createArrays();  
 }
class Triangles0 extends MeshModel.TriangleBuffer {public Triangles0() { super();
val=new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2, 3, 0, 4, 5, 6, 1, 1, 1, 3, 0, 1, 6, 7, 4, 1, 1, 1, 1, 2, 3, 0, 3, 5, 2, 2, 2, 3, 0, 1, 5, 4, 0, 2, 2, 2, 1, 2, 3, 3, 2, 6, 3, 3, 3, 3, 0, 1, 6, 5, 3, 3, 3, 3, 1, 2, 3, 2, 1, 7, 4, 4, 4, 3, 0, 1, 7, 6, 2, 4, 4, 4, 1, 2, 3, 1, 0, 4, 5, 5, 5, 3, 0, 1, 4, 7, 1, 5, 5, 5, 1, 2, 3};}};
class Part0 extends MeshModel.DataPart{public Part0(){super();type=0;val=new short[]{-30000, -30000, -30000, -30000, 30000,-30000, 30000, 30000,-30000, 30000,-30000, -30000, -30000, -30000,+30000, 30000, -30000,+30000, 30000, 30000,+30000, -30000, 30000,+30000};}}class Part1 extends MeshModel.DataPart{public Part1(){super();type=1;val=new short[]{0, 0, -5, 0, 0, 5, 0, -5, 0, 5, 0, 0, 0, 5, 0, -5, 0, 0};}}class Part2 extends MeshModel.DataPart{public Part2(){super();type=2;val=new short[]{512, 512, 512, 0, 0, 0, 0, 512};}}
 }
