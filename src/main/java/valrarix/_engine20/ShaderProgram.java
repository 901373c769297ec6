/*
 * Links a vertex and a fragment shader into a GL program, then looks up a fixed set of attribute,
 * sampler and uniform names once and caches each location and component count under a slot number.
 * Setters and binders take that slot number and do nothing when the program lacks the variable.
 * The uniform setters throw when the cached size does not match the setter's width. Slots 0 to 11
 * are vertex attributes and 12 to 42 are samplers and uniforms. After delete the program handle
 * becomes -2.
 */
package valrarix._engine20;

import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class ShaderProgram
{
    /**
     * Indexed by texture unit number, though only unit 0 is used here.
     */
    private static final int[] textureUnits = {
    	GLES20.GL_TEXTURE0,
    	GLES20.GL_TEXTURE1,
    	GLES20.GL_TEXTURE2,
    	GLES20.GL_TEXTURE3,
    	GLES20.GL_TEXTURE4,
    	GLES20.GL_TEXTURE5,
    	GLES20.GL_TEXTURE6,
    	GLES20.GL_TEXTURE7,
    	GLES20.GL_TEXTURE8,
    	GLES20.GL_TEXTURE9
    };
	
	// cache for attribute/uniform slot lookups
	private final ShaderVariable[] slots = new ShaderVariable[43];
	// cache buffer
	private final FloatBuffer matrixBuffer = Utility.newFloatBuffer(16);
	
	/**
	 * Stays -1 until linking succeeds and becomes -2 after delete.
	 */
	private int program = -1;
	private final int vertexShader;
	private final int fragmentShader;

	public ShaderProgram(GlApi gl, int vertex, int fragment) {
        // create the shader program
        final int program = gl.glCreateProgram();
        // A zero handle from glCreateProgram means no program object was made.
        if (program != 0)
        {
            // attach the shaders to the program
            gl.glAttachShader(program, vertex);
            gl.glAttachShader(program, fragment);
 
            // link the two together into a whole
            gl.glLinkProgram(program);
            
            // GL writes the int status into this direct, native-order buffer.
            ByteBuffer bb = ByteBuffer.allocateDirect(4);
    		bb.order(ByteOrder.nativeOrder());
    		IntBuffer ib = bb.asIntBuffer();
            gl.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ib);
 
            // if the link failed, report it
            if (ib.get(0) == GLES20.GL_FALSE)
            {
            	// Reuses the same buffer for the log length. The length counts the terminating
            	// null, so only a value above 1 means there is text to log.
            	gl.glGetProgramiv(program, GLES20.GL_INFO_LOG_LENGTH, ib);
            	if ( ib.get(0) > 1 ) {
            		Log.e("KF Engine", "ERROR: Couldn't link program: " + gl.glGetProgramInfoLog(program));
            	}
            	// The failed program is deleted before throwing because nothing keeps its handle.
            	gl.glDeleteProgram(program);
            	throw new RuntimeException("Creating program didn't work");
            }
            
            this.program = program;
            this.vertexShader = vertex;
            this.fragmentShader = fragment;
            
            // find generic attribute slots
            findSlot(gl, 0, "a_position");
            findSlot(gl, 10, "a_vec2_position");
            findSlot(gl, 11, "a_float_position");
            findSlot(gl, 4, "a_texcoord_0");
            findSlot(gl, 5, "a_texcoord_1");
            findSlot(gl, 1, "a_normal");
            findSlot(gl, 2, "a_color_0");
            findSlot(gl, 3, "a_tangent");
            findSlot(gl, 6, "a_position_blend");
            findSlot(gl, 7, "a_normal_blend");
            findSlot(gl, 8, "a_tangent_blend");
            findSlot(gl, 9, "a_index");
            // find generic sampler slots
            findSlot(gl, 12, "s_diffuse");
            findSlot(gl, 13, "s_normals");
            findSlot(gl, 14, "s_fluid");
            findSlot(gl, 15, "s_intensity");
            findSlot(gl, 16, "s_reflect");
            findSlot(gl, 17, "s_detail");
            findSlot(gl, 18, "s_ex1");
            findSlot(gl, 19, "s_ex2");
            // find generic uniform slots
            findSlot(gl, 20, "u_mtx_view");
            findSlot(gl, 21, "u_mtx_modelview");
            findSlot(gl, 22, "u_mtx_proj");
            findSlot(gl, 23, "u_mtx_modelviewproj");
            findSlot(gl, 24, "u_mtx_model_inverse");
            findSlot(gl, 25, "u_mtx_modelview_inverse");
            findSlot(gl, 26, "u_float_blendamount");
            findSlot(gl, 27, "u_vec3_translation");
            findSlot(gl, 28, "u_vec3_offset");
            findSlot(gl, 29, "u_vec3_scale");
            findSlot(gl, 30, "u_float_angle");
            findSlot(gl, 32, "u_float_size");
            findSlot(gl, 33, "u_float_speed");
            findSlot(gl, 34, "u_float_timeoffset");
            findSlot(gl, 35, "u_float_gloss");
            findSlot(gl, 31, "u_float_decay");
            findSlot(gl, 36, "u_gravity");
            findSlot(gl, 37, "u_color_0");
            findSlot(gl, 38, "u_color_1");
            findSlot(gl, 39, "u_color_2");
            findSlot(gl, 40, "u_vec3_texelsize");
            findSlot(gl, 41, "u_vec3_wind");
            findSlot(gl, 42, "u_vec3_direction");
        }
        else
        {
            // something went wrong creating the program object
            throw new RuntimeException("Creating program didn't work");
        }
    }
	
	/**
	 * Binds a vertex buffer to the attribute in the given slot, if the program has it.
	 */
	private void bindAttribute(GlApi gl, int slot, int buffer, int type, boolean normalize) {
		final ShaderVariable sv = this.slots[slot];
		
		if ( sv != null ) {
			gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
			// A stride and offset of 0 read tightly packed data from the start of the bound
			// buffer.
			gl.glVertexAttribPointer(sv.location, sv.size, type, normalize, 0, 0);
			gl.glEnableVertexAttribArray(sv.location);
		}
	}
	
	/**
	 * Looks up the location of the named variable; slots below 12 are attributes,
	 * the rest are uniforms.
	 */
	private void findSlot(GlApi gl, int slot, String name) {
		int location;
		
		// The boundary of 12 must match the attribute loop in disableAttributes.
		if ( slot < 12 ) location = gl.glGetAttribLocation(program, name);
		else location = gl.glGetUniformLocation(program, name);
		
		// -1 means the name is absent or inactive in the linked program. The slot stays null so
		// every setter skips it.
		if (location == -1) {
			this.slots[slot] = null;
			return;
		}
		
		int size;
		
		// The size is the component count. For attributes it goes to glVertexAttribPointer, and
		// the uniform setters check it. For example, slot 37 gets 4 so setColor and setVec4 accept
		// it, while slot 27 falls to the default of 3 for setVec3.
		switch(slot){
		case 2:
		case 3:
		case 8:
		case 37:
		case 38:
		case 39:
			size = 4;
			break;
		case 4:
		case 5:
		case 10:
			size = 2;
			break;
		case 9:
		case 11:
		case 26:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
			size = 1;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// 4x4 matrices
			size = 16;
			break;
			
		default:
			size = 3;
		}
		
		
		this.slots[slot] = new ShaderVariable(this, location, size);
	}
	
	public final int getProgram() {
		return program;
	}
	
	/**
	 * Binds the diffuse sampler.
	 */
	public final void bindDiffuseSampler(GlApi gl) {		
		final ShaderVariable sv = this.slots[12];
		
		if ( sv != null ) {
			// Unit 0 is made active and the sampler is pointed at 0, so the diffuse texture is
			// expected on unit 0.
			gl.glActiveTexture(textureUnits[0]);
			gl.glUniform1i(sv.location, 0);
		}
	}
	
	public final void setFloat(GlApi gl, int slot, float value) {
		final ShaderVariable sv = this.slots[slot];
		
		if ( sv != null ) {
			// Only size-1 slots pass, such as slot 26 or slots 30 to 35.
			if ( 1 != sv.size )
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			
			gl.glUniform1f(sv.location, value);
		}
	}
	
	public final void setVec4(GlApi gl, int slot, float x, float y, float z) {
		final ShaderVariable sv = this.slots[slot];
		
		if ( sv != null ) {
			if ( 4 != sv.size )
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			
			// Fills in w as 1, so the three given floats become x, y, z, 1.
			gl.glUniform4f(sv.location, x, y, z, 1);
		}
	}
	
	public final void setFloatAttribute(GlApi gl, int slot, int buffer) {
		bindAttribute(gl, slot, buffer, GLES20.GL_FLOAT, false);
	}
	
	/**
	 * Binds a normalized attribute whose data has the given GL type.
	 */
	public final void setAttribute(GlApi gl, int slot, int buffer, int type) {
		// With normalize set, integer data is mapped into the 0 to 1 or -1 to 1 range.
		bindAttribute(gl, slot, buffer, type, true);
	}
	
	public final void setMatrix(GlApi gl, int slot, Matrix matrix) {		
		final ShaderVariable sv = this.slots[slot];
		
		if ( sv != null ) {
			// Below Gingerbread the values are copied into this program's own buffer, and
			// otherwise the matrix's buffer is passed directly. Both paths rewind to position 0 so
			// GL reads 16 floats from the start.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				Utility.copyToBuffer(matrix.values, matrixBuffer, 16);
				matrixBuffer.position(0);
				gl.glUniformMatrix4fv(sv.location, 1, false, matrixBuffer);
			}
			else 
			{
				matrix.buffer.position(0);
				gl.glUniformMatrix4fv(sv.location, 1, false, matrix.buffer);
			}
		}
	}
	
	public final void setVec3(GlApi gl, int slot, Vector3 v) {		
		final ShaderVariable sv = this.slots[slot];
		
		if ( sv != null ) {
			if ( 3 != sv.size )
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			
			gl.glUniform3f(
					sv.location,
					v.x,
					v.y,
					v.z
					);
		}
	}
	
	/**
	 * Sets u_color_0.
	 * @param color - FloatColor
	 */
	public final void setColor(GlApi gl, FloatColor color) {
			// Slot 37 is u_color_0, sized 4 by findSlot.
			final int slot = 37;
			final ShaderVariable sv = this.slots[slot];
			
			if ( sv != null ) {
				if ( 4 != sv.size )
					throw new RuntimeException("ShaderProgram::setUniform size mismatch");
				
				gl.glUniform4f(
						sv.location,
						color.r,
						color.g,
						color.b,
						color.a
						);
			}
	}
	
	/**
	 * @return true if present, false otherwise
	 */
	public final boolean hasSlot(int slot) {
		// A slot outside 0 to 42 throws ArrayIndexOutOfBoundsException rather than returning
		// false.
		return (this.slots[slot] != null);
	}
	
	public final void disableAttributes(GlApi gl) {
		// Disables every attribute the program has, whether or not it was bound for this draw,
		// then leaves unit 0 active.
		for (int i = 0; i < 12; i++) {
			final ShaderVariable sv = this.slots[i];
			
			if ( sv != null ) {
				gl.glDisableVertexAttribArray(sv.location);
			}
		}
		gl.glActiveTexture(textureUnits[0]);
	}
	
	public final void delete(GlApi gl) {
		gl.glDetachShader(program, this.vertexShader);
		gl.glDetachShader(program, this.fragmentShader);
		gl.glDeleteProgram(program);		
		// Only the program is deleted here; the two shader handles stay alive for whoever compiled
		// them.
		program = -2;
	}
}
