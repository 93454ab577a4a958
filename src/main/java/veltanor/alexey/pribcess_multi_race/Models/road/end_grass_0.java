/*
 * Defines a small mesh of eight triples, five type 1 triples and eight pairs, joined into four
 * triangles and handed with containersScale 700 and textureScale 125.894 to
 * MeshModel.createArrays. Triples 1, 3, 5 and 6 are the same four corners that end_road_0's quad
 * uses, and that model also uses containersScale 700.
 */
package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.mesh.MeshModel;

public class end_grass_0 extends MeshModel{
    public end_grass_0(){
        super();
    }
    @Override
    public void createArrays(){
        containers.add(new Part0());
        containers.add(new Part1());
        containers.add(new Part2());

        trianglesContainers.add(new Triangles0());

        containersScale = 700;
        textureScale = 125.89400f;

        super.createArrays();
    }

    class Part0 extends DataPart{
        public Part0(){
            super();
            type = 0;
            // Each triple sits at z 0 or z -13779; only triples 1 and 3 have z 0.
            val = new short[]{-13779, -9645, -13779, -9645, -9645, 0, -13779, 28937, -13779, 9706, -9645, 0, 13779, 28937, -13779, 9706, 28937, -13779, -9645, 28937, -13779, 13779, -9645, -13779};
        }
    }
    class Part1 extends DataPart{
        public Part1(){
            super();
            type = 1;
            val = new short[]{-4, 0, 1, -1, 1, 4, 4, 0, 1, 1, 1, 4, 0, 1, 4};
        }
    }
    class Part2 extends DataPart{
        public Part2(){
            super();
            type = 2;
            val = new short[]{-8, 126, 69, 126, -8, -126, 435, 126, 511, -126, 435, -126, 69, -126, 511, 126};
        }
    }
    class Triangles0 extends TriangleBuffer{
        public Triangles0(){
            super();
            // Holds four groups of nine. Unlike the road meshes, the middle three values vary: the
            // second triangle, 3, 4, 5, uses type 1 entries 2, 3, 4.
            val = new short[]{0, 1, 2, 0, 0, 1, 0, 1, 2, 3, 4, 5, 2, 3, 4, 3, 4, 5, 1, 6, 2, 0, 4, 1, 1, 6, 2, 3, 7, 4, 2, 2, 3, 3, 7, 4};
        }
    }
}
