/*
 * Parses a DDS header field by field, keeping width, height, mip count and a normalized format
 * code, then reads the first level's compressed blocks into data. Legacy four-character codes are
 * mapped to 0x47, 0x4A or 0x4D, a DX10 header supplies the code directly, and any other code
 * throws so that DdsReader returns null.
 */
package valrarix._engine20;

import java.io.DataInputStream;
import java.io.IOException;

public final class DdsImage 
{
	public int width, height;
	public int mipCount;
	public int format;
	
	public byte [] data;
	
	/**
	 * The GL compressed format for the normalized code: 0x47 is S3TC DXT1, 0x4A DXT3 and 0x4D
	 * DXT5. readHeader rejects every other code.
	 */
	public final int getGLESFormat()
	{
		switch( format ) {
			case 0x47: return 0x83F1; // GL_COMPRESSED_RGBA_S3TC_DXT1_EXT
			case 0x4A: return 0x83F2; // GL_COMPRESSED_RGBA_S3TC_DXT3_EXT
			default:   return 0x83F3; // GL_COMPRESSED_RGBA_S3TC_DXT5_EXT
		}
	}
	
	public final void readHeader(DataInputStream inputStream) throws IOException
	{
		// DataInputStream reads big-endian while DDS fields are little-endian, so every kept field
		// goes through reverseBytes.
		Integer.reverseBytes( inputStream.readInt() ); // Magic, unused
		inputStream.readInt(); // Header size, unused
		inputStream.readInt(); // Flags, unused
		height = Integer.reverseBytes( inputStream.readInt() );
		width = Integer.reverseBytes( inputStream.readInt() );
		inputStream.readInt(); // pitchOrLinearSize, unused
		inputStream.readInt(); // depth, unused
		mipCount = Integer.reverseBytes( inputStream.readInt() );
		
		final int RESERVED_1_SIZE = 11;
		
		for( int reserved = 0; reserved < RESERVED_1_SIZE; ++ reserved ) {
			inputStream.readInt(); // Reserved1, unused
		}

		// DDS_PIXELFORMAT Start
		
		inputStream.readInt(); // pf.SizeOfStructure, unused
		inputStream.readInt(); // pf.Flags, unused
		format = Integer.reverseBytes( inputStream.readInt() );
		
		// Rest of the pixel format, unused
		inputStream.readInt();
		inputStream.readInt();
		inputStream.readInt();
		inputStream.readInt();
		inputStream.readInt();
		
		// DDS_PIXELFORMAT End
		inputStream.readInt(); // Caps, unused
		inputStream.readInt(); // Caps2, unused
		inputStream.readInt(); // Caps3, unused
		inputStream.readInt(); // Caps4, unused
		inputStream.readInt(); // Reserved2, unused
		
		if( ( DdsReader.TAG_DX10 == format ) ) {
			format        = Integer.reverseBytes( inputStream.readInt() );
			// Rest of the DX10 header, unused
			inputStream.readInt();
			inputStream.readInt();
			inputStream.readInt();
			inputStream.readInt();
		}
		else {
			// DXT1 maps to 0x47, DXT2 and DXT3 to 0x4A, and DXT4 and DXT5 to 0x4D; each line
			// changes only a value still equal to its tag, and no output code equals a tag.
			format = DdsReader.TAG_DXT1 == format ? 0x47 : format;
			format = DdsReader.TAG_DXT2 == format ? 0x4A : format;
			format = DdsReader.TAG_DXT3 == format ? 0x4A : format;
			format = DdsReader.TAG_DXT4 == format ? 0x4D : format;
			format = DdsReader.TAG_DXT5 == format ? 0x4D : format;
		}
		
		// Reject unsupported formats
		if( 0x47 != format && 0x4A != format && 0x4D != format ) {
			Utility.log();
			throw new RuntimeException();
		}
		
		// Data is stored in 4 by 4 blocks of 8 bytes for 0x47 and 16 bytes otherwise, rounding up.
		// A 256 by 100 image of 0x47 needs 8 x 25 x 64 = 12800 bytes, and only that one level is
		// read.
		int bytesPerRow = ( 0x47 == format ? 8 : 16 );
		int rowCount = Math.max( 1, ( height + 3 ) / 4 );
		int columnCount = Math.max( 1, ( width + 3 ) / 4 );
		int totalBytes = bytesPerRow * rowCount * columnCount;
		
		data = new byte [ totalBytes ];
		
		inputStream.readFully( data ); // Set Image Data
	}
}
