/*
 * Forwards each GlApi call to the static android.opengl.GLES20 method with the same name and
 * arguments and returns what it returns; it keeps no state, so one instance serves every caller on
 * the GL thread.
 */
package valrarix._engine20;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * GlApi on android.opengl.GLES20: each call is handed on unchanged.
 */
public final class GlApiImpl implements GlApi {
	public void glActiveTexture(int texture) {
		GLES20.glActiveTexture(texture);
	}
	
	public void glAttachShader(int program, int shader) {
		GLES20.glAttachShader(program, shader);
	}
	
	public void glBindBuffer(int target, int buffer) {
		GLES20.glBindBuffer(target, buffer);
	}
	
	public void glBindFramebuffer(int target, int framebuffer) {
		GLES20.glBindFramebuffer(target, framebuffer);
	}
	
	public void glBindRenderbuffer(int target, int renderbuffer) {
		GLES20.glBindRenderbuffer(target, renderbuffer);
	}
	
	public void glBindTexture(int target, int texture) {
		GLES20.glBindTexture(target, texture);
	}
	
	public void glBlendFunc(int sfactor, int dfactor) {
		GLES20.glBlendFunc(sfactor, dfactor);
	}
	
	/**
	 * size is in bytes, not elements: 100 floats need 400.
	 */
	public void glBufferData(int target, int size, Buffer data, int usage) {
		GLES20.glBufferData(target, size, data, usage);
	}
	
	/**
	 * mask is an OR of GL_COLOR_BUFFER_BIT, GL_DEPTH_BUFFER_BIT and GL_STENCIL_BUFFER_BIT; while
	 * glDepthMask(false) holds, the depth buffer is not cleared either.
	 */
	public void glClear(int mask) {
		GLES20.glClear(mask);
	}
	
	public void glCompileShader(int shader) {
		GLES20.glCompileShader(shader);
	}
	
	/**
	 * imageSize must equal the byte count of data for the given format and size, or GL reports
	 * GL_INVALID_VALUE.
	 */
	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
		GLES20.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
	}
	
	/**
	 * Returns 0 when the object can't be created; glCreateShader does the same.
	 */
	public int glCreateProgram() {
		return GLES20.glCreateProgram();
	}
	
	public int glCreateShader(int type) {
		return GLES20.glCreateShader(type);
	}
	
	public void glDeleteBuffers(int n, IntBuffer buffers) {
		GLES20.glDeleteBuffers(n, buffers);
	}
	
	public void glDeleteFramebuffers(int n, IntBuffer framebuffers) {
		GLES20.glDeleteFramebuffers(n, framebuffers);
	}
	
	/**
	 * A program still in use is only flagged and freed once it is no longer current; a shader
	 * still attached to a program is likewise kept by glDeleteShader until detached.
	 */
	public void glDeleteProgram(int program) {
		GLES20.glDeleteProgram(program);
	}
	
	public void glDeleteRenderbuffers(int n, IntBuffer renderbuffers) {
		GLES20.glDeleteRenderbuffers(n, renderbuffers);
	}
	
	public void glDeleteShader(int shader) {
		GLES20.glDeleteShader(shader);
	}
	
	public void glDeleteTextures(int n, IntBuffer textures) {
		GLES20.glDeleteTextures(n, textures);
	}
	
	public void glDepthMask(boolean flag) {
		GLES20.glDepthMask(flag);
	}
	
	public void glDetachShader(int program, int shader) {
		GLES20.glDetachShader(program, shader);
	}
	
	public void glDisable(int cap) {
		GLES20.glDisable(cap);
	}
	
	public void glDisableVertexAttribArray(int index) {
		GLES20.glDisableVertexAttribArray(index);
	}
	
	/**
	 * type must be GL_UNSIGNED_BYTE or GL_UNSIGNED_SHORT in core ES 2.0.
	 */
	public void glDrawElements(int mode, int count, int type, int offset) {
		GLES20.glDrawElements(mode, count, type, offset);
	}
	
	public void glEnable(int cap) {
		GLES20.glEnable(cap);
	}
	
	public void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}
	
	public void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
		GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
	}
	
	/**
	 * For the texture attachments FramebufferAttachment makes, textarget is GL_TEXTURE_2D and
	 * level must be 0.
	 */
	public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
		GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
	}
	
	public void glGenBuffers(int n, IntBuffer buffers) {
		GLES20.glGenBuffers(n, buffers);
	}
	
	public void glGenFramebuffers(int n, IntBuffer framebuffers) {
		GLES20.glGenFramebuffers(n, framebuffers);
	}
	
	public void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
		GLES20.glGenRenderbuffers(n, renderbuffers);
	}
	
	public void glGenTextures(int n, IntBuffer textures) {
		GLES20.glGenTextures(n, textures);
	}
	
	public int glGetAttribLocation(int program, String name) {
		return GLES20.glGetAttribLocation(program, name);
	}
	
	public void glGetIntegerv(int pname, IntBuffer params) {
		GLES20.glGetIntegerv(pname, params);
	}
	
	public String glGetProgramInfoLog(int program) {
		return GLES20.glGetProgramInfoLog(program);
	}
	
	public void glGetProgramiv(int program, int pname, IntBuffer params) {
		GLES20.glGetProgramiv(program, pname, params);
	}
	
	public String glGetShaderInfoLog(int shader) {
		return GLES20.glGetShaderInfoLog(shader);
	}
	
	/**
	 * With GL_COMPILE_STATUS the result lands in params at its position; GL_FALSE means
	 * compilation failed and glGetShaderInfoLog gives the reason.
	 */
	public void glGetShaderiv(int shader, int pname, IntBuffer params) {
		GLES20.glGetShaderiv(shader, pname, params);
	}
	
	public String glGetString(int name) {
		return GLES20.glGetString(name);
	}
	
	public int glGetUniformLocation(int program, String name) {
		return GLES20.glGetUniformLocation(program, name);
	}
	
	public void glLinkProgram(int program) {
		GLES20.glLinkProgram(program);
	}
	
	public void glRenderbufferStorage(int target, int internalformat, int width, int height) {
		GLES20.glRenderbufferStorage(target, internalformat, width, height);
	}
	
	public void glShaderSource(int shader, String string) {
		GLES20.glShaderSource(shader, string);
	}
	
	/**
	 * With null pixels, as FramebufferAttachment passes, storage is allocated but its contents are
	 * undefined; in ES 2.0 internalformat must equal format.
	 */
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
		GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
	}
	
	/**
	 * Enum values such as GL_LINEAR travel as floats and GL turns them back into enums, so
	 * FramebufferAttachment can pass int constants here.
	 */
	public void glTexParameterf(int target, int pname, float param) {
		GLES20.glTexParameterf(target, pname, param);
	}
	
	public void glUniform1f(int location, float x) {
		GLES20.glUniform1f(location, x);
	}
	
	public void glUniform1i(int location, int x) {
		GLES20.glUniform1i(location, x);
	}
	
	public void glUniform3f(int location, float x, float y, float z) {
		GLES20.glUniform3f(location, x, y, z);
	}
	
	public void glUniform4f(int location, float x, float y, float z, float w) {
		GLES20.glUniform4f(location, x, y, z, w);
	}
	
	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
		GLES20.glUniformMatrix4fv(location, count, transpose, value);
	}
	
	public void glUseProgram(int program) {
		GLES20.glUseProgram(program);
	}
	
	/**
	 * normalized maps integer data into 0..1 or -1..1; stride 0 means tightly packed, so three
	 * floats per position step 12 bytes.
	 */
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
	}
	
	/**
	 * Maps normalized device coordinates -1..1 onto x..x+width and y..y+height; EntityList.touch
	 * applies the same mapping by hand, (ndc + 1) / 2 * width, for a viewport at 0, 0.
	 */
	public void glViewport(int x, int y, int width, int height) {
		GLES20.glViewport(x, y, width, height);
	}
}
