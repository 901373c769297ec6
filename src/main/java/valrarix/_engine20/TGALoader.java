package valrarix._engine20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads uncompressed TGA images: 8-bit grey (type 3) and 24 or 32-bit true colour (type 2).
 * Pixels come out as grey, RGB or RGBA bytes with the top row first, the order in which
 * GLUtils.texImage2D uploads a Bitmap. Any other kind of file throws an IOException.
 */
public final class TGALoader {
	
	public static final class TGA {
		public int bpp;
		public int width;
		public int height;
		/** Direct buffer of width * height * bpp / 8 bytes, positioned at 0. */
		public ByteBuffer imageData;
	}
	
	private static final int TYPE_TRUE_COLOR = 2;
	private static final int TYPE_GREY = 3;
	// Descriptor bit 5 set: the first stored row is the top one. Clear: the bottom one.
	private static final int ORIGIN_TOP = 0x20;
	
	public TGA loadTGA(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		
		// 18-byte header; its 16-bit fields are little-endian
		int idLength = in.readUnsignedByte();
		int colorMapType = in.readUnsignedByte();
		int imageType = in.readUnsignedByte();
		in.readUnsignedShort(); // first colour map entry, unused
		int colorMapLength = readShortLE(in);
		int colorMapEntryBits = in.readUnsignedByte();
		in.readInt(); // x and y origin, unused
		int width = readShortLE(in);
		int height = readShortLE(in);
		int bpp = in.readUnsignedByte();
		int descriptor = in.readUnsignedByte();
		
		boolean supported = (imageType == TYPE_GREY && bpp == 8)
				|| (imageType == TYPE_TRUE_COLOR && (bpp == 24 || bpp == 32));
		if (!supported) {
			throw new IOException("Unsupported TGA: type " + imageType + ", " + bpp + " bits");
		}
		
		// Skip the image ID and any colour map, which true colour and grey images do not use
		int skip = idLength;
		if (colorMapType != 0) {
			skip += colorMapLength * ((colorMapEntryBits + 7) / 8);
		}
		in.readFully(new byte[skip]);
		
		int bytesPerPixel = bpp / 8;
		int rowBytes = width * bytesPerPixel;
		byte[] pixels = new byte[rowBytes * height];
		in.readFully(pixels);
		
		ByteBuffer data = ByteBuffer.allocateDirect(pixels.length);
		data.order(ByteOrder.nativeOrder());
		
		boolean topFirst = (descriptor & ORIGIN_TOP) != 0;
		for (int row = 0; row < height; row++) {
			int start = (topFirst ? row : height - 1 - row) * rowBytes;
			if (bytesPerPixel == 1) {
				data.put(pixels, start, rowBytes);
			} else {
				// Stored as BGR(A): swap blue and red
				for (int i = start; i < start + rowBytes; i += bytesPerPixel) {
					data.put(pixels[i + 2]);
					data.put(pixels[i + 1]);
					data.put(pixels[i]);
					if (bytesPerPixel == 4) {
						data.put(pixels[i + 3]);
					}
				}
			}
		}
		((Buffer) data).position(0);
		
		TGA tga = new TGA();
		tga.bpp = bpp;
		tga.width = width;
		tga.height = height;
		tga.imageData = data;
		return tga;
	}
	
	private static int readShortLE(DataInputStream in) throws IOException {
		int low = in.readUnsignedByte();
		int high = in.readUnsignedByte();
		return low | (high << 8);
	}
}
