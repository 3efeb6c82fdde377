/*
 * Handles a tap on a question row by recording the row's section, question and view holder as the
 * adapter's selection and building an ActionPopup anchored to the row. The menu item views live on
 * the adapter and are shared by all rows. Each tap gives them new listeners bound to this
 * question. The note, photo and detail listeners then read the selection back through this
 * listener's adapter, holder, position and section.
 */
package app.list;

import android.view.View;

import app.util2.ActionPopup;
import app.util2.AttendanceState;
import app.util2.ControlSection;
import com.zalvevel.common.GlobalDataStore;

class QuestionClickListener implements View.OnClickListener {
    final MonitorArrayAdapter adapter;
    final ControlSection section;
    final AttendanceState item;
    final MonitorArrayAdapter.ChildViewHolder holder;
    final View row;
    final int position;

    QuestionClickListener(MonitorArrayAdapter monitorArrayAdapter, ControlSection gg, AttendanceState q, MonitorArrayAdapter.ChildViewHolder vh, View row, int position) {
        this.adapter = monitorArrayAdapter;
        this.section = gg;
        this.item = q;
        this.holder = vh;
        this.row = row;
        this.position = position;
    }

    public void onClick(View v) {
        // Set on every tap, including when no menu follows, so later actions see the latest tapped
        // question.
        this.adapter.selectedGroup = this.section;
        this.adapter.selectedQuestion = this.item;
        this.adapter.selectedHolder = this.holder;
        // Only when packageTypeId is 8 and editable: control-measure menu; add and delete also need
        // riskAssessmentsEditable.
        if (GlobalDataStore.packageTypeId == 8 && this.adapter.editable) {
            // The chained assignment sets currentQuestion, then copies its guid into selectedQuestionGuid.
            GlobalDataStore.selectedQuestionGuid = (GlobalDataStore.selectedMonitorItem = this.adapter.selectedQuestion).guid;
            // Each tap builds a new popup, but the item views are reused, so their listeners
            // always point at the last tapped row.
            this.adapter.actionMenu = new ActionPopup(this.row);
            this.adapter.addCmItem.setOnClickListener(new InsertMeasureClickListener(this));
            this.adapter.editCmItem.setOnClickListener(new EditMeasureClickListener(this));
            this.adapter.deleteCmItem.setOnClickListener(new DeleteControlClickListener(this));
            if (GlobalDataStore.riskAssessmentsEditable) {
                this.adapter.actionMenu.addItem(this.adapter.addCmItem);
            }
            this.adapter.actionMenu.addItem(this.adapter.editCmItem);
            if (GlobalDataStore.riskAssessmentsEditable) {
                this.adapter.actionMenu.addItem(this.adapter.deleteCmItem);
            }
            this.adapter.actionMenu.setDirection(4);
            this.adapter.actionMenu.show();
            // Removing before posting restarts the 5 s auto-hide, so repeated taps keep one
            // pending hide instead of several.
            v.removeCallbacks(this.adapter.hideTask);
            v.postDelayed(this.adapter.hideTask, 5000);
        } else if (this.item.index != 50) {
            GlobalDataStore.selectedQuestionGuid = (GlobalDataStore.selectedMonitorItem = this.adapter.selectedQuestion).guid;
            this.adapter.actionMenu = new ActionPopup(this.row);
            this.adapter.actionsItem.setOnClickListener(new OpenActionListClickListener(this));
            this.adapter.photoItem.setOnClickListener(new PhotoClickListener(this));
            this.adapter.noteItem.setOnClickListener(new NoteClickListener(this));
            this.adapter.detailsItem.setOnClickListener(new DetailClickListener(this));
            // The actions item is left out when currentRecordGuid equals the zero GUID string, and
            // a null currentRecordGuid would throw here.
            if (!GlobalDataStore.currentRecordGuid.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                this.adapter.actionMenu.addItem(this.adapter.actionsItem);
            }
            // Menu order is actions (when added), details, photo, then note.
            this.adapter.actionMenu.addItem(this.adapter.detailsItem);
            this.adapter.actionMenu.addItem(this.adapter.photoItem);
            this.adapter.actionMenu.addItem(this.adapter.noteItem);
            this.adapter.actionMenu.setDirection(4);
            this.adapter.actionMenu.show();
            v.removeCallbacks(this.adapter.hideTask);
            v.postDelayed(this.adapter.hideTask, 5000);
        }
    }
}
