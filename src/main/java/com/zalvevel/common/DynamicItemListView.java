package com.zalvevel.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.util2.Site;

/** The site list of CyDynamicGroupItems: the names of the sites of the folder tapped in the folder list. */
public class DynamicItemListView extends ListView {

    public DynamicItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showSites(Activity activity, ArrayList sites) {
        ArrayList<String> names = new ArrayList<String>();
        for (Object site : sites) names.add(((Site) site).name);
        setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
    }
}
