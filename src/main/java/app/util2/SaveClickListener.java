/*
 * Applies the name typed in the rename dialog to the Folder in place, then closes the dialog.
 */
package app.util2;

import android.view.View;
import android.widget.EditText;

class SaveClickListener implements View.OnClickListener {

    final MenuItemListener menuListener;
    final EditText text;
    SaveClickListener(MenuItemListener menuListener, EditText text){
        this.menuListener = menuListener;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        String name = text.getText().toString().trim();

        // -- rename the folder when a name was entered
        if (name.length() > 0){
            // Blank or whitespace-only input skips this and keeps the old name, but the dialog
            // still closes.
            menuListener.popupListener.folder.name = name;
            // Makes the list redraw its rows so the new name appears.
            menuListener.popupListener.adapter.notifyDataSetChanged();
        }
        menuListener.popupListener.adapter.dialog.cancel();
    }
}
