/*
 * Describes one model to load and carries its result. Each constructor hands the request to
 * ModelLoader.enqueue. The loader thread then either reads it from a database through
 * ModelLoader.loadFrames or calls load here. Either way meshes is filled, loaded is set, and the
 * request waits in loadedRequests for processQueue to upload it.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import java.util.ArrayList;
import java.util.Arrays;

import veltanor.alexey.mesh.MeshModel;
import veltanor.alexey.pribcess_multi_race.MyApplication;

public class LoadRequest {
    boolean invertNormals;
    int frameStart;
    public String category;
    public String modelName;
    public ArrayList<MeshModel> meshes=new ArrayList<MeshModel>();
    public float scale=1,textureScale=1;
    public float[] color;
    public boolean loaded;

    /**
     * The palette default is copied, so changing this request's color leaves Palette.defaultColor
     * alone; enqueue comes last, once every field is set.
     */
    public LoadRequest(ModelLoader modelLoader, float scale, String category, String modelName, int frameStart) {
        this.color = Arrays.copyOf(Palette.defaultColor,4);
        this.scale = scale;
        this.category = category;
        this.modelName = modelName;
        this.frameStart = frameStart;
        modelLoader.enqueue(this);
    }

    public LoadRequest(ModelLoader modelLoader, String category, String modelName, float scale, float[] color, int frameStart) {
        this.scale = scale;
        // A caller's array is kept as is, not copied, so later edits to it show in this request.
        if (color != null)
            this.color = color;
        else
            this.color =  Arrays.copyOf( Palette.defaultColor,4);
        this.frameStart = frameStart;
        this.category = category;
        this.modelName = modelName;
        modelLoader.enqueue(this);
    }

    /**
     * A negative frameStart loads one class named <app package>.Models.<category>.<modelName>.
     * Otherwise it tries modelName followed by frameStart, frameStart+1 and so on; the first
     * missing class throws into the catch, and the frames found so far are kept.
     */
    void load(ModelLoader modelLoader, float scale, String category, String modelName, int frameStart){
        this.category=category;
        this.modelName=modelName;
        try {
            if(frameStart<0){
                MeshModel o;
                o = (MeshModel) Class.forName(MyApplication.getContext().getPackageName()+".Models."+category + "." + modelName).getDeclaredConstructor().newInstance();
                meshes.add(o);
                MyApplication.getInstance().getLogger().logEvent("Model3D", category+" "+modelName+" "+frameStart+"  was loaded "+meshes.size()+" frames");
            }else{
                for (int i = frameStart; i < frameStart+1000; i++) {
                    MeshModel o = (MeshModel) Class.forName(MyApplication.getContext().getPackageName()+".Models."+category + "." + modelName+i).getDeclaredConstructor().newInstance();
                    meshes.add(o);
                }
                    MeshModel o = (MeshModel) Class.forName(MyApplication.getContext().getPackageName()+".Models."+category + "." + modelName).getDeclaredConstructor().newInstance();
                    meshes.add(o);
            }
        } catch (Exception e) {
            // Failures are only logged: meshes is still prepared and loaded still set, even when
            // the list is empty.
            MyApplication.getInstance().getLogger().logEvent("Model3D", category+" "+modelName+" "+frameStart+"  was loaded "+meshes.size()+" frames");
        }
        modelLoader.prepareMeshes(meshes, scale, null,false, textureScale);
        loaded=true;

        modelLoader.loadedRequests.add(this);
    }
}
