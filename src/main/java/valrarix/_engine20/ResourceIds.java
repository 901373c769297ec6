package valrarix._engine20;

/*==========================================================================
 * ResourceIds
 *==========================================================================*/
public final class ResourceIds {
    /**
     * The drawable ColorPickerDialog lays over its swatch.
     */
    public static final int swatchOverlay = 0x7f020000;
}
