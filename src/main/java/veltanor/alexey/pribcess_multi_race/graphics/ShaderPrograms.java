/*
 * Wraps OpenGL ES 2.0 shader programs that draw figures, meshes split into parts picked by each
 * figure's frame, either singly or in batches, plus a program that draws textured point sprites. A
 * caller activates a program with use() and then calls a draw method. A subclass draw method binds
 * its texture, extra uniforms and sometimes texture coordinates, then hands off to the base
 * method. The base method sets the draw area, binds the first figure's vertices, uploads the
 * view-projection matrix, calls drawItem for each figure and finally disables the attributes.
 * Static fields (current program, matrices, ambient light, water parameters) are shared by every
 * program, and drawItem avoids GL calls by comparing the bound part index and cached array
 * references.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import veltanor.alexey.mesh.MeshModel;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;

public class ShaderPrograms {
    /**
     * SpotLightProgram.use uploads this array, so changes take effect only at that program's next
     * use() call.
     */
    static float ambientLight[] = {0,0,0};
    /**
     * Fallback mesh colour for figures whose vertexColors is null; the colour-caching drawItem
     * methods also store this array as lastMeshColor.
     */
    static private final float[] whiteColor = {1,1,1,1};
    /**
     * Shared work matrix for any caller. The parameters of setIdentity and composeModel share its
     * name and shadow it, so those methods write only to the array passed in.
     */
    public static final float[] scratchMatrix = new float[16];
    /**
     * Program last activated through use(). bindVertices reads positionLocation from this field
     * rather than from the receiver, so a program's vertices go to the active program's position
     * slot.
     */
    public static ShaderProgram current;
    /**
     * Matrix.translateM post-multiplies in place, so the translation is applied in the local space
     * left by earlier transforms on m.
     */
    public static void translate(float x, float y, float z, float[] m) {
        Matrix.translateM(m, 0, x, y, z);
    }

    /**
     * Resets only the array passed in, because the parameter hides the static field of the same
     * name.
     */
    static void setIdentity(float[] scratchMatrix) {
        Matrix.setIdentityM(scratchMatrix, 0);

    }

    /**
     * Builds M = T · Rz · Ry · Rx · S, with angles in degrees, so a vertex is scaled, then rotated
     * about X, Y and Z, then translated. Example: tx=5, rz=90, sx=2 turns (1,0,0) into (2,0,0),
     * then (0,2,0), then (5,2,0).
     */
    static void composeModel(float[] scratchMatrix, float tx, float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {

        Matrix.setIdentityM(scratchMatrix, 0);

        Matrix.translateM(scratchMatrix, 0, tx, ty, tz);
        // Zero angles and unit scales are skipped; the result is the same, because those steps
        // would multiply by identity.
        if (rz!=0) Matrix.rotateM(scratchMatrix, 0, rz, 0, 0, 1);
        if (ry!=0) Matrix.rotateM(scratchMatrix, 0, ry, 0, 1, 0);
        if (rx!=0) Matrix.rotateM(scratchMatrix, 0, rx, 1, 0, 0);
        if (sx!=1 || sy!=1 || sz!=1)
            Matrix.scaleM(scratchMatrix, 0, sx, sy, sz);
    }

    /**
     * Post-multiplies m in place. With all factors at 1 the matrix is left untouched.
     */
    static public void scale(float sx, float sy, float sz, float[] m) {
        if (sx != 1 || sy != 1 || sz != 1)
            Matrix.scaleM(m, 0, sx, sy, sz);
    }

    /**
     * Uses the same order as composeModel: applied to the matrix Z, Y, X, so on vertices the X
     * rotation acts first.
     */
    static void rotate(float rx, float ry, float rz, float[] m) {
        if (rz!=0) Matrix.rotateM(m, 0, rz, 0, 0, 1);
        if (ry!=0) Matrix.rotateM(m, 0, ry, 0, 1, 0);
        if (rx!=0) Matrix.rotateM(m, 0, rx, 1, 0, 0);
    }

    /**
     * Holds one linked program and its uniform locations. Subclasses override bindItem, drawItem
     * and disableAttribs to add texture coordinates, normals and per-figure uniforms to the shared
     * batch flow.
     */
    public abstract static class ShaderProgram {
        /**
         * Static, so every program shares these matrices. The draw methods upload only
         * viewProjectionMatrix, which must be filled before drawing.
         */
        static float[] viewMatrix = new float[16];
        static float[] projectionMatrix = new float[16];
        static float[] viewProjectionMatrix = new float[16];
        String name;
        /**
         * This is the frame, the mesh part, whose vertex data is bound, or -1 when nothing is
         * bound. drawItem compares against it to skip rebinding.
         */
        int boundPart = -1;
        /**
         * use() resets this to -1 on every activation.
         */
        int drawState = -1;
        /**
         * Kept at -1 when the shader lacks u_drawArea. GL ignores uniform calls made with location
         * -1, so the draw-area upload then has no effect.
         */
        int drawAreaLocation = -1;
        int programId;
        int positionLocation;
        int projectionLocation;
        int modelLocation;

        /**
         * With null source the constructor returns early: programId and the locations stay 0, and
         * drawAreaLocation stays -1. positionLocation is fixed at 0, and subclasses fix texture
         * coordinates at 1 and normals at 2. These slots match the names only if createProgram
         * binds the attribute names in array order.
         */
        ShaderProgram(String vertexShader, String fragmentShader, String[] attributes) {
            if (vertexShader == null || fragmentShader == null)
                return;
            programId = ShaderHelper.createProgram(ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader),
                    ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader), attributes);
            positionLocation = 0;
            // The uniform names must match the shader source exactly; a name the shader lacks
            // yields location -1.
            projectionLocation = GLES20.glGetUniformLocation(programId, "u_mViewProectionMatrix");
            modelLocation = GLES20.glGetUniformLocation(programId, "u_ModelMatrix");
            drawAreaLocation = GLES20.glGetUniformLocation(programId, "u_drawArea");
            // glGetError returns one pending error flag and clears it, so this log line also
            // drains an error left by earlier GL calls.
            Log.d("GLES", "glGetAttribLocation.error:" + GLES20.glGetError());
        }

        /**
         * Skips the redundant glUseProgram when this program is already current, but always resets
         * drawState.
         */
        public void use() {
            if (current != this)
                GLES20.glUseProgram(programId);
            current = this;
            drawState = -1;
        }

        /**
         * Only the first figure's mesh is checked for loaded. Figures are visited in SparseArray
         * index order, which is ascending key order.
         */
        public void drawSparse(SparseArray<Figure> items) {
            if (items.size()<=0) return;
            if (!items.valueAt(0).mesh.loaded) return;
            // with a split screen every player gets half of the width
            int width;
            // Example: a 1920-pixel-wide view in split-screen gives a draw area of (0, 0, 960,
            // height).
            if (MyApplication.splitScreen)
                width = MyApplication.getInstance().getMeshView().width / 2;
            else
                width = MyApplication.getInstance().getMeshView().width;
            GLES20.glUniform4f(drawAreaLocation, 0, 0, width, MyApplication.getInstance().getMeshView().height);
            // Binding the first figure up front sets boundPart to its frame, so the first drawItem
            // needs no rebind.
            bindItem(items.valueAt(0));
            // Uploaded once per batch, because every figure in the batch shares it; only the model
            // matrix changes per figure.
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, viewProjectionMatrix, 0);
            for (int i = 0; i < items.size(); i++) {
                // Must precede drawItem, because glDrawArrays reads whatever model matrix is
                // current.
                GLES20.glUniformMatrix4fv(modelLocation, 1, false, items.valueAt(i).modelMatrix, 0);
                drawItem(items.valueAt(i));
            }
            // Resets boundPart to -1, so the next batch starts by binding again instead of
            // trusting stale state.
            disableAttribs();
        }

        /**
         * Unlike drawSparse, this base method has no empty or loaded check; an empty list throws
         * IndexOutOfBoundsException at items.get(0). The subclass overrides check for emptiness
         * first.
         */
        public void drawList(List<Figure> items) {
            int width;
            if (MyApplication.splitScreen)
                width = MyApplication.getInstance().getMeshView().width / 2;
            else
                width = MyApplication.getInstance().getMeshView().width;
            GLES20.glUniform4f(drawAreaLocation, 0, 0, width, MyApplication.getInstance().getMeshView().height);
            bindItem(items.get(0));
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, viewProjectionMatrix, 0);
            for (Figure item : items) {
                GLES20.glUniformMatrix4fv(modelLocation, 1, false, item.modelMatrix, 0);
                drawItem(item);
            }
            disableAttribs();
        }

        // binds to the position attribute of the program currently in use
        void bindVertices(MeshModel part) {
            // When a part has GPU buffers, element 0 holds positions and the pointer is an offset
            // of 0 into that buffer; otherwise the client-side FloatBuffer is used.
            if (part.gpBufferuIndexes != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, part.gpBufferuIndexes[0]);
                GLES20.glEnableVertexAttribArray(current.positionLocation);
                // Three floats per vertex with stride 0 means tightly packed x,y,z triples.
                GLES20.glVertexAttribPointer(current.positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
                // Unbinding matters: while an array buffer is bound, a later glVertexAttribPointer
                // with a client Buffer would be read as an offset into that buffer.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                return;
            }
            // With neither a GPU buffer nor client coordinates, the attribute is left as it was.
            if (part.mVertexCoords == null) return;
            // glVertexAttribPointer reads a client Buffer from its current position, so it is
            // rewound to read from the first vertex.
            part.mVertexCoords.position(0);
            GLES20.glEnableVertexAttribArray(current.positionLocation);
            GLES20.glVertexAttribPointer(current.positionLocation, 3, GLES20.GL_FLOAT, false, 0, part.mVertexCoords);
        }

        /**
         * Same two paths as bindVertices, with normals in element 1 of the GPU buffers.
         */
        void bindNormals(MeshModel part, int attrib) {
            if (part.gpBufferuIndexes != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, part.gpBufferuIndexes[1]);
                GLES20.glEnableVertexAttribArray(attrib);
                GLES20.glVertexAttribPointer(attrib, 3, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                return;
            }
            if (part.mNormalCoords == null) return;
            part.mNormalCoords.position(0);
            GLES20.glEnableVertexAttribArray(attrib);
            GLES20.glVertexAttribPointer(attrib, 3, GLES20.GL_FLOAT, false, 0, part.mNormalCoords);
        }

        /**
         * The base method does not check loaded or whether frame is in range; subclass overrides
         * add checks before delegating.
         */
        public void drawSingle(Figure item) {
            int width;
            if (MyApplication.splitScreen)
                width = MyApplication.getInstance().getMeshView().width / 2;
            else
                width = MyApplication.getInstance().getMeshView().width;
            GLES20.glUniform4f(drawAreaLocation, 0, 0, width, MyApplication.getInstance().getMeshView().height);
            bindItem(item);
            GLES20.glUniformMatrix4fv(modelLocation, 1, false, item.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, viewProjectionMatrix, 0);
            drawItem(item);
            disableAttribs();
        }

        /**
         * Uploads the caller's matrix in place of viewProjectionMatrix for this one draw; the
         * shared matrix is not modified.
         */
        public void drawSingleWith(Figure item, float[] projectionMatrixBuffer) {
            int width;
            if (MyApplication.splitScreen)
                width = MyApplication.getInstance().getMeshView().width / 2;
            else
                width = MyApplication.getInstance().getMeshView().width;
            GLES20.glUniform4f(drawAreaLocation, 0, 0, width, MyApplication.getInstance().getMeshView().height);
            bindItem(item);
            GLES20.glUniformMatrix4fv(modelLocation, 1, false, item.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projectionMatrixBuffer, 0);
            drawItem(item);
            disableAttribs();
        }

        /**
         * Only the position slot is disabled here; subclasses disable their own extra slots, or
         * override this method to do so.
         */
        void disableAttribs() {
            GLES20.glDisableVertexAttribArray(positionLocation);
            boundPart = -1;
        }

        /**
         * Only the first group is tested for emptiness and loading; later empty groups are skipped
         * in the loop. Groups are drawn in ascending key order, and figures in list order within
         * each group.
         */
        public void drawGroups(SparseArray<ArrayList<Figure>> items) {
            if (items.size()<=0 || items.valueAt(0).isEmpty()) return;
            if (!items.valueAt(0).get(0).mesh.loaded) return;
            int width;
            if (MyApplication.splitScreen)
                width = MyApplication.getInstance().getMeshView().width / 2;
            else
                width = MyApplication.getInstance().getMeshView().width;
            GLES20.glUniform4f(drawAreaLocation, 0, 0, width, MyApplication.getInstance().getMeshView().height);
            bindItem(items.valueAt(0).get(0));
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, viewProjectionMatrix, 0);
            for (int i = 0; i < items.size(); i++) {
                ArrayList<Figure> group = items.valueAt(i);
                if (!group.isEmpty()) {
                    for (Figure item : group) {
                        GLES20.glUniformMatrix4fv(modelLocation, 1, false, item.modelMatrix, 0);
                        drawItem(item);
                    }
                }
            }
            disableAttribs();
        }

        /**
         * Texture coordinates come from element 2 of the GPU buffers, two floats (u,v) per vertex.
         */
        void bindTexCoords(MeshModel part, int attrib) {
            if (part.gpBufferuIndexes != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, part.gpBufferuIndexes[2]);
                GLES20.glEnableVertexAttribArray(attrib);
                GLES20.glVertexAttribPointer(attrib, 2, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                return;
            }
            if (part.mTextureCoords == null) return;
            part.mTextureCoords.position(0);
            GLES20.glEnableVertexAttribArray(attrib);
            GLES20.glVertexAttribPointer(attrib, 2, GLES20.GL_FLOAT, false, 0, part.mTextureCoords);
        }

        /**
         * The part index is item.frame, so each figure's frame must be a valid index into
         * mesh.meshes.
         */
        void bindItem(Figure item) {
            // get(item.frame) throws IndexOutOfBoundsException when frame is negative or not below
            // meshes.size().
            bindVertices(item.mesh.meshes.get(item.frame));
            boundPart = item.frame;
        }

        /**
         * The vertex count comes from the part selected by frame, and the whole part is drawn
         * as a triangle list.
         */
        void drawItem(Figure item) {
            // rebind the vertex data only when the mesh part changes
            if (boundPart != item.frame) {
                // Disabling first also resets boundPart. In SpotLightProgram the override also
                // drops normals and texture coordinates, which its bindItem then rebinds.
                if (boundPart >= 0)
                    disableAttribs();
                bindItem(item);
            }
            // Example: a part with 36 vertexes draws 12 triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, item.mesh.meshes.get(item.frame).vertexes);
        }
    }

    /**
     * This program draws a texture with a per-figure colour uniform. Texture coordinates are bound
     * once per batch from part 0, or from the figure's frame for single draws, and only positions are
     * rebound per part.
     */
    static class TexturedProgram extends ShaderProgram {
        /**
         * Fixed at slot 1, matching the position of a_TexCoordinate in the attributes array.
         */
        int texCoordAttrib = -1;
        int textureLocation = -1;
        private int meshColorLocation = -1;
        /**
         * Compared by reference, so editing a colour array in place is not re-uploaded until a
         * different array arrives. GL keeps uniform values per program, so the cache stays valid
         * across use() calls.
         */
        float [] lastMeshColor;

        TexturedProgram() {
            this(TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.vertex_shader_textured),
                    TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.fragment_shader_textured));
        }

        TexturedProgram(String vertexShader, String fragmentShader) {
            super(vertexShader, fragmentShader, new String[]{"a_Position", "a_TexCoordinate"});
            meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
            textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
            texCoordAttrib = 1;
            name = "ProgramTextured";
        }

        /**
         * Adds nothing to the base activation.
         */
        @Override
        public void use() {
            super.use();
        }

        @Override
        public void drawSparse(SparseArray<Figure> items) {
            if (items.size()<=0) return;
            // Checks only that parts exist; the loaded test happens in the base drawSparse, after
            // the texture coordinates below have been bound.
            if (items.valueAt(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Every figure in the batch is drawn with the first figure's texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.valueAt(0).texture.get());
                GLES20.glUniform1i(textureLocation, 0);
            // Texture coordinates are taken from part 0 for the whole batch, so figures on other
            // frames reuse part 0's texture layout.
            bindTexCoords(items.valueAt(0).mesh.meshes.get(0), texCoordAttrib);
            super.drawSparse(items);
            // Needed here because the base disableAttribs drops only the position slot.
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }

        @Override
        public void drawList(List<Figure> items) {
            if (items.isEmpty()) return;
            if (items.get(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.get(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(items.get(0).mesh.meshes.get(0), texCoordAttrib);
            super.drawList(items);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);

        }

        @Override
        public void drawSingle(Figure item) {
            // frame is not range-checked before the meshes.get(item.frame) call below, so an
            // out-of-range frame throws instead of being skipped.
            if (!item.mesh.loaded)
                return;
            if (item.mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, item.texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(item.mesh.meshes.get(item.frame), texCoordAttrib);
            super.drawSingle(item);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }

        @Override
        public void drawSingleWith(Figure item, float[] projectionMatrixBuffer) {
            if (!item.mesh.loaded)
                return;
            // Checks for a missing texture but not for an empty part list.
            if (item.texture == null)
                return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, item.texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(item.mesh.meshes.get(item.frame), texCoordAttrib);
            super.drawSingleWith(item, projectionMatrixBuffer);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }


        @Override
        public void drawGroups(SparseArray<ArrayList<Figure>> items) {
            if (items.size()<=0 || items.valueAt(0).isEmpty()) return;
            if (items.valueAt(0).get(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.valueAt(0).get(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(items.valueAt(0).get(0).mesh.meshes.get(0), texCoordAttrib);
            super.drawGroups(items);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }

        @Override
        void drawItem(Figure item) {
            // Figures whose frame lies outside the mesh's parts are silently skipped.
            if (item.mesh.meshes.size()<=item.frame) return;
            // Trace: two figures in a row with null vertexColors each re-upload white, because
            // lastMeshColor becomes whiteColor, which is not equal to null.
            if (lastMeshColor != item.vertexColors) {
                if (item.vertexColors != null)
                    GLES20.glUniform4f(meshColorLocation, item.vertexColors[0], item.vertexColors[1], item.vertexColors[2], item.vertexColors[3]);
                else
                    GLES20.glUniform4f(meshColorLocation, whiteColor[0], whiteColor[1], whiteColor[2], whiteColor[3]);
                lastMeshColor = item.vertexColors!=null ? item.vertexColors : whiteColor;
            }
            super.drawItem(item);
        }

    }

    /**
     * Shares one setup among a run of drawSingleWith calls after use(). The first call binds
     * texture coordinates, vertices and the projection; later calls bind only the texture and
     * model matrix. Attribute slots stay enabled until disableTextureAttribs is called.
     */
    static class TexturedOnceProgram extends TexturedProgram {

        /**
         * Cleared by use(), so the next drawSingleWith performs the full setup again.
         */
        boolean firstDrawDone;

        @Override
        public void use() {
            super.use();
            firstDrawDone = false;
        }

        @Override
        public void drawSingleWith(Figure item, float[] projectionMatrixBuffer) {
            if (item.texture == null)
                return;
            // On the fast path projectionMatrixBuffer is ignored; the projection uploaded by the
            // first call stays in force. The draw-area uniform is never set by this class.
            if (firstDrawDone) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, item.texture.get());
                GLES20.glUniform1i(textureLocation, 0);
                GLES20.glUniformMatrix4fv(modelLocation, 1, false, item.modelMatrix, 0);
                drawItem(item);
                return;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, item.texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(item.mesh.meshes.get(item.frame), texCoordAttrib);
            // Binding explicitly matters because neither use() nor disableTextureAttribs resets
            // boundPart. A stale boundPart equal to this frame would otherwise make drawItem skip
            // the bind.
            bindVertices(item.mesh.meshes.get(item.frame));
            GLES20.glUniformMatrix4fv(modelLocation, 1, false, item.modelMatrix, 0);
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projectionMatrixBuffer, 0);
            drawItem(item);
            // If a later figure uses another frame, drawItem rebinds positions only; texture
            // coordinates stay those of the first figure's part.
            firstDrawDone = true;
        }

        /**
         * Leaves boundPart unchanged, unlike disableAttribs.
         */
        public void disableTextureAttribs() {
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
    }

    /**
     * Adds normals, per-part texture coordinates, an ambient light and two spot-light uniforms.
     * Its bindItem and disableAttribs overrides make every part change rebind and release all
     * three attribute slots.
     */
    static class SpotLightProgram extends ShaderProgram {
        private int normalAttrib;
        private int texCoordAttrib = -1;
        private int textureLocation = -1;
        private int meshColorLocation = -1;
        private int ambientLightLocation;
        /**
         * Reference cache like lastMeshColor; an array changed in place is not re-uploaded.
         */
        float[][] lastSpotLights;
        /**
         * Eight zeros, which is two vec4 values, the amount each glUniform4fv call below reads
         * with count 2.
         */
        float[] zeroSpotLights = {0,0,0,0, 0,0,0,0};
        private int spotLight0Location = -1;
        private int spotLight1Location = -1;
        float [] lastMeshColor;

        SpotLightProgram() {
            this(TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.vertex_shader_textured_amblight_2spotlight),
                    TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.fragment_shader_textured_amblight_2spotlight));
        }

        SpotLightProgram(String vertexShader, String fragmentShader) {
            super(vertexShader, fragmentShader, new String[]{"a_Position", "a_TexCoordinate", "a_Normal"});
            spotLight0Location = GLES20.glGetUniformLocation(programId, "u_SpotLight0");
            spotLight1Location = GLES20.glGetUniformLocation(programId, "u_SpotLight1");
            meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
            textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
            texCoordAttrib = 1;
            ambientLightLocation = GLES20.glGetUniformLocation(programId, "u_AmbientLightPosition");
            normalAttrib = 2;
            name = "ProgramTextured_AmbiLight_2SpotLight";
        }

        @Override
        public void use() {
            super.use();
            // Uploaded on every use(), even when the program was already current.
            GLES20.glUniform3f(ambientLightLocation, ambientLight[0], ambientLight[1], ambientLight[2]);
        }

        @Override
        public void drawSparse(SparseArray<Figure> items) {
            if (items.size()<=0) return;
            // No texture-coordinate binding here, because this class's bindItem binds them per
            // part.
            if (items.valueAt(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.valueAt(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            super.drawSparse(items);
        }

        @Override
        public void drawList(List<Figure> items) {
            if (items.isEmpty()) return;
            if (items.get(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.get(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            super.drawList(items);
        }

        @Override
        public void drawSingle(Figure item) {
            if (!item.mesh.loaded)
                return;
            // Parts without GPU buffers are not drawn on this path. meshes.get(item.frame) throws
            // when frame is out of range.
            if (item.mesh.meshes.get(item.frame).gpBufferuIndexes == null) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, item.texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            super.drawSingle(item);
        }

        @Override
        void disableAttribs() {
            // Disables normals and texture coordinates, then the base drops position and resets
            // boundPart, so nothing stays enabled after a batch.
            GLES20.glDisableVertexAttribArray(normalAttrib);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
            super.disableAttribs();
        }

        @Override
        public void drawGroups(SparseArray<ArrayList<Figure>> items) {
            if (items.size()<=0 || items.valueAt(0).isEmpty()) return;
            if (items.valueAt(0).get(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.valueAt(0).get(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            super.drawGroups(items);
        }

        @Override
        void bindItem(Figure item) {
            // Bound per part, so texture coordinates and normals follow each figure's frame,
            // unlike TexturedProgram's batches.
            bindTexCoords(item.mesh.meshes.get(item.frame), texCoordAttrib);
            bindNormals(item.mesh.meshes.get(item.frame), normalAttrib);
            super.bindItem(item);
        }

        @Override
        void drawItem(Figure item) {
            if (item.mesh.meshes.size()<=item.frame) return;
            // Every figure drawn by this program must be an AnimatedFigure, or the cast throws
            // ClassCastException. Each spotLights entry supplies the 8 floats of one spot light.
            AnimatedFigure f = (AnimatedFigure) item;
            if (f.spotLights != lastSpotLights) {
                // If the first entry is null, both lights are zeroed, even when the second entry
                // is set.
                if (f.spotLights == null || f.spotLights[0] == null) {
                    GLES20.glUniform4fv(spotLight1Location, 2, zeroSpotLights, 0);
                    GLES20.glUniform4fv(spotLight0Location, 2, zeroSpotLights, 0);
                } else {
                    // Count 2 reads two vec4 values, the first 8 floats of the entry.
                    GLES20.glUniform4fv(spotLight0Location, 2, f.spotLights[0], 0);
                    if (f.spotLights[1] != null)
                        GLES20.glUniform4fv(spotLight1Location, 2, f.spotLights[1], 0);
                    else
                        GLES20.glUniform4fv(spotLight1Location, 2, zeroSpotLights, 0);
                }
                // lastSpotLights starts as null, so a first figure with null spotLights skips the
                // upload; the uniforms then keep their values from linking, which GL initialises
                // to zero.
                lastSpotLights=f.spotLights;
            }
            if (lastMeshColor != item.vertexColors) {
                if (item.vertexColors != null)
                    GLES20.glUniform4f(meshColorLocation, item.vertexColors[0], item.vertexColors[1], item.vertexColors[2], item.vertexColors[3]);
                else
                    GLES20.glUniform4f(meshColorLocation, whiteColor[0], whiteColor[1], whiteColor[2], whiteColor[3]);
                lastMeshColor = item.vertexColors!=null ? item.vertexColors : whiteColor;
            }
            super.drawItem(item);
        }
    }

    /**
     * Textured water with a background parameter triple, a drop parameter triple and three drop
     * positions. These are all static, so the setters affect every instance and reach the shader
     * at the next draw call.
     */
    static class WaterProgram extends ShaderProgram {

        /**
         * Defaults to 0, as do dropParamC and every drop coordinate, until the setters run.
         */
        private static float fonParamA;
        private static float fonParamB = 0.02f;
        private static float fonParamC = 0.3f;
        private static float dropParamA = 2.0f;
        private static float dropParamB = 0.3f;
        private static float dropParamC;
        private static float drop1Z;
        private static float drop1Y;
        private static float drop1X;
        private static float drop2Z;
        private static float drop2Y;
        private static float drop2X;
        private static float drop0Z;
        private static float drop0Y;
        private static float drop0X;
        private int texCoordAttrib = -1;
        private int textureLocation = -1;
        private int meshColorLocation = -1;
        private int fonParamsLocation=-1;
        private int dropParamsLocation=-1;
        private int qualityLocation=-1;
        private int drop0Location=-1;
        private int drop1Location=-1;
        private int drop2Location=-1;

        float [] lastMeshColor;

        WaterProgram() {
            this(TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.vertex_shader_textured_water),
                    TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.fragment_shader_textured_water_3drop));
        }

        WaterProgram(String vertexShader, String fragmentShader) {
            super(vertexShader, fragmentShader, new String[]{"a_Position", "a_TexCoordinate"});
            fonParamsLocation = GLES20.glGetUniformLocation(programId, "u_Fon_Params");
            dropParamsLocation = GLES20.glGetUniformLocation(programId, "u_Drop_Params");
            drop0Location = GLES20.glGetUniformLocation(programId, "u_Drop0");
            drop1Location = GLES20.glGetUniformLocation(programId, "u_Drop1");
            drop2Location = GLES20.glGetUniformLocation(programId, "u_Drop2");
            meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
            textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
            qualityLocation = GLES20.glGetUniformLocation(programId, "u_quality");
            texCoordAttrib = 1;
            // Queries the same uniform name as the base constructor, so the location does not
            // change.
            drawAreaLocation = GLES20.glGetUniformLocation(programId, "u_drawArea");


            name = "ProgramWaterTextured3Drop";
        }
        /**
         * The setters only store values and make no GL calls; the values are uploaded when a draw
         * method runs.
         */
        static void setFonParams(float a, float b, float c) {
            fonParamA = a;
            fonParamB = b;
            fonParamC = c;
        }
        static void setDropParams(float a, float b, float c) {
            dropParamA = a;
            dropParamB = b;
            dropParamC = c;
        }
        static void setDrop0(float x, float y, float z) {
            drop0X = x;
            drop0Y = y;
            drop0Z = z;
        }

        static void setDrop1(float x, float y, float z) {
            drop1X = x;
            drop1Y = y;
            drop1Z = z;
        }

        static void setDrop2(float x, float y, float z) {
            drop2X = x;
            drop2Y = y;
            drop2Z = z;
        }

        @Override
        public void drawSparse(SparseArray<Figure> items) {
            if (items.size()<=0) return;
            if (items.valueAt(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.valueAt(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            // As in TexturedProgram, the whole batch uses part 0's texture coordinates.
            bindTexCoords(items.valueAt(0).mesh.meshes.get(0), texCoordAttrib);

            GLES20.glUniform3f(fonParamsLocation, fonParamA, fonParamB, fonParamC);
            GLES20.glUniform3f(dropParamsLocation, dropParamA, dropParamB, dropParamC);

            GLES20.glUniform3f(drop0Location, drop0X, drop0Y, drop0Z);
            GLES20.glUniform3f(drop1Location, drop1X, drop1Y, drop1Z);
            GLES20.glUniform3f(drop2Location, drop2X, drop2Y, drop2Z);

            super.drawSparse(items);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }

        @Override
        public void drawList(List<Figure> items) {
            if (items.isEmpty()) return;
            if (items.get(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.get(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(items.get(0).mesh.meshes.get(0), texCoordAttrib);

            GLES20.glUniform3f(fonParamsLocation, fonParamA, fonParamB, fonParamC);
            GLES20.glUniform3f(dropParamsLocation, dropParamA, dropParamB, dropParamC);

            GLES20.glUniform3f(drop0Location, drop0X, drop0Y, drop0Z);
            GLES20.glUniform3f(drop1Location, drop1X, drop1Y, drop1Z);
            GLES20.glUniform3f(drop2Location, drop2X, drop2Y, drop2Z);

            // Only drawList uploads the quality value; the other draw paths leave u_quality at its
            // previous value, or zero if it has never been set.
            GLES20.glUniform1f(qualityLocation, GameRenderer.fpsCounter.quality);

            super.drawList(items);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);

        }

        @Override
        public void drawSingle(Figure item) {
            // This override has no loaded, empty or frame check. meshes.get(item.frame) below
            // throws when frame is out of range.
            GLES20.glUniform3f(fonParamsLocation, fonParamA, fonParamB, fonParamC);
            GLES20.glUniform3f(dropParamsLocation, dropParamA, dropParamB, dropParamC);

            GLES20.glUniform3f(drop0Location, drop0X, drop0Y, drop0Z);
            GLES20.glUniform3f(drop1Location, drop1X, drop1Y, drop1Z);
            GLES20.glUniform3f(drop2Location, drop2X, drop2Y, drop2Z);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, item.texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(item.mesh.meshes.get(item.frame), texCoordAttrib);
            // This sets the mesh colour up front, and caches it as lastMeshColor. drawItem then
            // overwrites it with the figure's vertexColors, or with white, when those differ.
            GLES20.glUniform4f(meshColorLocation, item.mesh.color[0], item.mesh.color[1], item.mesh.color[2], item.mesh.color[3]);
            lastMeshColor = item.mesh.color;

            super.drawSingle(item);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }



        @Override
        public void drawGroups(SparseArray<ArrayList<Figure>> items) {
            if (items.size()<=0 || items.valueAt(0).isEmpty()) return;
            if (items.valueAt(0).get(0).mesh.meshes.isEmpty()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, items.valueAt(0).get(0).texture.get());
            GLES20.glUniform1i(textureLocation, 0);
            bindTexCoords(items.valueAt(0).get(0).mesh.meshes.get(0), texCoordAttrib);

            GLES20.glUniform3f(fonParamsLocation, fonParamA, fonParamB, fonParamC);
            GLES20.glUniform3f(dropParamsLocation, dropParamA, dropParamB, dropParamC);

            GLES20.glUniform3f(drop0Location, drop0X, drop0Y, drop0Z);
            GLES20.glUniform3f(drop1Location, drop1X, drop1Y, drop1Z);
            GLES20.glUniform3f(drop2Location, drop2X, drop2Y, drop2Z);

            super.drawGroups(items);
            GLES20.glDisableVertexAttribArray(texCoordAttrib);
        }

        @Override
        void drawItem(Figure item) {
            // Figures whose frame is outside the parts are skipped, as in the other subclasses.
            if (item.mesh.meshes.size()<=item.frame) return;
            if (lastMeshColor != item.vertexColors) {
                if (item.vertexColors != null)
                    GLES20.glUniform4f(meshColorLocation, item.vertexColors[0], item.vertexColors[1], item.vertexColors[2], item.vertexColors[3]);
                else
                    GLES20.glUniform4f(meshColorLocation, whiteColor[0], whiteColor[1], whiteColor[2], whiteColor[3]);
                lastMeshColor = item.vertexColors!=null ? item.vertexColors : whiteColor;
            }
            super.drawItem(item);
        }

    }

    /**
     * Draws point sprites: each vertex of three floats becomes one textured point, tinted by
     * uColor, sized by uPointSize and animated by uTime. The vertex source is either a GPU buffer
     * or a client Buffer.
     */
    static class AnimatedTextProgram extends ShaderProgram {
        /**
         * Slot 0, matching the single aPosition name passed to the base constructor.
         */
        private int pointPositionAttrib = 0;
        private int pointSizeLocation;
        private int timeLocation;
        private int textureLocation;
        private int colorLocation = -1;

        AnimatedTextProgram() {
            this(TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.vertex_shader_animated_text),
                    TextResourceReader.readRawResource(MyApplication.getContext(), R.raw.fragment_shader_animated_text));
        }

        AnimatedTextProgram(String vertexShader, String fragmentShader) {
            super(vertexShader, fragmentShader, new String[]{"aPosition"});
            pointSizeLocation = GLES20.glGetUniformLocation(programId, "uPointSize");
            timeLocation = GLES20.glGetUniformLocation(programId, "uTime");
            textureLocation = GLES20.glGetUniformLocation(programId, "uTexture");
            colorLocation	= GLES20.glGetUniformLocation(programId, "uColor");
            // Activates the program without updating current, so current can refer to a different
            // program while this one is active in GL.
            GLES20.glUseProgram(programId);

        }

        /**
         * Unlike drawBuffer, this method does not set uTexture. Sampler uniforms are zero after
         * linking, so unit 0 is read unless another value has been set.
         */
        public void drawVbo(int itemCount, int vbo, TextureCache.CacheEntry texture, float[] color, float[] model, float[] projection, boolean depthTest, float pointSize) {
            // With depthTest false, depth testing is turned off for this draw and turned back on
            // afterwards, whatever its state was before.
            if (!depthTest)
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.get());
            // Binds the VBO only long enough to point slot 0 at offset 0, then unbinds it so later
            // client-buffer pointers are not read as offsets.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glEnableVertexAttribArray(pointPositionAttrib);
            GLES20.glVertexAttribPointer(pointPositionAttrib, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glUniform1f(pointSizeLocation, pointSize);
            GLES20.glUniform4f(colorLocation, color[0], color[1], color[2], color[3]);
            // Cycles through [0, 1) once per second; for example, an uptime of 123456 ms gives
            // 456, then 0.456.
            float time = SystemClock.uptimeMillis() % 1000;
            time/=1000.0f;
            GLES20.glUniform1f(timeLocation, time);

            // Set the model matrix in the shader.
            GLES20.glUniformMatrix4fv(modelLocation, 1, false, model, 0);

            // Set the view-projection matrix in the shader.
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projection, 0);
            // itemCount is the number of points, one per vertex of three floats in the buffer.
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, itemCount);

            GLES20.glDisableVertexAttribArray(pointPositionAttrib);

            if (!depthTest)
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        /**
         * Same as drawVbo, but reads positions from a client Buffer and also sets the sampler to
         * unit 0.
         */
        public void drawBuffer(int itemCount, Buffer vertexBuffer, TextureCache.CacheEntry texture, float[] color, float[] model, float[] projection, boolean depthTest, float pointSize) {
            if (!depthTest)
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.get());
            // Rewound because glVertexAttribPointer reads a client Buffer from its current
            // position.
            vertexBuffer.position(0);
            GLES20.glEnableVertexAttribArray(pointPositionAttrib);
            GLES20.glVertexAttribPointer(pointPositionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glUniform1f(pointSizeLocation, pointSize);
            GLES20.glUniform4f(colorLocation, color[0], color[1], color[2], color[3]);
            GLES20.glUniform1i(textureLocation, 0);

            float time = SystemClock.uptimeMillis() % 1000;
            time/=1000.0f;
            GLES20.glUniform1f(timeLocation, time);

            // Set the model matrix in the shader.
            GLES20.glUniformMatrix4fv(modelLocation, 1, false, model, 0);

            // Set the view-projection matrix in the shader.
            GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projection, 0);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, itemCount);

            GLES20.glDisableVertexAttribArray(pointPositionAttrib);

            if (!depthTest)
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }




}
