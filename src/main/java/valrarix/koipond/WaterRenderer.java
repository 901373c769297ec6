package valrarix.koipond;

import android.opengl.GLES20;

import valrarix._engine20.GlApi;
import valrarix._engine20.RenderContext;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Utility;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * 
 * Draws the water over the pond
 * 
 */

public final class WaterRenderer
{
	/**
	 * Grid mesh over the pond. Positions, texture coordinates and indices are uploaded once.
	 * Heights are uploaded again on every draw.
	 */
	private final int vertexBuffer;
	private final int texCoordBuffer;
	private final int heightBuffer;
	private final int indexBuffer;
	private FloatBuffer texCoordData;
	private int texCoordByteSize;
	private final float width;
	private final float height;
	private final int columns;
	private final int rows;
	
	// Initialize graphics
	WaterRenderer(GlApi gl, float width_, float height_)
	{
		width = width_;
		height = height_;
		// 90 by 45 gives 4050 vertices. Indices are unsigned shorts, so columns times rows must
		// stay at or below 65536.
		columns = 90;
		rows = 45;
		
		IntBuffer buffers = Utility.newIntBuffer(4);
		// Buffer order: texture coordinates, heights, positions, indices.
		gl.glGenBuffers(4, buffers);

		texCoordBuffer = buffers.get(0);
		heightBuffer = buffers.get(1);
		vertexBuffer = buffers.get(2);
		indexBuffer = buffers.get(3);
		
		uploadVertices(gl);
		uploadIndices(gl);
	}

	// Figure out how many indices are needed to draw the mesh
	private int countIndices()
	{
		// Each row strip has 2 * columns indices, and each join between strips adds 2 more. For 90
		// by 45: 44 * 180 + 43 * 2 = 8006, which equals (178 + 4) * 44 - 2.
		return (((columns - 1) * 2) + 4) * (rows - 1) - 2;
	}
	
	// Upload vertex and texture coordinate data to the GPU
	private void uploadVertices(GlApi gl)
	{
		int vertexCount = columns * rows;
		float[] vertices = new float[vertexCount * 3];
		float[] texCoords =  new float[vertexCount * 2];
		
		// Initialize vertices and texture coordinates
		for (int i = 0; i < rows; i++)
		{
			// fractionY runs from 0 to 1 across rows. Positions span -height/2 to height/2, and the
			// texture v is flipped, so row 0 gets v = 1.
			float fractionY = (float) i / (float) (rows - 1);
			float vertexY = height * fractionY - height / 2.0f;
			float texCoordY = 1.0f - fractionY;
			
			for (int j = 0; j < columns; j++)
			{
				float fractionX = (float) j / (float) (columns - 1);
				// x spans -width/2 to width/2. z stays 0 from the array's initial values.
				vertices[(i * columns + j) * 3] = width * fractionX - width / 2.0f;
				vertices[(i * columns + j) * 3 + 1] = vertexY;
				texCoords[(i * columns + j) * 2] = fractionX;
				texCoords[(i * columns + j) * 2 + 1] = texCoordY;
			}
		}
		
		// Create vertex buffer
		FloatBuffer vertexData = Utility.newFloatBuffer(vertexCount * 3);
		vertexData.put(vertices);
		vertexData.position(0);

		// Upload vertex position data to the GPU
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		// Byte size is vertices times 3 floats times 4 bytes.
		gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * 4 * 3,
				vertexData, GLES20.GL_STATIC_DRAW);
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Create the staging buffer used for texture coordinate uploads
		texCoordByteSize = vertexCount * 4 * 2;
		// Staging buffer sized for two floats per vertex. It is reused for both texture
		// coordinates and heights.
		this.texCoordData = Utility.newByteBuffer(texCoordByteSize).asFloatBuffer();
		
		// Upload texture coordinates
		uploadTexCoords(gl, texCoordBuffer, texCoords);
	}
	
	// Upload per-vertex float pairs to the given buffer
	private void uploadTexCoords(GlApi gl, int bufferId, float[] texCoords)
	{
		Utility.copyToBuffer(texCoords, texCoordData,
				texCoords.length);
		texCoordData.position(0);
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
		// The upload is always texCoordByteSize bytes, whatever the length of the array copied in.
		gl.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordByteSize,
				texCoordData, GLES20.GL_STATIC_DRAW);
		gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
	
	// Upload indices
	private void uploadIndices(GlApi gl)
	{
		short[] indices = new short[countIndices()];
		int pos = 0;
		
		// Initialize indices
		for (int i = 0; i < rows - 1; i++)
		{
			// Degenerate triangles for row join
			if (i > 0)
			{
				// Repeats the last vertex of the previous strip, then the first vertex of this
				// one. This makes zero-area triangles that join the strips. Each strip and join
				// has an even length, so every new strip starts on an even index and keeps the
				// same winding.
				indices[pos++] = (short)(i * columns + (columns - 1));
				indices[pos++] = (short)(i * columns);
			}
			indices[pos++] = (short) (i * columns);
			indices[pos++] = (short) ((i + 1) * columns);
			
			for (int j = 0; j < columns - 1; j++)
			{
				indices[pos++] = (short) (i * columns + (j + 1));
				indices[pos++] = (short) ((i + 1) * columns + (j + 1));
			}
		}

		// Create index buffer and upload index data to the GPU
		int indexByteSize = countIndices() * 2;
		ShortBuffer indexData = Utility.newShortBuffer(countIndices());
		indexData.put(indices);
		indexData.position(0);
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexByteSize,
				indexData, GLES20.GL_STATIC_DRAW);
		gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	// Draw water based on current heights
	public final void draw(RenderContext ctx, FluidSimulation fluid)
	{
		// Upload height data to the GPU
		uploadTexCoords(ctx.gl, heightBuffer, fluid.getHeights());

		// Set matrices and shader
		ctx.syncMatrices();
		ShaderProgram shader = ctx.getCurrentProgram();
		
		// Position vertex attribute -- location 0
		shader.setFloatAttribute(ctx.gl, 0, vertexBuffer);
		
		// Texture coordinate attribute -- location 4
		shader.setFloatAttribute(ctx.gl, 4, texCoordBuffer);

		// Height attribute -- location 5
		shader.setFloatAttribute(ctx.gl, 5, heightBuffer);

		// Activate index buffer
		ctx.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

		// Initiate drawing
		ctx.gl.glDrawElements(GLES20.GL_TRIANGLE_STRIP,
				countIndices(), GLES20.GL_UNSIGNED_SHORT, 0);

		// De-activate buffer
		ctx.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		// The element buffer is unbound here, after drawing, because the draw call reads it.
		ctx.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
