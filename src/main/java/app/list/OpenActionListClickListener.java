/*
 * Handles the action-list item of the question action menu. It saves the monitor data, opens
 * CyActionList for the selected question with request code 6, and then closes the menu.
 */
package app.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyMonitor;

class OpenActionListClickListener
    implements android.view.View.OnClickListener
{
    final QuestionClickListener parent;


    OpenActionListClickListener(QuestionClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(View view)
    {
        ((CyMonitor) parent.adapter.activity).saveData("");
        // saveData runs before the extras are built; the cast requires the adapter's activity to
        // be a CyMonitor, otherwise a ClassCastException is thrown.
        Bundle extras = new Bundle();
        // The guid comes from GlobalDataStore.selectedQuestionGuid, not from selectedQuestion. It is whatever
        // was set there last.
        extras.putString("QuestionGuid", GlobalDataStore.selectedQuestionGuid);
        // The location guid is sent empty and ThisIsForRepairs false, as in both risk-yes
        // listeners.
        extras.putString("LocationGuid", "");
        extras.putString("Question", parent.adapter.selectedQuestion.category);
        extras.putBoolean("ThisIsForRepairs", false);
        Intent intent = new Intent(parent.adapter.activity, CyActionList.class);
        intent.putExtras(extras);
        parent.adapter.activity.startActivityForResult(intent, 6);
        // The menu is dismissed after the activity starts, unlike the edit and insert paths, which
        // dismiss it first.
        parent.adapter.actionMenu.dismiss();
    }
}
