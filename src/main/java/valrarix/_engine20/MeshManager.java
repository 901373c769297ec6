package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/***************************************************************************
 * MeshManager
 *   Loads and keeps track of mesh data
 ***************************************************************************/
public final class MeshManager {
    /**
     * Keyed by mesh name. Entries stay until unloadAll, and an entry is never replaced once
     * present.
     */
    private HashMap<String, Mesh> meshes;
    private Context context;
    private String pkgName;
    
    /**
     * One-entry cache used by getMesh. The name is compared by reference, so only the identical
     * String object hits.
     */
    private String lastName;
    private Mesh lastMesh;
    
    /***********************************************************************
     * constructor
     *  argument:
     *    context    Needed to load files.
     ***********************************************************************/
    public MeshManager(Context context) {
        this.meshes = new HashMap<String, Mesh>();
        this.lastName = null;
        this.lastMesh = null;
        this.context = context;
        this.pkgName = context.getPackageName();
    }
    
    
    /***********************************************************************
     * addMesh
     ***********************************************************************/
    private synchronized void addMesh(GlApi gl, MeshData data) {
        // A name that is already present keeps its existing buffers, so a second upload under the
        // same name is skipped.
        if (!isLoaded(data.name)) {
            Mesh mesh = new Mesh();
            mesh.upload(gl, data);
            this.meshes.put(data.name, mesh);
        }
    }
    
    
    /***********************************************************************
     * isLoaded
     ***********************************************************************/
    private boolean isLoaded(String meshName) {
        return this.meshes.containsKey(meshName);
    }
    
    
    /***********************************************************************
     * readMeshFile
     *   Reads the data for a specified, binary mesh file.
     *   The file is looked up as a raw resource named <meshName> first,
     *   then as the asset <meshName>.model.
     ***********************************************************************/
    private MeshData readMeshFile(String meshName) {
        MeshData md = null;
        InputStream is = null;
        
        //Open the file for reading.
        try {
            Resources res = context.getResources();
            // A return of 0 means no raw resource has this name, so the asset path is tried
            // instead.
            int resId = res.getIdentifier(meshName, "raw", pkgName);
            if (resId != 0) {
                is = res.openRawResource(resId);
            } else {
                is = res.getAssets().open(meshName + ".model");
            }
        } catch (Exception e) {
            // Any failure to open returns null, and loadMesh then substitutes the placeholder mesh
            // under this name.
            Log.v("KF Engine", "MeshManager: ERROR opening " + meshName);
            return null;
        }
        
        //Read the file
        Log.v("KF Engine", "MeshManager reading " + meshName);
        // The stream is closed after Mesh.load returns, whether or not the parse produced data.
        md = Mesh.load(meshName, is);
        try { is.close(); } catch (IOException e) { }
        
        return md;
    }
    
    
    /***********************************************************************
     * loadMesh
     *   Loads a mesh using the specified name.
     *   If the mesh file can't be opened, a default mesh is created under
     *   that name.
     ***********************************************************************/
    private synchronized void loadMesh(GlApi gl, String meshName) {
        //Already loaded?
        if (isLoaded(meshName)) {
            Log.v("KF Engine", "MeshManager: Already loaded " + meshName);
            return;
        }
        
        
        // A null result means the file could not be opened or parsed. Either way the name still
        // gets a mesh.
        MeshData md = readMeshFile(meshName);
        
        //If nothing is returned, create a default mesh.
        if (md == null) {
            // Because a placeholder is stored under the requested name, later lookups never retry
            // the file.
            addDefaultMesh(gl, meshName);
        } else {
            addMesh(gl, md);
        }
    }
    
    
    /***********************************************************************
     * addDefaultMesh
     *   Creates a simple placeholder mesh and adds it with the specified name
     ***********************************************************************/
    private synchronized void addDefaultMesh(GlApi gl, String name) {
        //Vertex values
        float[] vertexValues = new float[] {
            -1.f, 0.f, -1.f,
             0.f, 0.f,  1.f,
             1.f, 0.f, -1.f
        };
        
        //Face normals
        byte[] faceNormalValues = new byte[] {
            127, 0, 0,
            127, 0, 0,
            127, 0, 0
        };
        
        //UV mapping
        float[] uvValues = new float[] {
            -1.f, -1.f,
             0.f,  1.f,
             1.f, -1.f
        };
        
        //Indices
        short[] indexValues = new short[] {
            0, 1, 2,
            1, 0, 2
        };
    
        //Create and upload the mesh
        MeshData mesh = new MeshData(vertexValues, faceNormalValues,
                                 uvValues, null,
                                 indexValues, 1);
        // This bypasses addMesh and its isLoaded check. It is only reached from loadMesh after
        // that check has already failed.
        Mesh bufData = new Mesh();
        bufData.upload(gl, mesh);
        
        //Add it to the manager
        this.meshes.put(name, bufData);
    }
    
    
    /***********************************************************************
     * unloadAll
     *   Clean up all loaded meshes.
     ***********************************************************************/
    public synchronized void unloadAll(GlApi gl) {
        Log.v("KF Engine", "MeshManager unloading all meshes");
        
        // GPU buffers are released before the map is cleared. Clearing first would leave them
        // allocated with no owner.
        for (String key : this.meshes.keySet())
            this.meshes.get(key).releaseBuffers(gl);
        this.meshes.clear();
        // The one-entry cache is reset too, otherwise getMesh could return a mesh whose buffers
        // were released.
        this.lastName = null;
        this.lastMesh = null;
    }
    
    
    /***********************************************************************
     * load
     *   Loads the specified mesh into memory.
     ***********************************************************************/
    public synchronized void load(GlApi gl, String meshName) {
        loadMesh(gl, meshName);
    }
    
    
    /***********************************************************************
     * getMesh
     *   Returns a reference to the Mesh data with the given name.
     ***********************************************************************/
    public synchronized Mesh getMesh(GlApi gl, String name) {
        //If this is the most recently used mesh, return it.
        if (name == this.lastName)
            return this.lastMesh;
        else {
            //Look up the mesh data
            Mesh ret = this.meshes.get(name);
            
            //Not found? Attempt to load it.
            if (ret == null) {
                Log.v("KF Engine", "MeshManager: Couldn't find " + name +
                                   ", attempting to load...");
                load(gl, name);
                // After load the name is normally present, since a failed read stores a
                // placeholder. The result may still be null if the upload throws.
                ret = this.meshes.get(name);
            }
            
            //Save and return result
            this.lastName = name;
            // The cache is updated even when the result is null, so a repeated call with the same
            // String object returns null without retrying.
            this.lastMesh = ret;
            
            return ret;
        }
    }
}
