/*
 * Loads images into OpenGL ES 2.0 textures and keeps a map from each path string to the texture's
 * GL name and uploaded size. loadTextureFromPath resolves a path against app resources first (a
 * raw "_dds" resource, then a raw "_etc1" resource, then a drawable, then a raw TGA). It then
 * tries the app's private files and finally a filesystem path, and falls back to an 8x8
 * placeholder. getTextureID and bindTextureID load on a miss, and unload deletes GL textures and
 * forgets them. copyImageToCache writes a power-of-two JPEG plus a "_size" side file that
 * getImageRatio later reads. Every GL call needs the GL context current on the calling thread.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;


public class TextureManager {
	
	/**
	 * Immutable record of a texture's GL name and the width and height actually uploaded at level
	 * 0. This is the resized or placeholder size, not necessarily the source image's size.
	 */
	public static final class TextureInfo {
		private final int glID;
		private final int width;
		private final int height;
		
		public TextureInfo(int id, int width, int height) {
			this.glID = id;
			this.width = width;
			this.height = height;
		}
		
		public int getGLID() {
			return this.glID;
		}
		
		public int getWidth()  { return this.width;  }
		public int getHeight() { return this.height; }
		
	}
	
	
	/**
	 * One entry per path ever passed to loadTextureFromPath, including paths that fell back to the
	 * placeholder, so isLoaded stays true after a failed read and later calls never retry it.
	 */
	private HashMap<String, TextureInfo> texIDs = new HashMap<String, TextureInfo>();
	/**
	 * One-entry lookup cache for getTextureID. lastPath is compared by reference there, so only
	 * the same String instance hits it.
	 */
	private String lastPath = null;
	private int lastId = 0;

	private Context context;
	private String packageName;
	
	public TextureManager(Context context) {
		this.context = context;
		packageName = context.getPackageName();
	}
	
	/**
	 * Returns the GL name for path, loading it on a miss. Loading returns the new name but does
	 * not fill lastPath, so the next call for that path reads the map.
	 */
	public int getTextureID(GlApi gl, String path) {
		// Same path instance as the last lookup: reuse the cached ID
		if (lastPath == path) return lastId;
		
		try {
			// A missing entry gives null here and getGLID throws NullPointerException, which the
			// catch below turns into a load.
			TextureInfo texture = texIDs.get(path);
			lastId = texture.getGLID();
			lastPath = path;
			return lastId;
		} catch (Exception e) {
			Log.v("KF Engine", "ERROR: couldn't find texture: "+path+", attempting to load...");
			return loadTextureFromPath(gl, path);
		}
	}

	/**
	 * After a load the map always holds an entry for path (real texture or placeholder), so the
	 * second get returns non-null unless loading threw.
	 */
	public TextureInfo getTextureInfo(GlApi gl, String path) {
		TextureInfo info = texIDs.get(path);
		if (info == null) {
			loadTextureFromPath(gl, path);
			info = texIDs.get(path);
		}
		return info;
	}
	
	public void bindTextureID(GlApi gl, String path) {
		gl.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureID(gl, path));
	}
	
	public boolean isLoaded(String path) {
		return texIDs.containsKey(path);
	}
	
	public synchronized void unload(GlApi gl) {
		// Keys are copied to an array first because unload(gl, path) removes from the map, and
		// removing while iterating keySet would throw ConcurrentModificationException.
		Object[] keys = texIDs.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			unload(gl, (String) keys[i]);
		}
	}
	
	/**
	 * Returns false when path was never loaded. Otherwise it deletes the GL texture, drops the map
	 * entry and clears the lookup cache.
	 */
	public synchronized boolean unload(GlApi gl, String path) {
		if (!texIDs.containsKey(path)) {
			Log.v("KF Engine", "TextureManager doesn't need to unload "+path);
			return false;
		}
		
		Log.v("KF Engine", "TextureManager unloading "+path);
		
		TextureInfo texture = texIDs.get(path);
		int texID = texture.getGLID();
		
		// glDeleteTextures reads from a direct buffer in native byte order. The position is reset
		// after put, which advanced it to 1, so the name is read from index 0.
		ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
		texIDBufferBytes.order(ByteOrder.nativeOrder());
		IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
		texIDBuffer.put(texID);
		((Buffer) texIDBuffer).position(0);
		gl.glDeleteTextures(1, texIDBuffer);
		
		texIDs.remove(path);
		
		// The cached lookup must not hand out the deleted ID
		if (path.equals(lastPath)) {
			lastPath = null;
		}
		
		return true;
	}

	/**
	 * Plain loads use no mipmaps and GL_REPEAT wrapping.
	 */
	public synchronized int loadTextureFromPath(GlApi gl, String path) {
		return loadTextureFromPath(gl, path, false, false);
	}
	
	public synchronized int loadTextureFromPath(GlApi gl, String path, boolean useMipMaps) {
		return loadTextureFromPath(gl, path, useMipMaps, false);
	}
	
	/**
	 * Prefers the ratio saved by copyImageToCache in the "_size" side file, which was read as int,
	 * int, float in the same order it was written. Any failure there falls through to measuring
	 * the image itself.
	 */
	public float getImageRatio(String path) {
		try {
			FileInputStream fis = context.openFileInput(path+TextureManager.SIZE_FILE_SUFFIX);
			DataInputStream dis = new DataInputStream(fis);
			int sizeX = dis.readInt();
			int sizeY = dis.readInt();
			float ratio = dis.readFloat();
			dis.close();
			
			Log.v("KF Engine", "Reading cached size data: "+sizeX+" x "+sizeY+" = "+ratio);
			return ratio;
		} catch (Exception e) {
		}
		
		
		// inJustDecodeBounds fills only outWidth and outHeight without allocating pixels. For a
		// 1920x1080 image the ratio is 1920/1080, about 1.78.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		try {
			FileInputStream fis = context.openFileInput(path);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		} catch (Exception e) {
			// When the private file can't be opened, path is tried as a filesystem path. If that
			// decode also fails, BitmapFactory sets both sizes to -1 and the ratio comes out as 1.
			BitmapFactory.decodeFile(path, options);
		}
		
		int sizeX = options.outWidth;
		int sizeY = options.outHeight;
		float ratio = ((float)sizeX) / ((float)sizeY);
		return ratio;
	}
	
	/**
	 * Suffix for the side file holding the size and ratio of an image saved by copyImageToCache.
	 */
	private static final String SIZE_FILE_SUFFIX = "_size";
	
	/**
	 * Always registers path and returns a GL name, even when every source fails. useClamp picks
	 * GL_CLAMP_TO_EDGE over GL_REPEAT on both axes.
	 */
	public synchronized int loadTextureFromPath(GlApi gl, String path, boolean useMipMaps, boolean useClamp) {

		if (isLoaded(path)) {
			Log.v("KF Engine", "TextureManager already loaded "+path);
			
			return getTextureID(gl, path);
		} else {
			Log.v("KF Engine", "TextureManager reading "+path);
		}
		
		// getIdentifier returns 0 when no resource of that name and type exists, so each ID below
		// doubles as an existence flag.
		Resources r = context.getResources();
		int drawableID = r.getIdentifier(path, "drawable", packageName);
		int tgaID = r.getIdentifier(path, "raw", packageName);
		int etc1ID = r.getIdentifier(path+"_etc1", "raw", packageName);
		int ddsID = r.getIdentifier(path+"_dds", "raw", packageName);
		
		ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
		texIDBufferBytes.order(ByteOrder.nativeOrder());
		IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
		
		// The new name is bound before any parameter or upload call, because those calls act on
		// whatever texture is bound to GL_TEXTURE_2D.
		gl.glGenTextures(1, texIDBuffer);
		final int texID = texIDBuffer.get(0);
		
		gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
		
		// The mipmap filter needs every level present. Only loadDrawable builds them, so for any
		// other source the filter goes back to GL_LINEAR below.
		if (useMipMaps) {
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
		} else {
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		}
		gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			
		if (useClamp) {
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		} else {
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}

		// Each loader writes width into dimensions[0] and height into dimensions[1] on success.
		// mipmapped becomes true only when loadDrawable succeeds.
		boolean result = false;
		
		int[] dimensions = new int[2];
		boolean mipmapped = false;
		
		if (ddsID != 0) {
			result = loadDDS(gl, ddsID, dimensions);
		} else if (etc1ID != 0) {
			result = loadETC1(gl, etc1ID, dimensions);
		} else if (drawableID != 0) {
			result = loadDrawable(gl, drawableID, dimensions, useMipMaps);
			mipmapped = result;
		} else if (tgaID != 0) {
			result = loadTGA(gl, tgaID, dimensions);
		} else {
			// Not in resource folders, so try the file cache, then an absolute path
			result = loadCachedPath(gl, path, dimensions);
			if (!result) {
				result = loadRawPath(gl, path, dimensions);
			}
		}
		
		if (result) {
			texIDs.put(path, new TextureInfo(texID, dimensions[0], dimensions[1]));
		} else {
			Log.v("KF Engine", " - failed to read, using default image");
			
			// If all else fails, use a small 8x8 RGB placeholder pattern.
			byte[] defaultImage = new byte[] {
				       127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0,
				       0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0,
				       0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0,
				       127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127,
				       127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0,
				       0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0,
				       0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0,
				       127,127,0, 127,0,0, 0,127,0, 0,0,127, 127,127,0, 127,0,0, 0,127,0, 0,0,127
			};
			
			// 192 bytes, which is 8 x 8 pixels x 3 RGB bytes. Each 24-byte row is a multiple of
			// the default unpack alignment of 4.
			int size = defaultImage.length;
			
			ByteBuffer defaultImageBuffer = ByteBuffer.allocateDirect(size);
			defaultImageBuffer.order(ByteOrder.nativeOrder());
			defaultImageBuffer.put(defaultImage);
			((Buffer) defaultImageBuffer).position(0);
			
			gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 8, 8, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, defaultImageBuffer);
			
			texIDs.put(path, new TextureInfo(texID, 8, 8));
		}
		
		if (useMipMaps && !mipmapped) {
			gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		}
		
		// The same name was stored in texIDs in both branches above.
		return texID;
	}
	
	/**
	 * Uploads a drawable resource through GLUtils. Its sides must be powers of two between 2 and
	 * 4096 or it is rejected. With useMipMaps it also uploads every halved level down to 1x1.
	 */
	private boolean loadDrawable(GlApi gl, int drawableID, int[] dimensions, boolean useMipMaps) {
		Bitmap bitmap; // Keep track of the bitmap to potentially free it ASAP

		InputStream is = context.getResources().openRawResource(drawableID);
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			bitmap = BitmapFactory.decodeStream(is, null, options);
		}
		finally
		{                   
			try
			{
				is.close();
			}
			catch (Exception e) {
				Log.v("KF Engine", " - TextureManager failed at BitmapFactory.decodeStream!");
			}
		}
		
		if (bitmap != null) {
			if (bitmapSanityCheck(bitmap)) {
				// Convert to RGBA if the format isn't supported
				int format = android.opengl.GLUtils.getInternalFormat(bitmap);
				// When RenderContext.isColorFormat rejects the bitmap's internal format, the
				// bitmap is copied to ARGB_8888 before upload.
				if (!RenderContext.isColorFormat(format)) {
					bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
					Log.v("KF Engine", String.format(" - unsupported format (0x%x) converted to RGBA.", format));
			  	}
				
				dimensions[0] = bitmap.getWidth();
				dimensions[1] = bitmap.getHeight();
				
				android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				
				if (useMipMaps) {
					Log.v("KF Engine", "  - Using mipmaps");
					
					int curX = bitmap.getWidth();
					int curY = bitmap.getHeight();
										
					int level = 1;
					final int SCALE = 2;
					
					// Halving goes on until both sides reach 1, and a side at 1 stays there. For
					// example, 256x64 uploads levels 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and 1x1.
					while((curX > 1) || (curY > 1)) {
						curX = Math.max(1, curX / SCALE);
						curY = Math.max(1, curY / SCALE);
						bitmap = Bitmap.createScaledBitmap(bitmap, curX, curY, true);
						// All mip levels of a texture must share level 0's format. When level 0
						// was GL_RGBA and scaling changed the format, the level is copied back to
						// ARGB_8888.
						if (format != android.opengl.GLUtils.getInternalFormat(bitmap) && format == GLES20.GL_RGBA) {
							bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
						}
						android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, bitmap, 0);
						level++;
					}
				}
				
				bitmap.recycle();
				return true;
				
			} else {
				Log.v("KF Engine", " - bitmap failed sanity check!");
				bitmap.recycle();
				return false;
			}
		} else {
			Log.v("KF Engine", " - bitmap was null!");
			return false;
		}
	}
	
	/**
	 * Last resort for a filesystem path. The image is downsampled on decode and, when a side is
	 * not a power of two, rescaled by forceToSanity. The recorded dimensions are the uploaded
	 * size.
	 */
	private boolean loadRawPath(GlApi gl, String path, int[] dimensions) {
		Bitmap bitmap = getSizedAbitraryBitmap(context, path);
		if (bitmap != null) {
			// It was loaded from the path, try to draw it
			
			boolean sanity = bitmapSanityCheck(bitmap);
			if (!sanity) {
				bitmap = forceToSanity(bitmap);
			}
			
			dimensions[0] = bitmap.getWidth();
			dimensions[1] = bitmap.getHeight();
			
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			bitmap.recycle();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reads path as a file in the app's private storage, such as one written by copyImageToCache.
	 * A missing file or a name containing a path separator throws, and the catch reports false.
	 */
	private boolean loadCachedPath(GlApi gl, String path, int[] dimensions) {
		Bitmap bitmap = null;
		try {
			InputStream is = context.openFileInput(path);
			bitmap = BitmapFactory.decodeStream(is, null, null);
			is.close();
		} catch (Exception e) {
			return false;
		}
		
		
		if (bitmap != null) {
			// It was loaded from the cache, try to draw it
			
			boolean sanity = bitmapSanityCheck(bitmap);
			if (!sanity) {
				bitmap = forceToSanity(bitmap);
			}
			dimensions[0] = bitmap.getWidth();
			dimensions[1] = bitmap.getHeight();
			
			android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			bitmap.recycle();
			return true;
		}
		
		return false;

	}
	
	/**
	 * TGA data is uploaded uncompressed with a format picked from bits per pixel. Any read or
	 * upload exception yields false.
	 */
	private boolean loadTGA(GlApi gl, int drawableID, int[] dimensions) {
		try
		{
			InputStream is = context.getResources().openRawResource(drawableID);
			TGALoader tgl = new TGALoader();
			TGALoader.TGA tga = tgl.loadTGA(is);
			is.close();
			
			// 8 bpp goes up as GL_LUMINANCE and 24 as GL_RGB. Any other bpp is uploaded as
			// GL_RGBA.
			if (tga.bpp == 8) {
				Log.v("KF Engine", " - tga read as 8-bit grey");
				gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, tga.width, tga.height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
			} else if (tga.bpp == 24) {
				Log.v("KF Engine", " - tga read as 24-bit");
				gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, tga.width, tga.height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
			} else {
				Log.v("KF Engine", " - tga read as 32-bit");
				gl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, tga.width, tga.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
			}
			
			dimensions[0] = tga.width;
			dimensions[1] = tga.height;
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Reads the ETC1 texture with the platform's ETC1Util.
	 */
	private boolean loadETC1(GlApi gl, int resID, int[] dimensions) {
		InputStream input = context.getResources().openRawResource(resID);
		
		try {
			android.opengl.ETC1Util.ETC1Texture texture = android.opengl.ETC1Util.createTexture(input);
			// The GL_RGB and GL_UNSIGNED_BYTE arguments are the fallback format ETC1Util decodes
			// to when the device lacks ETC1 support.
			android.opengl.ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
			
			dimensions[0] = texture.getWidth();
			dimensions[1] = texture.getHeight();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try { input.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * A null result from DdsReader means false. The compressed format comes from the file, so the
	 * device must support it.
	 */
	private boolean loadDDS(GlApi gl, int resID, int[] dimensions) {
		boolean dds_success = false;

		InputStream input = context.getResources().openRawResource(resID);
		DdsImage dds = DdsReader.read(input);
		try { input.close(); } catch (Exception e) { }
		if (dds != null) {
			// The pixels are copied into a buffer and its position reset to 0 so
			// glCompressedTexImage2D reads from the start. The image size passed is the whole data
			// length.
			ByteBuffer pixelsBuffer = Utility.newByteBuffer(dds.data.length);
			pixelsBuffer.put(dds.data);
			((Buffer) pixelsBuffer).position(0);
			gl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, dds.getGLESFormat(), dds.width,
			 dds.height, 0, dds.data.length, pixelsBuffer);
			
			dimensions[0] = dds.width;
			dimensions[1] = dds.height;
			
			dds_success = true;
		}
		
		return dds_success;
	}
	
	/**
	 * Walks 1, 2, 4 up to 1024 and stops once the distance to size no longer shrinks, so ties go
	 * to the smaller power and 1024 is the cap. For example, 300 gives 256 (44 away, against 212
	 * for 512), 384 gives 256, and 0 gives 0.
	 */
	private static int closestPowerOfTwo(int size) {
		int bestSize = 0;
		for(int i = 0, curPower = 1; i <= 10; i++, curPower *= 2) {
			if (Math.abs(size - curPower) < Math.abs(size-bestSize)) {
				bestSize = curPower;
			} else {
				break;
			}
		}
		
		return bestSize;
	}
	
	/**
	 * True only when both sides are among 2, 4, 8 up to 4096 (2^1 to 2^12). A 1-pixel side or
	 * 500x256 fails, and 512x256 passes.
	 */
	private static boolean bitmapSanityCheck(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		boolean foundW = false;
		boolean foundH = false;
		
		int size = 2;
		for(int i = 0; i < 12; i++) {
			if (width == size) {
				foundW = true;
			}
			
			if (height == size) {
				foundH = true;
			}
			
			size *= 2;
		}
		
		return foundW && foundH;
	}
	
	/**
	 * The longer side snaps to a power of two, and the other side is scaled by the same factor and
	 * then snapped. For example, 1000x600 gives 1024 and a factor of 1.024, then 614 snaps to 512,
	 * so the result is 1024x512. Square images take the else branch. The input bitmap is recycled.
	 */
	private static Bitmap forceToSanity(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int newW, newH;
		
		// Whatever one is bigger will dictate the next one
		if (width > height) {
			newW = closestPowerOfTwo(width);
			float change = ((float)newW) / ((float)width);
			newH = closestPowerOfTwo((int) (((float)height) * change));
		} else {
			newH = closestPowerOfTwo(height);
			float change = ((float)newH) / ((float)height);
			newW = closestPowerOfTwo((int) (((float)width) * change));
		}
		
		Log.v("KF Engine", "  - scaling image to "+newW+" x "+newH);
		
		Bitmap oldBitmap = bitmap;
		bitmap = Bitmap.createScaledBitmap(oldBitmap, newW, newH, true);
		oldBitmap.recycle();
		return bitmap;
	}

	/**
	 * Checks the loaded map, then drawable, raw and raw "_etc1" resources, then a filesystem file,
	 * then a private app file, in that order.
	 */
	public boolean fileExistsOrIsLoaded(String path) {
		try {
			if (texIDs.get(path) != null) return true;
		} catch (Exception e) {
		}
		
		Resources r = context.getResources();
		int drawableID = r.getIdentifier(path, "drawable", packageName);
		if (drawableID != 0) return true;
		int tgaID = r.getIdentifier(path, "raw", packageName);
		if (tgaID != 0) return true;
		int etc1ID = r.getIdentifier(path+"_etc1", "raw", packageName);
		if (etc1ID != 0) return true;
		
		// Try file
		File f = new File(path);
		if (f.exists()) {
			return true;
		}
		
		// Try cache
		try {
			FileInputStream fis = context.openFileInput(path);
			fis.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Decodes a filesystem image with a power-of-two inSampleSize chosen so the longer side is at
	 * most 1536. For example, 4000x3000 gives 4000 at scale 1, 2000 at 2 and 1000 at 4, so it
	 * decodes near 1000x750. An unreadable file leaves the sizes at -1, the loops never run, and
	 * null is returned.
	 */
	public static Bitmap getSizedAbitraryBitmap(Context context, String itemPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(itemPath, options);
		
		int imageSize;
		imageSize = 1536;
		
		int decodeScale = 1;
		
		if (options.outWidth > options.outHeight) {
			while((options.outWidth/decodeScale) > imageSize) {
				decodeScale *= 2;
			}
		} else {
			while((options.outHeight/decodeScale) > imageSize) {
				decodeScale *= 2;
			}				
		}

		// Have the comparison value, obtain scale
		options.inJustDecodeBounds = false;
		options.inSampleSize = decodeScale;
		
		return BitmapFactory.decodeFile(itemPath, options);
	}
	
	/**
	 * Stores an image from a filesystem path as a private JPEG named destFilename with
	 * power-of-two sides, and reports whether both files were written.
	 */
	public static boolean copyImageToCache(Context context, String itemPath, String destFilename) {
		Log.v("KF Engine", "copyImageToCache: "+itemPath+" --> "+destFilename);
		Bitmap bitmap = getSizedAbitraryBitmap(context, itemPath);
		if (bitmap == null) {
			Log.v("KF Engine", "  - bitmap was null!");
			return false;
		}
		
		// The ratio is taken before forceToSanity distorts it. For example, 1000x750 saves 1.333
		// while the stored JPEG becomes 1024x512, because 768 ties between 512 and 1024 and snaps
		// to 512.
		int origX = bitmap.getWidth();
		int origY = bitmap.getHeight();
		float origRatio = ((float)origX) / ((float)origY);
		
		FileOutputStream fos;
		
		if (!TextureManager.bitmapSanityCheck(bitmap)) {
			// The bitmap is resized below either way
		}
		
		bitmap = TextureManager.forceToSanity(bitmap);
		
		try {
			fos = context.openFileOutput(destFilename, 0);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.close();
			
			Log.v("KF Engine", "  - bitmap copied");
			
			// The side file holds two ints and a float from DataOutputStream, in the same order
			// getImageRatio reads them back. Mode 0 keeps both files private to the app.
			fos = context.openFileOutput(destFilename + TextureManager.SIZE_FILE_SUFFIX, 0);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(origX);
			dos.writeInt(origY);
			dos.writeFloat(origRatio);
			dos.close();
			
			Log.v("KF Engine", "  - bitmap size cached");
			
			Log.v("KF Engine", "  - success!");
			bitmap.recycle();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("KF Engine", "  - Failed to copy image!");
			bitmap.recycle();
			return false;
		}

	}
}
