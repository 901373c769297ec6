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
	static final int TAG_DXT1 = fourCc( 'T', '1' );
	static final int TAG_DXT2 = fourCc( 'T', '2' );
	static final int TAG_DXT3 = fourCc( 'T', '3' );
	static final int TAG_DXT4 = fourCc( 'T', '4' );
	static final int TAG_DXT5 = fourCc( 'T', '5' );
	static final int TAG_DX10 = fourCc( '1', '0' ); // Indicates DX10 formats
	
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
