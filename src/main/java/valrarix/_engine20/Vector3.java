/*
 * Mutable three-float vector used for positions, directions and light vectors, with in-place
 * arithmetic that overwrites the receiver and static helpers that work on loose floats. Every
 * instance method except distanceTo and toString changes this object, so a caller that needs the
 * old value must copy it first with the copy constructor or set.
 */
package valrarix._engine20;

import java.io.Serializable;

public final class Vector3 implements Serializable
{
	public float x;
	public float y;
	public float z;
	
	public Vector3() { x = y = z = 0; }
	public Vector3( float x, float y, float z ) { this.x = x; this.y = y; this.z = z; }
	public Vector3( Vector3 vector3 ) { this.x = vector3.x; this.y = vector3.y; this.z = vector3.z; }

	/**
	 * Normalizes (-0.5, -1, 1), whose length is 1.5, so the result is about (-0.333, -0.667,
	 * 0.667).
	 */
	public static Vector3 createDefault() {
		Vector3 defaultLight = new Vector3( -0.5f, -1f, 1f );
		defaultLight.normalize();
		return defaultLight;
	}
	
	public static float distance2d(float x, float y)
	{
		return Vector3.length( 0f - x, 0f - y, 0f );
	}
	
	/**
	 * atan2 gets x first, so the angle is measured from the +y axis toward +x: (0, 1) gives 0 and
	 * (1, 0) gives 90, with results between -180 and 180.
	 */
	public static float angleDegrees(float x, float y)
	{
		return (float)Math.atan2(x, y) * 57.29577951308232f; // 180 / pi
	}
	
	public static float length(float x, float y, float z)
	{
		return (float)Math.sqrt( x * x + y * y + z * z );
	}
	
	public final void setAll(float value) { this.set( value, value, value ); }
	public final void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
	public final void set( Vector3 vector3 ){ this.x = vector3.x; this.y = vector3.y; this.z = vector3.z; }
	
	/**
	 * A zero-length vector is left as it is instead of dividing by zero.
	 */
	public final void normalize() {
		float length = length( x, y, z );
		if( length != 0f ) {
			float inverse = 1f / length;
			x *= inverse;
			y *= inverse;
			z *= inverse;
		}
	}
	
	public final void scale(float scale)
	{
		this.x *= scale;
		this.y *= scale;
		this.z *= scale;
	}

	public final void add(float x, float y, float z)
	{
		this.x += x;
		this.y += y;
		this.z += z;
	}
	
	public final void add( Vector3 vec3 ){ this.add( vec3.x, vec3.y, vec3.z ); }
	
	
	
	/**
	 * Rotates counterclockwise in the x-y plane only and leaves z alone; for 90 degrees (1, 0)
	 * becomes about (0, 1). Both new values are computed before either field is written, because
	 * newY still needs the old x.
	 */
	public final void rotate(float degrees)
	{
		double radians = degrees / 57.29577951308232f; //(180 / pi)
		
		float sin = (float)Math.sin( radians );
		float cos = (float)Math.cos( radians );
		
		float newX = this.x * cos - this.y * sin;
		float newY = this.x * sin + this.y * cos;
		
		this.x = newX;
		this.y = newY;
	}
	
	public final void subtract( Vector3 vec3 )
	{
		this.x -= vec3.x;
		this.y -= vec3.y;
		this.z -= vec3.z;
	}
	
	public final float distanceTo(float x, float y, float z)
	{
		float deltaX = this.x - x;
		float deltaY = this.y - y;
		float deltaZ = this.z - z;
		
		return (float)Math.sqrt( deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ );
	}
	
	public final float distanceTo( Vector3 vec3 )
	{
		float deltaX = x - vec3.x;
		float deltaY = y - vec3.y;
		float deltaZ = z - vec3.z;
		
		return (float)Math.sqrt( deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ );
	}
	
	@Override
	public final String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
