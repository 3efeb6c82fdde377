package com.zalvevel.mealreg;

import adapter.student.CountedText;
import adapter.student.DateSyncActivity;
import adapter.student.FormState;
import adapter.student.MealRecordState;
import adapter.student.Settings2;
import adapter.student.StudentRecord;
import adapter.student.YearClassAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import app.util2.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Activity whose static helpers build a day's menu groups from the local database and filter them
 * against a form's dietary values. The static fields are shared by every instance.
 */
public class CyMRegStdYear extends DateSyncActivity {
    public static boolean filterEnabled;
    /**
     * Keyed by the integer form value, each holding a Boolean. While this is null, the non-updated
     * dietary logic in filterMenuItems keeps no item.
     */
    public static HashMap dietaryFlags = null;

    private ProgressDialog progressDialog = null;
    private YearClassAdapter adapter;
    private long autoSyncTime;

    private AlertDialog alertDialog;

    /**
     * Packs two booleans into two bits: (true, false) gives 2, (false, true) gives 1 and (true,
     * true) gives 3.
     */
    public static int combineFlags(boolean bit1, boolean bit0){
        if (bit1 && bit0) return 3;
        else if (bit1) return 2;
        else if (bit0) return 1;
        return 0;
    }
    /**
     * Returns one MealRecordState per consecutive run of items sharing a MenuTypeId, in query
     * order. An empty query result returns an empty list.
     */
    public static ArrayList loadDayMenuGroups(String date) {
        // Cleared first so the global list holds only this date's items, even when the query finds
        // nothing.
        com.zalvevel.common.GlobalDataStore.menuItems.clear();
        Settings2 menuItem = null;
        ArrayList year = new ArrayList();
        // quotes doubled so the value stays inside the SQL literal
        String dayMenuGuid = date == null ? null : date.replace("'", "''");

        String sqlQuery;
        sqlQuery = "SELECT MenuItem.MenuItemGuid, MenuItem.ShortName, MenuItem.Description, MenuItem.MenuTypeId, " +
        "MenuItem.MenuSubTypeId, Note, Photo, Ref_MenuItemTypes.Description AS MnuType, " +
        "MenuItem.StudentVisible, MenuItem.StaffVisible, " +
        "MenuItem.SpecialVisible, MenuItem.EmployeeDiscountVisible, " +
        "MenuItem.Other1Visible, MenuItem.Other2Visible, " +
                "Caleries, Ref_MenuItemTypes.NoOfItemsAllowed, DisabledTypes, Ref_MenuSubTypes.Colour, " +
                "MenuItem.AmalgamatedDietaryID, " +
        "CASE WHEN (MenuItemLabels.MenuItemLabelGuid = '' OR MenuItemLabels.MenuItemLabelGuid IS NULL) " +
                "THEN Ref_MenuItemTypes.MenuTypeId " +
                "ELSE MenuItemLabels.MenuItemLabelGuid " +
         "END AS MenuItemLabelGuid, " +
        "CASE WHEN (MenuItemLabels.ZIndex = '' OR MenuItemLabels.ZIndex IS NULL) " +
                "THEN -1 " +
                "ELSE MenuItemLabels.ZIndex " +
         "END AS MenuItemLabelZIndex, " +
        "CASE WHEN (MenuItemLabels.Description = '' OR MenuItemLabels.Description IS NULL) " +
                "THEN Ref_MenuItemTypes.Description " +
                "ELSE (MenuItemLabels.Description || ' (' || Ref_MenuItemTypes.Description || ')')  " +
         "END AS MenuItemLabel " +

        "FROM MenuItem " +
                "INNER JOIN Ref_MenuItemTypes ON Ref_MenuItemTypes.MenuTypeId = MenuItem.MenuTypeId " +
                "INNER JOIN lnk_dayMenuItems ON lnk_dayMenuItems.MenuItemGuid = MenuItem.MenuItemGuid " +
                    "AND lnk_dayMenuItems.DayMenuGuid = '" + dayMenuGuid + "' " +
                "LEFT JOIN MenuItemLabels ON MenuItem.MenuItemLabelGuid = MenuItemLabels.MenuItemLabelGuid " +
                "LEFT OUTER JOIN Ref_MenuSubTypes ON MenuItem.MenuSubTypeId = Ref_MenuSubTypes.MenuSubTypeId " +
        "ORDER BY Ref_MenuItemTypes.ZOrder, LOWER(MenuItemLabels.Description), lnk_dayMenuItems.ZOrder";//sort by MemuType
        // This query is the default one plus WHERE MenuItem.MenuTypeId = 100. Column or join
        // changes must be made in both.
        if (com.zalvevel.common.GlobalDataStore.onlyDrinksAllowed){
            sqlQuery = "SELECT MenuItem.MenuItemGuid, MenuItem.ShortName, MenuItem.Description, MenuItem.MenuTypeId, " +
                    "MenuItem.MenuSubTypeId, Note, Photo, Ref_MenuItemTypes.Description AS MnuType, " +
                    "MenuItem.StudentVisible, MenuItem.StaffVisible, " +
                    "MenuItem.SpecialVisible, MenuItem.EmployeeDiscountVisible, " +
                    "MenuItem.Other1Visible, MenuItem.Other2Visible, " +
                    "Caleries, Ref_MenuItemTypes.NoOfItemsAllowed, DisabledTypes, Ref_MenuSubTypes.Colour, " +
                    "MenuItem.AmalgamatedDietaryID, " +
                    "CASE WHEN (MenuItemLabels.MenuItemLabelGuid = '' OR MenuItemLabels.MenuItemLabelGuid IS NULL) " +
                    "THEN Ref_MenuItemTypes.MenuTypeId " +
                    "ELSE MenuItemLabels.MenuItemLabelGuid " +
                    "END AS MenuItemLabelGuid, " +
                    "CASE WHEN (MenuItemLabels.ZIndex = '' OR MenuItemLabels.ZIndex IS NULL) " +
                    "THEN -1 " +
                    "ELSE MenuItemLabels.ZIndex " +
                    "END AS MenuItemLabelZIndex, " +
                    "CASE WHEN (MenuItemLabels.Description = '' OR MenuItemLabels.Description IS NULL) " +
                    "THEN Ref_MenuItemTypes.Description " +
                    "ELSE (MenuItemLabels.Description || ' (' || Ref_MenuItemTypes.Description || ')')  " +
                    "END AS MenuItemLabel " +

                    "FROM MenuItem " +
                    "INNER JOIN Ref_MenuItemTypes ON Ref_MenuItemTypes.MenuTypeId = MenuItem.MenuTypeId " +
                    "INNER JOIN lnk_dayMenuItems ON lnk_dayMenuItems.MenuItemGuid = MenuItem.MenuItemGuid " +
                    "AND lnk_dayMenuItems.DayMenuGuid = '" + dayMenuGuid + "' " +
                    "LEFT JOIN MenuItemLabels ON MenuItem.MenuItemLabelGuid = MenuItemLabels.MenuItemLabelGuid " +
                    "LEFT OUTER JOIN Ref_MenuSubTypes ON MenuItem.MenuSubTypeId = Ref_MenuSubTypes.MenuSubTypeId " +
                    "WHERE MenuItem.MenuTypeId = 100 " +
                    "ORDER BY Ref_MenuItemTypes.ZOrder, LOWER(MenuItemLabels.Description), lnk_dayMenuItems.ZOrder";//sort by MemuType
        }
        ArrayList keys = com.zalvevel.common.GlobalDataStore.database.query(sqlQuery);
        if (!keys.isEmpty()) {
            for (int i = 0, size = keys.size(); i < size; i++) {
                Row row = (Row) keys.get(i);
                menuItem = new Settings2();
                menuItem.startTime = (String) row.getValue("ShortName");
                String caption = row.getValue("Description");
                // Description replaces endTime only when non-empty; otherwise the Settings2
                // default stays.
                if (caption != null && !caption.isEmpty()) {
                    menuItem.endTime = row.getValue("Description");
                }

                menuItem.code = (String) row.getValue("MenuItemGuid");
                menuItem.suffix = (String) row.getValue("Note");
                menuItem.format = (String) row.getValue("Photo");
                menuItem.label = row.getValue("Caleries");
                caption = row.getValue("Colour");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.location = row.getValue("Colour");
                }

                // The visibility flags are only ever switched off. Any value other than "false",
                // in any case, leaves the default.
                String value = row.getValue("StudentVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showTitle = false;
                value = row.getValue("StaffVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showSubtitle = false;
                value = row.getValue("SpecialVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showCode = false;
                value = row.getValue("EmployeeDiscountVisible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showLevel = false;
                value = row.getValue("Other1Visible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showBadge = false;
                value = row.getValue("Other2Visible");
                if (value != null && !value.isEmpty() && value.equalsIgnoreCase("false"))
                    menuItem.showDate = false;

                caption = row.getValue("MenuTypeId");
                if (caption != null && !caption.isEmpty()) {
                    // If NoOfItemsAllowed fails to parse, minValue is already set but step and
                    // prefix are not. The row is still added.
                    try {
                        menuItem.minValue = Integer.parseInt(row.getValue("MenuTypeId"));
                        menuItem.step = Integer.parseInt(row.getValue("NoOfItemsAllowed"));
                        menuItem.prefix = row.getValue("MnuType");
                    } catch (Exception ignored) {
                    }
                }
                caption = row.getValue("MenuSubTypeId");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.maxValue = Integer.parseInt(row.getValue("MenuSubTypeId"));
                }

                caption = row.getValue("DisabledTypes");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.hint = row.getValue("DisabledTypes");
                }

                caption = row.getValue("MenuItemLabel");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.pattern = row.getValue("MenuItemLabel");
                }
                caption = row.getValue("MenuItemLabelGuid");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.unit = row.getValue("MenuItemLabelGuid");
                }

                caption = row.getValue("AmalgamatedDietaryID");
                if (caption != null && !caption.isEmpty()) {
                    menuItem.count = Integer.parseInt(row.getValue("AmalgamatedDietaryID"));
                }
                // These compatible student dietary IDs in items are what filterMenuItems checks
                // under updatedDietaryLogic.
                String sqCmd = "SELECT StudentAmalgamatedDietaryID FROM Ref_StudentDietTypeCompatibilities WHERE MenuItemAmalgamatedDietaryID = " + menuItem.count;
                ArrayList table = com.zalvevel.common.GlobalDataStore.database.query(sqCmd);
                for (Row item : (ArrayList<Row>) table) {
                    menuItem.items.add(Integer.valueOf(item.getValue("StudentAmalgamatedDietaryID")));
                }
                Boolean isCustom = Boolean.FALSE;
                menuItem.options = com.zalvevel.common.GlobalDataStore.getAllergens(isCustom, menuItem.code);
                menuItem.choices = com.zalvevel.common.GlobalDataStore.getDietaryList(isCustom, menuItem.code);
                // remark becomes the allergen counts joined by commas, e.g. counts 2 and 5 give
                // "2,5". remark, note and memo must start non-null for isEmpty.
                if ( menuItem.options != null) {
                    for (CountedText entryName : (ArrayList<CountedText>) menuItem.options) {
                        if (menuItem.remark.isEmpty()) {
                            menuItem.remark = String.valueOf(entryName.count);
                        } else {
                            menuItem.remark = menuItem.remark + "," + entryName.count;
                        }
                    }
                }
                // note is split on "," by filterMenuItems, so the counts here must not contain
                // commas.
                if ( menuItem.choices != null) {
                    for (StudentRecord choice : (ArrayList<StudentRecord>) menuItem.choices) {
                        if (menuItem.note.isEmpty()) {
                            menuItem.note = String.valueOf(choice.count);
                        } else {
                            menuItem.note = menuItem.note + "," + choice.count;
                        }
                        if (menuItem.memo.isEmpty()) {
                            menuItem.memo = choice.guid;
                        } else {
                            menuItem.memo = menuItem.memo + "," + choice.guid;
                        }
                    }
                }

                com.zalvevel.common.GlobalDataStore.menuItems.add(menuItem);
            }

            // get(0) cannot fail here because every row adds exactly one item. The first group
            // takes that item's type and a sortOrder of 1.
            int type = com.zalvevel.common.GlobalDataStore.menuItems.get(0).minValue;
            MealRecordState meal = new MealRecordState();
            meal.kind = type;
            meal.guid = com.zalvevel.common.GlobalDataStore.menuItems.get(0).prefix;
            meal.sortOrder = 1;

            // Three synthetic entries go only into the first group, ahead of its real items. They
            // are never added to menuItems. currentItem ends up as the last of them.
            if (com.zalvevel.common.GlobalDataStore.maxMeals<=1) {
                menuItem = new Settings2();
                com.zalvevel.common.GlobalDataStore.currentItem = menuItem;
                menuItem.startTime = "Present - Meal required";
                menuItem.code = "99999999-9999-9999-9999-999999999999";
                menuItem.suffix = "";
                menuItem.format = "";
                menuItem.label = "";
                menuItem.minValue = 0;
                menuItem.step = 1;
                menuItem.prefix = "Special";
                menuItem.pattern = "Special";
                menuItem.unit = "-1";
                meal.entries.add(menuItem);

                    menuItem = new Settings2();
                    com.zalvevel.common.GlobalDataStore.currentItem = menuItem;
                    menuItem.startTime = "Present - Meal not required";
                    menuItem.code = "99999999-9999-9999-9999-888888888888";
                    menuItem.suffix = "";
                    menuItem.format = "";
                    menuItem.label = "";
                    menuItem.minValue = -1;
                    menuItem.step = 1;
                    menuItem.prefix = "Special";
                    menuItem.pattern = "Special";
                    menuItem.unit = "-1";
                    meal.entries.add(menuItem);

                menuItem = new Settings2();
                com.zalvevel.common.GlobalDataStore.currentItem = menuItem;
                menuItem.startTime = com.zalvevel.common.GlobalDataStore.mealNotRequiredTitle;
                menuItem.code = com.zalvevel.common.GlobalDataStore.mealNotRequiredGuid;
                menuItem.suffix = "";
                menuItem.format = "";
                menuItem.label = "";
                menuItem.minValue = 1;
                menuItem.step = 1;
                menuItem.prefix = "Main";
                menuItem.pattern = "Main";
                menuItem.unit = "1";
                menuItem.hint = "-1;-2;5;6;100;101;500";
                meal.entries.add(menuItem);
            }

            // type already holds the first item's type, so no empty group is pushed on the first
            // pass. A type that reappears after another type starts a second group. That is why
            // the ORDER BY on ZOrder matters.
            for (Settings2 r : com.zalvevel.common.GlobalDataStore.menuItems) {
                if (type != r.minValue) {
                    year.add(meal);
                    type = r.minValue;

                    meal = new MealRecordState();
                    meal.kind = type;
                    meal.guid = r.prefix;
                    // Later groups take sortOrder from NoOfItemsAllowed (step), not from a running
                    // counter.
                    meal.sortOrder = r.step;
                }
                meal.entries.add(r);
            } // end for
            // The last group is never closed inside the loop, so it is added here.
            year.add(meal);
        }//end if

        return year;
    }
    /**
     * Returns the items to keep, in input order.
     */
    public static ArrayList filterMenuItems(ArrayList menuItems, FormState order) {
        ArrayList menuItemsF = new ArrayList();
        boolean recalled;
        String[] stateArray = order.hintText.split(",");
        for (Settings2 record : (ArrayList<Settings2>) menuItems) {
            recalled = false;
            // Form step 3 drops every item whose type is below 100.
            if (order.step==3 && record.minValue<100) continue;
            if (com.zalvevel.common.GlobalDataStore.updatedDietaryLogic) {
                // Keeps the item only when its compatible student dietary IDs contain order.index.
                recalled = !record.items.contains(order.index);
            }
            else if (order.hintText.length() > 0) {
                String[] entryArray = record.note.split(",");
                // the first form value that qualifies the item keeps it
                for (String stateText : stateArray) {
                    try {
                        if (dietaryFlags!=null){
                            // A missing key unboxes null and throws, and a non-numeric value fails
                            // to parse. Either way the catch keeps the item.
                            if ((boolean)dietaryFlags.get(Integer.parseInt(stateText))) {
                                // A flagged value keeps the item only when the item's note lists
                                // it.
                                if (Arrays.asList(entryArray).contains(stateText)) {
                                    recalled = true;
                                    break;
                                }
                            }
                            else {
                                // For "0", the item is kept only if its note lists neither "0" nor
                                // "1". Example: note "1,3" is not kept by "0".
                                if (stateText.equals("0")) {
                                    if (!(Arrays.asList(entryArray).contains("0") || Arrays.asList(entryArray).contains("1"))) {
                                        recalled = true;
                                        break;
                                    }
                                }
                                else {
                                    // Any other unflagged value keeps the item when its note lacks
                                    // it. Example: "2" keeps an item with note "1,3".
                                    if (!Arrays.asList(entryArray).contains(stateText)) {
                                        recalled = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                        recalled = true;
                        break;
                    }
                }
            }

            // The meal-not-required entry is never returned, whatever the checks above decided.
            if (record.code.equals(com.zalvevel.common.GlobalDataStore.mealNotRequiredGuid)) recalled = false;
            if (recalled) {
                menuItemsF.add(record);
            }
        }
        return menuItemsF;
    }

}
