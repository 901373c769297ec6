/*
 * Holds two single-entry attribute ID arrays in the int[] form that Android's styled-attribute
 * lookups take.
 */
package valrarix._engine20;

/*==========================================================================
 * StyleableIds
 *==========================================================================*/

public final class StyleableIds
{
	public static final int themeAttrs[] = { 0x0101004c };
	public static final int customAttrs[] = { 0x7f010000 };
}
