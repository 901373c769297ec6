/*
 * Loads a mesh from a binary BMDL or text TMDL stream into a MeshData, then uploads that data as
 * OpenGL buffers and draws it. load runs off the GL thread and returns the MeshData; upload must
 * then run with a GL context to create per-frame vertex and normal buffers, plus one texcoord
 * buffer, one index buffer and an optional bone-index buffer. Rendering binds one frame's
 * attributes, optionally a second frame for blending, then draws the bound index buffer and
 * unbinds. upload, releaseBuffers, renderBlended and renderInternal are synchronized on the mesh,
 * so buffer handles are not replaced while those methods draw. Tags map names to per-frame
 * positions and orientations, and the centroid is read from a tag named tag_centroid.
 */
package valrarix._engine20;

import android.opengl.GLES20;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Set;

// Represents a single mesh in memory: per-frame vertex and normal VBOs,
// shared texcoord, index and bone index VBOs, and named tags.
public class Mesh {

   ////////////////   Fields   ///////////////

   // Frame-specific data (an array of these of length frameCount)
   protected MeshFrame[] frames;

   // Tags are keyed by name
   protected HashMap tags = null;

   // The name of the mesh
   public String name;

   // Constant-frame values for the mesh (vert counts, VBO handles, etc)
   protected int vertexCount;      // Number of vertices (# floats is this times 3)
   /**
    * Number of shorts in the index buffer, which is three per triangle; upload sets it and
    * drawElements passes it to glDrawElements.
    */
   protected int indexCount;
   /**
    * Set by upload as indices length divided by three, for example 36 indices give 12 triangles.
    */
   protected int triangleCount;

   private int texCoordBuffer = 0;      // VBO for texcoords
   /**
    * Stays 0 unless upload received bone indices; releaseBuffers and renderFrame test it before
    * using the handle.
    */
   private int boneIndexBuffer = 0;   // VBO for bone indices
   protected int indexBuffer = 0;        // VBO for triangle indices

   /**
    * Null until getCentroid or upload computes it; upload always replaces it with a fresh value.
    */
   private Vector3 centroid;        // Where the mesh's center is located

   /**
    * Shared by every Mesh and created by the first constructor call; findTag returns it when a
    * name is missing, so callers get position (0,0,0), up +Z and forward +X.
    */
   private static MeshTag defaultTag = null;

   /**
    * Only frame 0 of the one-frame default tag is filled in, which is the frame copyPositionTo
    * reads.
    */
   public Mesh () {
      if (defaultTag == null) {
         defaultTag = new MeshTag(1);
         defaultTag.setPosition(0, 0, 0, 0);
         defaultTag.setUp(0, 0, 1, 0);
         defaultTag.setForward(1, 0, 0, 0);
      }
   }


/////////////////////////////////////////////////////////////////////////////////////
   // Static functions used primarily in loading, need not be overridden in subclass

   // Load a model from a stream.  Returns a MeshData handle (which needs to be handed off
   // to the rendering thread to upload the VBOs), or null if we failed to load the file.
   public static MeshData load(String modelName, InputStream input) {
      // Any exception from reading or parsing, including a short or unreadable stream, is caught
      // below and turns into a logged null result.
      try {            
         boolean modelIsBinary = false;
         byte[] intBuf = new byte[4];
         // The first four bytes are the format label; a binary stream starts with BMDL, while a
         // text stream starts with the characters of its tmdl line.
         input.read(intBuf, 0, intBuf.length);
         if (intBuf[0] == 'T' && intBuf[1] == 'M' && intBuf[2] == 'D' && intBuf[3] == 'L')
            modelIsBinary = false;
         else if (intBuf[0] == 'B' && intBuf[1] == 'M' && intBuf[2] == 'D' && intBuf[3] == 'L')
            modelIsBinary = true;
         else {
            Log.v("KF Engine","MeshManager: ERROR, encoding tag is neither binary nor text: " + modelName);
            return null;
         }
         // Rewinds so each parser sees the label again: parseBinary skips it, and parseText reads
         // it as part of the tmdl version line.
         input.reset();

         MeshData renderData=null;

         // Binary model
         if (modelIsBinary) {
            // parseBinary and parseText each return null on their own errors, so renderData may
            // still be null here.
            renderData = parseBinary(input);
         }

         // Text model
         else {
            renderData = parseText(input);
         }

         if (renderData != null) {
            // The name is attached only after a successful parse; upload later falls back to
            // CreatedFromData when it is null.
            renderData.name = modelName;
         }
         return renderData;
      } catch (Exception e) {
         Log.v("KF Engine","MeshManager: ERROR reading " + modelName);
         return null;
      }
   }

   // Loads a MeshData object from the given BMDL binary stream
   // (casting the buffers, looking for tag objects). Returns null
   // if there is an error anywhere along the line.
   private static MeshData parseBinary(InputStream input) {
      // Reads the chunks in a fixed order, WIND, TEXT, optional COLR, VERT, NORM, then TAGS from
      // version 5, and throws on the first wrong label, which the catch below turns into null.
      MeshData model = null;
      HashMap tags = new HashMap();
      try {
         DataInputStream inFile = new DataInputStream(input);

         // Reused for every chunk label; each label check compares the four bytes read into it.
         byte[] chunkTag = new byte[4];      // 4-char label describing data chunk

         // Header and file info
         inFile.skip(4);   // BMDL label
         // The version selects the vertex scale encoding, vertex format, normal format, and
         // whether tags and tag forward vectors are present.
         int version      = inFile.readInt();
         // This header integer is read and discarded.
         inFile.readInt();
         // Vertex and normal chunks hold one full set of values per frame, so their array sizes
         // are multiplied by this count.
         int numFrames    = inFile.readInt();
         inFile.skip(12);   // unused
         inFile.skip(4);

         // Winding
         inFile.read(chunkTag, 0, 4);
         if (chunkTag[0] != 'W' || chunkTag[1] != 'I' || chunkTag[2] != 'N' || chunkTag[3] != 'D') {
            Log.v("KF Engine"," - invalid chunk tag: WIND");
            throw new Exception();
         }
         // The stored count is triangles, so 2 triangles give 6 indices and 12 bytes to read.
         int indexCount = inFile.readInt();
         short[] indices = new short[indexCount*3];
         inFile.skip(8);   // unused
         byte[] shortBuf = new byte[indices.length*2];   // 16 bits reserved for every index
         inFile.readFully(shortBuf);
         // Each index is two big-endian bytes; the high byte keeps its sign and the low byte is
         // masked, so bytes 0x01 0x02 give 258.
         for (int i=0,j=0; i<indices.length; i++,j+=2)
            indices[i] = (short)(shortBuf[j]<<8 | (0xff&shortBuf[j+1]));
         // Each chunk ends with four bytes that are skipped before the next label.
         inFile.skip(4);

         // Texture coordinates
         inFile.read(chunkTag, 0, 4);
         if (chunkTag[0] != 'T' || chunkTag[1] != 'E' || chunkTag[2] != 'X' || chunkTag[3] != 'T') {
            Log.v("KF Engine"," - invalid chunk tag: TEXT");
            throw new Exception();
         }
         // The stored count is texcoord pairs, two floats each.
         float[] texCoords = new float[inFile.readInt()*2];
         inFile.skip(8);   // unused

         int j = 0;
         byte[] floatBuf = new byte[texCoords.length*4];
         inFile.readFully(floatBuf);            
         // Rebuilds each float from four big-endian bytes, the same layout
         // DataInputStream.readFloat uses, but converted from a single readFully.
         for (int i=0; i<texCoords.length; i++,j+=4)
            texCoords[i] = Float.intBitsToFloat(floatBuf[j+0]<<24 | (0xff&floatBuf[j+1])<<16 | (0xff&floatBuf[j+2])<<8 | (floatBuf[j+3]&0xff));
         inFile.skip(4);

         // Colors (optional) -- list of 4-component bone-indices
         byte[] boneIndices = null;
         // If this label is not COLR, no bone indices exist and the same four bytes are checked as
         // the VERT label below.
         inFile.read(chunkTag,0,4);
         if (chunkTag[0]=='C' && chunkTag[1]=='O' && chunkTag[2]=='L' && chunkTag[3]=='R') {
            boneIndices = new byte[inFile.readInt() * 4];
            inFile.skip(8);
            inFile.readFully(boneIndices);
            inFile.skip(4);
            inFile.read(chunkTag,0,4);
         }

         // Vertices
         if (chunkTag[0] != 'V' || chunkTag[1] != 'E' || chunkTag[2] != 'R' || chunkTag[3] != 'T') {
            Log.v("KF Engine"," - invalid chunk tag: VERT");
            throw new Exception();
         }
         // Holds every frame back to back, so 100 vertices and 4 frames give 1200 floats.
         float[] vertices = new float[inFile.readInt()*3*numFrames];
         float vertexScale;
         // Before version 9 the scale is an integer followed by four skipped bytes; from version 9
         // it is a single float with no padding.
         if (version < 9) {
            vertexScale = inFile.readInt();
            // A zero integer scale is replaced by 128 so the division below never divides by zero.
            if (vertexScale == 0) vertexScale = 128;
            inFile.skip(4);
         }
         else {
            vertexScale = inFile.readFloat();
         }

         // Version 4 and later store vertices as scaled 16-bit values
         if (version>=4)
         {
            // Each component is a signed big-endian 16-bit value divided by the scale; bytes 0x01
            // 0x00 give 256, and with scale 128 that becomes 2.0.
            byte[] scaledVertexBuf = new byte[vertices.length*2];
            inFile.readFully(scaledVertexBuf);
            for (int i=0,k=0; i<vertices.length; i++,k+=2)
               vertices[i] = ((((scaledVertexBuf[k] << 8) | (0xff & scaledVertexBuf[k+1]))) / vertexScale);
         }
         else
         {
            // Versions before 4 store plain floats, and the scale read above is not applied to
            // them.
            for (int i=0, k=0; i<vertices.length/3; i++, k+=3) {
               vertices[k] = inFile.readFloat();
               vertices[k+1] = inFile.readFloat();
               vertices[k+2] = inFile.readFloat();
            }
         }
         inFile.skip(4);

         // Normals
         inFile.read(chunkTag, 0, 4);
         if (chunkTag[0] != 'N' || chunkTag[1] != 'O' || chunkTag[2] != 'R' || chunkTag[3] != 'M') {
            Log.v("KF Engine"," - invalid chunk tag: NORM");
            throw new Exception();
         }
         // Normals are one signed byte per component, with the same per-frame layout as the
         // vertices.
         byte[] normals = new byte[inFile.readInt()*3*numFrames];
         inFile.skip(8);   // unused

         if (version>=3)
         {
            // From version 3 the bytes are stored directly and copied as they are.
            inFile.readFully(normals);
         }
         // Older versions scaled 0-1 float normals to 0-127 byte normals
         else
         {
            for (int i=0, k=0; i < normals.length/3; i++, k+=3)
            {
               // A float component of 0.5 becomes (byte)63.5, which is 63, and 1.0 becomes 127.
               normals[k] = (byte)(inFile.readFloat()*127.0f);
               normals[k+1] = (byte)(inFile.readFloat()*127.0f);
               normals[k+2] = (byte)(inFile.readFloat()*127.0f);
            }
         }

         // Optional Tag chunk
         if (version>=5)
         {
            // TAGS label
            inFile.skip(4);
            // The skip just above drops the four trailing bytes of the NORM chunk; without a TAGS
            // chunk, from version 5 onward, that trailer is never read.
            inFile.read(chunkTag, 0, 4);
            if (chunkTag[0] != 'T' || chunkTag[1] != 'A' || chunkTag[2] != 'G' || chunkTag[3] != 'S') {
               Log.v("KF Engine"," - invalid chunk tag: TAGS");
               throw new Exception();
            }
            int tagCount = inFile.readInt();
            inFile.skip(8);   // unused

            for (int i=0; i<tagCount; i++)
            {
               MeshTag tag = new MeshTag(numFrames);
               // Names take a fixed 16 bytes, with the padding removed by trim below.
               byte[] tagNameBuf = new byte[16];
               inFile.read(tagNameBuf,0,16);               

               for (int f=0;f<numFrames;f++)
               {
                  float px = inFile.readFloat();
                  float py = inFile.readFloat();
                  float pz = inFile.readFloat();
                  tag.setPosition(px,py,pz,f);

                  float ux = inFile.readFloat();
                  float uy = inFile.readFloat();
                  float uz = inFile.readFloat();
                  tag.setUp(ux,uy,uz,f);

                  // Before version 8 there is no forward vector in the file, so forward is set
                  // equal to up.
                  float fx = ux;
                  float fy = uy;
                  float fz = uz;

                  if (version >= 8)
                  {
                     fx = inFile.readFloat();
                     fy = inFile.readFloat();
                     fz = inFile.readFloat();
                  }

                  tag.setForward(fx, fy, fz, f);
               }

               // Decoded with the platform default charset, then trimmed of padding and
               // surrounding whitespace.
               String tagName = new String(tagNameBuf).trim();
               tag.setName(tagName);
               // A repeated name replaces the earlier tag under the same key.
               tags.put(tagName, tag);
            }
         }

         // Pack the returned structure with updated information
         model = new MeshData(vertices, normals, texCoords, boneIndices, indices, numFrames);
         // An empty map is not attached, so a mesh without tags gets a null tags field and findTag
         // returns the default tag.
         if (tags.size() > 0) {
            model.tags = tags;
         }

      } catch (Exception e) {
         // Any failure, including an early end of stream or a bad label, makes the whole result
         // null.
         Log.v("KF Engine"," - ERROR reading model!");
         model = null;
      }
      return model;
   }


   // Loads a MeshData object from the given text-based TMDL stream
   // (using string ops instead of binary IO). Returns null if
   // there is an error anywhere along the line.
   private static MeshData parseText(InputStream input) {
      // Kept so the error log can show the line being parsed when an exception occurs.
      String lastParsedLine = "";
      MeshData model = null;

      // Local variables for reading
      float[] texCoords = null;
      float[] vertices = null;
      byte[] normals = null;
      byte[] boneIndices = null;
      short[] indices = null;
      int texCoordIdx = 0;
      int vertexIdx = 0;
      int normalIdx = 0;
      int boneIdx = 0;
      int windIdx = 0;

      // Vertex and normal arrays are sized with this value when their headers appear, so a
      // numframes line must come before them to take effect.
      int frameCount = 1;     // Default to only one frame
      int fileVersion = 0;

      int frameNum = 0;

      HashMap tags = new HashMap();
      MeshTag activeTag = null;

      // Selects how later data lines are parsed until another header line changes it.
      int activeList = 0;     // 1 is pos, 2 is uv, 3 is color, 4 is normals, 5 is winding, 6 is tag

      try{            
         // read the entire file into a buffer in memory and parse it from there
         byte fileBuff[] = new byte[input.available()];            
         // The whole file is read in one call, sized by available().
         input.read(fileBuff);

         // Lowercasing makes keyword matching case-insensitive, and it also makes every tag name
         // lowercase.
         String[] rawLines = (new String(fileBuff)).toLowerCase().split("\n");
         for (int i=0; i < rawLines.length; i++) {
            lastParsedLine = rawLines[i].trim();
            // Splits on single whitespace characters, so args[0] is the line's label and the
            // values start at args[1].
            String[] args = lastParsedLine.split("\\s");

            // Headers are found by substring, tested in this order, so a line that contains
            // several keywords counts as the first one matched.
            if (rawLines[i].contains("vertex")) {
               // Allocated only on the first vertex header; later vertex headers switch back to
               // this list and keep filling the same array.
               if (vertices == null) {
                  vertices = new float[Integer.parseInt(args[1])*3*frameCount];
               }
               activeList = 1;
            } else if (rawLines[i].contains("normal")) {
               if (normals == null) {
                  normals = new byte[Integer.parseInt(args[1])*3*frameCount];
               }
               activeList = 4;
            } else if (rawLines[i].contains("tc")) {
               // Texcoords, bone indices and indices are reallocated on every matching header, but
               // their write positions are not reset.
               texCoords = new float[Integer.parseInt(args[1])*2];
               activeList=2;
            } else if (rawLines[i].contains("color")) {
               boneIndices = new byte[Integer.parseInt(args[1])*4];
               activeList = 3;
            } else if (rawLines[i].contains("winding")) {
               indices = new short[Integer.parseInt(args[1])*3];
               activeList = 5;
            } else if (rawLines[i].contains("tmdl")) {
               // The version only matters for tag lines, where 8 or higher adds a forward vector.
               fileVersion = Integer.parseInt(args[1]);
            } else if (rawLines[i].contains("numframes")) {
               frameCount = Integer.parseInt(args[1]);   
            }
            // Load a tag into a local tag 
            else if (rawLines[i].contains("tag")) {
               // The tag name is the second token; a repeated name replaces the earlier tag in the
               // map.
               String tagName = args[1];
               activeTag = new MeshTag(frameCount);
               activeTag.setName(tagName);
               tags.put(tagName, activeTag);

               activeList = 6;
               // Each following tag data line fills the next frame, starting from frame 0.
               frameNum=0;
            }    
            else if (!rawLines[i].contains("frame") && args.length > 2) {
               float px, py, pz;
               switch (activeList) {
                  case 1: // verts
                     // All frames share one running index, so frame 1's vertices follow straight
                     // after frame 0's.
                     vertices[vertexIdx] = Float.parseFloat(args[1]);
                     vertices[vertexIdx + 1] = Float.parseFloat(args[2]);
                     vertices[vertexIdx + 2] = Float.parseFloat(args[3]);
                     vertexIdx += 3;
                     break;

                  case 2: // tc
                     texCoords[texCoordIdx] = Float.parseFloat(args[1]);
                     texCoords[texCoordIdx + 1] = Float.parseFloat(args[2]);
                     texCoordIdx += 2;
                     break;

                  case 3:
                     // Values are parsed as shorts and then narrowed to bytes, so 200 is stored as
                     // -56 and reads back as 200 when the buffer is used as unsigned bytes.
                     short k0 = Short.parseShort(args[1]);
                     short k1 = Short.parseShort(args[2]);
                     short k2 = Short.parseShort(args[3]);
                     short k3 = Short.parseShort(args[4]);

                     boneIndices[boneIdx] = (byte) k0;
                     boneIndices[boneIdx + 1] = (byte) k1;
                     boneIndices[boneIdx + 2] = (byte) k2;
                     boneIndices[boneIdx + 3] = (byte) k3;
                     boneIdx += 4;
                     break;

                  case 4: // normal
                     // Load a normal as separate floats, convert to byte length vector
                     px = Float.parseFloat(args[1]);
                     py = Float.parseFloat(args[2]);
                     pz = Float.parseFloat(args[3]);

                     // px,py,pz have a 0-1 range, but we want a good chunk of the byte value
                     normals[normalIdx] = (byte)(px * 127.0f);
                     normals[normalIdx + 1] = (byte)(py * 127.0f);
                     normals[normalIdx + 2] = (byte)(pz * 127.0f);
                     normalIdx += 3;

                     break;

                  case 5: // winding
                     // Indices are read directly as vertex numbers, three per line.
                     indices[windIdx] = Short.parseShort(args[1]);
                     indices[windIdx + 1] = Short.parseShort(args[2]);
                     indices[windIdx + 2] = Short.parseShort(args[3]);
                     windIdx += 3;
                     break;

                  // Tag lines carry position and up, plus a forward vector from version 8, for one
                  // frame.
                  case 6: // tag
                     float ux, uy, uz;
                     float fx, fy, fz;

                     px = Float.parseFloat(args[1]);
                     py = Float.parseFloat(args[2]);
                     pz = Float.parseFloat(args[3]);

                     ux = Float.parseFloat(args[4]);
                     uy = Float.parseFloat(args[5]);
                     uz = Float.parseFloat(args[6]);

                     activeTag.setPosition(px,py,pz,frameNum);
                     activeTag.setUp(ux,uy,uz,frameNum);

                     // Older files have no forward values, so up is reused as forward, matching
                     // the binary loader.
                     if (fileVersion >= 8)
                     {
                        fx = Float.parseFloat(args[7]);
                        fy = Float.parseFloat(args[8]);
                        fz = Float.parseFloat(args[9]);
                     }
                     else
                     {
                        fx = ux;
                        fy = uy;
                        fz = uz;
                     }
                     activeTag.setForward(fx,fy,fz,frameNum);

                     frameNum++;
                     break;
               }
            }
         }

         // Make sure we've received the appropriate, equal amount of vertex data
         assert((texCoordIdx/2) == ((vertexIdx/frameCount/3)));
         // These checks run only when Java assertions are enabled; otherwise the arrays go into
         // MeshData as they are.
         assert((texCoordIdx/2) == ((normalIdx/frameCount/3)));
         assert(texCoordIdx == texCoords.length);

         // Pack the returned structure with updated information
         model = new MeshData(vertices, normals, texCoords, boneIndices, indices, frameCount);
         // As in parseBinary, an empty tag map is left off so the mesh falls back to the default
         // tag.
         if (tags.size() > 0) {
            model.tags = tags;
         }

      } catch (Exception e) {
         // Logs the last trimmed line and returns null; parse errors, index overruns and null
         // arrays all end here.
         Log.v("KF Engine","ERROR reading model, line: "  + lastParsedLine);
         model = null;
      }
      return model;
   }

   // Return a (sometimes cached) tag with the given name, or a default tag if no such tag exists
   private MeshTag findTag(String tagName) {
      // Returns the named tag when the map holds one, otherwise logs and returns the shared
      // default tag, so callers never get null.
      MeshTag tag = null;

      if (tags == null){
         Log.v("KF Engine", "ERROR: Attempted to acquire tag, but model " + name + " has no tags: " + tagName);
         tag = defaultTag;
      } else {
         try{
            // A value that is not a MeshTag throws here; the empty catch lets that case fall
            // through to the default tag.
            tag = (MeshTag)tags.get(tagName);
            if (tag != null) {
               return tag;
            }
         } catch (Exception e) {
         }

         Log.v("KF Engine", "ERROR: Couldn't find tag in model " + name + ": " + tagName);
         tag = defaultTag;
      }
      return tag;
   }

   // Computes the centroid of the mesh.  Default version just
   // grabs the tag_centroid tag.
   private void computeCentroid() {
      // Starts at the origin, which stays the result when no tag_centroid tag exists.
      centroid = new Vector3(0,0,0);

      String[] tagNames = null;
      if (tags != null && tags.size() != 0) {
         Set tagSet = tags.keySet(); 
         // The names are copied to an array before the scan below.
         tagNames = (String[]) tagSet.toArray(new String[tagSet.size()]);
      }

      if (tagNames != null) {
         for (String tagName : tagNames) {
            // The name must match exactly; names from text models are lowercase because the parser
            // lowercases the file.
            if (tagName.contentEquals("tag_centroid")) {
               MeshTag centroidTag = findTag(tagName);
               Vector3 tagPosition = new Vector3();
               // Takes the tag's frame 0 position, so animated frames do not move the centroid.
               centroidTag.copyPositionTo(tagPosition);
               centroid.set(tagPosition);
            }
         }
      }
   }

   // Draw the mesh, using the shader program
   synchronized private void renderInternal (GlApi gl, ShaderProgram shader) {
      // Draws frame 0 with blendFrame -1, which tells renderFrame to skip blending.
      renderFrame(gl, shader, 0, -1, 0.0f);
      drawElements(gl);
      unbindBuffers(gl);
   }

   /**
    * Clears both buffer targets so later GL calls do not pick up this mesh's vertex or index
    * buffers by accident.
    */
   public static void unbindBuffers(GlApi gl) {
      // Unbind VBO
      gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
   }

   public final Vector3 getCentroid() {
      // Computed on first use; upload also recomputes it after it sets the tags.
      if (centroid == null) {
         computeCentroid();
      }
      return centroid;
   }

   // Deletes the VBOs owned by this mesh.
   public final synchronized void releaseBuffers(GlApi gl) {

      // Holds two handles in native byte order, enough for one glDeleteBuffers call of two
      // buffers.
      ByteBuffer buff = ByteBuffer.allocateDirect(4*2);
      buff.order(ByteOrder.nativeOrder());
      IntBuffer intBuf = buff.asIntBuffer();

      if (frames != null) {
         for (int i=0; i<frames.length; i++)
         {
            // Each frame owns its own vertex and normal buffers, which are deleted as a pair.
            intBuf.put(0, frames[i].normalBuffer);
            intBuf.put(1, frames[i].vertexBuffer);   
            intBuf.position(0);
            gl.glDeleteBuffers(2, intBuf);
         }
      }

      // The index and texcoord buffers are shared by all frames and deleted once.
      intBuf.put(0, indexBuffer);
      intBuf.put(1, texCoordBuffer);            
      intBuf.position(0);
      gl.glDeleteBuffers(2, intBuf);            

      // Only meshes whose data had bone indices have this buffer.
      if (boneIndexBuffer != 0) {
         // Reuses slot 0 of the scratch buffer and deletes only one handle.
         intBuf.put(0, boneIndexBuffer);
         intBuf.position(0);
         gl.glDeleteBuffers(1, intBuf);
      }
   }

   /**
    * Must run on a thread with the GL context; it replaces the tags, counts, name, buffer handles
    * and centroid with values taken from renderData.
    */
   public final synchronized void upload(GlApi gl, MeshData renderData) {
      // The mesh takes the MeshData's map as its own, so tags stays null when the loader attached
      // none.
      tags = renderData.tags;
      int totalIndices = renderData.indices.length;
      triangleCount = totalIndices/3;
      // Vertices are stored per frame, so 600 floats over 2 frames give 100 vertices.
      vertexCount = renderData.vertices.length/3/renderData.frameCount;
      name = (renderData.name != null) ? renderData.name : "CreatedFromData";

      // With no vertices nothing is generated, and frames keeps whatever value it had before this
      // call.
      if (vertexCount == 0)
         return;

      frames = new MeshFrame[renderData.frameCount];            

      // For 100 vertices: 200 texcoord floats, 300 position floats or normal bytes, 400 bone
      // bytes, 1200 position bytes and 800 texcoord bytes.
      int stCount = vertexCount*2;
      int frCount = vertexCount*3;
      int inCount = vertexCount*4;
      int frBytes = frCount*4;   // four bytes to a float
      int stBytes = stCount*4;   // four bytes to a float
      int trBytes = totalIndices*2;   // two bytes to a short

      centroid = new Vector3(0,0,0);

      ByteBuffer buff = ByteBuffer.allocateDirect(4*2);
      buff.order(ByteOrder.nativeOrder());
      ByteBuffer frBuff = ByteBuffer.allocateDirect(frBytes);
      frBuff.order(ByteOrder.nativeOrder());            
      // Normals use one byte per component, so a frame's normals need frCount bytes, not frBytes.
      ByteBuffer normalBuff = ByteBuffer.allocateDirect(frCount);
      normalBuff.order(ByteOrder.nativeOrder());
      IntBuffer   intBuf = buff.asIntBuffer();
      FloatBuffer frPBuffer = frBuff.asFloatBuffer();

      for (int f=0; f<renderData.frameCount; f++)
      {
         frames[f] = new MeshFrame(this);
         MeshFrame mf = frames[f];

         frPBuffer.clear();
         // Frame f's data starts at f times frCount in both the vertex and normal arrays, for
         // example floats 300 to 599 for frame 1 of 100 vertices.
         frPBuffer.put(renderData.vertices, f*frCount, frCount);
         frPBuffer.position(0);
         normalBuff.clear();
         normalBuff.put(renderData.normals, f*frCount, frCount);
         normalBuff.position(0);

         // Fills two new handles into the scratch IntBuffer; slot 0 becomes the vertex buffer and
         // slot 1 the normal buffer.
         gl.glGenBuffers(2, intBuf);

         mf.vertexBuffer = intBuf.get(0);
         gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mf.vertexBuffer);
         gl.glBufferData(GLES20.GL_ARRAY_BUFFER, frBytes, frPBuffer, GLES20.GL_STATIC_DRAW);
         // Each buffer is unbound after upload so the next bind starts clean.
         gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

         mf.normalBuffer = intBuf.get(1);
         gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mf.normalBuffer);
         // The size is frCount because each normal component is one byte.
         gl.glBufferData(GLES20.GL_ARRAY_BUFFER, frCount, normalBuff, GLES20.GL_STATIC_DRAW);
         gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);                
      }

      // Create and fill the texcoord and index buffers
      buff = ByteBuffer.allocateDirect(stBytes);
      buff.order(ByteOrder.nativeOrder());
      ByteBuffer trBuff = ByteBuffer.allocateDirect(trBytes);
      trBuff.order(ByteOrder.nativeOrder());            
      FloatBuffer stPBuffer = buff.asFloatBuffer();
      ShortBuffer trPBuffer = trBuff.asShortBuffer();
      stPBuffer.clear();
      stPBuffer.put(renderData.texCoords);
      stPBuffer.position(0);                   

      trPBuffer.clear();
      trPBuffer.put(renderData.indices);
      trPBuffer.position(0);

      // capacity is the number of shorts in the index buffer, which equals the length of the
      // indices array.
      indexCount = trPBuffer.capacity();

      // Reuses the two-slot scratch buffer for the index and texcoord handles.
      gl.glGenBuffers(2, intBuf);

      indexBuffer = intBuf.get(0);
      gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);            
      gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, trBytes, trPBuffer, GLES20.GL_STATIC_DRAW);
      gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);  

      texCoordBuffer = intBuf.get(1);
      gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBuffer);
      gl.glBufferData(GLES20.GL_ARRAY_BUFFER, stBytes, stPBuffer, GLES20.GL_STATIC_DRAW);
      gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

      if (renderData.boneIndices != null) {
         // Four bone indices per vertex at one byte each, so 100 vertices take 400 bytes.
         buff = ByteBuffer.allocateDirect(inCount);
         buff.order(ByteOrder.nativeOrder());
         buff.clear();
         buff.put(renderData.boneIndices);
         buff.position(0);

         gl.glGenBuffers(1, intBuf);
         boneIndexBuffer = intBuf.get(0);
         // Bound on the element array target only to fill it; renderFrame later feeds it to the
         // shader as an unsigned byte attribute.
         gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, boneIndexBuffer);
         gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, inCount, buff, GLES20.GL_STATIC_DRAW);
         gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);               
      }

      // Runs after tags is set so a tag_centroid tag in the new data is used.
      computeCentroid();
   }

   /**
    * Takes the same lock as upload and releaseBuffers by going through the synchronized
    * renderInternal.
    */
   public final void render (GlApi gl, ShaderProgram shader) {
      renderInternal(gl, shader);
   }

   // Render frame frameNum, blended with frame blendFrame when blendFrame is not -1
   public final synchronized void renderBlended(GlApi gl, ShaderProgram shader, int frameNum, int blendFrame, float blend) {
      // Runs the same bind, draw and unbind sequence as renderInternal, but with the caller's
      // frames and blend weight.
      renderFrame(gl, shader, frameNum, blendFrame, blend);
      drawElements(gl);
      unbindBuffers(gl);
   }

   public final void drawElements(GlApi gl) {
      // Draws from the index buffer that renderFrame left bound, starting at offset 0 and reading
      // indexCount unsigned shorts.
      gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
   }

   public final void renderFrame(GlApi gl, ShaderProgram shader, int frameNum, int blendFrame, float blend) {
      // A frame number out of range is logged and replaced by frame 0 so drawing can go on.
      if (frameNum >= frames.length || frameNum < 0) {
         Log.v("KF Engine", "ERROR: Mesh.renderFrame (" + name + ") given a frameNum outside of frames.length: " + frameNum);
         frameNum = 0;
      }               

      // Only too-large values are clamped; -1 passes through and means no blending.
      if (blendFrame >= frames.length) {
         Log.v("KF Engine", "ERROR: Mesh.renderFrame (" + name + ") given a blendFrame outside of frames.length: " + blendFrame);
         blendFrame = 0;
      }
      // Slots are fixed: 0 gets positions, 1 byte normals, 4 texcoords, 2 bone indices and 3 the
      // frame's color buffer when it has one.
      shader.setFloatAttribute(gl, 0, frames[frameNum].vertexBuffer);
      shader.setAttribute(gl, 1, frames[frameNum].normalBuffer, GLES20.GL_BYTE);   
      shader.setFloatAttribute(gl, 4, texCoordBuffer);   
      //Assign bone index buffer
      if (boneIndexBuffer > 0)
         shader.setAttribute(gl, 2, boneIndexBuffer, GLES20.GL_UNSIGNED_BYTE);

      //Assign current frame's color buffer (if we have a color buffer)
      if (frames[frameNum].colorBuffer>0)
         shader.setFloatAttribute(gl, 3, frames[frameNum].colorBuffer);

      // If we're interpolating this mesh
      if (blendFrame != -1 && shader.hasSlot(6)) {
         // The second frame's data goes into slots 6 to 8, and only when the shader has slot 6;
         // otherwise the request to blend is ignored.
         shader.setFloatAttribute(gl, 6, frames[blendFrame].vertexBuffer);
         shader.setAttribute(gl, 7, frames[blendFrame].normalBuffer, GLES20.GL_BYTE);

         // Assign next frame's attributes only if they are valid
         if (frames[blendFrame].colorBuffer>0) {
            shader.setFloatAttribute(gl, 8, frames[blendFrame].colorBuffer);
         }

         // Passes the blend weight for the shader to combine the two frames.
         shader.setFloat(gl, 26, blend);

      }

      // Leaves the index buffer bound for drawElements, which passes no buffer of its own;
      // unbindBuffers clears it after the draw.
      gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
   }
}
