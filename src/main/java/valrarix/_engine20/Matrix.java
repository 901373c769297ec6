/*
 * 4x4 float matrix in OpenGL's column-major layout: values[col * 4 + row], so the translation sits
 * in values[12..14]. buffer is a direct copy of values for glUniformMatrix4fv and is rewritten
 * after every change. translate and scale multiply onto the current matrix (this = this * T);
 * lookAt, perspective, frustum, ortho and setBounds replace it.
 */
package valrarix._engine20;

import java.nio.FloatBuffer;

public final class Matrix
{
	public final float[] values = new float[16];
	public final FloatBuffer buffer = Utility.newFloatBuffer(16);
	
	// Scratch space for results that are built before they are copied into values.
	private final float[] scratch = new float[16];
	
	public Matrix() { setIdentity(); }
	
	private void updateBuffer()
	{
		buffer.position(0);
		buffer.put(values);
		buffer.position(0);
	}
	
	public final void setIdentity()
	{
		for( int i = 0; i < 16; ++i ) {
			values[i] = 0f;
		}
		values[0] = values[5] = values[10] = values[15] = 1f;
		updateBuffer();
	}
	
	public final void set( Matrix matrix )
	{
		System.arraycopy( matrix.values, 0, values, 0, 16 );
		updateBuffer();
	}
	
	public final void translate( float x, float y, float z )
	{
		for( int row = 0; row < 4; ++row ) {
			values[12 + row] += values[row] * x + values[4 + row] * y + values[8 + row] * z;
		}
		updateBuffer();
	}
	
	public final void translate( Vector3 offset ) { this.translate( offset.x, offset.y, offset.z ); }
	
	public final void scale( float x, float y, float z )
	{
		for( int row = 0; row < 4; ++row ) {
			values[row] *= x;
			values[4 + row] *= y;
			values[8 + row] *= z;
		}
		updateBuffer();
	}
	
	/**
	 * Sets a view matrix looking from the eye toward the center, with up giving the screen's y
	 * direction (gluLookAt). The eye lands at the origin looking down -z.
	 */
	public final void lookAt( float eyeX, float eyeY, float eyeZ,
			float centerX, float centerY, float centerZ,
			float upX, float upY, float upZ )
	{
		// forward
		float fx = centerX - eyeX;
		float fy = centerY - eyeY;
		float fz = centerZ - eyeZ;
		float inverse = 1f / Vector3.length( fx, fy, fz );
		fx *= inverse;
		fy *= inverse;
		fz *= inverse;
		
		// side = forward x up
		float sx = fy * upZ - fz * upY;
		float sy = fz * upX - fx * upZ;
		float sz = fx * upY - fy * upX;
		inverse = 1f / Vector3.length( sx, sy, sz );
		sx *= inverse;
		sy *= inverse;
		sz *= inverse;
		
		// true up = side x forward
		float ux = sy * fz - sz * fy;
		float uy = sz * fx - sx * fz;
		float uz = sx * fy - sy * fx;
		
		values[0] = sx;		values[4] = sy;		values[8] = sz;
		values[1] = ux;		values[5] = uy;		values[9] = uz;
		values[2] = -fx;	values[6] = -fy;	values[10] = -fz;
		values[3] = 0f;		values[7] = 0f;		values[11] = 0f;
		values[12] = -( sx * eyeX + sy * eyeY + sz * eyeZ );
		values[13] = -( ux * eyeX + uy * eyeY + uz * eyeZ );
		values[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
		values[15] = 1f;
		updateBuffer();
	}
	
	/**
	 * Sets a perspective projection; fovY is the full vertical angle in degrees.
	 */
	public final void perspective( float fovY, float aspect, float near, float far )
	{
		float top = near * (float)Math.tan( Math.toRadians( fovY * 0.5f ) );
		float right = top * aspect;
		this.frustum( -right, right, -top, top, near, far );
	}
	
	/**
	 * Sets a perspective projection of the given near-plane rectangle (glFrustum).
	 */
	public final void frustum( float left, float right, float bottom, float top, float near, float far )
	{
		for( int i = 0; i < 16; ++i ) {
			values[i] = 0f;
		}
		values[0] = 2f * near / ( right - left );
		values[5] = 2f * near / ( top - bottom );
		values[8] = ( right + left ) / ( right - left );
		values[9] = ( top + bottom ) / ( top - bottom );
		values[10] = -( far + near ) / ( far - near );
		values[11] = -1f;
		values[14] = -2f * far * near / ( far - near );
		updateBuffer();
	}
	
	/**
	 * Sets a 2D orthographic projection (glOrtho with near -1 and far 1). Note the argument
	 * order: left, top, right, bottom.
	 */
	public final void ortho( float left, float top, float right, float bottom )
	{
		for( int i = 0; i < 16; ++i ) {
			values[i] = 0f;
		}
		values[0] = 2f / ( right - left );
		values[5] = 2f / ( top - bottom );
		values[10] = -1f;
		values[12] = -( right + left ) / ( right - left );
		values[13] = -( top + bottom ) / ( top - bottom );
		values[15] = 1f;
		updateBuffer();
	}
	
	public static void ortho( Matrix matrix, float left, float right, float bottom, float top )
	{
		matrix.ortho( left, top, right, bottom );
	}
	
	/**
	 * Sets a scale and translation that map the box from min to max (r, g, b as x, y, z) onto
	 * -1 to 1 on each axis.
	 */
	public final void setBounds( FloatColor min, FloatColor max )
	{
		for( int i = 0; i < 16; ++i ) {
			values[i] = 0f;
		}
		values[0] = 2f / ( max.r - min.r );
		values[5] = 2f / ( max.g - min.g );
		values[10] = 2f / ( max.b - min.b );
		values[12] = -( max.r + min.r ) / ( max.r - min.r );
		values[13] = -( max.g + min.g ) / ( max.g - min.g );
		values[14] = -( max.b + min.b ) / ( max.b - min.b );
		values[15] = 1f;
		updateBuffer();
	}
	
	/**
	 * result = left * right; result may be the same object as either input.
	 */
	public static void multiply( Matrix result, Matrix left, Matrix right )
	{
		final float[] a = left.values;
		final float[] b = right.values;
		final float[] out = result.scratch;
		for( int col = 0; col < 4; ++col ) {
			for( int row = 0; row < 4; ++row ) {
				out[col * 4 + row] = a[row] * b[col * 4]
						+ a[4 + row] * b[col * 4 + 1]
						+ a[8 + row] * b[col * 4 + 2]
						+ a[12 + row] * b[col * 4 + 3];
			}
		}
		System.arraycopy( out, 0, result.values, 0, 16 );
		result.updateBuffer();
	}
	
	/**
	 * result = inverse of source; result may be source. A singular source (determinant 0, e.g.
	 * a zero scale) has no inverse and gives the identity.
	 */
	public static void invert( Matrix result, Matrix source )
	{
		final float[] m = source.values;
		final float[] inv = result.scratch;
		
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15]
				+ m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15]
				- m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15]
				+ m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14]
				- m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15]
				- m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15]
				+ m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15]
				- m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14]
				+ m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15]
				+ m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15]
				- m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15]
				+ m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14]
				- m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11]
				- m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11]
				+ m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11]
				- m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10]
				+ m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		
		float determinant = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
		if( determinant == 0f ) {
			result.setIdentity();
			return;
		}
		
		float inverse = 1f / determinant;
		for( int i = 0; i < 16; ++i ) {
			result.values[i] = inv[i] * inverse;
		}
		result.updateBuffer();
	}
	
	/**
	 * result = matrix * (r, g, b, a) as a column vector; result may be the same object as source.
	 */
	public static void transform( FloatColor result, FloatColor source, Matrix matrix )
	{
		final float[] m = matrix.values;
		float x = source.r;
		float y = source.g;
		float z = source.b;
		float w = source.a;
		result.set(
				m[0] * x + m[4] * y + m[8] * z + m[12] * w,
				m[1] * x + m[5] * y + m[9] * z + m[13] * w,
				m[2] * x + m[6] * y + m[10] * z + m[14] * w,
				m[3] * x + m[7] * y + m[11] * z + m[15] * w
		);
	}
}
