/*
 * Loads meshes on a single background thread and uploads them to the GPU on the calling thread.
 * LoadRequest constructors append to pendingRequests, and each processQueue call starts a thread
 * for the head request if none is running. That thread reads the model from an asset SQLite
 * database when the category contains ".db", otherwise from a MeshModel class, then prepares its
 * arrays and puts it in loadedRequests. Later processQueue calls create its vertex buffers with
 * GLES20.
 */
package veltanor.alexey.pribcess_multi_race.graphics;

import android.database.Cursor;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import veltanor.alexey.mesh.MeshModel;
import veltanor.alexey.pribcess_multi_race.MyApplication;

public class ModelLoader {
    /**
     * Shared by the enqueuing threads and the loader thread; the head is removed only after it is
     * loaded, so a request stays here while it is in progress.
     */
    private final List<LoadRequest> pendingRequests = new CopyOnWriteArrayList<LoadRequest>();
   final ArrayList<String> copiedDatabases=new ArrayList<String>();
    final List<LoadRequest> loadedRequests = new CopyOnWriteArrayList<LoadRequest>();
    int enqueuedCount;
    public android.database.sqlite.SQLiteOpenHelper openDatabase(final String dbname){
        // Builds <app data dir>/databases/, where a SQLiteOpenHelper given a bare name looks for
        // its file, so the helper returned below opens this copy.
        String root = android.os.Build.VERSION.SDK_INT >= 17 ? MyApplication.getContext().getApplicationInfo().dataDir : "/data/data/"+MyApplication.getContext().getPackageName();
        String fullPath = root + "/databases/";
        File dir = new File(fullPath);
        if(!dir.exists()){dir.mkdir();}
        try{
            File file = new File(fullPath+dbname);
            // copy the database from the assets once per run
            if(!copiedDatabases.contains(dbname)) {
                // The old file is deleted first, so the copy replaces whatever an earlier run
                // left.
                if(file.exists()){
                    file.delete();
                }
                    java.io.InputStream input = MyApplication.getContext().getAssets().open(dbname);
                    file.createNewFile();
                    java.io.OutputStream output = new java.io.FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                    input.close();
                    output.close();
                    copiedDatabases.add(dbname);
                    Log.e("MeshLoader", "copy  " + fullPath + "  " + dbname);
            }
        }catch (java.io.IOException e) {
            // A failed copy is only logged: the name stays out of copiedDatabases, so the next
            // call tries again, and a helper is still returned.
            MyApplication.getInstance().getLogger().logExceptionInThread(e, "openDB");
        }
        return new AssetDatabaseHelper(MyApplication.getContext(), dbname);
    }
    /**
     * Reads one mesh from tables named after dataName: each 9-short row of <dataName>_f becomes a
     * TriangleBuffer, _v and _n rows become type 0 and type 1 parts, _t rows become type 2 parts,
     * and the first row of <dataName> gives both scales. A missing or empty _f yields null, which
     * loadFrames treats as the end of a frame run.
     */
    public   MeshModel readMesh(android.database.sqlite.SQLiteDatabase db, String dataName){
        MeshModel meshModel=new MeshModel();
        Cursor c_f, c_v, c_n, c_t, c_c;
        try{
            c_f = db.query(dataName+"_f", null, null, null, null, null, null);
        }catch (android.database.sqlite.SQLiteException e){
            return null;
        }

        if (c_f.moveToFirst()) {
            do {
                MeshModel.TriangleBuffer trianglebuffer=meshModel.new TriangleBuffer();
                trianglebuffer.val=new short[9];
                for (int i = 0; i < 9; i++) {
                    trianglebuffer.val[i]=c_f.getShort(i);
                }
                meshModel.trianglesContainers.add(trianglebuffer);
            } while (c_f.moveToNext());
        }
        if(meshModel.trianglesContainers.isEmpty()){c_f.close(); return null;}

        // Unlike _f, a missing _v, _n or _t table is not caught here; the SQLiteException reaches
        // loadFrames, whose catch leaves the request unprepared and not loaded.
        c_v = db.query(dataName+"_v", null, null, null, null, null, null);
        if (c_v.moveToFirst()) {
            do {
                MeshModel.DataPart dataPart=meshModel.new DataPart();
                dataPart.val=new short[3];
                dataPart.type=0;
                for (int i = 0; i < 3; i++) {
                    dataPart.val[i]=c_v.getShort(i);
                }
                meshModel.containers.add(dataPart);
            } while (c_v.moveToNext());
        }
        c_n = db.query(dataName+"_n", null, null, null, null, null, null);
        if (c_n.moveToFirst()) {
            do {
                MeshModel.DataPart dataPart=meshModel.new DataPart();
                dataPart.val=new short[3];
                dataPart.type=1;
                for (int i = 0; i < 3; i++) {
                    dataPart.val[i]=c_n.getShort(i);
                }
                meshModel.containers.add(dataPart);
            } while (c_n.moveToNext());
        }
        c_t = db.query(dataName+"_t", null, null, null, null, null, null);
        if (c_t.moveToFirst()) {
            do {
                MeshModel.DataPart dataPart=meshModel.new DataPart();
                dataPart.val=new short[2];
                dataPart.type=2;
                for (int i = 0; i < 2; i++) {
                    dataPart.val[i]=c_t.getShort(i);
                }
                meshModel.containers.add(dataPart);
            } while (c_t.moveToNext());
        }
        // Stays null if the scale table is missing, so its close is skipped and the model keeps
        // the scales new MeshModel() gave it.
        c_c = null;
        try{
            c_c = db.query(dataName, null, null, null, null, null, null);
            if (c_c.moveToFirst()) {
                meshModel.containersScale=c_c.getFloat(0);
                meshModel.textureScale=c_c.getFloat(1);
            }
        }catch (android.database.sqlite.SQLiteException e){
            e.printStackTrace();
        }
        c_f.close();
        c_v.close();
        c_n.close();
        c_t.close();
        if(c_c!=null){
        c_c.close();
        }
        return meshModel;
    }

    void prepareMeshes(List<MeshModel> meshes, float scale, Integer fileName, boolean invertNormal, float textureScale){
        for(MeshModel mesh:meshes){
            prepareMesh(mesh, scale, fileName, invertNormal, textureScale);
        }
    }

    void prepareMesh(MeshModel mesh, float scale, Integer fileName, boolean invertNormal, float textureScale){
          prepareMeshWithScale(mesh,new float[]{scale,scale,scale},fileName,invertNormal,textureScale);
    }

    void prepareMeshWithScale(MeshModel mesh, float scale[], Integer fileName, boolean invertNormal, float textureScale){
        // Returns at once when mVertexCoords is non-null, skipping every step below; for the
        // figure classes this also keeps their parts from being added to containers twice.
        if(mesh.mVertexCoords!=null) return;
        // Scaling, normal flipping and texture scaling all change the arrays in place, and
        // createFloatBuffers runs last, after all of them.
        mesh.createArrays();
        if(scale!=null){
        MeshModel.preScale(mesh, scale);
        }
        if(invertNormal){
            for (int i = 0; i < mesh.normalVertices.length; i++) {
            mesh.normalVertices[i]=-mesh.normalVertices[i];
            }
        }
        // Skipping the multiply when textureScale is exactly 1 avoids a useless pass over the
        // texture array.
        if(textureScale!=1f){
            for (int i = 0; i < mesh.textureVertices.length; i++) {
                 mesh.textureVertices[i]=mesh.textureVertices[i]*textureScale;
            }
        }
        mesh.createFloatBuffers();
    }

    void enqueue(final LoadRequest request){
        pendingRequests.add(request);
        // enqueuedCount only ever grows, and it is the divisor for progress. For example, with 4
        // requests enqueued and 1 still pending, progress is 0.95 - 0.95*1/4 = 0.7125.
        enqueuedCount++;
    }
    /**
     * A request counts as busy from enqueue until processQueue removes it from loadedRequests,
     * because the loader thread adds it there before taking it out of pendingRequests.
     */
    public boolean isIdle(){
        return pendingRequests.isEmpty() && loadedRequests.isEmpty();
    }
    /** The background thread that deals with the loading queue. */
    Thread loaderThread;
    /**
     * Meant to be called repeatedly. Each call starts at most one loader thread, so requests load
     * one after another across calls. The upload half runs on the calling thread, which must hold
     * the GL context for glGenBuffers.
     */
    void processQueue() {
        if (!pendingRequests.isEmpty()&& loaderThread==null) {
            loaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LoadRequest r = pendingRequests.get(0);
                    // Load the model
                    if (r.category != null){
                        // loadFrames does not add the request to loadedRequests but load does, so
                        // only this branch adds it here. A null category loads nothing, and the
                        // request is simply dropped.
                        if(r.category.contains(".db")){
                            loadFrames(r);
                            loadedRequests.add(r);
                        }else{
                            r.load(ModelLoader.this, r.scale, r.category, r.modelName, r.frameStart);}}
                    pendingRequests.remove(r);
                    // Clearing the field lets the next processQueue call start a thread for the
                    // next request.
                    loaderThread = null;
                    // report the loading progress
                    MyApplication.getInstance().getDispatcher().loadingScreen.progressBar.setProgress(0.95f-0.95f*pendingRequests.size()/enqueuedCount);

                }
            });
            loaderThread.start();
        }
        if (!loadedRequests.isEmpty()){
            // Walks backwards, so remove(i) never shifts an entry not yet visited.
            for (int i = loadedRequests.size()-1; i >= 0; i--) {
                if(loadedRequests.get(i).loaded){
                    for (MeshModel m:loadedRequests.get(i).meshes){
                       // Buffers are generated once per mesh; the three IDs go to createVBO in
                       // order.
                       if (m.gpBufferuIndexes==null) {
                           m.gpBufferuIndexes=new int[3];
                           GLES20.glGenBuffers(3, m.gpBufferuIndexes, 0);
                           m.createVBO(m.gpBufferuIndexes[0] ,m.gpBufferuIndexes[1] ,m.gpBufferuIndexes[2]);
                       }
                    }
                }else{
                    // A failed request is logged and still removed, so its meshes never get
                    // buffers.
                    MyApplication.getInstance().getLogger().logEvent("ERROR","model not loaded!" + loadedRequests.get(i).category + ", " + loadedRequests.get(i).modelName);
                }
                loadedRequests.remove(i);
            }
        }
    }

    /**
     * category is the asset database file name. With frameStart 3 and modelName "run" it reads
     * run3, run4 and so on; if run3 is absent, the list stays empty, yet the request is still
     * marked loaded.
     */
    public void loadFrames(LoadRequest loadRequest) {
        android.database.sqlite.SQLiteOpenHelper dbHelper = null;
        android.database.sqlite.SQLiteDatabase db = null;

        try{
            dbHelper = openDatabase( loadRequest.category);
            db = dbHelper.getReadableDatabase();
            if (loadRequest.frameStart >= 0) {
                // read consecutive frames until a table is missing or empty
                for (int f = loadRequest.frameStart; ; f++) {
                    MeshModel mesh = readMesh(db, loadRequest.modelName + f);
                    if (mesh != null)
                        loadRequest.meshes.add(mesh);
                    else
                        break;
                }
            }else{
                MeshModel mesh = readMesh(db,  loadRequest.modelName);
                if (mesh != null){
                    Log.e("TMP", "mesh.containersScale=" + mesh.containersScale + "  name=" + loadRequest.modelName + "  " + db.getPath());
                    loadRequest.meshes.add(mesh);
                }
            }

            // Unlike LoadRequest.load, this path applies the request's invertNormals flag.
            prepareMeshes(loadRequest.meshes, loadRequest.scale, null, loadRequest.invertNormals,loadRequest.textureScale);
            loadRequest.loaded=true;
        } catch (Throwable e) {
            MyApplication.getInstance().getLogger().logExceptionInThread(e, "loadframes");
        }finally {
              if(db!=null) db.close();
              if(dbHelper!=null) dbHelper.close();
          }
    }
}
