/*
 * Engine code such as FramebufferAttachment reaches GL through this object instead of through
 * GLES20's statics. Every call acts on whatever EGL context is current on the calling thread, so
 * callers must run where the ES 2 context made by RendererThread is current.
 */
package valrarix._engine20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The OpenGL ES 2.0 calls the engine makes, one method per call, named and typed like the static
 * methods of android.opengl.GLES20. RenderContext holds the implementation in its gl field.
 */
public interface GlApi {
	/**
	 * texture is GL_TEXTURE0 plus the unit number, whereas a sampler uniform set with glUniform1i
	 * takes the bare unit number.
	 */
	void glActiveTexture(int texture);
	void glAttachShader(int program, int shader);
	void glBindBuffer(int target, int buffer);
	void glBindFramebuffer(int target, int framebuffer);
	void glBindRenderbuffer(int target, int renderbuffer);
	void glBindTexture(int target, int texture);
	void glBlendFunc(int sfactor, int dfactor);
	void glBufferData(int target, int size, Buffer data, int usage);
	void glClear(int mask);
	void glCompileShader(int shader);
	void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);
	int glCreateProgram();
	int glCreateShader(int type);
	void glDeleteBuffers(int n, IntBuffer buffers);
	void glDeleteFramebuffers(int n, IntBuffer framebuffers);
	void glDeleteProgram(int program);
	void glDeleteRenderbuffers(int n, IntBuffer renderbuffers);
	void glDeleteShader(int shader);
	void glDeleteTextures(int n, IntBuffer textures);
	void glDepthMask(boolean flag);
	void glDetachShader(int program, int shader);
	void glDisable(int cap);
	void glDisableVertexAttribArray(int index);
	/**
	 * This int offset form reads indices at that byte offset in the buffer bound to
	 * GL_ELEMENT_ARRAY_BUFFER, so one must be bound first; glVertexAttribPointer's offset likewise
	 * points into the buffer bound to GL_ARRAY_BUFFER.
	 */
	void glDrawElements(int mode, int count, int type, int offset);
	void glEnable(int cap);
	void glEnableVertexAttribArray(int index);
	void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
	void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
	void glGenBuffers(int n, IntBuffer buffers);
	void glGenFramebuffers(int n, IntBuffer framebuffers);
	void glGenRenderbuffers(int n, IntBuffer renderbuffers);
	/**
	 * The glGen and glDelete calls write or read n names from the buffer's position, which is why
	 * FramebufferAttachment reads its one name with get(0) and rewinds to 0 before deleting.
	 */
	void glGenTextures(int n, IntBuffer textures);
	int glGetAttribLocation(int program, String name);
	void glGetIntegerv(int pname, IntBuffer params);
	String glGetProgramInfoLog(int program);
	void glGetProgramiv(int program, int pname, IntBuffer params);
	String glGetShaderInfoLog(int shader);
	void glGetShaderiv(int shader, int pname, IntBuffer params);
	String glGetString(int name);
	/**
	 * Returns -1 for a name that is not an active uniform, and GL ignores glUniform calls made
	 * with location -1.
	 */
	int glGetUniformLocation(int program, String name);
	void glLinkProgram(int program);
	void glRenderbufferStorage(int target, int internalformat, int width, int height);
	void glShaderSource(int shader, String string);
	void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);
	void glTexParameterf(int target, int pname, float param);
	void glUniform1f(int location, float x);
	void glUniform1i(int location, int x);
	void glUniform3f(int location, float x, float y, float z);
	void glUniform4f(int location, float x, float y, float z, float w);
	void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value);
	void glUseProgram(int program);
	void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset);
	void glViewport(int x, int y, int width, int height);
}
