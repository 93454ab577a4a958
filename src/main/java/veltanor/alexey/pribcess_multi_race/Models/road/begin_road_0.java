/*
 * Builds a flat mesh by filling MeshModel's inherited lists with three typed data parts and one
 * triangle list, setting both scales, and only then calling MeshModel.createArrays. The type 0
 * part holds one triple per vertex, the type 2 part one pair per vertex, and the triangle list
 * refers to both by index. Its scales and its type 1 part are the same as those of good_road_0.
 */
package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.mesh.MeshModel;

public class begin_road_0 extends MeshModel{
    public begin_road_0(){
        super();
    }
    /**
     * Adds the parts in type order 0, 1, 2 and calls super.createArrays() last, once both lists
     * and both scales are set.
     */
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
            // Holds 22 triples, and every third value is 0. The triangle list uses indices 0 to 21
            // into them.
            val = new short[]{27733, -19685, 0, 11985, -28592, 0, 19859, -29468, 0, 27733, -27559, 0, 28712, 19635, 0, 27733, 27559, 0, -27559, 27559, 0, -25479, 19685, 0, 29901, 11761, 0, -24210, 11811, 0, 28712, 3887, 0, -25479, 3937, 0, 26390, -3937, 0, -29063, -3937, 0, -28224, -19685, 0, -27559, -27559, 0, -19510, -29551, 0, -11636, -27901, 0, -29901, -11811, 0, 25470, -11811, 0, 4111, -27661, 0, -3762, -28953, 0};
        }
    }
    class Part1 extends DataPart{
        public Part1(){
            super();
            type = 1;
            // There is a single triple, so the middle three values of every triangle group are 0.
            val = new short[]{0, 0, 5};
        }
    }
    class Part2 extends DataPart{
        public Part2(){
            super();
            type = 2;
            // Holds 22 pairs, one for each type 0 triple, in the same order.
            val = new short[]{492, -173, 354, -251, 423, -259, 492, -242, 501, 172, 492, 242, 6, 242, 25, 173, 511, 103, 36, 103, 501, 34, 25, 34, 481, -34, -6, -34, 1, -173, 6, -242, 77, -259, 146, -245, -13, -103, 473, -103, 285, -243, 216, -254};
        }
    }
    class Triangles0 extends TriangleBuffer{
        public Triangles0(){
            super();
            // Holds twenty groups of nine. The first three values name type 0 triples, the middle
            // three the type 1 triple and the last three type 2 pairs, which here repeat the first
            // three, as in 3, 0, 2, 0, 0, 0, 3, 0, 2.
            val = new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2, 3, 0, 2, 0, 0, 0, 3, 0, 2, 4, 5, 6, 0, 0, 0, 4, 5, 6, 4, 6, 7, 0, 0, 0, 4, 6, 7, 8, 4, 7, 0, 0, 0, 8, 4, 7, 8, 7, 9, 0, 0, 0, 8, 7, 9, 10, 8, 9, 0, 0, 0, 10, 8, 9, 10, 9, 11, 0, 0, 0, 10, 9, 11, 12, 10, 11, 0, 0, 0, 12, 10, 11, 12, 11, 13, 0, 0, 0, 12, 11, 13, 14, 15, 16, 0, 0, 0, 14, 15, 16, 14, 16, 17, 0, 0, 0, 14, 16, 17, 18, 14, 17, 0, 0, 0, 18, 14, 17, 0, 19, 1, 0, 0, 0, 0, 19, 1, 19, 20, 1, 0, 0, 0, 19, 20, 1, 19, 13, 20, 0, 0, 0, 19, 13, 20, 18, 17, 21, 0, 0, 0, 18, 17, 21, 13, 18, 21, 0, 0, 0, 13, 18, 21, 21, 20, 13, 0, 0, 0, 21, 20, 13, 19, 12, 13, 0, 0, 0, 19, 12, 13};
        }
    }
}
