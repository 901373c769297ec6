package valrarix._engine20;

import android.opengl.GLES10;
import android.opengl.GLES11Ext;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helpers for texture loading.
 */
public final class TextureUploader
{
	
	public static void loadEtc1Texture(android.opengl.ETC1Util.ETC1Texture texData)
	{
		int width = texData.getWidth();
		int height = texData.getHeight();	
		Buffer buf = texData.getData();
		// Get number of supported compressed texture formats
		int NUM_COMP_FORMATS = 20;
		int[] formats = new int[NUM_COMP_FORMATS];
		// The first query returns only the count into formats[0].
		GLES10.glGetIntegerv(GLES10.GL_NUM_COMPRESSED_TEXTURE_FORMATS, formats, 0);
		int numCompFormats = formats[0];
		// Sanity, expand formats array if we need to
		if (numCompFormats > formats.length)
			formats = new int[numCompFormats];
		// Get list of supported formats
		GLES10.glGetIntegerv(GLES10.GL_COMPRESSED_TEXTURE_FORMATS, formats, 0);
		// Search for ETC1 in formats list
		boolean supportsETC1 = false;
        for (int i = 0; i < numCompFormats; i++) 
        {
            if (formats[i] == GLES11Ext.GL_ETC1_RGB8_OES) 
            {
                supportsETC1 = true;
                break;
            }
        }
        // Upload the texture
		if (supportsETC1 == true)
		{
			// Device supports ETC1 texture compression, upload native
			GLES10.glCompressedTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES11Ext.GL_ETC1_RGB8_OES, width, height, 0, buf.remaining(), buf);
        }
		else
        {
			// Device doesn't support ETC1 texture compression so decode to RGB instead
			int outputPixelStride = 3;
			int outputStride = width * outputPixelStride;
			ByteBuffer decodeBuffer = ByteBuffer.allocateDirect(outputStride * height);
			// Direct, native-order memory is what GL reads pixel data from.
			decodeBuffer.order(ByteOrder.nativeOrder());
			android.opengl.ETC1.decodeImage(buf, decodeBuffer, width, height, outputPixelStride, outputStride);
			GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGB, width, height, 0, GLES10.GL_RGB, GLES10.GL_UNSIGNED_BYTE, decodeBuffer);
        }			 				
	}
	
}
