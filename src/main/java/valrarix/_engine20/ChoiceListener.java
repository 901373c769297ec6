package valrarix._engine20;

import java.util.List;

/***************************************************************************
 * ChoiceListener
 *   The listener for ChoiceDialog
 ***************************************************************************/
public interface ChoiceListener {
    /***********************************************************************
     * onItemConfirmed
     *   Called when an item has been confirmed as a selection.
     *   Arguments:
     *     position    The index of the selected entry.
     *     extraStr    The additional data that was passed into
     *                 ChoiceDialog.
     ***********************************************************************/
    void onItemConfirmed(int position, String extraStr);
    
    /***********************************************************************
     * onItemsAction
     *   Called when the action button is pressed.
     *   Arguments:
     *     position     The index of the selected entry.
     *     selections   The list of items passed into ChoiceDialog.
     *     extraStr     The additional data that was passed into
     *                  ChoiceDialog.
     ***********************************************************************/
    void onItemsAction(int position, List selections, String extraStr);
}
