/*
 * Defines a single sloping quad of four triples, one type 1 triple and four pairs, passed with
 * containersScale 700 and textureScale 122.004 to MeshModel.createArrays.
 */
package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.mesh.MeshModel;

public class end_road_0 extends MeshModel{
    public end_road_0(){
        super();
    }
    @Override
    public void createArrays(){
        containers.add(new Part0());
        containers.add(new Part1());
        containers.add(new Part2());

        trianglesContainers.add(new Triangles0());

        containersScale = 700;
        textureScale = 122.00400f;

        super.createArrays();
    }

    class Part0 extends DataPart{
        public Part0(){
            super();
            type = 0;
            // The corners run 0 to 3 around the quad. The two at y -9645 have z 0 and the two at y
            // 28937 have z -13779.
            val = new short[]{-9645, 28937, -13779, -9645, -9645, 0, 9706, -9645, 0, 9706, 28937, -13779};
        }
    }
    class Part1 extends DataPart{
        public Part1(){
            super();
            type = 1;
            val = new short[]{0, 1, 4};
        }
    }
    class Part2 extends DataPart{
        public Part2(){
            super();
            type = 2;
            val = new short[]{0, -389, 0, 126, 243, 126, 243, -389};
        }
    }
    class Triangles0 extends TriangleBuffer{
        public Triangles0(){
            super();
            // Holds two triangles, 0, 1, 2 and 2, 3, 0, which share the 0 to 2 diagonal. Each uses
            // type 1 entry 0 and the pairs with the same indices as its triples.
            val = new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2, 3, 0};
        }
    }
}
