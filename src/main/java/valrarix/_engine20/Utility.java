/*
 * Static helpers: call-site logging, direct native-order NIO buffers for GL uploads, small array
 * and number conversions and the model-view-projection product.
 */
package valrarix._engine20;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class Utility
{
	private static final String TAG = "KF Engine";
	
	private Utility() {}
	
	/**
	 * Names the caller of the method that called this, as Class.method:line.
	 */
	private static String callSite()
	{
		// 0 is callSite, 1 is log or trace, 2 is the code that called them.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if( stack.length < 3 ) {
			return "(unknown)";
		}
		StackTraceElement caller = stack[2];
		String className = caller.getClassName();
		className = className.substring( className.lastIndexOf( '.' ) + 1 );
		return className + "." + caller.getMethodName() + ":" + caller.getLineNumber();
	}
	
	/** Logs the place it was called from. */
	public static void log()
	{
		Log.d( TAG, callSite() );
	}
	
	/** Logs the place it was called from, at verbose level, for tracing the flow of a thread. */
	public static void trace()
	{
		Log.v( TAG, callSite() + " [" + Thread.currentThread().getName() + "]" );
	}
	
	public static ByteBuffer newByteBuffer( int count )
	{
		ByteBuffer buffer = ByteBuffer.allocateDirect( count );
		buffer.order( ByteOrder.nativeOrder() );
		return buffer;
	}
	
	public static IntBuffer newIntBuffer( int count ) { return newByteBuffer( count * 4 ).asIntBuffer(); }
	public static FloatBuffer newFloatBuffer( int count ) { return newByteBuffer( count * 4 ).asFloatBuffer(); }
	public static ShortBuffer newShortBuffer( int count ) { return newByteBuffer( count * 2 ).asShortBuffer(); }
	
	/**
	 * Copies the first count floats of source to the start of destination and leaves its
	 * position at 0.
	 */
	public static void copyToBuffer( float[] source, FloatBuffer destination, int count )
	{
		destination.position( 0 );
		destination.put( source, 0, count );
		destination.position( 0 );
	}
	
	/** The first index holding value, or -1 when the array does not hold it. */
	public static int indexOf( String[] array, String value )
	{
		for( int i = 0; i < array.length; ++i ) {
			if( array[i].equals( value ) ) {
				return i;
			}
		}
		return -1;
	}
	
	/** Drops the fraction, rounding toward zero as a cast does: 2.7 gives 2 and -0.5 gives 0. */
	public static int toInt( float value )
	{
		return (int)value;
	}
	
	/**
	 * result = projection * view * model, so a point is moved by the model matrix first.
	 */
	public static void computeMvp( Matrix result, Matrix model, Matrix view, Matrix projection )
	{
		Matrix.multiply( result, view, model );
		Matrix.multiply( result, projection, result );
	}
}
