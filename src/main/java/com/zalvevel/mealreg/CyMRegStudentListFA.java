package com.zalvevel.mealreg;

import adapter.student.DateSyncActivity;
import adapter.student.FormState;
import adapter.student.StudentListFragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;

import app.util2.Logger;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

/**
 * Hosts the student list of one year, class or key-stage group (StudentListFragment), where meals
 * are registered. The statics hold the list's view, sort and selection settings that the fragment
 * and its adapters read.
 */
public class CyMRegStudentListFA extends DateSyncActivity {
    // View of the list: 0 list, 1 grid, 2 meals, 3 menu, 4 allergies (pref "StudentView")
    public static int pendingAction = 0;
    public static int pageIndex = 0;
    public static int loadCount = 0;
    public static int sortOrder = 1;
    public static int viewMode = 0;
    public static int errorCount = 0;
    // Fast selection (pref "IsFastSelection")
    public static boolean isFirstRun = true;
    public static ProgressDialog progressDialog;

    private StudentListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyMRegStudentListFA onCreate");
        GlobalDataStore.currentActivity2 = this;
        if (GlobalDataStore.selectedTitle != null) setTitle(GlobalDataStore.selectedTitle);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        fragment = new StudentListFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fragment.handleBackKey(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    /** The meal items the student's diet allows: those the register's diet filter does not rule out. */
    public static ArrayList filterMealItems(ArrayList items, FormState student) {
        ArrayList allowed = new ArrayList(items);
        allowed.removeAll(CyMRegStdYear.filterMenuItems(items, student));
        return allowed;
    }

    /** The guid of today's register row of this meal for this student, voided or not, or "". */
    public static String findInsertedTransactionGuid(String menuItemGuid, String studentGuid) {
        String guid = "";
        if (menuItemGuid.equals(GlobalDataStore.blankItemGuid)) menuItemGuid = "";
        Cursor cursor = GlobalDataStore.database.database.rawQuery("SELECT TransactionGuid FROM MealsAndPayments WHERE MenuItemGuid = ? AND StudentGuid = ? AND TransactionTypeId = 10 AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND SUBSTR(TransactionDate, 0, 11) = ?",
                new String[]{menuItemGuid, studentGuid, GlobalDataStore.currentDate});
        while (cursor.moveToNext()) guid = cursor.getString(0);
        cursor.close();
        return guid;
    }
}
