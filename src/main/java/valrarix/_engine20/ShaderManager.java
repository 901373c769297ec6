package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Caches compiled shaders by resource name and linked programs by program name, so each is built
 * once per GL context.
 */
public final class ShaderManager {
	private String lastName = null;
	/**
	 * One-entry cache for getProgram; the name is compared by reference, so only the same String
	 * object hits it.
	 */
	private ShaderProgram lastProgram = null;
	
    private Context context;
    private HashMap programs = new HashMap();
    private HashMap shaders = new HashMap();
    
    public ShaderManager(Context c) {
    	context = c;
    }
    
    /** Compile a shader, or return the one already compiled from the same resource.
     * @param gl GL interface
     * @param type int shader type
     * @param name String shader resource name
     * @return int shader ID 
     * @throws RuntimeException if operation fails
     */
	private int compileShader(GlApi gl, int type, String name) {
		// already got that one?
		Object shaderId = shaders.get(name);
		// A shader already compiled under this name is reused, so two programs sharing a vertex
		// shader share one GL handle.
		if ( shaderId == null ) {
			// load and create the shader
			String source = readShaderSource(name);
			int shaderHandle = gl.glCreateShader(type);
	     
			// glCreateShader returns 0 on failure, which is never a valid handle.
			if (shaderHandle != 0) {
	    	 
				// load source code
				gl.glShaderSource(shaderHandle, source);
	    	 
				// compile shader
				gl.glCompileShader(shaderHandle);
	    	 
				// get and check status
				ByteBuffer tempBuffer = ByteBuffer.allocateDirect(4);
				 tempBuffer.order(ByteOrder.nativeOrder());
				 IntBuffer buf = tempBuffer.asIntBuffer();
				gl.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, buf);
	    	 
				// A zero status means the compile failed; the log is read and the handle deleted
				// before throwing, since it is not cached and is not looked at again.
				if (buf.get(0) == 0) {
					Log.d("GL2", "shader info: " + gl.glGetShaderInfoLog(shaderHandle));
					gl.glDeleteShader(shaderHandle);
					throw new RuntimeException("compiling the shader didn't work");
				}
			}
			else {
				throw new RuntimeException("creating the shader didn't work");
			}
			shaderId = shaderHandle;
			// Cached only after a successful compile, so a failed name is retried on the next
			// call.
			shaders.put(name, shaderId);
		}
		
		return (Integer)shaderId;
	}
	    
	/** Read in shader source and return a String containing the shader.
	 * @param filename String raw resource name of the shader
	 */
	private String readShaderSource(String filename) {
	    /*
	     * Open a handle to the resource and read all the lines in it
	     * as one large string.
	     */
	   
	    String result = "";
	    
		Resources resources = context.getResources();
		int resource_id = resources.getIdentifier(
				filename, "raw", context.getPackageName());
		
		// getIdentifier returns 0 for an unknown name; the empty source then fails in
		// compileShader rather than here.
		if ( resource_id == 0 ) {
			Log.v("KF Engine", "ERROR: Shader file doesn't exist: " + filename);
			return result;
		}
		
		InputStream source = resources.openRawResource(resource_id);
		BufferedReader br = new BufferedReader(
				new InputStreamReader(source),  4096);
		
		try {
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				// Line breaks are put back so preprocessor lines and the line numbers in compile
				// errors stay correct.
				result += line + "\n";
			}
			br.close();
		} catch (IOException e) {
			// On a read error the lines read so far are returned, which usually makes the compile
			// fail later.
			e.printStackTrace();
		}
	    
	    return result;
	}

	/** Create a shader program from the given vertex and pixel shader resources,
	 * or return the program already loaded under that name.
	 * Falls back to simple_vs and default_ps if creating the program fails.
	 * @param gl GL interface
	 * @param name String program name
	 * @param vertex String vertex shader resource name
	 * @param pixel String pixel shader resource name
	 * @return ShaderProgram
	 */
	public final ShaderProgram loadProgram(GlApi gl, String name, String vertex, String pixel) {
		ShaderProgram result;
		// A name already loaded is returned as is, even if it is asked for with different shader
		// files.
		if ( programs.containsKey(name) == true ) {
			Log.v("KF Engine", "ShaderManager: Already have a program with name: " + name);
			result = (ShaderProgram)programs.get(name);
		}
		else {
			try {
				Log.v("KF Engine", "ShaderManager reading " + vertex + ", " + pixel);
				int vid = compileShader(gl, GLES20.GL_VERTEX_SHADER, vertex);
				int pid = compileShader(gl, GLES20.GL_FRAGMENT_SHADER, pixel);
				
				result = new ShaderProgram(gl, vid, pid);
				programs.put(name, result);
			}
			catch(Exception e) {
				// default shader
				Log.v("KF Engine", "CreateProgram: Error creating new ShaderProgram!");
				e.printStackTrace();
				Log.v("KF Engine", "CreateProgram: Creating default from simple_vs and default_ps!");
				// Not wrapped in a try: if simple_vs or default_ps also fail, the exception
				// reaches the caller.
				int vid = compileShader(gl, GLES20.GL_VERTEX_SHADER, "simple_vs");
				int pid = compileShader(gl, GLES20.GL_FRAGMENT_SHADER, "default_ps");

				result = new ShaderProgram(gl, vid, pid);
				// put the default shader in the list so we don't 
				// check for it later in a not-found case
				programs.put(name, result);
			}
		}
		return result;
	}
	
	public final ShaderProgram getProgram(String name) {
		ShaderProgram result = null;
		// Reference comparison, not equals; an equal string held in another object takes the map
		// lookup.
		if ( name == lastName ) {
			result = lastProgram;			
		}
		else {
			try {
				result = (ShaderProgram)programs.get(name);
				lastProgram = result;
				// A name with no program yet is not cached, so it is looked up again once loaded.
				lastName = (result == null) ? null : name;
			}
			catch(Exception e) {
				Log.v("KF Engine", "ERROR: couldn't find ShaderProgram: " + name);
				// HashMap.get returns null for an unknown name rather than throwing, so this
				// branch is not where a missing program ends up.
				result = null;
			}
		}
		
		return result;
	}
	
	public final void unloadAll(GlApi gl) {
		Log.v("KF Engine", "ShaderManager unloading all shaders");
		Iterator it = this.programs.values().iterator();
		while( it.hasNext() ) {
			ShaderProgram program = (ShaderProgram)it.next();
			program.delete(gl);
		}
		// Programs are deleted before shaders because each program detaches its shaders in delete.
		programs.clear();
		
		it = this.shaders.values().iterator();
		while( it.hasNext() ) {
			int shader = (Integer)it.next();
			gl.glDeleteShader(shader);
		}
		shaders.clear();
		// The one-entry cache is reset too, otherwise getProgram could return a deleted program.
		lastName = null;
		lastProgram = null;
	}
}
