/*
 * Callback receiving an integer value chosen for a caller-supplied target object.
 */
package valrarix._engine20;

public interface OnValueSetListener 
{
	public void onValueSet(Object target, int value);	
}
