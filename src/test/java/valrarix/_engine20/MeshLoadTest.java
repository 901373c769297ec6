/*
 * Loads one two-frame model from a text stream and from a big-endian binary stream, and checks
 * that both give identical MeshData. Each result is then uploaded into a Mesh to read the centroid
 * from its tag. A second test shows that a stream in neither format gives null from Mesh.load.
 * MeshManager still hands back a mesh of 3 vertices and 6 indices for a resource that holds no
 * model, and returns that same instance for any equal name.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshLoadTest
{
	// One model in both formats: 2 frames of 3 vertices, 2 triangles, a tag_centroid
	private static final float[] VERTICES = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0.5f, 1, 0, 0.5f, 0, 1, -1 };
	/**
	 * Unit normal components are bytes of 127, so the text line "n 0 0 1" has to come out as 0, 0,
	 * 127.
	 */
	private static final byte[] NORMALS = { 0, 0, 127, 0, 127, 0, 127, 0, 0, 0, 0, 127, 0, 127, 0, 127, 0, 0 };
	private static final float[] TEXCOORDS = { 0, 0, 1, 0, 0, 1 };
	private static final short[] INDICES = { 0, 1, 2, 2, 1, 0 };
	/**
	 * Each tag frame holds nine floats; the centroid check at the end expects the first three of
	 * frame 0.
	 */
	private static final float[][] TAG = { { 0.25f, 0.5f, 0, 0, 0, 1, 1, 0, 0 }, { 0.25f, 0.5f, 0.5f, 0, 0, 1, 1, 0, 0 } };
	
	private static final String TEXT_MODEL = "TMDL 8\nnumframes 2\nvertex 3\n"
			+ "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 0.5\nv 1 0 0.5\nv 0 1 -1\n"
			+ "normal 3\nn 0 0 1\nn 0 1 0\nn 1 0 0\nn 0 0 1\nn 0 1 0\nn 1 0 0\n"
			+ "tc 3\nt 0 0\nt 1 0\nt 0 1\nwinding 2\nw 0 1 2\nw 2 1 0\n"
			+ "tag tag_centroid\np 0.25 0.5 0 0 0 1 1 0 0\np 0.25 0.5 0.5 0 0 1 1 0 0\n";
	
	/** The BMDL layout Mesh.parseBinary reads, version 9: big-endian, vertices as shorts / scale. */
	private static byte[] binaryModel() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		// Header: magic, version 9, an int 0, frame count 2, then 16 zero bytes that are written
		// but not checked.
		out.writeBytes( "BMDL" ); out.writeInt( 9 ); out.writeInt( 0 ); out.writeInt( 2 ); out.write( new byte[16] );
		out.writeBytes( "WIND" ); out.writeInt( 2 ); out.write( new byte[8] );
		// Six shorts make the two triangles; the text model's winding 2 lists the same indices.
		for( short index : INDICES ) out.writeShort( index );
		out.write( new byte[4] );
		out.writeBytes( "TEXT" ); out.writeInt( 3 ); out.write( new byte[8] );
		for( float st : TEXCOORDS ) out.writeFloat( st );
		out.write( new byte[4] );
		// Vertices go out as shorts and are read back divided by this scale of 256. For example
		// 0.5 becomes 128 and -1 becomes -256, and both divide back exactly, so the zero-tolerance
		// compare holds.
		out.writeBytes( "VERT" ); out.writeInt( 3 ); out.writeFloat( 256f );
		for( float v : VERTICES ) out.writeShort( (int) ( v * 256 ) );
		out.write( new byte[4] );
		out.writeBytes( "NORM" ); out.writeInt( 3 ); out.write( new byte[8] ); out.write( NORMALS );
		out.write( new byte[4] );
		out.writeBytes( "TAGS" ); out.writeInt( 1 ); out.write( new byte[8] );
		// The 12-character name is padded with four NUL bytes to a 16-byte field.
		out.write( "tag_centroid\0\0\0\0".getBytes( "US-ASCII" ) );
		// Two frames of nine floats, matching the two p lines of the text model.
		for( float[] frame : TAG ) for( float f : frame ) out.writeFloat( f );
		return bytes.toByteArray();
	}
	
	private static void checkModel( MeshData data )
	{
		assertEquals( "koi", data.name );
		assertEquals( 2, data.frameCount );
		assertArrayEquals( VERTICES, data.vertices, 0f );
		assertArrayEquals( NORMALS, data.normals );
		assertArrayEquals( TEXCOORDS, data.texCoords, 0f );
		assertArrayEquals( INDICES, data.indices );
		assertEquals( Collections.singleton( "tag_centroid" ), data.tags.keySet() );
		
		Mesh mesh = new Mesh();
		mesh.upload( new GlApiImpl(), data );
		Vector3 centroid = mesh.getCentroid();
		// Compared as one string so any coordinate off shows all three at once.
		assertEquals( "0.25 0.5 0.0", centroid.x + " " + centroid.y + " " + centroid.z );
	}
	
	@Test
	public void textAndBinaryModelsLoad() throws IOException
	{
		checkModel( Mesh.load( "koi", new ByteArrayInputStream( TEXT_MODEL.getBytes( "US-ASCII" ) ) ) );
		checkModel( Mesh.load( "koi", new ByteArrayInputStream( binaryModel() ) ) );
	}
	
	@Test
	public void otherStreamGivesNullAndManagerKeepsPlaceholder() throws IOException
	{
		// GLSL source starts with neither model magic, so loading gives null.
		assertNull( Mesh.load( "glsl", new ByteArrayInputStream( "precision mediump float;".getBytes( "US-ASCII" ) ) ) );
		
		// simple_vs is a raw resource of the app (a GLSL source), so MeshManager opens and reads it
		GlApi gl = new GlApiImpl();
		MeshManager manager = new MeshManager( RuntimeEnvironment.getApplication() );
		Mesh mesh = manager.getMesh( gl, "simple_vs" );
		assertEquals( 3, mesh.vertexCount );
		assertEquals( 6, mesh.indexCount );
		// new String makes a distinct but equal key, so the same instance shows that the cache
		// looks meshes up by equality.
		assertSame( mesh, manager.getMesh( gl, new String( "simple_vs" ) ) );
	}
}
