package valrarix._engine20;

/**
*
* Callback that receives the colour chosen for a key.
*
*/

public interface ResultCallback
{
	/**
	 * Delivers the key given to the dialog, passed back unchanged, and the colour chosen for it.
	 */
	void onResult(Object key, int color);
}
