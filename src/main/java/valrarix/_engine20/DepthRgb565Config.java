/*
 * Passes 16 or 0 as the fifth super argument by hasDepth, then sets red, green and blue to 5, 6 and 5.
 */
package valrarix._engine20;

public class DepthRgb565Config extends ComponentSizeChooser {

	public DepthRgb565Config( boolean hasDepth ) {
		super( 4, 4, 4, 0, hasDepth ? 16 : 0, 0 );
		
		red = 5;
		green = 6;
		blue = 5;
	}
}
