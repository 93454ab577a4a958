/*
 * Turns a mesh stored as short-packed position, normal and uv parts plus per-triangle index groups
 * into flat per-vertex float arrays, then into direct FloatBuffers and GL array buffers. The calls
 * build on each other in order: createArrays fills the arrays, preScale may then stretch the
 * positions, createFloatBuffers copies the arrays into buffers, and createVBO uploads those
 * buffers. Every triangle corner becomes its own vertex, so the output needs no index buffer.
 */
package veltanor.alexey.mesh;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * A mesh kept as short-packed data parts and indexed triangles; createArrays expands it into flat
 * float arrays that the shader programs draw as a triangle list.
 */
public class MeshModel {
    public class DataPart {
        public short[] val;
        /** 0 positions xyz, 1 normals xyz, 2 texture uv. */
        public int type;
    }

    public class TriangleBuffer {
        /** Per triangle: 3 position, 3 normal and 3 texture indices. */
        public short[] val;
    }

    /**
     * Parts of one type are joined in list order by joinParts, so an index in a TriangleBuffer
     * counts from the start of the first part of that type.
     */
    public ArrayList<DataPart> containers = new ArrayList<>();
    public ArrayList<TriangleBuffer> trianglesContainers = new ArrayList<>();
    /**
     * These are divisors, not factors: createArrays divides each position coordinate by
     * containersScale and each uv by textureScale.
     */
    public float containersScale = 1, textureScale = 1;
    public float[] vertices, normalVertices, textureVertices;
    /**
     * Vertex count after expansion, three per triangle, with no vertex shared between corners.
     */
    public int vertexes;
    public FloatBuffer mVertexCoords, mNormalCoords, mTextureCoords;
    public int[] gpBufferuIndexes;

    public void createArrays() {
        short[][] parts = {joinParts(0), joinParts(1), joinParts(2)};
        int triangleCount = 0;
        // Integer division drops a trailing group of fewer than nine indices, and the loop below
        // skips that group too, so the array sizes match the writes.
        for (TriangleBuffer t : trianglesContainers) triangleCount += t.val.length / 9;
        vertexes = triangleCount * 3;
        vertices = new float[vertexes * 3];
        normalVertices = new float[vertexes * 3];
        textureVertices = new float[vertexes * 2];
        int v = 0;
        for (TriangleBuffer t : trianglesContainers) {
            for (int i = 0; i + 9 <= t.val.length; i += 9) {
                for (int k = 0; k < 3; k++, v++) {
                    // Indices count whole entries, so they are scaled to array offsets: position
                    // index 2 starts at parts[0][6], and uv index 2 starts at parts[2][4].
                    int p = t.val[i + k] * 3, n = t.val[i + 3 + k] * 3, uv = t.val[i + 6 + k] * 2;
                    float nx = parts[1][n], ny = parts[1][n + 1], nz = parts[1][n + 2];
                    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // A zero normal stays zero instead of being divided by zero; otherwise (3, 4,
                    // 0), with length 5, becomes (0.6, 0.8, 0).
                    if (length == 0) length = 1;
                    for (int c = 0; c < 3; c++) vertices[v * 3 + c] = parts[0][p + c] / containersScale;
                    normalVertices[v * 3] = nx / length;
                    normalVertices[v * 3 + 1] = ny / length;
                    normalVertices[v * 3 + 2] = nz / length;
                    textureVertices[v * 2] = parts[2][uv] / textureScale;
                    textureVertices[v * 2 + 1] = parts[2][uv + 1] / textureScale;
                }
            }
        }
    }

    /**
     * Runs in two passes: the first sizes the result, and the second copies each part of the type
     * in list order. With no part of that type the result is empty.
     */
    private short[] joinParts(int type) {
        int size = 0;
        for (DataPart d : containers) if (d.type == type) size += d.val.length;
        short[] result = new short[size];
        int at = 0;
        for (DataPart d : containers) {
            if (d.type != type) continue;
            System.arraycopy(d.val, 0, result, at, d.val.length);
            at += d.val.length;
        }
        return result;
    }

    /**
     * Runs after createArrays, on its xyz triples: coordinate i is scaled by scale[i % 3], so
     * scale needs at least three entries. It must also run before createFloatBuffers, which copies
     * the arrays.
     */
    public static void preScale(MeshModel mesh, float[] scale) {
        for (int i = 0; i < mesh.vertices.length; i++) mesh.vertices[i] *= scale[i % 3];
    }

    public void createFloatBuffers() {
        mVertexCoords = toBuffer(vertices);
        mNormalCoords = toBuffer(normalVertices);
        mTextureCoords = toBuffer(textureVertices);
    }

    private static FloatBuffer toBuffer(float[] data) {
        // Uses direct, native-order storage at four bytes per float, as GL needs for client data;
        // put leaves the position at the end, so it is rewound.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    public void createVBO(int positions, int normals, int uv) {
        upload(positions, mVertexCoords);
        upload(normals, mNormalCoords);
        upload(uv, mTextureCoords);
    }

    /**
     * Needs createFloatBuffers first and a current GL context; the buffer ids come from the
     * caller. The size is in bytes, and the final bind leaves no array buffer bound.
     */
    private static void upload(int bufferId, FloatBuffer data) {
        data.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
