package valrarix.koipond;

import android.opengl.GLES20;

import valrarix._engine20.GL20;
import valrarix._engine20.RenderManager;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Utility;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Creates the static plane of xy-coordinates and texture coordinates. Texture coordinates
 * are updated each frame based on the height field results from simulation.
 */
public final class FluidPlane {
  private final float width;
  private final float height;
  private final int columns;
  private final int rows;
  private final int vboTexCoords;
  private final int vboTexCoordsOffset;
  private final int vboPositions;
  private final int vboIndices;
  private int texcoordsBufferSize;
  private FloatBuffer texcoordsBuffer;
  
  FluidPlane(GL20 gl, float width, float height, int columns, int rows) {
    this.width = width;
    this.height = height;
    this.columns = columns;
    this.rows = rows;
    IntBuffer vbos = Utility.newIntBuffer(4);
    gl.glGenBuffers(4, vbos);
    this.vboTexCoords = vbos.get(0);
    this.vboTexCoordsOffset = vbos.get(1);
    this.vboPositions = vbos.get(2);
    this.vboIndices = vbos.get(3);
    createVertices(gl);
    createIndices(gl);
  }
  
  public void render(RenderManager rm, FluidSimulation sim) {
    // The simulation's offsets are uploaded every frame into their own buffer, while the base
    // texture coordinates stay fixed.
    this.uploadTextureCoords(rm.gl, vboTexCoordsOffset, sim.normals());
    rm.bindTransforms();
    ShaderProgram program = rm.program();
    // attribute slots: position, texcoord, texcoord offset
    program.setAttribute(rm.gl, 0, vboPositions);
    program.setAttribute(rm.gl, 4, vboTexCoords);
    program.setAttribute(rm.gl, 5, vboTexCoordsOffset);
    rm.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboIndices);
    // The strip is drawn with unsigned short indices, so columns times rows must stay at or below
    // 65536 vertices.
    rm.gl.glDrawElements(GLES20.GL_TRIANGLE_STRIP, this.indexCount(), GLES20.GL_UNSIGNED_SHORT, 0);
    rm.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    rm.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }
  
  private void createVertices(GL20 gl) {
    int count = columns * rows;
    float[] positions = new float[count * 3];
    float[] texcoords = new float[count * 2];
    for (int r=0; r<rows; ++r) {
      // rows and columns must both be at least 2, or this divides by zero.
      float rowPct = ((float)r) / ((float) (rows - 1));
      float py = height * rowPct - (height / 2);
      // Texture v runs opposite to y, so the top row gets v = 0 and the bottom row v = 1.
      float rowTexCoord = 1.0f - rowPct;
      for (int c=0; c<columns; ++c) {
        float colPct = ((float)c) / ((float) (columns - 1));
        // position
        int pIndex = (columns * r + c) * 3;
        positions[pIndex + 0] = width * colPct - (width / 2);
        positions[pIndex + 1] = py;
        //uv
        int uvIndex = (columns * r + c) * 2;
        texcoords[uvIndex + 0] = colPct;
        texcoords[uvIndex + 1] = rowTexCoord;
      }
    }

    // Byte size: count vertices, 3 floats each, 4 bytes per float; a 64 by 48 grid gives 3072 * 12
    // = 36864 bytes.
    int size = count * 4 * 3;
    FloatBuffer positionsBuffer = Utility.newFloatBuffer(count * 3);
    positionsBuffer.put(positions);
    positionsBuffer.position(0);
    gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboPositions);
    gl.glBufferData(GLES20.GL_ARRAY_BUFFER, size, positionsBuffer, GLES20.GL_STATIC_DRAW);
    gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    
    // The texcoord buffer holds 2 floats per vertex and is sized once; every later upload must
    // supply exactly count * 2 floats.
    texcoordsBufferSize = count * 4 * 2;
    ByteBuffer texcoordsBufferByte = Utility.newByteBuffer(texcoordsBufferSize);
    texcoordsBuffer = texcoordsBufferByte.asFloatBuffer();
    // The same staging buffer is reused for the per-frame offsets, so their array must be columns
    // * rows * 2 floats long.
    uploadTextureCoords(gl, vboTexCoords, texcoords);
  }
  
  private void uploadTextureCoords(GL20 gl, int vboId, float[] texcoords) {
    Utility.putArrayToBuffer(texcoords, 0, texcoordsBuffer, texcoords.length);
    texcoordsBuffer.position(0);
    gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
    gl.glBufferData(GLES20.GL_ARRAY_BUFFER, texcoordsBufferSize, texcoordsBuffer, GLES20.GL_STATIC_DRAW);
    gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }
  
  private void createIndices(GL20 gl) {
    final short[] indices = new short[indexCount()];
    int k=0;
    int i3 = 0;
    // algorithm takes a step down the left-most edge and a step down the center. For each 
    // step down, a pair of indices is added per column. Vertices are added in an S-pattern
    // to generate maximum triangle strip quads.
    for (int r=0; r<rows-1; ++r) {
      int base0 = r * columns;
      int base1 = (r+1) * columns;
      
      // Add duplicate indices to move to the new row without any artifact
      if (r>0) {
        // Repeating the last vertex of the previous row and the first of this row makes zero-area
        // triangles that join the rows without visible bridges.
        indices[k++] = (short) i3;
        indices[k++] = (short) base0;
      }
      
      // left edge
      indices[k++] = (short) base0;
      indices[k++] = (short) base1;
      
      // center
      for (int  c=0; c<columns-1; ++c) {
        int i2 = columns*r + (c+1);
        i3 = (r+1)*columns + (c+1);
        indices[k++] = (short) i2;
        indices[k++] = (short) i3;
      }
    }

    int size = indexCount() * 2;
    ShortBuffer indicesBuffer = Utility.newShortBuffer(indexCount());
    indicesBuffer.put(indices);
    indicesBuffer.position(0);
    gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboIndices);
    gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, size, indicesBuffer, GLES20.GL_STATIC_DRAW);
    gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }
  
  private int indexCount() {
    // for each row, two indices are generated at the left, and another two indices
    // are generated for each additional column. Extra vertices are added between rows,
    // but only once, excluding first row.
    int indexCount = 4 + 2 * (columns - 1);
    // Example with 3 columns and 3 rows: each row gives 4 + 2 * 2 = 8, so 2 rows give 16, minus 2
    // because the first row has no joining pair, giving 14.
    return (indexCount * (rows-1)) - 2; 
  }

}
