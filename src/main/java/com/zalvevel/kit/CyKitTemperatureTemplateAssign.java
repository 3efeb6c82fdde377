/*
 * Lets the user choose which temperature templates apply to the menu item named by the
 * menuItemGuid Intent extra. loadTemplates lists every template with flags showing whether it is
 * already linked, and SelectableRecordAdapter shows the rows. saveTemplates compares each row's
 * IsSelected flag with its IsAdded flag to insert or delete rows in
 * Lnk_MenuItemTemperatureTemplates. A save is refused when more than maxTemplates rows are
 * selected, and a completed save closes the screen with result 13.
 */
package com.zalvevel.kit;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.list2.BaseActivity;
import app.util2.DateUtils;
import app.util2.Row;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class CyKitTemperatureTemplateAssign extends BaseActivity {
    /**
     * Cap on selected templates checked by saveTemplates; with 5, a sixth selected row stops the
     * save.
     */
    private static int maxTemplates = 5; // TODO set maximum number of templates for Food Item
    private ListView templateList;
    private Button saveButton;
    private Button cancelButton;
    private ArrayList templateRows;
    private String menuItemGuid = "";

    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private void loadTemplates() {
        // Both flags start as 'true' only when a link row exists for this menu item, and IsAdded
        // keeps that load-time state for saveTemplates. Reading is filled only when the pair's
        // most recent reading is dated today, because it must match both the latest
        // ReadingDateTime and today's date.
        String sql = "SELECT T.Name, T.TemperatureTemplateGuid, R.Reading, L.Rec_Status, " +
                "(CASE WHEN L.TemperatureTemplateGuid IS NULL THEN 'false' ELSE 'true' END) AS IsSelected, " +
                "(CASE WHEN L.TemperatureTemplateGuid IS NULL THEN 'false' ELSE 'true' END) AS IsAdded " +
                "FROM TemperatureTemplates T " +
                "LEFT OUTER JOIN lnk_MenuItemTemperatureTemplates L ON T.TemperatureTemplateGuid = L.TemperatureTemplateGuid AND L.MenuItemGuid = " + sqlLiteral(menuItemGuid) + " " +
                "LEFT OUTER JOIN FoodTemperatureReadings R ON L.MenuItemGuid = R.MenuItemGuid " +
                "AND T.TemperatureTemplateGuid = R.TemperatureTemplateGuid " +
                "AND SUBSTR(R.ReadingDateTime, 0, 11) = '" + DateUtils.getNowIso().substring(0, 10) + "' " +
                "AND R.ReadingDateTime = (SELECT ReadingDateTime FROM FoodTemperatureReadings WHERE TemperatureTemplateGuid = L.TemperatureTemplateGuid AND MenuItemGuid = L.MenuItemGuid ORDER BY ReadingDateTime DESC LIMIT 1) ";
        templateRows = GlobalDataStore.database.executeQuery(sql);
        // On a null result no adapter is set and saveTemplates later does nothing.
        if (templateRows != null) {
            SelectableRecordAdapter adapter = new SelectableRecordAdapter(this, templateRows);
            templateList.setAdapter(adapter);
        }
    }

    private void saveTemplates() {
        if (templateRows != null) {
            int selectCounter = 0;
            int addCounter = 0;

            // First check the number of selected templates
            for (Iterator iterator = templateRows.iterator(); iterator.hasNext(); ) {
                Row templateRow = ( Row ) iterator.next();
                boolean isSelected = Boolean.parseBoolean(templateRow.getValue("IsSelected"));
                if (isSelected) {
                    addCounter++;
                    if (maxTemplates < addCounter) {
                        String message = "Maximum templates allowed is " + maxTemplates;
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
            }

            for (Iterator iterator = templateRows.iterator(); iterator.hasNext(); ) {
                Row record = ( Row ) iterator.next();
                boolean isAdded = Boolean.parseBoolean(record.getValue("IsAdded"));
                boolean isSelected = Boolean.parseBoolean(record.getValue("IsSelected"));
                String TTGuid = record.getValue("TemperatureTemplateGuid");
                String reading = record.getValue("Reading"); // if there is a reading cant delete
                // Stays -1 when Rec_Status is missing or not a number, which rules out the delete
                // branch.
                int recStatus = -1;
                try {
                    recStatus = Integer.parseInt(record.getValue("Rec_Status"));
                } catch (Exception e) {
                }

                // selectCounter counts rows already linked plus new inserts in row order, and each
                // insert takes the running count as ZOrder; e.g. rows linked, new, linked, new
                // give the new ones ZOrder 2 and 4.
                if (isAdded) selectCounter++;
                // new checked entry, mode to database is add
                if (!isAdded && isSelected) {
                    ContentValues cv = new ContentValues();
                    cv.put("MenuItemGuid", menuItemGuid);
                    cv.put("TemperatureTemplateGuid", TTGuid);
                    selectCounter++;
                    cv.put("ZOrder", selectCounter);
                    cv.put("ModifiedOn", DateUtils.getNowIso());
                    // New links get Rec_Status 3, the only status the delete branch accepts.
                    cv.put("Rec_Status", "3");
                    cv.put("Rec_Id", UUID.randomUUID().toString());
                    GlobalDataStore.database.database.insertOrThrow("Lnk_MenuItemTemperatureTemplates", null, cv);
                }
                // unchecked entry with no reading, mode to database is delete
                else if (isAdded && !isSelected && reading == null && recStatus == 3) {

                    String sql = "DELETE FROM Lnk_MenuItemTemperatureTemplates WHERE " +
                            "MenuItemGuid = " + sqlLiteral(menuItemGuid) + " AND TemperatureTemplateGuid = " + sqlLiteral(TTGuid) + " ";
                    try {
                        GlobalDataStore.database.executeNonQuery(sql);
                    } catch (CypDatabase.DatabaseException e) {
                        // A failed delete is printed and the loop goes on with the remaining rows.
                        e.printStackTrace();
                    }
                }
            }
            // Result 13 is the code on which CyKitTasksMain and CyNFCStaffTagCreator reload their
            // lists.
            setResult(13);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        // Result 999 from a child screen is passed on and this screen closes.
        if (resultCode == 999) {
            setResult(999);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit_in_out_list_operation); // FIXME rename layout
        templateList = findViewById(R.id.questions);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(R.id.cancel_button);

        menuItemGuid = getIntent().getStringExtra("menuItemGuid"); // passed by Intent by other Activity

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTemplates();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        loadTemplates();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // TODO Is save when back needed?
            saveTemplates();
            // Back always tries to save first; saveTemplates may already have finished the
            // activity, and when the cap is exceeded it returns without saving and the finish
            // below still closes the screen.
            if (GlobalDataStore.pendingCount == 999) {
                setResult(999);
                finish();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
