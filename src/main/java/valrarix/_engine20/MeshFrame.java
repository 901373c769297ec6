package valrarix._engine20;

// VBO handles for a single frame of a Mesh.
public final class MeshFrame {

   public int vertexBuffer;
   public int normalBuffer;
   /**
    * 0 means no color buffer; renderFrame skips it.
    */
   public int colorBuffer;

   /**
    * The mesh that created this frame.
    */
   final Mesh owner;

   protected MeshFrame (Mesh ownerMesh) {
      owner = ownerMesh;
      vertexBuffer = 0;
      normalBuffer = 0;
      colorBuffer = 0;
   }
}
