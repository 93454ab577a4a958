/*
 * Builds two strips of quads plus a closing pair of triangles, then passes them with
 * containersScale 1000 and textureScale 509.656 to MeshModel.createArrays. The type 0 part lists
 * 34 triples, two per row of each strip, the type 1 part seven triples and the type 2 part 32
 * pairs. The triangle list links them by index, taking the type 1 entry separately for each
 * corner.
 */
package veltanor.alexey.pribcess_multi_race.Models.road;

import veltanor.alexey.mesh.MeshModel;

public class good_grass_0 extends MeshModel{
    public good_grass_0(){
        super();
    }
    @Override
    public void createArrays(){
        containers.add(new Part0());
        containers.add(new Part1());
        containers.add(new Part2());

        trianglesContainers.add(new Triangles0());

        containersScale = 1000;
        textureScale = 509.65600f;

        super.createArrays();
    }

    class Part0 extends DataPart{
        public Part0(){
            super();
            type = 0;
            // Points come in twos, one at z 0 and one at z -19685. Rows step y by 3937, from
            // -13779 through -9842 and -5905 up to 13779, with the negative-x and positive-x
            // strips interleaved. Triples 32 and 33, at y -14470, are used only by the final two
            // triangles.
            val = new short[]{-19685, -13779, -19685, -13779, -13779, 0, -12739, -9842, 0, -19598, -9842, -19685, 13866, -13779, 0, 19685, -13779, -19685, 21214, -9817, -19685, 14356, -9817, 0, -12105, -5905, 0, -18963, -5905, -19685, 21808, -5880, -19685, 14950, -5880, 0, -12739, -1968, 0, -19598, -1968, -19685, 21214, -1943, -19685, 14356, -1943, 0, -14531, 1968, 0, -21390, 1968, -19685, 20053, 1968, -19685, 13195, 1968, 0, -14950, 5905, 0, -21808, 5905, -19685, 19593, 5905, -19685, 12735, 5905, 0, -14112, 9842, 0, -20970, 9842, -19685, 20725, 9842, -19685, 13866, 9842, 0, -13779, 13779, 0, -19685, 13779, -19685, 19685, 13779, -19685, 13866, 13779, 0, 13521, -14470, 0, 19340, -14470, -19685};
        }
    }
    class Part1 extends DataPart{
        public Part1(){
            super();
            type = 1;
            val = new short[]{-4, 0, 1, 4, 0, 0, 4, 0, 1, -4, -1, 1, 4, 1, 1, 4, 1, 0, 4, -1, 1};
        }
    }
    class Part2 extends DataPart{
        public Part2(){
            super();
            type = 2;
            // There are 32 pairs for 34 triples, so triples 32 and 33 have no pair at their own
            // index.
            val = new short[]{142, 509, -225, 509, -217, 436, 151, 436, 14, 509, 502, 509, 506, 436, 18, 436, -211, 363, 156, 363, 512, 363, 23, 363, -217, 291, 151, 291, 506, 290, 18, 290, -232, 218, 135, 218, 496, 218, 8, 218, -236, 145, 132, 145, 492, 145, 4, 145, -229, 72, 139, 72, 502, 72, 14, 72, -225, 0, 142, 0, 502, 0, 14, 0};
        }
    }
    class Triangles0 extends TriangleBuffer{
        public Triangles0(){
            super();
            // Each quad is two triangles, such as 0, 1, 2 and 2, 3, 0, and later quads reuse the
            // row before, as 3, 2, 8 and 8, 9, 3 do. The last two triangles, 5, 4, 32 and 32, 33,
            // 5, use type 1 entry 6 and pairs 4 and 5 in place of 32 and 33.
            val = new short[]{0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2, 3, 0, 4, 5, 6, 1, 1, 2, 4, 5, 6, 6, 7, 4, 2, 2, 1, 6, 7, 4, 3, 2, 8, 0, 0, 0, 3, 2, 8, 8, 9, 3, 0, 0, 0, 8, 9, 3, 7, 6, 10, 2, 2, 2, 7, 6, 10, 10, 11, 7, 2, 2, 2, 10, 11, 7, 9, 8, 12, 0, 0, 3, 9, 8, 12, 12, 13, 9, 3, 3, 0, 12, 13, 9, 11, 10, 14, 2, 2, 4, 11, 10, 14, 14, 15, 11, 4, 4, 2, 14, 15, 11, 13, 12, 16, 3, 3, 3, 13, 12, 16, 16, 17, 13, 3, 3, 3, 16, 17, 13, 15, 14, 18, 4, 4, 2, 15, 14, 18, 18, 19, 15, 2, 2, 4, 18, 19, 15, 17, 16, 20, 3, 3, 0, 17, 16, 20, 20, 21, 17, 0, 0, 3, 20, 21, 17, 19, 18, 22, 2, 2, 2, 19, 18, 22, 22, 23, 19, 2, 2, 2, 22, 23, 19, 21, 20, 24, 0, 0, 0, 21, 20, 24, 24, 25, 21, 0, 0, 0, 24, 25, 21, 23, 22, 26, 2, 2, 2, 23, 22, 26, 26, 27, 23, 2, 2, 2, 26, 27, 23, 25, 24, 28, 0, 0, 0, 25, 24, 28, 28, 29, 25, 0, 0, 0, 28, 29, 25, 27, 26, 30, 2, 2, 5, 27, 26, 30, 30, 31, 27, 5, 4, 2, 30, 31, 27, 5, 4, 32, 6, 6, 6, 5, 4, 4, 32, 33, 5, 6, 6, 6, 4, 5, 5};
        }
    }
}
