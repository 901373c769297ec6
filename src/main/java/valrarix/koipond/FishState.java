/*
 * Koi behaviour: enter starts it; update returns true when finished.
 */
package valrarix.koipond;

interface FishState 
{
	void enter();
	boolean update(float td);
}
