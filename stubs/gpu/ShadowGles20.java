/*
 * Stand-in for the GPU device's answers to android.opengl.GLES20 (a Robolectric shadow; these
 * machines have no GPU, and without it every GLES20 call does nothing and answers 0 or null).
 * It answers only what the engine reads back or checks, the way an OpenGL ES 2.0 driver would:
 * the renderer name, fresh object names (shaders, programs, textures, buffers, framebuffers,
 * renderbuffers), compiles that succeed unless the source is empty, links that succeed, no
 * compressed texture formats, and attribute/uniform locations for the names the program's
 * shader sources hold (-1 for names they do not hold). It draws nothing.
 *
 * Registering it replaces Robolectric's own ShadowGLES20 (whose int[] forms the engine does not
 * call).
 */
package gpu;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GLES20.class)
public class ShadowGles20 {
	public static final String RENDERER = "Robolectric GPU stand-in";
	private static final String EMPTY_SOURCE_LOG = "ERROR: 0:1: no shader source";

	// Shaders and programs share one name space in GL; the other object kinds have their own
	private static int lastShaderOrProgram = 0;
	private static int lastTexture = 0;
	private static int lastBuffer = 0;
	private static int lastFramebuffer = 0;
	private static int lastRenderbuffer = 0;

	private static final Map<Integer, String> shaderSources = new HashMap<>();
	private static final Map<Integer, List<Integer>> programShaders = new HashMap<>();
	private static final Map<Integer, Map<String, Integer>> programLocations = new HashMap<>();

	@Resetter
	public static synchronized void reset() {
		lastShaderOrProgram = 0;
		lastTexture = 0;
		lastBuffer = 0;
		lastFramebuffer = 0;
		lastRenderbuffer = 0;
		shaderSources.clear();
		programShaders.clear();
		programLocations.clear();
	}

	@Implementation
	protected static String glGetString(int name) {
		switch (name) {
			case GLES20.GL_RENDERER: return RENDERER;
			default: return null;
		}
	}

	// --- object names ---

	@Implementation
	protected static synchronized int glCreateShader(int type) {
		if (type != GLES20.GL_VERTEX_SHADER && type != GLES20.GL_FRAGMENT_SHADER) {
			return 0;
		}
		int shader = ++lastShaderOrProgram;
		shaderSources.put(shader, "");
		return shader;
	}

	@Implementation
	protected static synchronized int glCreateProgram() {
		int program = ++lastShaderOrProgram;
		programShaders.put(program, new ArrayList<Integer>());
		programLocations.put(program, new HashMap<String, Integer>());
		return program;
	}

	@Implementation
	protected static synchronized void glGenTextures(int n, IntBuffer textures) {
		for (int i = 0; i < n; i++) textures.put(textures.position() + i, ++lastTexture);
	}

	@Implementation
	protected static synchronized void glGenBuffers(int n, IntBuffer buffers) {
		for (int i = 0; i < n; i++) buffers.put(buffers.position() + i, ++lastBuffer);
	}

	@Implementation
	protected static synchronized void glGenFramebuffers(int n, IntBuffer framebuffers) {
		for (int i = 0; i < n; i++) framebuffers.put(framebuffers.position() + i, ++lastFramebuffer);
	}

	@Implementation
	protected static synchronized void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
		for (int i = 0; i < n; i++) renderbuffers.put(renderbuffers.position() + i, ++lastRenderbuffer);
	}

	// --- shaders and programs: sources are kept so locations can be answered from them ---

	@Implementation
	protected static synchronized void glShaderSource(int shader, String string) {
		if (shaderSources.containsKey(shader)) shaderSources.put(shader, string == null ? "" : string);
	}

	@Implementation
	protected static synchronized void glAttachShader(int program, int shader) {
		List<Integer> shaders = programShaders.get(program);
		if (shaders != null && !shaders.contains(shader)) shaders.add(shader);
	}

	@Implementation
	protected static synchronized void glDetachShader(int program, int shader) {
		List<Integer> shaders = programShaders.get(program);
		if (shaders != null) shaders.remove(Integer.valueOf(shader));
	}

	@Implementation
	protected static synchronized void glDeleteShader(int shader) {
		shaderSources.remove(shader);
	}

	@Implementation
	protected static synchronized void glDeleteProgram(int program) {
		programShaders.remove(program);
		programLocations.remove(program);
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		Integer value = shaderParameter(shader, pname);
		if (value != null) params.put(params.position(), value);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		Integer value = programParameter(pname);
		if (value != null) params.put(params.position(), value);
	}

	@Implementation
	protected static String glGetShaderInfoLog(int shader) {
		return compiles(shader) ? "" : EMPTY_SOURCE_LOG;
	}

	@Implementation
	protected static String glGetProgramInfoLog(int program) {
		return "";
	}

	@Implementation
	protected static int glGetAttribLocation(int program, String name) {
		return location(program, name);
	}

	@Implementation
	protected static int glGetUniformLocation(int program, String name) {
		return location(program, name);
	}

	// --- capabilities ---

	@Implementation
	protected static void glGetIntegerv(int pname, IntBuffer params) {
		// No compressed texture formats, so the format list has no entries to write
		if (pname == GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS) params.put(params.position(), 0);
	}

	private static Integer shaderParameter(int shader, int pname) {
		boolean compiles = compiles(shader);
		switch (pname) {
			case GLES20.GL_COMPILE_STATUS: return compiles ? GLES20.GL_TRUE : GLES20.GL_FALSE;
			// The length counts the log's terminating null; an empty log has length 0
			case GLES20.GL_INFO_LOG_LENGTH: return compiles ? 0 : EMPTY_SOURCE_LOG.length() + 1;
			default: return null;
		}
	}

	/** A shader with no source text (e.g. a missing source file) fails to compile, as on a device. */
	private static synchronized boolean compiles(int shader) {
		String source = shaderSources.get(shader);
		return source != null && !source.trim().isEmpty();
	}

	private static Integer programParameter(int pname) {
		switch (pname) {
			case GLES20.GL_LINK_STATUS: return GLES20.GL_TRUE;
			case GLES20.GL_INFO_LOG_LENGTH: return 0;
			default: return null;
		}
	}

	/**
	 * A name found as a whole word in one of the program's attached shaders gets a location of its
	 * own in that program, the same one each time; any other name gets -1.
	 */
	private static synchronized int location(int program, String name) {
		Map<String, Integer> locations = programLocations.get(program);
		List<Integer> shaders = programShaders.get(program);
		if (locations == null || shaders == null || name == null) return -1;
		Integer known = locations.get(name);
		if (known != null) return known;
		Pattern word = Pattern.compile("\\b" + Pattern.quote(name) + "\\b");
		for (Integer shader : shaders) {
			String source = shaderSources.get(shader);
			if (source != null && word.matcher(source).find()) {
				int location = locations.size();
				locations.put(name, location);
				return location;
			}
		}
		return -1;
	}
}
