/*
 * Float RGBA colour with components meant to lie in 0 to 1, converted to and from Android packed
 * ARGB ints and to and from the space-separated text that ColorPrefSaver stores. The no-argument
 * constructor gives r=g=0, b=1, a=0, while the byte argument of the other constructor only selects
 * the all-ones overload.
 */
package valrarix._engine20;

import android.graphics.Color;

import java.io.Serializable;

public final class FloatColor implements Serializable
{
	public float r;	public float g;	public float b;	public float a;
	public FloatColor() { r = g = 0; b = 1; a = 0; }
	public FloatColor(byte nothing) { r = g = b = a = 1; }
	
	/**
	 * Blends per component: alpha 0 gives startColor, 1 gives endColor, and 0.25 between r 0 and r
	 * 1 gives 0.25. All four values are computed before set runs, so result may be the same object
	 * as either input.
	 */
	public static void lerp(FloatColor result, FloatColor startColor, FloatColor endColor, float alpha)
	{
		float antialpha = 1f - alpha;
		result.set(
				startColor.r * antialpha + endColor.r * alpha,
				startColor.g * antialpha + endColor.g * alpha,
				startColor.b * antialpha + endColor.b * alpha,
				startColor.a * antialpha + endColor.a * alpha
		);
	}

	public final int toArgb()
	{
		// Each component is scaled by 255 and truncated, so 0.5 becomes 127.
		return Color.argb( (int)(a * 255), (int)(r * 255), (int)(g * 255), (int)(b * 255) );
		
	}
	
	public final void scale(float scalar)
	{
		this.r *= scalar;
		this.g *= scalar;
		this.b *= scalar;
		this.a *= scalar;
	}

	public final void set( float r, float g, float b, float a )
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	public final void setArgb(int color)
	{
		this.r = Color.red(color) / 255f;
		this.g = Color.green(color) / 255f;
		this.b = Color.blue(color) / 255f;
		this.a = Color.alpha(color) / 255f;
	}
	
	public final void setFrom(Vector3 vec3)
	{
		this.r = vec3.x;
		this.g = vec3.y;
		this.b = vec3.z;
		this.a = 1f;
	}
	
	/**
	 * Fewer than three tokens leaves the colour unchanged and exactly three keeps the current
	 * alpha; text written by toString parses back here, and a non-numeric token throws
	 * NumberFormatException.
	 */
	public final void parse( String colorString ) 
	{
		String [] colorComponents = colorString.split( " " );
		
		if( colorComponents.length >= 3 ) {
			this.r = Float.parseFloat( colorComponents[ 0 ] );
			this.g = Float.parseFloat( colorComponents[ 1 ] );
			this.b = Float.parseFloat( colorComponents[ 2 ] );
		}
		
		if( colorComponents.length >= 4 ) {
			this.a = Float.parseFloat( colorComponents[ 3 ] );
		}
	}

	@Override
	public final String toString() {
		return "" + r + " " + g + " " + b + " " + a;
	}
}
