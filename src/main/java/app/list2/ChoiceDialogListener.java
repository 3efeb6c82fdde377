/*
 * Receives a pick from the section choice dialog and saves the stored value at the same index,
 * with kind 3, through the adapter.
 */
package app.list2;

import android.content.DialogInterface;

class ChoiceDialogListener implements DialogInterface.OnClickListener {
    final ChoiceClickListener parent;
    final String[] choices;

    ChoiceDialogListener(ChoiceClickListener c, String[] s) {
        this.parent = c;
        this.choices = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the options array built alongside the labels, so the last row, blank,
        // saves an empty string.
        this.parent.adapter.saveAnswer(this.parent.section, 3, this.choices[which]);
    }
}
