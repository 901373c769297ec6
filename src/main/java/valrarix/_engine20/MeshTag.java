/*
 * Stores a named reference point with a position, up vector and forward vector for each animation
 * frame, as filled by the mesh loaders. Frame f occupies entries f*3 to f*3+2 of each flat array.
 */
package valrarix._engine20;

import android.util.Log;

public final class MeshTag {

   private String name;
   private final float[] position;
   private final float[] up;
   private final float[] forward;

   public MeshTag (int numFrames) {
      position = new float[numFrames*3];     // Space for 3 component vector for every frame
      up = new float[numFrames*3];
      forward = new float[numFrames*3];
   }

   protected final void setPosition (float x, float y, float z, int frame) {
      // Frame 2 writes entries 6, 7 and 8; a frame at or past the count given to the constructor
      // goes out of bounds.
      position[frame*3] = x;
      position[frame*3+1] = y;
      position[frame*3+2] = z;
   }

   public final void copyPositionTo(Vector3 vector) {

      // Reads only frame 0; a tag built with zero frames logs an error and yields (0,0,1).
      if (position.length > 0) {         
         vector.x = position[0];
         vector.y = position[1];
         vector.z = position[2];
      } else {
         Log.v("KF Engine","ERROR: Tried to get tag value on invalid frame 0");
         vector.x = vector.y = 0;
         vector.z = 1.0f;
      }
   }

   protected final void setName (String tagName) {
      name = tagName;
   }

   protected final void setUp (float x, float y, float z, int frame)
   {
      up[frame*3] = x;
      up[frame*3+1] = y;
      up[frame*3+2] = z;
   }

   protected final void setForward (float x, float y, float z, int frame)
   {
      forward[frame*3] = x;
      forward[frame*3+1] = y;
      forward[frame*3+2] = z;
   }

   @Override
   public final String toString() {
      // Shows frame 0 only, whatever number of frames the tag holds.
      return "Tag Pos " + position[0] + " " + position[1] + " " + position[2] + "   Up: " + up[0] + " " + up[1] + " " + up[2] + "   Fw: " + forward[0] + " " + forward[1] + " " + forward[2];
   }
}
