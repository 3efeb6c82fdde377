/*
 * Handles the Edit item of an action row's popup. It packs the row's action guid, location guid
 * and module, plus the adapter's isRepair flag, into a Bundle, starts CyActionDetails on the
 * adapter's activity, and then closes the popup.
 */
package com.zalvevel.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.util2.Logger;

class ActionEditClickListener implements View.OnClickListener {

    final ActionOptionsClickListener optionsListener;

    ActionEditClickListener(ActionOptionsClickListener ocl) {
        this.optionsListener = ocl;
    }

    @Override
    public void onClick(View v) {
        Logger.log("ActionGroupArrayAdapter ActionGroupArrayAdapter btnEdit");

        Bundle bundle = new Bundle();
        bundle.putString("ActionGuid", optionsListener.action.guid);
        bundle.putString("PackageLocationGuid", "00000000-0000-0000-0000-000000000000");
        bundle.putString("LocationGuid", optionsListener.action.locationGuid);
        bundle.putString("QuestionGuid", "");
        bundle.putBoolean("ThisIsForRepairs", optionsListener.adapter.isRepair);
        bundle.putInt("Module", optionsListener.action.module);

        Intent intent = new Intent(optionsListener.adapter.activity, CyActionDetails.class);
        intent.putExtras(bundle);
        // Started for a result, so the answer comes back to the adapter's activity with request
        // code 6.
        optionsListener.adapter.activity.startActivityForResult(intent, 6);

        optionsListener.adapter.popup.dismiss();
    }
}
