package valrarix._engine20;

/*==========================================================================
 * ResourceIds
 *==========================================================================*/
public final class ResourceIds {
    /**
     * A fixed packed resource id value.
     */
    public static final int resourceId = 0x7f020000;
}
