/*
 * Reads a DDS texture header and its block-compressed data from a stream into a DdsImage,
 * returning null on any failure, including a short stream or an unsupported format, so callers
 * must check for null.
 */
package valrarix._engine20;

import java.io.DataInputStream;
import java.io.InputStream;

public final class DdsReader
{
	static final int TAG_T1 = fourCc( 'T', '1' ); // DXT1
	static final int TAG_T2 = fourCc( 'T', '2' ); // DXT2
	static final int TAG_T3 = fourCc( 'T', '3' ); // DXT3
	static final int TAG_T4 = fourCc( 'T', '4' ); // DXT4
	static final int TAG_T5 = fourCc( 'T', '5' ); // DXT5
	static final int TAG_10 = fourCc( '1', '0' ); // Indicates DX10 formats
	
	/**
	 * Packs D, X, c1 and c2 little-endian, matching the byte-reversed format field that DdsImage
	 * compares against.
	 */
	private static int fourCc( char c1, char c2 )
	{
		return ( 'D' | 'X' << 8 | c1 << 16 | c2 << 24 );
	}

	public static DdsImage read(InputStream inputStream) {
		DdsImage image = new DdsImage();
		
		try {
			DataInputStream dataInputStream = new DataInputStream( inputStream );
			image.readHeader( dataInputStream );
		}
		catch( Exception e ) {
			image = null;
		}
		
		return image;
	}
}
