package valrarix._engine20;

/***************************************************************************
 * Placeholder
 *   An empty class.
 ***************************************************************************/
public final class Placeholder {
}
