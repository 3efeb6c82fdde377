/*
 * Handles the insert item of the question action menu by opening the control-measure screen in
 * insert mode. Item, section and position go through GlobalDataStore before launch, since the
 * intent carries only the Insert flag.
 */
package app.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyAddEditControlMeasure;

class InsertMeasureClickListener
    implements android.view.View.OnClickListener
{
    final QuestionClickListener parent;


    InsertMeasureClickListener(QuestionClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(View view)
    {
        parent.adapter.actionMenu.dismiss();
        GlobalDataStore.selectedMonitorItem = parent.item;
        GlobalDataStore.selectedSection = parent.section;
        // Unlike the edit path, the row position is also stored, giving the insert a place in the
        // list.
        GlobalDataStore.selectedItemIndex = parent.position;

        Bundle state = new Bundle();
        state.putBoolean("Insert", true);
        Intent measure = new Intent(parent.adapter.activity, CyAddEditControlMeasure.class);
        measure.putExtras(state);
        // Request code 4 matches the edit path.
        parent.adapter.activity.startActivityForResult(measure, 4);
    }
}
