package valrarix._engine20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/***************************************************************************
 * ChoiceDialog
 *   A simple dialog that allows a user to choose from an array of options.
 *   Displays a list of options. One can be selected at a time.
 *   The title, button text, options, and desired initial selection can be
 *   specified upon creation.
 ***************************************************************************/
public final class ChoiceDialog extends AlertDialog implements DialogInterface.OnClickListener {
    final ListView list;
    ChoiceListener listener = null;
    List items = null;
    final String tag;
    
    
    /***********************************************************************
     * ChoiceDialog
     *   Creates a dialog with the specified title, button text, options,
     *   and initial selection.
     *   The caller can optionally provide an extra string data argument
     *   that will be recieved back by the listener.
     ***********************************************************************/
    public ChoiceDialog(Context context,
                        String extraData,
                        int titleRes,
                        int okString,
                        int actionString,
                        int noString,
                        String[] options,
                        int selection,
                        List selectedItems) {
        super(context);
        this.list = new ListView(context);
        this.tag = extraData;
        this.items = selectedItems;
        
        //Store a reference to the resources
        Resources r = context.getResources();
        
        //Set text
        setTitle(titleRes);
        setButton(DialogInterface.BUTTON_POSITIVE, r.getText(okString), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, r.getText(actionString), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, r.getText(noString), this);
        
        //Set options
        if (options != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                                                                    android.R.layout.simple_list_item_single_choice,
                                                                    android.R.id.text1,
                                                                    options);
            this.list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            this.list.setTextFilterEnabled(false);
            this.list.setAdapter(adapter);
            
            // An out-of-range selection falls back to the first option.
            if (selection < 0 || selection >= options.length)
                selection = 0;
            this.list.setSelection(selection);
            this.list.setItemChecked(selection, true);
        }
        
        //Replace dialog view
        setView(this.list);
    }
    
    
    /***********************************************************************
     * setListener
     ***********************************************************************/
    public void setListener(ChoiceListener listener) { this.listener = listener; }
    
    
    /***********************************************************************
     * onClick
     ***********************************************************************/
    @Override
    public void onClick(DialogInterface dlg, int idx) {
        //Press OK
        int post = this.list.getCheckedItemPosition();
        // The negative button reaches no listener callback. Every button dismisses the dialog.
        if (idx == DialogInterface.BUTTON_POSITIVE) {
            if (this.listener != null)
                this.listener.onItemConfirmed(post, this.tag);
        }
        
        //Press Action
        else if (idx == DialogInterface.BUTTON_NEUTRAL) {
            if (this.listener != null)
                this.listener.onItemsAction(post, this.items, this.tag);
        }
        
        //cleanup
        this.dismiss();
    }
}
