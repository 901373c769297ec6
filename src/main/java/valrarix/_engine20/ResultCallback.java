package valrarix._engine20;

/**
*
* Callback that receives a result object together with a code.
*
*/

public interface ResultCallback
{
	/**
	 * Delivers the result object and its code together in one call.
	 */
	void onResult(Object data, int errorCode);
}
