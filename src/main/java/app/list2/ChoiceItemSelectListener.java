/*
 * Item handler of the section choice dialog: stores the chosen value for the whole section through
 * setAnswer with code 3.
 */
package app.list2;

import android.content.DialogInterface;

class ChoiceItemSelectListener implements DialogInterface.OnClickListener {
    final OptionClickListener owner;
    /**
     * Runs parallel to the dialog labels, so the index which maps a tapped label to its value; the
     * last entry is "" for "blank".
     */
    final String[] values;

    ChoiceItemSelectListener(OptionClickListener optionClickListener, String[] values) {
        this.owner = optionClickListener;
        this.values = values;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.owner.adapter.setAnswer(this.owner.section, 3, this.values[which]);
    }
}
