/*
 * Handles the edit item of the question action menu by opening the control-measure screen in edit
 * mode. The item and section are handed over through GlobalDataStore before launch, because the
 * intent carries only the Insert flag.
 */
package app.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyAddEditControlMeasure;

class EditMeasureClickListener
    implements android.view.View.OnClickListener
{
    final QuestionClickListener parent;

    EditMeasureClickListener(QuestionClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(View view)
    {
        parent.adapter.actionMenu.dismiss();
        GlobalDataStore.selectedMonitorItem = parent.item;
        GlobalDataStore.selectedSection = parent.section;

        Bundle state = new Bundle();
        // Insert false tells the screen to edit rather than add; InsertMeasureClickListener sends
        // true.
        state.putBoolean("Insert", false);
        Intent measure = new Intent(parent.adapter.activity, CyAddEditControlMeasure.class);
        measure.putExtras(state);
        // Request code 4 is shared with the insert path, so the result handler cannot tell edit
        // from insert by the code alone.
        parent.adapter.activity.startActivityForResult(measure, 4);
    }
}
