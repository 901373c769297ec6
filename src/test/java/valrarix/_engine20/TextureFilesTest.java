/*
 * Builds minimal DDS and TGA files in memory and reads them through DdsReader and TGALoader.
 * DdsReader must return the top mip level of DXT1 and DXT5 data with its size, mip count and GL
 * format. It gives null for any other fourCC and for data shorter than one block. TGALoader must
 * turn 8-, 24- and 32-bit uncompressed images into top-row-first, RGB-ordered bytes and throw on
 * run-length images.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureFilesTest
{
	/** A DDS file: "DDS ", the 124-byte little-endian header, then dataLength bytes 1, 2, 3, ... */
	private static byte[] dds( String fourCc, int width, int height, int mips, int dataLength )
	{
		ByteBuffer file = ByteBuffer.allocate( 128 + dataLength ).order( ByteOrder.LITTLE_ENDIAN );
		// Offsets in put(int, …) count from the start of the file, magic included; height is
		// written before width.
		file.put( "DDS ".getBytes() ).putInt( 124 ).putInt( 0xA1007 ).putInt( height ).putInt( width );
		// Offset 28 takes the mip count, 76 and 80 take pixel-format fields, and the fourCC starts
		// at 84; the payload begins at 128.
		file.putInt( 28, mips ).putInt( 76, 32 ).putInt( 80, 4 ).position( 84 );
		file.put( fourCc.getBytes() ).position( 128 );
		// Payload bytes count 1, 2, 3, … so the test can tell exactly which bytes were read.
		for( int i = 1; i <= dataLength; i++ ) file.put( (byte) i );
		return file.array();
	}
	
	private static byte[] data( int length )
	{
		// The first length payload bytes, i.e. 1 to length, are what a correct read returns.
		return Arrays.copyOfRange( dds( "DXT1", 4, 4, 1, length ), 128, 128 + length );
	}
	
	@Test
	public void ddsReadsDxt1AndDxt5AndRefusesOthers()
	{
		// DXT1, 8 wide and 4 high: two 8-byte blocks; the further mip levels are not read
		DdsImage image = DdsReader.read( new ByteArrayInputStream( dds( "DXT1", 8, 4, 3, 24 ) ) );
		assertEquals( "8x4 mips 3 gl 83f1", image.width + "x" + image.height + " mips " + image.mipCount
				+ " gl " + Integer.toHexString( image.getGLESFormat() ) );
		assertArrayEquals( data( 16 ), image.data );
		
		// DXT5, 4 by 8: two 16-byte blocks
		image = DdsReader.read( new ByteArrayInputStream( dds( "DXT5", 4, 8, 1, 32 ) ) );
		assertEquals( "4x8 mips 1 gl 83f3", image.width + "x" + image.height + " mips " + image.mipCount
				+ " gl " + Integer.toHexString( image.getGLESFormat() ) );
		assertArrayEquals( data( 32 ), image.data );
		
		// An unrecognised fourCC gives null.
		assertNull( DdsReader.read( new ByteArrayInputStream( dds( "ATI2", 4, 4, 1, 16 ) ) ) );
		// Seven bytes cannot hold one 8-byte DXT1 block, so the read gives null.
		assertNull( DdsReader.read( new ByteArrayInputStream( dds( "DXT1", 4, 4, 1, 7 ) ) ) );
	}
	
	/** A TGA file: 18-byte header (16-bit fields little-endian), an image id of idLength bytes, pixels. */
	private static byte[] tga( int type, int width, int height, int bpp, int descriptor, int idLength, int... pixels )
	{
		ByteBuffer file = ByteBuffer.allocate( 18 + idLength + pixels.length ).order( ByteOrder.LITTLE_ENDIAN );
		// Byte 0 is the id length, byte 2 the image type; width and height go at 12 and 14, then
		// bpp and the descriptor.
		file.put( (byte) idLength ).put( (byte) 0 ).put( (byte) type ).position( 12 );
		file.putShort( (short) width ).putShort( (short) height ).put( (byte) bpp ).put( (byte) descriptor );
		// Pixels start after the image id, which the loader must skip.
		file.position( 18 + idLength );
		for( int p : pixels ) file.put( (byte) p );
		return file.array();
	}
	
	private static void checkTga( byte[] file, int bpp, int width, int height, int... expected ) throws IOException
	{
		TGALoader.TGA tga = new TGALoader().loadTGA( new ByteArrayInputStream( file ) );
		assertEquals( bpp + " " + width + "x" + height, tga.bpp + " " + tga.width + "x" + tga.height );
		// Reads only from the buffer's position to its limit, so the loader must hand it back
		// positioned at the pixels.
		byte[] bytes = new byte[ tga.imageData.remaining() ];
		tga.imageData.get( bytes );
		byte[] want = new byte[ expected.length ];
		for( int i = 0; i < want.length; i++ ) want[i] = (byte) expected[i];
		assertArrayEquals( want, bytes );
	}
	
	@Test
	public void tgaReadsGreyRgbAndRgbaTopRowFirst() throws IOException
	{
		// 8-bit grey 2x2, bottom row stored first, after a 3-byte image id
		checkTga( tga( 3, 2, 2, 8, 0, 3, 1, 2, 3, 4 ), 8, 2, 2, 3, 4, 1, 2 );
		// 24-bit 2x1 stored top row first, BGR
		checkTga( tga( 2, 2, 1, 24, 0x20, 0, 10, 20, 30, 40, 50, 200 ), 24, 2, 1, 30, 20, 10, 200, 50, 40 );
		// 32-bit 1x2 bottom row first, BGRA
		checkTga( tga( 2, 1, 2, 32, 0x08, 0, 1, 2, 3, 4, 5, 6, 7, 8 ), 32, 1, 2, 7, 6, 5, 8, 3, 2, 1, 4 );
		try {
			// Type 10 is run-length TGA, which must raise an IOException.
			new TGALoader().loadTGA( new ByteArrayInputStream( tga( 10, 1, 1, 24, 0, 0, 1, 2, 3 ) ) );
			fail( "run-length TGA accepted" );
		} catch( IOException expected ) {
		}
	}
}
