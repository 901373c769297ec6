/*
 * Holds the GL20 interface and the mesh, texture and shader managers, and tracks the bound program
 * and the model, camera and projection matrices. Callers set those matrices and bind a program,
 * then call bindTransforms or a render method. That step derives model-view, projection and
 * model-view-projection matrices, plus optional inverses, and uploads only the ones the program
 * accepts. The class also binds framebuffers with their viewport and clears them, and after a
 * context change it reloads resources and records the device's compressed texture formats.
 */
package valrarix._engine20;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/* GL20 */
public final class RenderManager
{
	// For device check
	String deviceName;
	/**
	 * Set when the GL renderer name contains Adreno; binds that allow it then also clear the color
	 * buffer.
	 */
	private boolean perfClearColorOnFBOBind;
	
	// Matrix handling
	public Matrix4 matModel = new Matrix4();
	public Matrix4 matCamera = new Matrix4();
	public Matrix4 matProject = new Matrix4();
	
	private ShaderProgram program = null;
	private final Matrix4 transform = new Matrix4();
	private final Matrix4 modelInverse = new Matrix4();
	private final Matrix4 modelViewInverse = new Matrix4();

	/**
	 * Exactly one of ownerOld and owner is non-null, depending on which constructor ran; the
	 * default framebuffer's viewport size comes from that one.
	 */
	private final GL20Renderer ownerOld;
	private final BaseRenderer owner;
	
	public final MeshManager meshManager;
	public final TextureManager texManager;
	public final ShaderManager shaderManager;
	
	private final FloatBuffer matBuffer;
	
	public final GL20 gl;
	
	/**
	 * Static, and filled only by onContextChanged.
	 */
	private static int[] capTexFormatsCompressed;
	
	
	public RenderManager(GL20Renderer owner, Context c)
	{
		ownerOld = owner;
		this.owner = null;
		
		meshManager = new MeshManager(c);
		texManager = new TextureManager(c);
		shaderManager = new ShaderManager(c);
		matBuffer = Utility.newFloatBuffer(16);
		
		// Below SDK 9 the GL bridge goes through JNI
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			gl = new GL20JNI();
		}
		else
		{
			gl = new GL20SDK();
		}
	}
	
	public RenderManager(BaseRenderer owner, Context c)
	{
		ownerOld = null;
		this.owner = owner;
		
		meshManager = new MeshManager(c);
		texManager = new TextureManager(c);
		shaderManager = new ShaderManager(c);
		matBuffer = Utility.newFloatBuffer(16);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			gl = new GL20JNI();
		}
		else
		{
			gl = new GL20SDK();
		}
	}
	
	/**
	 * Skips the GL call when the program is already current; passing null unbinds the old program
	 * and selects program 0.
	 */
	public void bind(ShaderProgram prog)
	{
		if(prog != program)
		{
			if(program != null)
			{
				program.unbind(gl);
			}
			
			program = prog;
			gl.glUseProgram((program == null) ? 0 : program.getID());
		}
	}

	public ShaderProgram program()
	{
		return program;
	}

	public void render(Mesh mesh)
	{
		bindTransforms();
		mesh.render(gl, program);
	}
	
	public void renderFrame(Mesh mesh, int frameNum)
	{
		bindTransforms();
		mesh.renderFrame(gl, program, frameNum);
	}
	
	public void renderFrameBlend(Mesh mesh, int frameNum, int frameBlend, float blendAmount)
	{
		bindTransforms();
		mesh.renderFrameBlend(gl, program, frameNum, frameBlend, blendAmount);
	}
	
	public void bindFrameBuffer(FrameBuffer target)
	{
		bindFrameBuffer(target, 0, false);
	}
	
	public void bindFrameBuffer(FrameBuffer target, int clearMask, boolean canClearColor)
	{
		if(target == null)
		{
			gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			if(owner != null)
				gl.glViewport(0, 0, owner.surfaceWidth(), owner.surfaceHeight());
			else
				gl.glViewport(0, 0, ownerOld.surfaceWidth(), ownerOld.surfaceHeight());
		}
		else
		{
			target.bind(gl);
			gl.glViewport(0, 0, target.getWidth(), target.getHeight());
		}
		
		// The renderer name is queried on the first bind, when a context is known to be current.
		if(deviceName == null)
		{
			deviceName = gl.glGetString(GLES20.GL_RENDERER);

			if(deviceName.contains("Adreno"))
			{
				perfClearColorOnFBOBind = true;
			}
		}

		if(perfClearColorOnFBOBind && canClearColor)
		{
			clearMask |= GLES20.GL_COLOR_BUFFER_BIT;
		}

		if(clearMask != 0)
		{
			if((clearMask & GLES20.GL_DEPTH_BUFFER_BIT) != 0)
				gl.glDepthMask(true);
			
			gl.glClear(clearMask);
		}
	}
	
	/**
	 * Unloading lets the managers recreate their GL objects; the first query gives the count used
	 * to size the buffer the second query fills.
	 */
	public void onContextChanged()
	{
		meshManager.unload(gl);
		texManager.unload(gl);
		shaderManager.unload(gl);

		IntBuffer ib = Utility.newIntBuffer(1);
		gl.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, ib);
		IntBuffer formats = Utility.newIntBuffer(ib.get(0));
		gl.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, formats);

		capTexFormatsCompressed = new int[ib.get(0)];
		formats.get(capTexFormatsCompressed);
	}
	
	/**
	 * Needs a bound program. Afterwards transform holds model-view-projection, which
	 * getModelViewProj and transformVec4 use. The two inverses are recomputed only when the
	 * program accepts those arguments.
	 */
	public void bindTransforms()
	{
		// Model inverse
		if(program.hasArgument(24))
		{
			Matrix4.invert(modelInverse, matModel);
			bindMatrix(24, modelInverse);
		}
		
		// Camera
		bindMatrix(20, matCamera);
		
		transform.set(matCamera);
		// transform = camera * model.
		Matrix4.matrixMultiply(transform, transform, matModel);
		
		// Model-view
		bindMatrix(21, transform);
		
		// Model-view inverse
		if(program.hasArgument(25))
		{
			Matrix4.invert(modelViewInverse, transform);
			bindMatrix(25, modelViewInverse);
		}
		
		// Projection
		bindMatrix(22, matProject);

		// Multiplies projection on the left in place, turning model-view into
		// model-view-projection.
		Matrix4.matrixMultiply(transform, matProject, transform);
		// Model-view-projection
		bindMatrix(23, transform);
	}
	
	private void bindMatrix(int param, Matrix4 matrix)
	{
		if(program.hasArgument(param))
		{
			Utility.putArrayToBuffer(matrix._m, 0, matBuffer, matrix._m.length);
			((Buffer) matBuffer).position(0);
			program.setUniform(gl, param, matBuffer);
		}
	}
	
	public void transformVec4(Vector4 dest, Vector4 vIn)
	{
		transform.vec4Multiply(dest, vIn);
	}
	
	public Matrix4 getModelViewProj()
	{
		return transform;
	}
	
	public Matrix4 getModelViewInverse(boolean forceUpdate)
	{
		if(forceUpdate)
			Matrix4.invert(modelViewInverse, transform);
		
		return modelViewInverse;
	}
	
	public Matrix4 getModelInverse(boolean forceUpdate)
	{
		if(forceUpdate)
			Matrix4.invert(modelInverse, matModel);
		
		return modelInverse;
	}

	/**
	 * The five uncompressed formats are always accepted; any other format must appear in the list
	 * read by onContextChanged.
	 */
	public static boolean isTextureFormatSupported(int textureFormat)
	{
		switch(textureFormat)
		{
			// Uncompressed formats: alpha, RGB, RGBA, luminance, luminance-alpha
			case GLES20.GL_ALPHA:
			case GLES20.GL_RGB:
			case GLES20.GL_RGBA:
			case GLES20.GL_LUMINANCE:
			case GLES20.GL_LUMINANCE_ALPHA:
				return true;
			default:
				break;
		}

		for(int i = 0; i < capTexFormatsCompressed.length; i++)
		{
			if(textureFormat == capTexFormatsCompressed[i])
			{
				return true;
			}
		}
		return false;
	}
}
