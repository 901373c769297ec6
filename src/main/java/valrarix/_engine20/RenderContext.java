/*
 * Bundles the GL wrapper with the mesh, texture and shader managers, and keeps the matrices that
 * syncMatrices pushes into whichever program useProgram last bound. A draw goes useProgram, then
 * setting modelMatrix and viewMatrix, then drawMesh, which syncs the matrices before rendering.
 * syncMatrices dereferences currentProgram, so a program must be bound first. clearFramebuffer
 * selects the default or an offscreen target and sizes the viewport to it. initCapabilities
 * unloads every loaded resource and records the device's compressed texture formats, which
 * isColorFormat reads.
 */
package valrarix._engine20;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/***************************************************************************
 * RenderContext
 *   Used to aggregate rendering-related application-accessible resources
 *   together.
 *
 * Contains accessors for commonly used functionality like retrieving and
 * binding textures, meshes, and shader programs.
 ***************************************************************************/
public final class RenderContext {
    public final GlApi gl;
    public final MeshManager meshes;
    public final ShaderManager shaders;
    public final TextureManager textures;
    
    /**
     * Static, so the choice between the CameraMatrices path and the single-model path in
     * syncMatrices applies to every instance.
     */
    public static boolean useMatrixStack = false;
    
    
    private final BaseRenderer host;                //For viewport size
    private final SurfaceInfo surfaceInfo;          //For viewport size
    public Matrix modelMatrix;                      //Single-model matrices
    public Matrix viewMatrix;
    public Matrix inverseViewMatrix;
    
    private CameraMatrices matrixStack = null;
    private final Matrix identityMatrix = new Matrix();
    
    /**
     * These dirty flags let the stack path in syncMatrices skip recomputing a matrix until the
     * camera stack or matrixDirty marks it stale.
     */
    private boolean matrixDirty = true;             //Prevent unnecessary calculations
    final Matrix projectionMatrix = new Matrix();
    private boolean projectionDirty = true;
    final Matrix modelViewMatrix = new Matrix();
    private boolean modelViewDirty = true;
    final Matrix normalMatrix = new Matrix();
    private boolean normalDirty = true;
    
    final Matrix combinedMatrix = new Matrix();     //Combined Modelview/Projection
    
    
    /**
     * Static and null until initCapabilities fills it, so isColorFormat must not be called before
     * then.
     */
    private static int[] supportedFormats = null;   //Supported texture formats
    
    private ShaderProgram currentProgram = null;
    
    private final Matrix tempMatrix = new Matrix();
    private final Matrix tempMatrixA = new Matrix();
    private final Matrix tempMatrixB = new Matrix();
    
    
    String rendererName;
    private boolean isAdreno;
    
    
    /***********************************************************************
     * isColorFormat
     *   Returns true if the texture format passed is considered a color
     *   texture.
     ***********************************************************************/
    public static boolean isColorFormat(int fmt) {
        // The GL_ALPHA to GL_LUMINANCE_ALPHA range covers the five uncompressed base formats. Any
        // other format counts only if it appears in the device's compressed list.
        if (fmt >= GL10.GL_ALPHA && fmt <= GL10.GL_LUMINANCE_ALPHA)
            return true;
        else {
            for (int i = 0; i < supportedFormats.length; i++) {
                if (fmt == supportedFormats[i])
                    return true;
            }
        }
        
        return false;
    }
    
    /***********************************************************************
     * Constructor
     *   Initializes the required, owned resources.
     *
     * Context is used to load shaders and meshes.
     ***********************************************************************/
    public RenderContext(BaseRenderer newHost, Context appContext) {
        matrixStack = new CameraMatrices();
        this.host = newHost;
        this.meshes = new MeshManager(appContext);
        this.textures = new TextureManager(appContext);
        this.shaders = new ShaderManager(appContext);
        
        // surfaceInfo is final and null, so clearFramebuffer's default-framebuffer viewport relies
        // on host being non-null.
        this.surfaceInfo = null;
        
        //Specify GL API implementation
        this.gl = new GlApiImpl();
        
        //Initialize other active matrices
        this.modelMatrix = new Matrix();
        this.viewMatrix = new Matrix();
        this.inverseViewMatrix = new Matrix();
    }
    
    
    public final ShaderProgram getCurrentProgram() { return this.currentProgram; }
    
    
    /***********************************************************************
     * clearFramebuffer
     *   Updates the framebuffer binding and clears its currently attached
     *   surfaces.
     ***********************************************************************/
    public void clearFramebuffer(FrameBuffer buffer, int fields) {
        //Bind the correct buffer / set the viewport
        if (buffer == null) {
            // A null buffer means the default framebuffer (name 0), sized to the host's width and
            // height.
            this.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (host != null)
                this.gl.glViewport(0, 0, this.host.getWidth(), this.host.getHeight());
            else
                this.gl.glViewport(0, 0, this.surfaceInfo.getWidth(), this.surfaceInfo.getHeight());
        } else {
            buffer.bind(this.gl);
            this.gl.glViewport(0, 0, buffer.getWidth(), buffer.getHeight());
        }
        
        // The renderer string is read on the first clear and cached. For the one GPU family it
        // matches, the colour bit is always added to the clear.
        if (rendererName == null) {
            rendererName = this.gl.glGetString(GLES20.GL_RENDERER);
            isAdreno = rendererName.contains("Adreno");
        }
        
        if (isAdreno)
            fields |= GLES20.GL_COLOR_BUFFER_BIT;
        
        //Do the clearing
        if (fields != 0) {
            // glClear honours the depth write mask, so depth writes are enabled before a depth
            // clear; otherwise the depth buffer would be left untouched.
            if ((fields & GLES20.GL_DEPTH_BUFFER_BIT) != 0)
                this.gl.glDepthMask(true);
            this.gl.glClear(fields);
        }
    }
    
    
    /***********************************************************************
     * drawMesh
     *   Synchronizes matrices and performs binding before rendering.
     ***********************************************************************/
    public void drawMesh(Mesh mesh) {
        syncMatrices();
        mesh.render(this.gl, this.currentProgram);
    }
    
    
    /***********************************************************************
     * useProgram
     *   Updates the shader program binding.
     ***********************************************************************/
    public void useProgram(ShaderProgram program) {
        // Rebinding the same program is skipped. Switching first disables the old program's
        // attributes, and null binds program 0.
        if (program != this.currentProgram) {
            if (this.currentProgram != null)
                this.currentProgram.disableAttributes(this.gl);
            this.currentProgram = program;
            this.gl.glUseProgram(this.currentProgram == null ? 0 : this.currentProgram.getProgram());
        }
    }
    
    
    /***********************************************************************
     * setBounds
     *   Passes the two values on to the temporary matrix.
     ***********************************************************************/
    public void setBounds(FloatColor minValues, FloatColor maxValues) {
        // tempMatrix is also the scratch matrix for the single-model path of syncMatrices, which
        // overwrites it.
        this.tempMatrix.setBounds(minValues, maxValues);
    }
    
    
    /***********************************************************************
     * initCapabilities
     *   Unloads all resources and caches the supported compressed texture
     *   formats.
     ***********************************************************************/
    public void initCapabilities() {
        // Every mesh, texture and shader is released before the capability query.
        this.meshes.unloadAll(this.gl);
        this.textures.unload(this.gl);
        this.shaders.unloadAll(this.gl);
        
        //Cache a list of the supported texture formats
        IntBuffer tmp = Utility.newIntBuffer(1);
        // The query takes two steps: first the count of compressed formats, then a buffer of that
        // size filled with their enum values and copied into the static array.
        this.gl.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, tmp);
        IntBuffer formats = Utility.newIntBuffer(tmp.get(0));
        this.gl.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, formats);
        supportedFormats = new int[tmp.get(0)];
        formats.get(supportedFormats);
    }
    
    
    public final void syncMatrices() {
        if (useMatrixStack) {
            final Matrix projection = this.matrixStack.getProjection();
            final Matrix view = this.matrixStack.getView();
            
            // When the camera stack or this context is dirty, combinedMatrix is rebuilt from the
            // stack's model-view and the three derived matrices are marked stale.
            if (this.matrixStack.dirty || this.matrixDirty) {
                Matrix modelViewProjectionMatrix = this.matrixStack.getModelView();
                Matrix.multiply(this.combinedMatrix, modelViewProjectionMatrix, this.identityMatrix);
                this.matrixStack.dirty = false;
                this.matrixDirty = false;
                this.projectionDirty = true;
                this.modelViewDirty = true;
                this.normalDirty = true;
            }
            
            //Update flagged matrices
            if (this.modelViewDirty && this.currentProgram.hasSlot(21)) {
                Matrix.multiply(this.modelViewMatrix, projection, this.identityMatrix);
                this.modelViewDirty = false;
            }
            if (this.projectionDirty && this.currentProgram.hasSlot(24)) {
                Matrix.invert(this.projectionMatrix, this.identityMatrix);
                this.projectionDirty = false;
            }
            if (this.normalDirty && this.currentProgram.hasSlot(25)) {
                Matrix.invert(this.normalMatrix, this.modelViewMatrix);
                this.normalDirty = false;
            }
            
            // All six matrices are uploaded on every sync, whether or not they were recomputed.
            this.currentProgram.setMatrix(this.gl, 20, projection);
            this.currentProgram.setMatrix(this.gl, 22, view);
            this.currentProgram.setMatrix(this.gl, 24, this.projectionMatrix);
            this.currentProgram.setMatrix(this.gl, 21, this.modelViewMatrix);
            this.currentProgram.setMatrix(this.gl, 25, this.normalMatrix);
            this.currentProgram.setMatrix(this.gl, 23, this.combinedMatrix);
        } else {
            // Slot 24 gets the inverse of the model matrix, computed only if the program has that
            // slot.
            if (this.currentProgram.hasSlot(24)) {
                Matrix.invert(this.tempMatrixA, this.modelMatrix);
                this.currentProgram.setMatrix(this.gl, 24, this.tempMatrixA);
            }
            
            //Handle modelview matrix
            this.currentProgram.setMatrix(this.gl, 20, this.viewMatrix);
            // tempMatrix holds the product of viewMatrix and modelMatrix. Slots 21 and 25 are set
            // from it before it is overwritten with the inverse-view product for slot 23.
            this.tempMatrix.set(this.viewMatrix);
            Matrix.multiply(this.tempMatrix, this.tempMatrix, this.modelMatrix);
            this.currentProgram.setMatrix(this.gl, 21, this.tempMatrix);
            
            //Handle normal matrix
            if (this.currentProgram.hasSlot(25)) {
                Matrix.invert(this.tempMatrixB, this.tempMatrix);
                this.currentProgram.setMatrix(this.gl, 25, this.tempMatrixB);
            }
            
            //Handle combined matrix
            this.currentProgram.setMatrix(this.gl, 22, this.inverseViewMatrix);
            Matrix.multiply(tempMatrix, this.inverseViewMatrix, this.tempMatrix);
            this.currentProgram.setMatrix(this.gl, 23, tempMatrix);
        }
    }
}
