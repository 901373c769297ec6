/*
 * Draws a string as one quad per character. Each glyph is taken from a 16x16 grid in a font
 * texture and advanced by a per-character width read from a raw resource with the same name. The
 * setters recompute the cached width and height whenever the text, scale or spacing changes, and
 * render uses that width for centering. precache loads the mesh, shader program and texture under
 * the names that render later fetches. Subclasses can add work around drawing through renderStart
 * and renderEnd.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.InputStream;

public class TextRender {
	protected String meshName = "mesh_character";
	protected String shaderName = "type";
	protected String texName = "arial_narrow";
	
	private int _animCurrentFrame = 0;
	/**
	 * Width of each character code as a fraction of one grid cell, multiplied by scale.x at draw
	 * time. It is indexed by char value, so text may only use codes 0 to 255.
	 */
	private final float[] _charWidthList = new float[256];
	
	private String _text = "Text goes here...";
	private char[] _textArray = _text.toCharArray();
	private float _textWidth;
	private float _textHeight;
	private float _textPadding = 0.0f;
	private float _lineSpacing = 0.0f;
	
	private Vector4 color = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);
	private Vector3 scale = new Vector3(1.0f, 1.0f, 1.0f);
	
	private static final float ONE_16TH = 0.0625f; // 16x16 table
	private static final float ONE_32ND = 0.03125f; // Offset for UV (half of a 16th of the texture)
	
	private static final int CHAR_NEWLINE = '\n';
	private static final int CHAR_CARRIAGERETURN = '\r';
	
	/**
	 * texName is overwritten with the font name, so the width resource and the texture share one
	 * name.
	 */
	public TextRender(String textString, String fontTexAndWidthName, float fontImageWidth, Context context) {
		boolean success = readFontWidths(fontTexAndWidthName, fontImageWidth, context);
		
		if (success == false) {
			Log.v("KF Engine", "ERROR: Failed to read font widths!");
			// Fall back to the same width for every character
			for (int i = 0; i < _charWidthList.length; ++i) {
				_charWidthList[i] = 0.9411765f;
			}
		}
		
		setText(textString);
		
		texName = fontTexAndWidthName;
	}
	
	public void precache(RenderManager rm) {
		rm.meshManager.createMeshFromFile(rm.gl, meshName);
		rm.shaderManager.createProgram(rm.gl, shaderName, "typewriter_vs", "typewriter_ps");
		rm.texManager.loadTextureFromPath(rm.gl, texName);
	}
	
	public void setText(String textString) {
		_text = textString;
		_textArray = textString.toCharArray();
		
		calculateStringDimensions();
	}
	
	// Scale is character scale/size
	public void setScale(float x, float y, float z) {
		scale.set(x, y, z);
		
		calculateStringDimensions();
	}
	
	// letterSpacing = extra spacing between each character
	// lineSpacing = extra spacing vertically between lines
	public void setSpacing(float letterSpacing, float lineSpacing) {
		_textPadding = letterSpacing;
		_lineSpacing = lineSpacing;
		
		calculateStringDimensions();
	}
	
	public void setColor(float r, float g, float b, float a) {
		color.set(r, g, b, a);
	}
	
	// Reads "index=width" lines from the raw resource and stores each width relative to one cell of the 16x16 table
	private boolean readFontWidths(String fontWidthFilename, float texWidth, Context context) {
		boolean success = true;
		
		Resources r = context.getResources();
		int resourceID = r.getIdentifier(fontWidthFilename, "raw", context.getPackageName());
		
		try {
			if (resourceID != 0) {
				InputStream inputStream = r.openRawResource(resourceID);
				final byte [] bytes = new byte[inputStream.available()];
				inputStream.read(bytes);
				inputStream.close();
				String fileContents = new String(bytes);
				
				// Lowercased and split on newline; trim then drops any trailing carriage return.
				final String [] fileLines = fileContents.toLowerCase().split("\n");
				for (String line : fileLines) {
					line = line.trim();
					if (line.contains("=") == true) {
						String [] segs = line.split("=");
						int index = Integer.parseInt(segs[0]); 
						// Example with texWidth 256: the line "65=10" gives (10 + 0.5) / (0.0625 *
						// 256) = 10.5 / 16 = 0.65625 of a cell. A malformed line or an index above
						// 255 throws and is caught below. The method then reports failure, so the
						// constructor overwrites every width with the fallback.
						float charWidth = Float.parseFloat(segs[1]) + 0.5f;
						_charWidthList[index] = charWidth / (ONE_16TH * texWidth);
					}
				}
			} else {
				success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	public void render(RenderManager rm, Vector3 systemOrigin, boolean centered) {
		render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z, centered);
	}
	
	public void render(RenderManager rm, float originX, float originY, float originZ, boolean centered) {
		Mesh m = rm.meshManager.getMeshByName(rm.gl, meshName);
		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
		
		// setSample makes unit 0 active before the font texture is bound. The model matrix holds
		// only the origin translation; each glyph is placed through uniforms instead.
		rm.bind(sp);
		
		sp.setSample(rm.gl, ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		
		rm.texManager.bindTextureID(rm.gl, texName);
		
		rm.matModel.setIdentity();
		rm.matModel.translate(originX, originY, originZ);
		rm.bindTransforms();

		renderStart(rm);
		
		// Mesh state is set up once. Inside the loop only the uniforms change before each
		// renderFrame_render, and renderFrame_clear runs after the last glyph.
		m.renderFrame_setup(rm.gl, sp, _animCurrentFrame, -1, 0.0f);
		sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_COLOR0, color);
		
		float startPosX = 0;
		if (centered == true) {
			// Every line restarts at this same x. With centering, the lines are therefore
			// left-aligned within the widest line's span rather than centered one by one.
			startPosX = stringWidth() * -0.5f;
		}
		float posOffsetX = startPosX;
		float posOffsetZ = 0.0f;
		final float lineSpacingZ = scale.z + (_lineSpacing * scale.z);
		final float textPaddingScaled = _textPadding * scale.x;
		for (int i = 0; i < _textArray.length; ++i) {
			final int charIndex = _textArray[i];

			// For newlines (and carriage returns) reset the cursor to the left,
			// and move downward by a line
			if (charIndex == CHAR_NEWLINE || charIndex == CHAR_CARRIAGERETURN) { 
				posOffsetX = startPosX;
				posOffsetZ -= lineSpacingZ;
				
			} else {
				final float charWidth = _charWidthList[charIndex];
				final float charWidthScaled = charWidth * scale.x;
				
				// Glyphs lie in the X-Z plane: x advances along a line and z drops by lineSpacingZ
				// for each new line. The scale's y is 0 and its x is the glyph width times
				// scale.x.
				sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, posOffsetX, 0.0f, posOffsetZ);
				sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_VEC3_SCALE, charWidthScaled, 0.0f, scale.z);
				
				// Example: character 65 sits in column 1, row 4, giving offsets of 0.0625 and
				// 0.25. Adding ONE_32ND moves to the cell's center, 0.09375 and 0.28125. The
				// unscaled width is passed in the z component.
				final float xOffset = (charIndex % 16) * ONE_16TH;
				final float yOffset = (charIndex / 16) * ONE_16TH;
				
				sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, xOffset + ONE_32ND, yOffset + ONE_32ND, charWidth);
				m.renderFrame_render(rm.gl);
				
				posOffsetX += charWidthScaled + textPaddingScaled;
			}
			
		}
		
		m.renderFrame_clear(rm.gl);
		renderEnd(rm);
	}
	
	/**
	 * Mirrors the cursor advance in render. Example: two characters of width 0.5, with scale.x 2
	 * and letter spacing 0.1, advance the cursor to 1.2 and then 2.4. Removing the trailing 0.2 of
	 * padding gives 2.2. Empty text gives minus the scaled padding.
	 */
	private void calculateStringDimensions() {
		final float textPaddingScaled = _textPadding * scale.x;
		float highestCharOffset = 0;
		float charOffset = 0;
		int numLines = 1;
		
		for (int i = 0; i < _textArray.length; ++i) {
			final int charIndex = _textArray[i];
			
			if (charIndex == CHAR_NEWLINE || charIndex == CHAR_CARRIAGERETURN) {
				charOffset = 0.0f;
				++numLines;
			} else {
				final float charWidthScaled = _charWidthList[charIndex] * scale.x;
				charOffset += charWidthScaled + textPaddingScaled;
			}
			
			if (charOffset > highestCharOffset) {
				highestCharOffset = charOffset;
			}
		}
		_textWidth = highestCharOffset - textPaddingScaled;
		// Each line counts scale.z plus its spacing, including the last line. Example: one line
		// with scale.z 1 and line spacing 0.5 gives 1.5.
		_textHeight = (numLines * scale.z) + (numLines * (_lineSpacing * scale.z));
	}
	
	public float stringWidth() {
		return _textWidth;
	}
	
	public float stringHeight() {
		return _textHeight;
	}
	
	/**
	 * Empty hooks. render calls renderStart once the program, texture and transforms are bound,
	 * and renderEnd after the mesh state is cleared.
	 */
	protected void renderStart(RenderManager rm) {}
	
	protected void renderEnd(RenderManager rm) {}
}
