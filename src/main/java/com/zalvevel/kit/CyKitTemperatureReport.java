/*
 * Shows temperature readings, newest first, in a RecyclerView, with one row per template, menu
 * item and calendar day, each labelled with its template name. The query runs once in onCreate,
 * and a 999 result from a child screen, or one pending at Back, is passed on to the caller.
 */
package com.zalvevel.kit;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list2.BaseActivity;
import app.list2.ReadingsAdapter;
import app.util2.Logger;
import app.util2.Row;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;

public class CyKitTemperatureReport extends BaseActivity {
    RecyclerView readingList;

    private void loadReadings() {
        Logger.log("CyKitTemperatureReport loadData");
        // SQLite's SUBSTR(x,0,11) returns the first ten characters, the YYYY-MM-DD part of an ISO
        // timestamp, so readings group by day; columns outside the GROUP BY take their values from
        // one row of each group.
        String sql = "SELECT F.Reading, F.Note, F.Passed, F.UpperLimit, F.LowerLimit, F.ReadingDateTime AS ReadingDate, F.Description, T.Name " +
                "FROM FoodTemperatureReadings AS F " +
                "INNER JOIN TemperatureTemplates AS T ON F.TemperatureTemplateGuid = T.TemperatureTemplateGuid " +
                "GROUP BY F.TemperatureTemplateGuid, F.MenuItemGuid, SUBSTR(F.ReadingDateTime,0,11) " +
                "ORDER BY F.ReadingDateTime DESC";
        ArrayList<Row> readings = GlobalDataStore.database.executeQuery(sql);
        ReadingsAdapter adapter = new ReadingsAdapter(readings);
        readingList.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        if (resultCode == 999) {
            setResult(999);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CyKitTemperatureReport onCreate");
        setContentView(R.layout.activity_kit_in_out); // FIXME rename layout
        GlobalDataStore.currentActivity2 = this;
        setTitle(getString(R.string.menu_temperature_report));

        readingList = findViewById(R.id.list);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        // A RecyclerView shows nothing without a layout manager, so one is set before loadReadings
        // attaches the adapter.
        readingList.setLayoutManager(manager);
        loadReadings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("CyKitTemperatureReport onKeyDown ");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both branches finish; the 999 branch first sets the result so the caller sees it.
            if (GlobalDataStore.pendingCount == 999) {
                setResult(999);
                finish();
            } else finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
