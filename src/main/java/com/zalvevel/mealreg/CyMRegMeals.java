package com.zalvevel.mealreg;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.util2.CyBaseActivity;
import app.util2.Refreshable;
import com.zalvevel.common.GlobalDataStore;

/**
 * The "Meals" screen of the meal register menu: lists GlobalDataStore.meals and shows them again
 * when a background sync refreshes it.
 */
public class CyMRegMeals extends CyBaseActivity implements Refreshable {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalDataStore.currentActivity2 = this;
        listView = new ListView(this);
        setContentView(listView);
        refresh();
    }

    @Override
    public void refresh() {
        listView.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, GlobalDataStore.meals));
    }
}
