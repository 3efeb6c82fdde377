/*
 * Opens the detailed question screen for the tapped question. It stores the row's position and
 * section in GlobalDataStore, starts CyDetailedQuestion, and then closes the action menu.
 */
package app.list;

import android.content.Intent;
import android.view.View;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyDetailedQuestion;

class DetailClickListener implements View.OnClickListener {
    final QuestionClickListener questionListener;

    DetailClickListener(QuestionClickListener listener) {
        this.questionListener = listener;
    }

    public void onClick(View v) {
        GlobalDataStore.currentIndex = this.questionListener.position;
        GlobalDataStore.selectedSection = this.questionListener.section;
        Intent intent = new Intent(this.questionListener.adapter.activity, CyDetailedQuestion.class);
        // Request code 4 marks this launch in the activity's result callback, apart from the
        // camera (7) and image viewer (8) launches.
        this.questionListener.adapter.activity.startActivityForResult(intent, 4);
        this.questionListener.adapter.actionMenu.dismiss();
    }
}
