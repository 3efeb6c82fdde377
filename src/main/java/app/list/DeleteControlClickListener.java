/*
 * Handles the delete item of the question action menu by asking for confirmation in a Yes/No
 * dialog. Yes goes to DeleteControlYesListener, No to DeleteControlNoListener, and both reach the
 * question data back through this listener's parent.
 */
package app.list;

import android.app.AlertDialog;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;

class DeleteControlClickListener
    implements android.view.View.OnClickListener
{
    final QuestionClickListener parent;

    DeleteControlClickListener(QuestionClickListener parent)
    {
        this.parent = parent;
    }

    public void onClick(View view)
    {
        // The action menu is closed first, so in read-only mode the click only dismisses it and
        // nothing else happens.
        parent.adapter.actionMenu.dismiss();
        if (!GlobalDataStore.readOnly)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent.adapter.activity);
            builder.setTitle("Delete Control");
            // The dialog names the control by the selected question's category.
            builder.setMessage((new StringBuilder()).append("Do you want to delete control ").append(parent.adapter.selectedQuestion.category).append(" ?").toString());
            builder.setPositiveButton("Yes", new DeleteControlYesListener(this));
            builder.setNegativeButton("No", new DeleteControlNoListener(this));
            builder.show();
        }
    }
}
