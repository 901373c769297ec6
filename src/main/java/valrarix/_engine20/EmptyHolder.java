package valrarix._engine20;

/**
 * Empty placeholder class.
 */
public final class EmptyHolder
{
}
