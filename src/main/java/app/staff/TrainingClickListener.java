/*
 * Handles the Training action in a staff row popup: it closes the popup and starts
 * CyStaffTrainingList with request code 333 and no extras. The row tap has already stored the
 * staff GUID and name in GlobalDataStore.
 */
package app.staff;

import android.content.Intent;
import android.view.View;

import com.zalvevel.staff.CyStaffTrainingList;

import app.util2.Logger;

class TrainingClickListener implements View.OnClickListener {
    final ItemClickListener itemListener;

    TrainingClickListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onClick(final View v) {
        Logger.log("StaffArrayAdapter StaffArrayAdapter btnTraining");
        this.itemListener.adapter.popup.dismiss();

        Intent i = new Intent(this.itemListener.adapter.activity, CyStaffTrainingList.class);
        this.itemListener.adapter.activity.startActivityForResult(i, 333);
    }
}
