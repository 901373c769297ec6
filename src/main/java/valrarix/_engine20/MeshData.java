package valrarix._engine20;

import java.util.HashMap;

// A MeshData contains the per-frame vertex attribs loaded from a model file,
// which Mesh uses to create OpenGL VBOs for rendering.
public final class MeshData {

   /**
    * Holds frameCount frames back to back, 3 floats per vertex.
    */
   public final float[] vertices;
   /**
    * 3 signed bytes per vertex per frame.
    */
   public final byte[] normals;
   public final float[] texCoords;
   /**
    * 4 bytes per vertex, or null when absent.
    */
   public final byte[] boneIndices;         // Attribute array assigned to a single VBO
   public final short[] indices;

   public final int frameCount;

   public HashMap tags;
   public String name;

   public MeshData(float[] vertices, byte[] normals, float[] texCoords,
      byte[] boneIndices, short[] indices, int frameCount) {

      this.vertices = vertices;
      this.normals = normals;
      this.texCoords = texCoords;
      this.boneIndices = boneIndices;
      this.indices = indices;
      this.frameCount = frameCount;
   }
}
