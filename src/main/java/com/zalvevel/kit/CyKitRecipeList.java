/*
 * Loads every menu item with its menu type and ingredient count from the local database, groups
 * the items under one expandable group per type, and hands both to the expandable adapter. The
 * search box passes each text change to the adapter's filter. Each load builds a new adapter and
 * applies the current search text to it again, so a refresh keeps the filter. refresh runs the
 * same load on the UI thread.
 */
package com.zalvevel.kit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.HashMap;

import adapter.student.ExpandableGroup;
import adapter.student.MenuItem2;
import app.list2.BaseActivity;
import app.list2.RecipeExpandableAdapter;
import app.util2.Refreshable;
import app.util2.Row;

/**
 * The kitchen's recipes (dashboard tile 152): menu items grouped by menu type, with a search box.
 * An item with ingredients opens its recipe (CyKitRecipeDetails); one without shows a mark.
 */
public class CyKitRecipeList extends BaseActivity implements Refreshable {
    private ExpandableListView recipeList;
    private EditText filterText;
    private RecipeExpandableAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_list);
        setTitle(R.string.recipes_title);
        GlobalDataStore.currentActivity2 = this;

        recipeList = (ExpandableListView) findViewById(R.id.recipe_list);
        filterText = (EditText) findViewById(R.id.recipe_filter);
        filterText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // The listener is attached before loadRecipes creates the adapter, so a text
                // change that early finds it null and is ignored.
                if (adapter != null) adapter.filter(s);
            }
        });
        loadRecipes();
    }

    @Override
    public void refresh() {
        // Runs the reload on the UI thread because it replaces the list's adapter, whatever thread
        // calls refresh.
        runOnUiThread(new Runnable() {
            public void run() { loadRecipes(); }
        });
    }

    private void loadRecipes() {
        // Groups keep the order in which each type is first met in the sorted rows; children maps
        // the boxed type id to that type's list of items.
        ArrayList groups = new ArrayList();
        HashMap children = new HashMap();
        // The subquery counts each item's ingredient rows, and the inner join drops items whose
        // type has no row in Ref_MenuItemTypes.
        ArrayList rows = GlobalDataStore.database.executeQuery("SELECT M.MenuItemGuid, M.MenuId, M.ShortName, T.MenuTypeId, T.Description AS MenuType,"
                + " (SELECT COUNT(*) FROM MenuIngredients I WHERE I.MenuItemGuid = M.MenuItemGuid) AS Ingredients"
                + " FROM MenuItem M INNER JOIN Ref_MenuItemTypes T ON T.MenuTypeId = M.MenuTypeId"
                + " ORDER BY T.ZOrder, T.Description, M.ShortName");
        for (Row row : (ArrayList<Row>) rows) {
            // Throws NumberFormatException if the type id is null or not numeric, which ends the
            // load.
            int key = Integer.parseInt(row.getValue("MenuTypeId"));
            ArrayList items = (ArrayList) children.get(key);
            // Only the first row of a type creates its list and group: rows of types 3, 3, 5 give
            // groups [3, 5] holding two items and one item.
            if (items == null) {
                items = new ArrayList();
                children.put(key, items);
                groups.add(new ExpandableGroup(key, row.getValue("MenuType")));
            }
            MenuItem2 item = new MenuItem2();
            item.setGuId(row.getValue("MenuItemGuid"));
            item.setCode(row.getValue("MenuId"));
            item.setName(row.getValue("ShortName"));
            // Only an ingredient count of exactly "0" disables the item; any other value, null
            // included, enables it.
            item.setEnabled(!"0".equals(row.getValue("Ingredients")));
            items.add(item);
        }
        adapter = new RecipeExpandableAdapter(this, recipeList, groups, children);
        recipeList.setAdapter(adapter);
        // Reapplies whatever is in the search box, so a reload does not drop the filter.
        adapter.filter(filterText.getText());
    }
}
