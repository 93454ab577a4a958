/*
 * Builds a flat strip of 16 triples, one type 1 triple and 16 pairs, joined into 14 triangles. It
 * is handed to MeshModel.createArrays with containersScale 2000 and textureScale 250.685, the same
 * scales and type 1 triple that begin_road_0 uses.
 */
package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.mesh.MeshModel;

public class good_road_0 extends MeshModel{
    public good_road_0(){
        super();
    }
    @Override
    public void createArrays(){
        containers.add(new Part0());
        containers.add(new Part1());
        containers.add(new Part2());

        trianglesContainers.add(new Triangles0());

        containersScale = 2000;
        textureScale = 250.68500f;

        super.createArrays();
    }

    class Part0 extends DataPart{
        public Part0(){
            super();
            type = 0;
            // Every z is 0, and rows step y down by 7874, from 27559 through 19685 to -27559. From
            // triple 3 onward, odd indices lie at negative x and even indices at positive x.
            val = new short[]{-27559, 27559, 0, 27733, 19685, 0, 27733, 27559, 0, -28224, 19685, 0, 25470, 11811, 0, -29901, 11811, 0, 26390, 3937, 0, -29063, 3937, 0, 28712, -3887, 0, -25479, -3937, 0, 29901, -11761, 0, -24210, -11811, 0, 28712, -19635, 0, -25479, -19685, 0, 27733, -27559, 0, -27559, -27559, 0};
        }
    }
    class Part1 extends DataPart{
        public Part1(){
            super();
            type = 1;
            val = new short[]{0, 0, 5};
        }
    }
    class Part2 extends DataPart{
        public Part2(){
            super();
            type = 2;
            val = new short[]{6, -242, 492, -173, 492, -242, 1, -173, 473, -103, -13, -103, 481, -34, -6, -34, 501, 34, 25, 34, 511, 103, 36, 103, 501, 172, 25, 173, 492, 242, 6, 242};
        }
    }
    class Triangles0 extends TriangleBuffer{
        public Triangles0(){
            super();
            // Zigzags down the strip, each triangle reusing two indices of the one before, as in
            // 0, 1, 2, then 0, 3, 1, then 3, 4, 1. The middle three values are always 0 and the
            // last three copy the first.
            val = new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2, 0, 3, 1, 0, 0, 0, 0, 3, 1, 3, 4, 1, 0, 0, 0, 3, 4, 1, 3, 5, 4, 0, 0, 0, 3, 5, 4, 5, 6, 4, 0, 0, 0, 5, 6, 4, 5, 7, 6, 0, 0, 0, 5, 7, 6, 7, 8, 6, 0, 0, 0, 7, 8, 6, 7, 9, 8, 0, 0, 0, 7, 9, 8, 9, 10, 8, 0, 0, 0, 9, 10, 8, 9, 11, 10, 0, 0, 0, 9, 11, 10, 11, 12, 10, 0, 0, 0, 11, 12, 10, 11, 13, 12, 0, 0, 0, 11, 13, 12, 13, 14, 12, 0, 0, 0, 13, 14, 12, 13, 15, 14, 0, 0, 0, 13, 15, 14};
        }
    }
}
