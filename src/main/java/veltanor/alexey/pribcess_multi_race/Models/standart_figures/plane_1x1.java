/*
 * Builds a flat square mesh from constants: four corner points at ±30000 in x and y with z fixed
 * at 0, one 3-short type 1 part, and a triangle buffer of 18 shorts, two rows of the 9-short width
 * readMesh reads per triangle.
 */
package veltanor.alexey.pribcess_multi_race.Models.standart_figures;

import veltanor.alexey.mesh.MeshModel;

public class plane_1x1 extends MeshModel {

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
val=new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2, 3, 0};}};
class Part0 extends MeshModel.DataPart{public Part0(){super();type=0;val=new short[]{-30000, -30000, 0, 30000, -30000, 0, 30000, 30000, 0, -30000, 30000, 0};}}class Part1 extends MeshModel.DataPart{public Part1(){super();type=1;val=new short[]{0, 0, 5};}}class Part2 extends MeshModel.DataPart{public Part2(){super();type=2;val=new short[]{0, 512, 512, 512, 512, 0, 0, 0};}}
 }
