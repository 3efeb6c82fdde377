/*
 * Handles the Delete item of an action row's popup. It closes the popup, then opens a confirmation
 * dialog on the adapter's activity. The dialog's Yes button runs DeleteConfirmClickListener and
 * its No button runs DeleteCancelClickListener, and each is handed this listener so it can reach
 * the row's action and adapter.
 */
package com.zalvevel.common;

import android.app.AlertDialog;
import android.view.View;

import app.util2.Logger;

class ActionDeleteClickListener implements View.OnClickListener {

    final ActionOptionsClickListener optionsListener;

    ActionDeleteClickListener(ActionOptionsClickListener ocl) {
        this.optionsListener = ocl;
    }


    @Override
    public void onClick(View v) {
        Logger.log("ActionGroupArrayAdapter ActionGroupArrayAdapter btnDelete");

        optionsListener.adapter.popup.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(optionsListener.adapter.activity);
        alertDialogBuilder.setTitle("Delete action");
        alertDialogBuilder.setMessage("Do you want to delete this action? ");
        alertDialogBuilder.setPositiveButton("Yes", new DeleteConfirmClickListener(this));

        alertDialogBuilder.setNegativeButton("No", new DeleteCancelClickListener(this));
        alertDialogBuilder.show();
    }
}
