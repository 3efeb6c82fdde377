/*
 * Records one student's meal choices for the current form and date in the MealsAndPayments and
 * MealsPreOrdered tables. onCreate binds the views and button handlers, then loadData rebuilds
 * GlobalDataStore.mealGroups from the day's menus and filters it by form step, pre-selection lock
 * and allergen settings. loadData also marks entries already recorded in currentForm.list and
 * fills either an expandable list or a grid. The confirm handler validates the choices and calls
 * saveMeals, which inserts, revives, updates or voids rows per entry and, for categories above 1,
 * prepares a payment record. Most state is shared through static GlobalDataStore and CyMRegStdYear
 * fields, so currentForm must be set and dutyMealSwitch bound before loadData runs. When
 * CyMRegStdYear.btConnected is set, btDeviceStatus 2 turns the screen into a display without
 * controls, and at status 1 outcomes are sent through sendBtMessage.
 */
package com.zalvevel.mealreg;

import adapter.student.CountedText;
import adapter.student.DateSyncActivity;
import adapter.student.MealRecordState;
import adapter.student.Settings2;
import adapter.student.StudentListFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public class CyMRegMealSelection extends DateSyncActivity {
    /**
     * Both flags are static, so they outlive this activity. preselectionChangeEnable is reset from
     * the launching intent in onCreate and set to true by the change-preselection menu item.
     * showMenuDescription is loaded from preferences and flipped by the toggle-text menu item.
     */
    public static boolean preselectionChangeEnable, showMenuDescription;
    private Activity activity;
    private ExpandableListView expandableListView;
    private MealSelectionAdapter expandableAdapter;
    private SwitchCompat dutyMealSwitch;
    /**
     * Grid column count; starts at 4 and is overwritten by calculateColumnCount each time a grid
     * layout manager is built.
     */
    static int columnCount = 4;
    private Button confirmButton, deleteAllButton, cancelButton;
    private LinearLayout categoryLayout, alertLayout;
    public TextView totalPriceView;
    public TextView alertMessageView;
    private LinearLayout buttonsLayout;
    private RelativeLayout rootLayout;
    public TextView balanceView;
    private AlertDialog alertDialog;
    private RecyclerView gridRecyclerView;
    GridLayoutManager gridLayoutManager;
    MealItemAdapter gridAdapter;
    /**
     * totalPrice sums the prices of recorded items whose minValue is 100 or more. loadData sets
     * balanceAmount equal to that running total, and in mode 1 the confirm handler adds each
     * confirmed total to it before zeroing totalPrice. uiHandler shows both.
     */
    public double totalPrice = 0.0, balanceAmount = 0.0;
    /**
     * 0 shows the expandable list, 1 the grid; read from the MealSelectionView preference and
     * forced to 0 while CyMRegStdYear.btConnected is set.
     */
    int viewMode = 0;
    /**
     * Flat grid data: for each display group, a header Settings2 with checked set to true and
     * location holding the group title, followed by that group's entries.
     */
    ArrayList gridItems = new ArrayList();
    /**
     * Refreshes both price labels on the main looper. loadData and the confirm handler send an
     * empty message after changing the totals, so the labels update once the current callback
     * returns. Example: totalPrice 3.5 is shown as "£ 3.50", formatted in the default locale.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(Message msg) {
            Logger.info("CyMRegMealSelection" + " " + "UpdateUI" + " ");
            CyMRegMealSelection.this.totalPriceView.setText("\u00a3 " + String.format("%1.2f", new Object[]{Double.valueOf(CyMRegMealSelection.this.totalPrice)}));
            CyMRegMealSelection.this.balanceView.setText("\u00a3 " + String.format("%1.2f", new Object[]{Double.valueOf(CyMRegMealSelection.this.balanceAmount)}));
        }
    };

    /**
     * Rebuilds the groups and the visible list from scratch on each call, so it can be rerun after
     * a view switch or a pre-selection change. The filters run in a fixed order: step visibility,
     * empty groups, recorded-state marking with the price total, step 3 or kind 1 trimming, blank
     * item removal, pre-selection lock, two allergen passes, the mode 1 reset, then regrouping for
     * display. It reads dutyMealSwitch, so onCreate binds the switch before calling it.
     */
    private void loadData() {
        Logger.info("CyMRegMealSelection" + " " + "LoadData" + " " + GlobalDataStore.currentForm.remark);
        // Clearing first lets a repeat call start from the source menus rather than from a list
        // already trimmed by an earlier run.
        GlobalDataStore.mealGroups.clear();
        // An empty remark takes dayMenuGroups; any other remark takes selectedDayMenus. Each
        // source group is wrapped in a new MealRecordState before the filters below remove
        // anything.
        if (GlobalDataStore.currentForm.remark.equals("")) {
            Iterator menuIterator = GlobalDataStore.dayMenuGroups.iterator();
            while (menuIterator.hasNext()) {
                GlobalDataStore.mealGroups.add(new MealRecordState((MealRecordState) menuIterator.next()));
            }
        } else {

            Iterator menuIterator = GlobalDataStore.selectedDayMenus.iterator();
            while (menuIterator.hasNext()) {
                GlobalDataStore.mealGroups.add(new MealRecordState((MealRecordState) menuIterator.next()));
            }
        }

        // Removals are collected first and applied after the loop, because removing from a list
        // while its Iterator walks it raises ConcurrentModificationException. removableEntries is
        // not cleared per group; removing an entry from a group that does not hold it leaves that
        // group unchanged.
        ArrayList removableGroups = new ArrayList();
        ArrayList removableEntries = new ArrayList();
        Iterator mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
        MealRecordState group;
        while (mealGroupsIterator.hasNext()) {
            group = ((MealRecordState) mealGroupsIterator.next());
            if (group.entries.size() > 0) {
                Iterator entriesIterator = group.entries.iterator();
                Settings2 entry;
                while (entriesIterator.hasNext()) {
                    entry = ((Settings2) entriesIterator.next());
                    // The form step picks which Settings2 flag must be true for an entry to stay:
                    // 1 showTitle, 2 showSubtitle, 3 showCode, 4 showLevel, 5 showBadge, 6
                    // showDate. Any other step, including 0, falls back to showLevel like step 4.
                    switch (GlobalDataStore.currentForm.step) {
                        case 1:
                            if (!entry.showTitle)
                                removableEntries.add(entry);
                            break;
                        case 2:
                            if (!entry.showSubtitle)
                                removableEntries.add(entry);
                            break;
                        case 3:
                            if (!entry.showCode)
                                removableEntries.add(entry);
                            break;
                        case 4:
                            if (!entry.showLevel)
                                removableEntries.add(entry);
                            break;
                        case 5:
                            if (!entry.showBadge)
                                removableEntries.add(entry);
                            break;
                        case 6:
                            if (!entry.showDate)
                                removableEntries.add(entry);
                            break;
                        default:
                            if (!entry.showLevel)
                                removableEntries.add(entry);
                            break;
                    }
                }

                if (removableEntries.size() > 0) {
                    Iterator removableEntriesIterator = removableEntries.iterator();
                    while (removableEntriesIterator.hasNext()) {
                        entry = ((Settings2) removableEntriesIterator.next());
                        group.entries.remove(entry);
                    }
                }
            }

            // A group whose entries were all filtered out, or that had none to begin with, is
            // dropped so no empty header is shown.
            if (group.entries.size() == 0) {

                removableGroups.add(group);
            }
        }

        if (removableGroups.size() > 0) {
            Iterator removableGroupsIterator = removableGroups.iterator();
            while (removableGroupsIterator.hasNext()) {
                group = ((MealRecordState) removableGroupsIterator.next());
                GlobalDataStore.mealGroups.remove(group);
            }
        }
        // Totals restart at zero on every reload; the loop below rebuilds them from the recorded
        // items.
        this.totalPrice = 0.0;
        this.balanceAmount = 0.0;

        mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
        Settings2 recordedItem = null;
        while (mealGroupsIterator.hasNext()) {
            group = ((MealRecordState) mealGroupsIterator.next());
            if (group.entries.size() > 0) {

                // Each entry first gets the not-recorded defaults: not editable, empty title,
                // subtitle "3". It then takes title, subtitle and level from the first
                // currentForm.list item whose code matches case-insensitively, and is marked
                // editable. A recorded item with a null or empty code never matches.
                for (Settings2 entry : (ArrayList<Settings2>) group.entries) {
                    Iterator recordedItemsIterator = GlobalDataStore.currentForm.list.iterator();
                    recordedItem = null;
                    entry.editable = false;
                    entry.title = "";
                    entry.subtitle = "3";
                    Settings2 setting = null;
                    while (recordedItemsIterator.hasNext()) {
                        setting = ((Settings2) recordedItemsIterator.next());
                        if (setting.code != null && setting.code.length() > 0 && setting.code.equalsIgnoreCase(entry.code)) {
                            recordedItem = setting;
                            break;
                        }
                    }
                    if (recordedItem != null) {
                        entry.title = recordedItem.title;
                        entry.subtitle = recordedItem.subtitle;
                        entry.editable = true;
                        entry.level = recordedItem.level;
                        // The duty meal switch is turned on only at step 2 when the entry's
                        // minValue is 1 and the recorded item is marked required; nothing in this
                        // method turns it off.
                        if (entry.minValue == 1 &&
                                GlobalDataStore.currentForm.step == 2 &&
                                recordedItem.required &&
                                entry.minValue == 1) {
                            this.dutyMealSwitch.setChecked(true);
                            entry.required = true;
                        }
                        // Only entries with minValue 100 or more count toward the total, as price
                        // times level; for example a price string "1.20" at level 2 adds 2.40.
                        // balanceAmount follows the running total, and a price that fails to parse
                        // is skipped silently.
                        if (entry.minValue >= 100) {
                            try {
                                this.totalPrice += Double.parseDouble(GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, recordedItem.code, GlobalDataStore.currentForm.email)) * entry.level;
                                this.balanceAmount = this.totalPrice;
                            } catch (Exception e) {
                            }

                        }
                    }
                }

            }

        }

        // Step 3 keeps only kind 1 groups among kinds below 100, and within kind 1 only entries
        // with minValue 0. Those take the form's postcode as their location when it is non-empty.
        // Groups of kind 100 or more are untouched. Every other step keeps kind 1 entries with a
        // positive minValue instead. Example: at step 3 a kind 1 entry with minValue 2 is removed;
        // at step 1 the same entry stays and one with minValue 0 is removed.
        if (GlobalDataStore.currentForm.step == 3) {
            ArrayList entriesToRemove = new ArrayList();
            ArrayList groupsToRemove = new ArrayList();
            Iterator iterator = GlobalDataStore.mealGroups.iterator();
            while (iterator.hasNext()) {

                MealRecordState groupNew = ((MealRecordState) iterator.next());
                if (groupNew.kind < 100) {
                    if (groupNew.kind != 1) {
                        groupsToRemove.add(groupNew);
                    } else {
                        for (Settings2 entry : (ArrayList<Settings2>) groupNew.entries) {

                            if (entry.minValue > 0) {
                                entriesToRemove.add(entry);
                            } else if (GlobalDataStore.currentForm.postcode != null &&
                                    !GlobalDataStore.currentForm.postcode.equals("") &&
                                    entry.minValue == 0) {
                                entry.location = GlobalDataStore.currentForm.postcode;

                            }
                        }
                    }
                }
            }

            iterator = groupsToRemove.iterator();
            while (iterator.hasNext()) {
                group = ((MealRecordState) iterator.next());
                GlobalDataStore.mealGroups.remove(group);
            }
            // Each collected entry is removed from every remaining group, since the removal list
            // does not record which group held it.
            iterator = entriesToRemove.iterator();
            while (iterator.hasNext()) {
                Settings2 toRemove = ((Settings2) iterator.next());
                Iterator groupsIterator = GlobalDataStore.mealGroups.iterator();
                while (groupsIterator.hasNext()) {

                    MealRecordState groupNew = ((MealRecordState) groupsIterator.next());
                    groupNew.entries.remove(toRemove);
                }
            }
        } else {

            ArrayList entriesToRemove = new ArrayList();
            Iterator iterator = GlobalDataStore.mealGroups.iterator();
            while (iterator.hasNext()) {
                MealRecordState groupNew = ((MealRecordState) iterator.next());
                if (groupNew.kind == 1) {

                    Iterator entriesIterator = groupNew.entries.iterator();
                    while (entriesIterator.hasNext()) {
                        Settings2 entry = ((Settings2) entriesIterator.next());
                        if (entry.minValue <= 0) {
                            entriesToRemove.add(entry);
                        }
                    }
                    if (entriesToRemove.size() > 0) {
                        entriesIterator = entriesToRemove.iterator();
                        while (entriesIterator.hasNext()) {
                            Settings2 toRemoveNew = ((Settings2) entriesIterator.next());
                            groupNew.entries.remove(toRemoveNew);
                        }
                    }

                }
            }

        }

        // While CyMRegMain.unusedBoolean is false, blank item entries in kind 1 groups are hidden
        // unless already recorded, that is, editable.
        if (!CyMRegMain.unusedBoolean) {
            ArrayList entriesToRemove = new ArrayList();
            Iterator iterator = GlobalDataStore.mealGroups.iterator();
            while (iterator.hasNext()) {
                MealRecordState groupNew = ((MealRecordState) iterator.next());
                if (groupNew.kind == 1) {
                    Iterator entriesIterator = groupNew.entries.iterator();
                    while (entriesIterator.hasNext()) {
                        Settings2 entry = ((Settings2) entriesIterator.next());
                        if (entry.code.equals(GlobalDataStore.blankItemGuid) && !entry.editable) {
                            entriesToRemove.add(entry);
                        }
                    }
                    if (!entriesToRemove.isEmpty()) {
                        entriesIterator = entriesToRemove.iterator();
                        while (entriesIterator.hasNext()) {
                            Settings2 toRemoveNew = ((Settings2) entriesIterator.next());
                            groupNew.entries.remove(toRemoveNew);
                        }
                    }
                }
            }

        }
        // A flagged form that is not being edited, and whose pre-selection is not being changed,
        // shows only what was already recorded. A group with no recorded entry is dropped
        // entirely. Otherwise its unrecorded entries are dropped, except the blank item when
        // CyMRegMain.unusedBoolean is true.
        if (GlobalDataStore.currentForm.flagged && !GlobalDataStore.currentForm.editing && !this.preselectionChangeEnable) {

            ArrayList entriesToRemove = new ArrayList();
            ArrayList groupsToRemove = new ArrayList();
            // Groups below this kind keep only their pre-selected items
            int tempcount = 100;
            // With a meal category above 1 the lock also covers kinds 100 and 101. Example: a kind
            // 101 group is locked when mealCategory is 2 but left whole when it is 1.
            if (GlobalDataStore.mealCategory > 1) {
                tempcount = 102;
            }
            Iterator iterator = GlobalDataStore.mealGroups.iterator();
            while (iterator.hasNext()) {
                MealRecordState groupNew = (MealRecordState) iterator.next();
                int prechecked = 0;
                if (groupNew.kind < tempcount) {

                    Iterator entriesIterator = groupNew.entries.iterator();
                    while (entriesIterator.hasNext()) {
                        Settings2 entry = (Settings2) entriesIterator.next();
                        if (!entry.editable) {
                            prechecked = prechecked + 1;
                        }
                    }
                    // An empty group also passes this test (0 of 0 unrecorded), so it is removed
                    // too.
                    if (prechecked == groupNew.entries.size()) {
                        groupsToRemove.add(groupNew);
                    } else {
                        entriesIterator = groupNew.entries.iterator();
                        while (entriesIterator.hasNext()) {
                            Settings2 entry = (Settings2) entriesIterator.next();
                            if (!entry.editable && (!entry.code.equals(GlobalDataStore.blankItemGuid) || !CyMRegMain.unusedBoolean)) {
                                entriesToRemove.add(entry);
                            }
                        }

                    }
                }
            }

            Iterator removalIterator = groupsToRemove.iterator();
            while (removalIterator.hasNext()) {
                MealRecordState groupNew = (MealRecordState) removalIterator.next();
                GlobalDataStore.mealGroups.remove(groupNew);
            }
            removalIterator = entriesToRemove.iterator();
            while (removalIterator.hasNext()) {
                Settings2 toRemove = (Settings2) removalIterator.next();
                Iterator groupsIterator = GlobalDataStore.mealGroups.iterator();
                while (groupsIterator.hasNext()) {
                    MealRecordState groupNew = ((MealRecordState) groupsIterator.next());
                    groupNew.entries.remove(toRemove);
                }
            }
        }

        // CyMRegStdYear.filterMenuItems is given the group's entries and the current form, and
        // every item it returns is removed from the group.
        if (!GlobalDataStore.allergensNotUsed2) {
            mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
            while (mealGroupsIterator.hasNext()) {
                group = ((MealRecordState) mealGroupsIterator.next());
                if (group.entries.size() > 0) {
                    ArrayList filteredItems = CyMRegStdYear.filterMenuItems(group.entries, GlobalDataStore.currentForm);
                    if (filteredItems.size() > 0) {
                        Iterator filteredIterator = filteredItems.iterator();
                        while (filteredIterator.hasNext()) {
                            group.entries.remove((Settings2) filteredIterator.next());
                        }
                    }
                }
            }
        }
        // The form label is split on commas. An entry with a non-empty remark is removed when any
        // of its options has a count whose text is in that list. Example: label "3,7" removes an
        // entry whose options include a count of 7. An empty label or "-1" skips the pass.
        if (!GlobalDataStore.allergensNotUsed) {
            if (GlobalDataStore.currentForm.label.length() > 0 && !GlobalDataStore.currentForm.label.equalsIgnoreCase("-1")) {
                String[] theItems = GlobalDataStore.currentForm.label.split(",");
                Settings2 entry;
                Iterator entriesIterator, optionsIterator;
                ArrayList toRemove;
                CountedText C;
                mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
                while (mealGroupsIterator.hasNext()) {
                    group = ((MealRecordState) mealGroupsIterator.next());
                    if (group.entries.size() > 0) {
                        toRemove = new ArrayList();
                        entriesIterator = group.entries.iterator();
                        while (entriesIterator.hasNext()) {
                            entry = ((Settings2) entriesIterator.next());
                            if (entry.remark.length() > 0) {
                                optionsIterator = entry.options.iterator();
                                // The label sits on the options loop, so the break only ends the
                                // scan of this entry's options and the next entry is then checked.
                                entriesIterator:
                                while (optionsIterator.hasNext()) {
                                    C = ((CountedText) optionsIterator.next());
                                    if (Arrays.asList(theItems).contains(String.valueOf(C.count))) {
                                        toRemove.add(entry);
                                        break entriesIterator;
                                    }
                                }
                            }
                        }
                        if (toRemove.size() > 0) {
                            entriesIterator = toRemove.iterator();
                            while (entriesIterator.hasNext()) {
                                entry = ((Settings2) entriesIterator.next());
                                group.entries.remove(entry);
                            }
                        }
                    }
                }
            }
        }

        // Mode 1 starts every visit with nothing selected: entries lose their recorded state and
        // level, and totalPrice is zeroed while balanceAmount is kept.
        if (GlobalDataStore.currentForm.mode == 1) {
            Iterator entriesIterator, mealGroupsIterator2 = GlobalDataStore.mealGroups.iterator();
            while (mealGroupsIterator2.hasNext()) {
                group = ((MealRecordState) mealGroupsIterator2.next());
                if (group.entries.size() > 0) {
                    entriesIterator = group.entries.iterator();
                    while (entriesIterator.hasNext()) {
                        Settings2 entry = ((Settings2) entriesIterator.next());
                        entry.editable = false;
                        entry.level = 0;
                    }
                }
            }
            this.totalPrice = 0.0;
        }

        // Regroups the surviving entries for display by runs of equal unit values in list order,
        // so units A, A, B, A give three display groups: A, B, A. A display group takes its
        // description, title, kind and guid from its first entry's unit, memo, minValue and
        // prefix, with sortOrder 1.
        MealRecordState tempGroup = null;

        ArrayList tempMealGroups = new ArrayList();

        String tempMealTag = "-9999";

        mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
        while (mealGroupsIterator.hasNext()) {
            group = ((MealRecordState) mealGroupsIterator.next());
            // This placeholder is not added to tempMealGroups; the first entry opens a new group
            // whenever its unit differs from the "-9999" starting tag.
            if (tempGroup == null)
                tempGroup = new MealRecordState();
            for (Settings2 entry : (ArrayList<Settings2>) group.entries) {

                if (entry.unit.equals(tempMealTag)) {

                    tempGroup.entries.add(entry);
                } else {

                    tempGroup = new MealRecordState();
                    tempMealGroups.add(tempGroup);
                    tempMealTag = entry.unit;
                    tempGroup.description = entry.unit;
                    tempGroup.title = entry.memo;
                    tempGroup.kind = entry.minValue;
                    tempGroup.guid = entry.prefix;
                    tempGroup.sortOrder = 1;
                    tempGroup.entries = new ArrayList();
                    tempGroup.entries.add(entry);
                }
            }

        }

        // The list adapter gets both the filtered groups and the display groups. Every group is
        // expanded, and group clicks are consumed by returning true, so groups cannot be
        // collapsed.
        if (viewMode == 0) {
            expandableAdapter = new MealSelectionAdapter(this.activity, GlobalDataStore.mealGroups, tempMealGroups, this.confirmButton);
            expandableListView.setAdapter(expandableAdapter);
            for (int i = 0; i < expandableAdapter.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    return true;
                }
            });
        } else {
            // The grid gets a fresh adapter over the flattened header-plus-entries list rebuilt
            // here.
            gridItems.clear();

            MealRecordState groupNew;
            ArrayList entries;
            Settings2 entryNew, headerItem;
            for (int j = 0; j < tempMealGroups.size(); j++) {
                groupNew = (MealRecordState) tempMealGroups.get(j);
                headerItem = new Settings2();
                headerItem.checked = true;
                headerItem.location = groupNew.title;
                gridItems.add(headerItem);
                entries = groupNew.entries;
                for (int k = 0; k < entries.size(); k++) {
                    entryNew = (Settings2) entries.get(k);
                    gridItems.add(entryNew);
                }
            }
            gridAdapter = new MealItemAdapter(this.activity, this.gridRecyclerView, gridItems, this.confirmButton);
            this.gridRecyclerView.setAdapter(gridAdapter);
        }
        // The category bar is shown when mealCategory is above 1; onCreate hides it at start, and
        // nothing here hides it again.
        if (GlobalDataStore.mealCategory > 1)
            categoryLayout.setVisibility(View.VISIBLE);
        uiHandler.sendEmptyMessage(0);

    }


    /**
     * True when lnk_StudentPhotos has a row for the current student with a Photo longer than 15;
     * the XOR with true negates isEmpty. The student GUID is escaped and quoted by quoted.
     */
    private boolean hasStudentPhoto() {
        Logger.info("CyMRegMealSelection" + " " + "checkStudentHasPhoto" + " ");
        String sql = "SELECT 1 FROM lnk_StudentPhotos WHERE StudentGuid = " + quoted(GlobalDataStore.currentForm.name) + " AND LENGTH(Photo) > 15 ";
        return GlobalDataStore.database.executeQuery(sql).isEmpty() ^ true;
    }

    /**
     * DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles any quote inside
     * it, so ab'c becomes 'ab''c'. A null value becomes the text null through String.valueOf
     * before it is quoted.
     */
    private static String quoted(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Columns are the screen width in dp divided by 300, truncated. Example: 1600 pixels at
     * density 2.0 is 800 dp, giving 2 columns. The result is also stored in the static
     * columnCount.
     */
    private int calculateColumnCount() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = metrics.widthPixels / density;
        columnCount = (int) (dpWidth / 300f);
        return columnCount;
    }

    /**
     * Restores the saved view mode and description flag, then shows exactly one of the two list
     * views. While CyMRegStdYear.btConnected is set, the list view is used regardless of the saved
     * mode, and the stored preference is left unchanged.
     */
    private void loadViewPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("CyStudentListPrefsFile", MODE_PRIVATE);
        viewMode = sharedPreferences.getInt("MealSelectionView", 0);
        if (CyMRegStdYear.btConnected)
            viewMode = 0;
        if (viewMode == 0) {
            expandableListView.setVisibility(View.VISIBLE);
            gridRecyclerView.setVisibility(View.GONE);
        } else {
            expandableListView.setVisibility(View.GONE);
            gridRecyclerView.setVisibility(View.VISIBLE);
        }
        showMenuDescription = sharedPreferences.getBoolean("ShowMenuDescription", false);

    }

    /**
     * Clears the layout, then decodes each comma-separated Base64 string into a bitmap and adds it
     * as an ImageView. An empty photoList still splits into one empty string, so the equals("")
     * check is what hides the layout in that case. Every image shares the same layoutParams
     * object, given a 10-pixel right margin.
     */
    public static void showPhotos(String photoList, LinearLayout photoLayout, Context context, LinearLayout.LayoutParams layoutParams) {

        String[] encodedPhotos = photoList.split(",");
        photoLayout.removeAllViewsInLayout();
        if ((encodedPhotos.length == 0) || (photoList.equals(""))) {
            photoLayout.setVisibility(View.GONE);
            return;
        }
        photoLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < encodedPhotos.length; i++) {


            byte[] photoBytes = Base64.decode(encodedPhotos[i], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            layoutParams.setMargins(0, 0, 10, 0);
            imageView.setLayoutParams(layoutParams);
            photoLayout.addView(imageView);
        }
    }

    /**
     * With hideStudentImage true, from onCreate, CyMRegStudentInfo opens only when dietary
     * information exists, and nothing is shown otherwise. With false, from the menu, it opens when
     * there are options (counted only if GlobalDataStore.showAllergens is set), pending rows, a
     * non-blank postcode or a stored photo; otherwise a toast is shown.
     */
    private void openStudentInfo(Boolean hideStudentImage) {

        boolean hasOptions, hasDietaryInfo = false;
        // Options count when the first optionList item's count is not -1, or, failing that, when
        // selections is non-null.
        if (GlobalDataStore.currentForm.optionList != null && ((CountedText) GlobalDataStore.currentForm.optionList.get(0)).count != -1) {
            hasOptions = true;
        } else if (GlobalDataStore.currentForm.selections != null) {
            hasOptions = true;
        } else {
            hasOptions = false;
        }
        if ((hasOptions) || (GlobalDataStore.currentForm.rows > 0) || ((GlobalDataStore.currentForm.postcode != null) && (GlobalDataStore.currentForm.postcode.trim().length() != 0))) {
            hasDietaryInfo = true;
        }
        if ((hideStudentImage) && (!hasDietaryInfo)) {
            return;
        }
        if (!hideStudentImage && ((!GlobalDataStore.showAllergens || !hasOptions) && GlobalDataStore.currentForm.rows <= 0) && (GlobalDataStore.currentForm.postcode == null || GlobalDataStore.currentForm.postcode.trim().length() == 0) && !hasStudentPhoto()) {
            if (!hideStudentImage)
                Toast.makeText(getApplicationContext(), R.string.msgStudent_Info_Not_Available, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("StudentGuid", GlobalDataStore.currentForm.name);
        bundle.putBoolean("sendBTRequest", false);
        bundle.putBoolean("hideStudentImage", hideStudentImage);
        // Started for a result with request code 0; onActivityResult finishes this screen if that
        // result is 10 or 999.
        Intent intent = new Intent(this.activity, CyMRegStudentInfo.class);
        intent.putExtras(bundle);
        this.activity.startActivityForResult(intent, 0);
    }


    /**
     * Rebuilds the grid's layout manager with a freshly computed column count and attaches a new
     * adapter over the current gridItems.
     */
    private void setupGridLayout() {
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), calculateColumnCount());
        gridRecyclerView.setLayoutManager(gridLayoutManager);
        gridAdapter = new MealItemAdapter(this.activity, this.gridRecyclerView, this.gridItems, this.confirmButton);
        gridRecyclerView.setAdapter(gridAdapter);
    }


    /**
     * Writes the on-screen choices for the current student and date. Each displayed entry with a
     * non-empty title is matched to currentForm.list by code. A selected entry with no match, or
     * whose match was locked, is added by reviving a voided row for the item or inserting a new
     * one. A selected entry with an unlocked match has its row updated. An unselected recorded
     * entry is removed. A blank item row and, for categories above 1, a payment record follow, and
     * the free meal allowance is applied last.
     */
    public void saveMeals() {

        Logger.info("CyMRegMealSelection" + " " + "SelectMeals" + " ");
        String stringText = " ";
        // StudentFreeStatus comes from the form's dirty and valid flags through
        // CyMRegStdYear.combineFlags and is written to each MealsAndPayments row this method
        // inserts or updates.
        int FreeSchoolT = CyMRegStdYear.combineFlags(GlobalDataStore.currentForm.dirty, GlobalDataStore.currentForm.valid);
        MealRecordState group;
        Settings2 paymentEntry;
        Settings2 entry, recordedEntry;
        ContentValues cv, preOrderValues;
        Settings2 setting = null;
        String price = "0.0";
        String sql;
        Iterator mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
        while (mealGroupsIterator.hasNext()) {
            group = ((MealRecordState) mealGroupsIterator.next());

            if (group.entries.size() > 0) {

                for (Settings2 groupEntry : (ArrayList<Settings2>) group.entries) {

                    if (groupEntry.title.length() > 0) {
                        Iterator addListIterator = GlobalDataStore.currentForm.list.iterator();
                        // locked stays true when no recorded item matches, so a new selection
                        // takes the same add path as a locked recorded one. A match hands over its
                        // locked value and then has it cleared, so a later save in this session
                        // takes the update path for it.
                        boolean locked = true;
                        setting = null;
                        while (addListIterator.hasNext()) {
                            entry = ((Settings2) addListIterator.next());
                            if (entry.code != null && entry.code.length() > 0 && entry.code.equalsIgnoreCase(groupEntry.code)) {

                                locked = entry.locked;
                                entry.locked = false;
                                setting = entry;
                                break;
                            }
                        }
                        // stringText holds extra SET clauses, each ending in ", " so it can be
                        // spliced before the next column. At step 2, for entries below 100 in
                        // category 1 or lower, it always carries DutyMeal and Note. Elsewhere it
                        // carries Note only while pre-selection is being changed.
                        stringText = "";
                        if (GlobalDataStore.currentForm.step == 2) {
                            if (groupEntry.minValue < 100 && GlobalDataStore.mealCategory <= 1) {
                                if (this.dutyMealSwitch.isChecked())
                                    stringText += " DutyMeal = '" + this.dutyMealSwitch.isChecked() + "', ";

                                else {
                                    stringText += " DutyMeal = '" + this.dutyMealSwitch.isChecked() + "', ";
                                }
                                if (CyMRegMealSelection.this.preselectionChangeEnable) {
                                    stringText = stringText + " Note = 'Pre-selection Changed', ";
                                } else {
                                    stringText = stringText + " Note = '', ";
                                }
                            }
                        } else if (CyMRegMealSelection.this.preselectionChangeEnable) {
                            stringText = stringText + " Note = 'Pre-selection Changed', ";
                        }

                        if (groupEntry.editable) {
                            String _t1, itemPrice;
                            if ((locked)) {
                                _t1 = "";

                                Log.v("ZalvevelSQM", "Add Menu Transaction");
                                // A copy of the entry is added to the form list so later loads
                                // mark it as recorded. At step 2, for entries below 100 in
                                // category 1 or lower, its required flag mirrors the duty meal
                                // switch, which loadData reads back.
                                recordedEntry = new Settings2(groupEntry);

                                if (GlobalDataStore.currentForm.step == 2 && recordedEntry.minValue < 100 && GlobalDataStore.mealCategory <= 1)
                                    recordedEntry.required = CyMRegMealSelection.this.dutyMealSwitch.isChecked();
                                GlobalDataStore.currentForm.list.add(recordedEntry);
                                itemPrice = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, groupEntry.code, GlobalDataStore.currentForm.email);
                                // A voided consumption row for the same item today is reused
                                // instead of inserting a second row; an empty result means none
                                // exists.
                                String voidPrev = findVoidedMealGuid(groupEntry.code);
                                if (!voidPrev.equals(_t1)) {

                                    try {
                                        // Rec_Status -1 becomes 4 and any other status is kept,
                                        // the same CASE used by every update here. itemPrice is
                                        // spliced in unquoted, so it has to be a numeric string.
                                        sql = "UPDATE MealsAndPayments SET Quantity = " + groupEntry.level + ", Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, " + stringText + "Void = 'false', MealPrice = " + itemPrice + ", RateLow = " + itemPrice + ", ModifiedDateTime = '" + DateUtils.getNowIso() + "' , StaffGuid = " + quoted(CyMRegMain.currentStaffGuid) + ", RateHigh = " + itemPrice + ", StudentFreeStatus = " + FreeSchoolT + " WHERE TransactionGuid = " + quoted(voidPrev);
                                        GlobalDataStore.database.executeNonQuery(sql);
                                    } catch (CypDatabase.DatabaseException ex) {

                                        ex.printStackTrace();
                                    }
                                    GlobalDataStore.debugEnabled = true;
                                } else {


                                    // New rows start at Rec_Status 3 and use the entry's title as
                                    // both Rec_Id and TransactionGuid, so later updates and voids
                                    // can find the row by that value.
                                    cv = new ContentValues();
                                    cv.put("Rec_Status", "3");
                                    cv.put("ModifiedDateTime", DateUtils.getNowIso());
                                    cv.put("ModifiedOn", DateUtils.getNowIso());
                                    cv.put("AddedFrom", "1");
                                    cv.put("Rec_Id", groupEntry.title);

                                    cv.put("TransactionGuid", groupEntry.title);
                                    cv.put("LocationGuid", GlobalDataStore.currentLocationGuid);
                                    cv.put("StudentGuid", GlobalDataStore.currentForm.name);
                                    cv.put("TransactionDate", GlobalDataStore.currentDateTime);
                                    cv.put("UserGuid", GlobalDataStore.userGuid);
                                    cv.put("TransactionTypeId", "10");
                                    cv.put("YearGuid", GlobalDataStore.currentForm.email);
                                    cv.put("Class", GlobalDataStore.currentForm.city);
                                    cv.put("UIFSM", String.valueOf(GlobalDataStore.currentForm.valid));

                                    if (CyMRegMealSelection.this.preselectionChangeEnable) {
                                        cv.put("Note", "Pre-selection Changed");
                                    }
                                    cv.put("EntitledtoFreeSchoolLunch", String.valueOf(GlobalDataStore.currentForm.dirty));
                                    if (!(groupEntry.minValue >= 100 || GlobalDataStore.currentForm.step != 2 || GlobalDataStore.mealCategory > 1)) {
                                        if (CyMRegMealSelection.this.dutyMealSwitch.isChecked()) {
                                            cv.put("DutyMeal", "true");
                                        }
                                    }
                                    // Free meal flags for kinds 100 and above: kind 100 always
                                    // clears both. Higher kinds keep each flag only when category
                                    // 2's considerFsmForBreakfast or considerUiFsmForBreakfast, or
                                    // category 3's ForBreak pair, allows it. Any other category
                                    // clears both. A saved form then clears both regardless of
                                    // kind.
                                    if (group.kind >= 100) {
                                        if (group.kind == 100) {
                                            cv.put("EntitledtoFreeSchoolLunch", "false");
                                            cv.put("UIFSM", "false");
                                        } else {
                                            switch (GlobalDataStore.mealCategory) {
                                                case 2:
                                                    if (!GlobalDataStore.considerFsmForBreakfast) {
                                                        cv.put("EntitledtoFreeSchoolLunch", "false");
                                                    }
                                                    if (!GlobalDataStore.considerUiFsmForBreakfast) {
                                                        cv.put("UIFSM", "false");
                                                    }
                                                    break;
                                                case 3:
                                                    if (!GlobalDataStore.considerFsmForBreak) {
                                                        cv.put("EntitledtoFreeSchoolLunch", "false");
                                                    }
                                                    if (!GlobalDataStore.considerUiFsmForBreak) {
                                                        cv.put("UIFSM", "false");
                                                    }
                                                    break;
                                                default:
                                                    cv.put("EntitledtoFreeSchoolLunch", "false");
                                                    cv.put("UIFSM", "false");
                                                    break;
                                            }
                                        }
                                    }

                                    if (GlobalDataStore.currentForm.saved) {
                                        cv.put("EntitledtoFreeSchoolLunch", "false");
                                        cv.put("UIFSM", "false");
                                    }

                                    cv.put("Description", "Meals consumed");
                                    cv.put("MealPrice", itemPrice);
                                    cv.put("RateLow", itemPrice);
                                    cv.put("RateHigh", itemPrice);
                                    cv.put("Auto", "false");
                                    cv.put("Void", "false");
                                    cv.put("RateType", "0");
                                    cv.put("Quantity", String.valueOf(groupEntry.level));
                                    // Categories of 0 or below are stored as 1; for example
                                    // mealCategory 0 gives "1", and 3 stays "3".
                                    cv.put("MenuItemCategoryId", String.valueOf(Math.max(GlobalDataStore.mealCategory, 1)));
                                    // The blank item is stored with an empty MenuItemGuid and type
                                    // -1, which is why findVoidedMealGuid searches for an empty
                                    // guid when given blankItemGuid.
                                    if (groupEntry.code.equals(GlobalDataStore.blankItemGuid)) {
                                        cv.put("MenuItemGuid", "");
                                        cv.put("MenuItemTypeId", "-1");
                                    } else {
                                        cv.put("MenuItemGuid", groupEntry.code);
                                        cv.put("MenuItemTypeId", String.valueOf(groupEntry.minValue));
                                    }
                                    cv.put("CreatedDateTime", DateUtils.getNowIso());
                                    cv.put("FreePortion", "0");
                                    cv.put("StudentFreeStatus", FreeSchoolT);
                                    cv.put("StaffGuid", CyMRegMain.currentStaffGuid);
                                    GlobalDataStore.database.database.insertOrThrow("MealsAndPayments", null, cv);
                                    GlobalDataStore.debugEnabled = true;


                                }
                            } else {

                                // An already recorded, unlocked selection only has its row
                                // updated. In mode 1 the level is added to the stored Quantity, so
                                // repeated confirms accumulate; for example a stored 2 plus level
                                // 1 gives 3. Otherwise Quantity is replaced by the level.
                                try {
                                    sql = "UPDATE MealsAndPayments SET Quantity = " + String.valueOf(groupEntry.level) + ", StudentFreeStatus = " + FreeSchoolT + ", " + stringText + " ModifiedDateTime = '" + DateUtils.getNowIso() + "' , Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, StaffGuid = " + quoted(CyMRegMain.currentStaffGuid) + " WHERE TransactionGuid = " + quoted(groupEntry.title) + " ";
                                    if (GlobalDataStore.currentForm.mode == 1) {
                                        sql = "UPDATE MealsAndPayments SET Quantity = Quantity + " + String.valueOf(groupEntry.level) + ", StudentFreeStatus = " + FreeSchoolT + ", " + stringText + " ModifiedDateTime = '" + DateUtils.getNowIso() + "' , Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, StaffGuid = " + quoted(CyMRegMain.currentStaffGuid) + " WHERE TransactionGuid = " + quoted(groupEntry.title) + " ";
                                    }
                                    GlobalDataStore.database.executeNonQuery(sql);
                                } catch (CypDatabase.DatabaseException ex) {
                                    ex.printStackTrace();

                                }
                            }
                            // Each matching pre-order for this student, item, day menu and date
                            // gets StatusId 4 and is flagged dirty. SQLite's SUBSTR with start 0
                            // and length 11 returns the first ten characters, which are compared
                            // with currentDate.
                            preOrderValues = new ContentValues();
                            preOrderValues.put("Rec_Status", "4");
                            preOrderValues.put("ModifiedOn", DateUtils.getNowIso());
                            preOrderValues.put("StatusId", "4");
                            preOrderValues.put("DataDirty", "1");
                            GlobalDataStore.database.database.update(
                                    "MealsPreOrdered", preOrderValues, "StudentGuid = ?" +
                                            " AND MenuItemGuid = ?" +
                                            " AND DayMenuGuid = ?" +
                                            " AND SUBSTR(RequiredDate, 0, 11) = ?",
                                    new String[]{String.valueOf(GlobalDataStore.currentForm.name), String.valueOf(groupEntry.code),
                                            String.valueOf(GlobalDataStore.currentForm.index), String.valueOf(GlobalDataStore.currentDate)});

                        } else if (GlobalDataStore.currentForm.mode != 1) {
                            Log.v("ZalvevelSQM", "Removing");
                            if (setting != null) {
                                GlobalDataStore.currentForm.list.remove(setting);
                                // Throws if the stored record status is not numeric
                                Integer.parseInt(setting.subtitle);

                                try {
                                    // Rows still at Rec_Status 3 are deleted outright. A row with
                                    // any other status survives the delete and is marked Void
                                    // instead, with -1 moved to 4. The pre-order then gets
                                    // StatusId 3.
                                    sql = "DELETE FROM MealsAndPayments WHERE TransactionGuid = " + quoted(setting.title) + " AND Rec_Status = 3";
                                    GlobalDataStore.database.executeNonQuery(sql);
                                    sql = "UPDATE MealsAndPayments SET Void = 'true', StudentFreeStatus = " + FreeSchoolT + ", StaffGuid = " + quoted(CyMRegMain.currentStaffGuid) + ", ModifiedDateTime = '" + DateUtils.getNowIso() + "' , Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TransactionGuid = " + quoted(setting.title) + " ";
                                    GlobalDataStore.database.executeNonQuery(sql);
                                    preOrderValues = new ContentValues();
                                    preOrderValues.put("Rec_Status", "4");
                                    preOrderValues.put("ModifiedOn", DateUtils.getNowIso());
                                    preOrderValues.put("StatusId", "3");
                                    preOrderValues.put("DataDirty", "1");
                                    GlobalDataStore.database.database.update(
                                            "MealsPreOrdered", preOrderValues, "StudentGuid = ?" +
                                                    " AND MenuItemGuid = ?" +
                                                    " AND DayMenuGuid = ?" +
                                                    " AND SUBSTR(RequiredDate, 0, 11) = ?",
                                            new String[]{String.valueOf(GlobalDataStore.currentForm.name), String.valueOf(groupEntry.code),
                                                    String.valueOf(GlobalDataStore.currentForm.index), String.valueOf(GlobalDataStore.currentDate)});
                                } catch (CypDatabase.DatabaseException ex) {

                                    ex.printStackTrace();
                                }


                                GlobalDataStore.debugEnabled = true;

                            }
                        }

                    }


                }
            }

        }
        // Adds one blank item transaction when blank items are allowed and the form list holds no
        // non-enabled entry with an empty code. The list is changed only just before the break, so
        // the iterator is not advanced after the add.
        if (GlobalDataStore.blankItemsAllowed) {
            Iterator addListIterator = GlobalDataStore.currentForm.list.iterator();
            while (true) {
                if (!addListIterator.hasNext()) {
                    Settings2 s = new Settings2();
                    ContentValues consumedMealValues = new ContentValues();
                    consumedMealValues.put("Rec_Status", "3");
                    consumedMealValues.put("ModifiedDateTime", DateUtils.getNowIso());
                    consumedMealValues.put("ModifiedOn", DateUtils.getNowIso());
                    consumedMealValues.put("AddedFrom", "1");

                    // A fresh random UUID serves as both TransactionGuid and Rec_Id. The row has
                    // Quantity 1, type -1 and the price looked up with an empty code, and the
                    // matching list entry gets an empty code and subtitle "3".
                    String guid = UUID.randomUUID().toString();
                    s.title = guid;
                    s.subtitle = "3";
                    s.code = "";
                    GlobalDataStore.currentForm.list.add(s);
                    consumedMealValues.put("Rec_Id", guid);
                    consumedMealValues.put("TransactionGuid", guid);
                    consumedMealValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);
                    consumedMealValues.put("StudentGuid", GlobalDataStore.currentForm.name);
                    consumedMealValues.put("TransactionDate", GlobalDataStore.currentDateTime);
                    consumedMealValues.put("UserGuid", GlobalDataStore.userGuid);
                    consumedMealValues.put("TransactionTypeId", "10");
                    consumedMealValues.put("EntitledtoFreeSchoolLunch", String.valueOf(GlobalDataStore.currentForm.dirty));
                    consumedMealValues.put("UIFSM", String.valueOf(GlobalDataStore.currentForm.valid));
                    if (GlobalDataStore.currentForm.saved) {
                        consumedMealValues.put("EntitledtoFreeSchoolLunch", "false");
                        consumedMealValues.put("UIFSM", "false");
                    }
                    consumedMealValues.put("Description", "Meals consumed");
                    String blankItemPrice = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, "", GlobalDataStore.currentForm.email);
                    consumedMealValues.put("MealPrice", blankItemPrice);
                    consumedMealValues.put("RateLow", blankItemPrice);
                    consumedMealValues.put("RateHigh", blankItemPrice);
                    consumedMealValues.put("Auto", "false");
                    consumedMealValues.put("Void", "false");
                    consumedMealValues.put("RateType", "0");
                    consumedMealValues.put("Quantity", "1");
                    consumedMealValues.put("MenuItemTypeId", "-1");
                    consumedMealValues.put("MenuItemCategoryId", String.valueOf(GlobalDataStore.mealCategory));
                    consumedMealValues.put("CreatedDateTime", DateUtils.getNowIso());
                    consumedMealValues.put("FreePortion", "0");
                    consumedMealValues.put("StudentFreeStatus", FreeSchoolT);
                    consumedMealValues.put("StaffGuid", CyMRegMain.currentStaffGuid);
                    GlobalDataStore.database.database.insertOrThrow("MealsAndPayments", null, consumedMealValues);
                    GlobalDataStore.debugEnabled = true;

                    break;
                }
                recordedEntry = (Settings2) addListIterator.next();

                // A blank item transaction already exists
                if (!recordedEntry.enabled && (recordedEntry.code == null || recordedEntry.code.length() == 0)) {
                    break;
                }
            }
        }

        // For categories above 1 the payment record is the last enabled item in the form list.
        // total is only logged. The Amount written is balanceAmount plus totalPrice; for example
        // 2.00 and 1.50 give "3.50", formatted with Locale.US so the decimal separator is always a
        // dot.
        if (GlobalDataStore.mealCategory > 1) {
            entry = null;
            setting = null;
            double total = 0;
            Iterator iBreak = GlobalDataStore.currentForm.list.iterator();
            while (iBreak.hasNext()) {
                entry = (Settings2) iBreak.next();
                if (entry.enabled) {
                    setting = entry;
                }
                if (entry.code != null && entry.code.length() > 0 && entry.minValue >= 100) {
                    price = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, entry.code, GlobalDataStore.currentForm.email);
                    try {
                        total = total + (Double.parseDouble(price) * (double) entry.level);
                    } catch (Exception ex) {
                    }

                }
            }
            double amount = this.balanceAmount + this.totalPrice;
            Log.v("ZalvevelSQM", "Total ?" + String.format("%1.2f", new Object[]{Double.valueOf(total)}));
            ContentValues paymentValues = new ContentValues();
            // Without a payment record, a new enabled list entry is always added, but the
            // MealsAndPayments row is inserted only in mode 1. That row has PaymentTypeId 1 in
            // place of the form's retries value.
            if (setting == null) {
                paymentEntry = new Settings2();
                paymentEntry.enabled = true;
                paymentEntry.subtitle = "3";
                String guid_op = UUID.randomUUID().toString();
                paymentEntry.title = guid_op;
                GlobalDataStore.currentForm.list.add(paymentEntry);
                paymentValues.put("Rec_Status", "3");
                paymentValues.put("ModifiedDateTime", DateUtils.getNowIso());
                paymentValues.put("ModifiedOn", DateUtils.getNowIso());
                paymentValues.put("Rec_Id", guid_op);
                paymentValues.put("TransactionGuid", guid_op);
                paymentValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);
                paymentValues.put("StudentGuid", GlobalDataStore.currentForm.name);
                paymentValues.put("TransactionDate", GlobalDataStore.currentForm.token);
                paymentValues.put("UserGuid", GlobalDataStore.userGuid);
                paymentValues.put("TransactionTypeId", "1");
                paymentValues.put("EntitledtoFreeSchoolLunch", String.valueOf(GlobalDataStore.currentForm.dirty));
                paymentValues.put("Description", "Payment received");
                price = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, GlobalDataStore.currentForm.step, "", GlobalDataStore.currentForm.email);
                paymentValues.put("MealPrice", price);
                paymentValues.put("RateLow", price);
                paymentValues.put("RateHigh", price);
                paymentValues.put("Auto", "false");
                paymentValues.put("Void", "false");
                paymentValues.put("RateType", "0");
                paymentValues.put("MenuItemTypeId", "-1");
                paymentValues.put("MenuItemCategoryId", String.valueOf(GlobalDataStore.mealCategory));
                paymentValues.put("CreatedDateTime", DateUtils.getNowIso());
                paymentValues.put("RefNumber", GlobalDataStore.currentForm.tag);
                paymentValues.put("Amount", String.format(Locale.US, "%1.2f", new Object[]{Double.valueOf(amount)}));
                paymentValues.put("AddedFrom", "1");
                paymentValues.put("YearGuid", GlobalDataStore.currentForm.email);
                paymentValues.put("Class", GlobalDataStore.currentForm.city);
                paymentValues.put("StudentFreeStatus", FreeSchoolT);
                paymentValues.put("PaymentTypeId", String.valueOf(GlobalDataStore.currentForm.retries));
                paymentValues.put("StaffGuid", CyMRegMain.currentStaffGuid);
                if (GlobalDataStore.currentForm.mode == 1) {
                    paymentValues.put("PaymentTypeId", "1");
                    paymentValues.put("Note", "Special Type KID Overall payment");
                    paymentValues.put("FreePortion", "0");

                    GlobalDataStore.database.database.insertOrThrow("MealsAndPayments", null, paymentValues);
                    GlobalDataStore.debugEnabled = true;
                }

            } else {
                // An existing payment record has its subtitle passed through
                // CommonUtils.normalizeType. The row itself is updated only in mode 1, first
                // through ContentValues with DataDirty set and then by raw SQL that maps
                // Rec_Status -1 to 4.
                setting.subtitle = String.valueOf(CommonUtils.normalizeType(Integer.parseInt(setting.subtitle)));
                paymentValues.put("ModifiedDateTime", DateUtils.getNowIso());
                paymentValues.put("ModifiedOn", DateUtils.getNowIso());
                paymentValues.put("Amount", String.format(Locale.US, "%1.2f", new Object[]{Double.valueOf(amount)}));
                paymentValues.put("StudentFreeStatus", FreeSchoolT);
                paymentValues.put("StaffGuid", CyMRegMain.currentStaffGuid);
                if (GlobalDataStore.currentForm.mode == 1) {

                    paymentValues.put("DataDirty", "1");
                    GlobalDataStore.database.database.update("MealsAndPayments", paymentValues, "TransactionGuid = ?", new String[]{String.valueOf(setting.title)});

                    try {
                        sql = "UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, StaffGuid = " + quoted(CyMRegMain.currentStaffGuid) + ", StudentFreeStatus = " + FreeSchoolT + " WHERE TransactionGuid = " + quoted(setting.title);
                        GlobalDataStore.database.executeNonQuery(sql);
                    } catch (Exception ex) {
                    }

                    GlobalDataStore.debugEnabled = true;
                }
            }
        }
        // Runs at the end of each save, whichever branches ran above, with the form, the allowance
        // setting and the current date.
        CyMRegStdYear.applyFreeMealAllowance(GlobalDataStore.currentForm, GlobalDataStore.freeMealAllowance, GlobalDataStore.currentDate);
        GlobalDataStore.debugEnabled = true;
    }

    /**
     * Finds today's voided consumption row (type 10, no meal order) for this student and item and
     * returns its TransactionGuid, or "" when there is none. With several matches, the last row
     * returned wins. The blank item GUID is searched as an empty string, matching how blank rows
     * are inserted.
     */
    public String findVoidedMealGuid(String paramString) {
        Logger.info("CyMRegMealSelection" + " " + "checkVoidMeal" + " ");
        String str = "";
        boolean bool = paramString.equals(GlobalDataStore.blankItemGuid);
        if (bool)
            paramString = "";
        paramString = "SELECT TransactionGuid FROM MealsAndPayments WHERE MenuItemGuid = " + quoted(paramString) + " AND Void = 'true' AND TransactionTypeId = 10 AND (MealOrderGuid IS NULL OR MealOrderGuid == '') AND StudentGuid = " + quoted(GlobalDataStore.currentForm.name) + " AND SUBSTR(TransactionDate, 0, 11) = " + quoted(GlobalDataStore.currentDate) + " ";


        Iterator iterator = GlobalDataStore.database.executeQuery(paramString).iterator();
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            str = row.getValue("TransactionGuid");

        }
        return str;
    }


    /**
     * Sets this screen as currentActivity2 again, then passes result 10 or 999 up to the caller
     * and finishes; any other result leaves the screen open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Logger.info("CyMRegMealSelection" + " " + "onActivityResult" + " " + resultCode);
        GlobalDataStore.currentActivity2 = this;
        if (resultCode == 10) {
            this.activity.setResult(10);
            this.activity.finish();
        } else if (resultCode == 999) {
            this.activity.setResult(999);
            this.activity.finish();
        }
    }

    /**
     * Both orientations rebuild the grid so the column count follows the new width; other
     * orientation values are ignored.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupGridLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupGridLayout();
        }
    }


    /**
     * Builds the screen in a fixed order: views and the grid manager, view preferences, buttons
     * and their handlers, then the duty meal switch, which loadData reads, then loadData itself.
     * With no current form it returns before the switch and loadData, showing a blocking dialog
     * when btConnected is set and btDeviceStatus is 2 or 1.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("CyMRegMealSelection" + " " + "onCreate" + " ");
        setContentView(R.layout.mealselection2);
        this.activity = this;
        GlobalDataStore.currentActivity2 = this;
        this.alertLayout = (LinearLayout) findViewById(R.id.alertLayout);
        this.alertMessageView = (TextView) findViewById(R.id.alertMessage);
        this.rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        this.categoryLayout = (LinearLayout) findViewById(R.id.categoryLayout);
        this.categoryLayout.setVisibility(View.GONE);
        // The static flag is reset from every launch intent, so a change-preselection state does
        // not carry over to the next student unless the caller asks for it.
        this.preselectionChangeEnable = getIntent().getBooleanExtra("preselectionChangeEnable", false);
        // With btConnected set, btDeviceStatus 2 and no current form, the whole layout is hidden
        // behind a dialog that cannot be cancelled and has no buttons.
        if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2 && GlobalDataStore.currentForm == null) {
            this.alertDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.tit_blue_tooth_error)
                    .setMessage(R.string.tit_blue_tooth_error).setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .create();

            this.alertDialog.show();
            this.rootLayout.setVisibility(View.GONE);
        } else {
            if (GlobalDataStore.currentForm != null) {
                boolean hasDietaryInfo, hasOptions = false;
                String str = "";
                hasDietaryInfo = false;
                // The banner joins a pending request line (rows above 0) and a dietary notice with
                // a newline; it stays hidden when both are absent.
                if (GlobalDataStore.currentForm.rows > 0)
                    str = "There is a pending allergy/diet type request for this student.";
                if (GlobalDataStore.currentForm.optionList != null && ((CountedText) GlobalDataStore.currentForm.optionList.get(0)).count != -1) {
                    hasOptions = true;
                } else {
                    if (GlobalDataStore.currentForm.selections != null)
                        hasOptions = true;
                }
                if (hasOptions || GlobalDataStore.currentForm.rows > 0 ||
                        (GlobalDataStore.currentForm.postcode != null && GlobalDataStore.currentForm.postcode.trim().length() != 0)) {
                    hasDietaryInfo = true;
                }
                if (hasDietaryInfo) {
                    if (!str.isEmpty())
                        str = str + "\n";
                    str = str + "Attention: There is dietary information recorded for this student.";
                }
                if (!str.isEmpty()) {
                    this.alertMessageView.setText(str);
                    this.alertLayout.setVisibility(View.VISIBLE);
                }
            }
            this.totalPriceView = (TextView) findViewById(R.id.meal_price);
            this.buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
            this.balanceView = (TextView) findViewById(R.id.balance_fund);
            this.expandableListView = (ExpandableListView) findViewById(R.id.mealList);
            this.gridRecyclerView = (RecyclerView) findViewById(R.id.gridRecyclerView);
            // The grid manager is set before loadViewPreferences so the grid is ready whichever
            // view is restored.
            gridLayoutManager = new GridLayoutManager(getApplicationContext(), calculateColumnCount());
            gridRecyclerView.setLayoutManager(gridLayoutManager);
            this.expandableListView.setGroupIndicator(null);
            loadViewPreferences();
            this.deleteAllButton = (Button) findViewById(R.id.deleteButton);
            this.confirmButton = (Button) findViewById(R.id.dashboardButton);
            this.cancelButton = (Button) findViewById(R.id.cancelButton);
            deleteAllButton.setTextSize(20.0f * GlobalDataStore.textScale);
            confirmButton.setTextSize(20.0f * GlobalDataStore.textScale);
            cancelButton.setTextSize(20.0f * GlobalDataStore.textScale);
            // The fixed 350-pixel button widths apply only at the default text scale; other scales
            // keep the layout's widths.
            if (GlobalDataStore.textScale == GlobalDataStore.defaultTextScale) {
                confirmButton.getLayoutParams().width = 350;
                deleteAllButton.getLayoutParams().width = 350;
                cancelButton.getLayoutParams().width = 350;
            }

            // Delete-all works through every transaction in the form list: rows still at
            // Rec_Status 3 are deleted, and others are marked Void with the note cleared. It then
            // marks all of the student's pre-orders for this day menu and date as StatusId 3. The
            // form list itself is not emptied.
            this.deleteAllButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    ContentValues preOrderValues;
                    String sql;
                    Settings2 s;

                    int FreeSchoolT = CyMRegStdYear.combineFlags(GlobalDataStore.currentForm.dirty, GlobalDataStore.currentForm.valid);
                    Iterator addListIterator = GlobalDataStore.currentForm.list.iterator();
                    while (addListIterator.hasNext()) {
                        s = ((Settings2) addListIterator.next());
                        try {
                            sql = "DELETE FROM MealsAndPayments WHERE TransactionGuid = " + quoted(s.title) + " AND Rec_Status = 3";
                            GlobalDataStore.database.executeNonQuery(sql);

                            sql = "UPDATE MealsAndPayments SET Void = 'true', StudentFreeStatus = " + FreeSchoolT + ", StaffGuid = " + quoted(CyMRegMain.currentStaffGuid) + ", Note = '', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TransactionGuid = " + quoted(s.title) + " ";
                            GlobalDataStore.database.executeNonQuery(sql);
                            GlobalDataStore.debugEnabled = true;
                        } catch (CypDatabase.DatabaseException e) {
                            e.printStackTrace();
                        }
                    }
                    preOrderValues = new ContentValues();
                    preOrderValues.put("Rec_Status", "4");
                    preOrderValues.put("ModifiedOn", DateUtils.getNowIso());
                    preOrderValues.put("StatusId", "3");
                    preOrderValues.put("DataDirty", "1");
                    GlobalDataStore.database.database.update(
                            "MealsPreOrdered", preOrderValues, "StudentGuid = ?" +
                                    " AND DayMenuGuid = ?" +
                                    " AND SUBSTR(RequiredDate, 0, 11) = ?",
                            new String[]{String.valueOf(GlobalDataStore.currentForm.name),
                                    String.valueOf(GlobalDataStore.currentForm.index), String.valueOf(GlobalDataStore.currentDate)});
                    GlobalDataStore.debugEnabled = true;


                    // The meal counter drops and result 113 is set only when the student had
                    // recorded items; loading is cleared so a later confirm counts the student
                    // again.
                    if (GlobalDataStore.currentForm.list.size() > 0) {
                        GlobalDataStore.currentForm.loading = false;
                        StudentListFragment.mealedCount--;
                        CyMRegMealSelection.this.activity.setResult(113);

                    }

                    // At btDeviceStatus 1 the message "5:" plus the student GUID is sent.
                    if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1)
                        CyMRegStdYear.sendBtMessage("5:" + GlobalDataStore.currentForm.name);
                    CyMRegStdYear.applyFreeMealAllowance(GlobalDataStore.currentForm, GlobalDataStore.freeMealAllowance, GlobalDataStore.currentDate);
                    CyMRegMealSelection.this.activity.finish();

                }
            });
            // Primary category: groups are walked in order. A kind 0 group ends the check and
            // allows saving. A kind 1 selection sets lunchSelected. Example: with groups of kind 1
            // then 5, selecting only the kind 5 item is refused, and adding a kind 1 selection
            // passes. Categories above 1 need at least one selection anywhere, but only while
            // pre-selection is being changed.
            this.confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (GlobalDataStore.mealCategory <= 1) {
                        boolean mealChange = true;
                        boolean lunchSelected = false;
                        Iterator mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
                        while (mealGroupsIterator.hasNext()) {
                            MealRecordState group = (MealRecordState) mealGroupsIterator.next();
                            Settings2 entry;
                            Iterator entriesIterator;
                            if (group.kind == 0) {

                                mealChange = true;
                                break;
                            } else if (group.kind == 1) {

                                entriesIterator = group.entries.iterator();
                                while (entriesIterator.hasNext()) {
                                    entry = (Settings2) entriesIterator.next();
                                    if (entry.editable) {
                                        lunchSelected = true;
                                        break;
                                    }
                                }
                            } else if (!lunchSelected && (group.kind == 5 || group.kind == 6)) {
                                // Choices of kinds 5 and 6 are refused until a kind 1 choice comes before them
                                for (Settings2 entry1 : (ArrayList<Settings2>) group.entries) {
                                    if (entry1.editable) {

                                        mealChange = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // A refusal shows a toast when btConnected is set and otherwise a dialog,
                        // skipped if the activity is finishing, then returns without saving.
                        if (!mealChange) {
                            if (CyMRegStdYear.btConnected) {
                                Toast.makeText(CyMRegMealSelection.this.getApplicationContext(), R.string.msgSelect_Minimum_Order, Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder ABuilder = new AlertDialog.Builder(CyMRegMealSelection.this);
                                ABuilder.setTitle(R.string.tit_choice_required);
                                ABuilder.setMessage(R.string.msgSelect_Minimum_Order);
                                ABuilder.setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                dialog.dismiss();
                                            }
                                        });

                                if (!CyMRegMealSelection.this.activity.isFinishing()) ABuilder.show();
                            }
                            return;
                        }
                        CyMRegMealSelection.this.saveMeals();
                    } else if (GlobalDataStore.mealCategory > 1) {
                        boolean mealChange = true;
                        if (CyMRegMealSelection.this.preselectionChangeEnable) {
                            mealChange = false;
                            Iterator mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
                            while (mealGroupsIterator.hasNext()) {
                                MealRecordState group = (MealRecordState) mealGroupsIterator.next();
                                Iterator entriesIterator = group.entries.iterator();
                                while (entriesIterator.hasNext()) {
                                    Settings2 entry = (Settings2) entriesIterator.next();
                                    if (entry.editable) {
                                        mealChange = true;
                                        break;
                                    }
                                }

                            }
                        }

                        if (!mealChange) {
                            if (CyMRegStdYear.btConnected) {
                                Toast.makeText(CyMRegMealSelection.this.getApplicationContext(), R.string.msgSelect_Minimum_Order_NonPrimary, Toast.LENGTH_SHORT).show();
                            } else {
                                AlertDialog.Builder ABuilder = new AlertDialog.Builder(CyMRegMealSelection.this);
                                ABuilder.setTitle(R.string.tit_Non_Primary_Orders);

                                ABuilder.setMessage(R.string.msgSelect_Minimum_Order_NonPrimary);
                                ABuilder.setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                dialog.dismiss();
                                            }
                                        });

                                if (!CyMRegMealSelection.this.activity.isFinishing()) ABuilder.show();
                            }
                            return;
                        }

                        CyMRegMealSelection.this.saveMeals();
                    }
                    // Mode 1 keeps the screen open for the next order. Selections are cleared, the
                    // adapter in use is refreshed, the confirmed total moves into balanceAmount
                    // and totalPrice returns to zero. Example: balance 2.00 and total 1.50 become
                    // 3.50 and 0.00.
                    if (GlobalDataStore.currentForm.mode == 1) {
                        Iterator mealGroupsIterator = GlobalDataStore.mealGroups.iterator();
                        while (mealGroupsIterator.hasNext()) {
                            MealRecordState group = ((MealRecordState) mealGroupsIterator.next());
                            if (group.entries.size() > 0) {
                                for (Settings2 entry : (ArrayList<Settings2>) group.entries) {
                                    entry.editable = false;
                                    entry.level = 0;
                                }
                            }
                        }
                        if (CyMRegMealSelection.this.viewMode == 0) {
                            CyMRegMealSelection.this.expandableAdapter.notifyDataSetChanged();
                        } else {
                            CyMRegMealSelection.this.gridAdapter.notifyDataSetChanged();
                        }

                        CyMRegMealSelection.this.balanceAmount += totalPrice;
                        CyMRegMealSelection.this.totalPrice = 0.0;
                        uiHandler.sendEmptyMessage(0);
                        CyMRegMealSelection.this.activity.setResult(113);
                    } else {

                        // loading marks a student as already counted, so mealedCount rises once
                        // however many times the student is confirmed; delete-all lowers it and
                        // clears the flag.
                        if (GlobalDataStore.currentForm.list.size() > 0) {
                            if (!GlobalDataStore.currentForm.loading) {
                                StudentListFragment.mealedCount++;
                                GlobalDataStore.currentForm.loading = true;
                            }
                            CyMRegMealSelection.this.activity.setResult(113);
                        }
                        // At btDeviceStatus 1, "3:" plus the student GUID is sent when anything is
                        // recorded, else "4:" plus the GUID. Result 113 is then set in every case
                        // before finishing.
                        if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1)
                            if (GlobalDataStore.currentForm.list.size() > 0) {
                                CyMRegStdYear.sendBtMessage("3:" + GlobalDataStore.currentForm.name);
                            } else {
                                CyMRegStdYear.sendBtMessage("4:" + GlobalDataStore.currentForm.name);
                            }
                        CyMRegMealSelection.this.activity.setResult(113);
                        CyMRegMealSelection.this.activity.finish();

                    }

                }
            });
            // Cancel sends "4" at btDeviceStatus 1 and closes without saving.
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1)
                        CyMRegStdYear.sendBtMessage("4");
                    CyMRegMealSelection.this.activity.finish();

                }
            });
            // Delete-all starts hidden and is shown only for a form already counted (loading).
            // Mode 1 hides it again and shows buttonsLayout, which is otherwise hidden.
            this.deleteAllButton.setVisibility(View.GONE);
            // With no current form, onCreate stops here, before the switch is bound and before
            // loadData. At btDeviceStatus 1 a dialog offers only OK, which sends "4" and finishes.
            if (GlobalDataStore.currentForm == null) {
                if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1) {
                    this.confirmButton.setVisibility(View.GONE);
                    this.deleteAllButton.setVisibility(View.GONE);
                    this.alertDialog = new android.app.AlertDialog.Builder(this)
                            .setTitle("Loading Failed")
                            .setMessage("Please ask child to select again").setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    CyMRegStdYear.sendBtMessage("4");
                                    CyMRegMealSelection.this.activity.finish();
                                }
                            }).create();
                    this.alertDialog.show();
                }

                return;
            }
            if (GlobalDataStore.currentForm.loading)
                this.deleteAllButton.setVisibility(View.VISIBLE);
            this.buttonsLayout.setVisibility(View.GONE);
            if (GlobalDataStore.currentForm.mode == 1) {
                this.deleteAllButton.setVisibility(View.GONE);
                this.buttonsLayout.setVisibility(View.VISIBLE);
            }
            // Bound before loadData, which may turn it on, and shown only at step 2 in category 1
            // or lower, the same condition saveMeals uses for the DutyMeal column.
            this.dutyMealSwitch = (SwitchCompat) findViewById(R.id.dutyMealSwitch);
            this.dutyMealSwitch.setTextSize(GlobalDataStore.textScale * 22.0f);
            this.dutyMealSwitch.setVisibility(View.GONE);
            if (GlobalDataStore.currentForm.step == 2) {
                if (GlobalDataStore.mealCategory <= 1)
                    this.dutyMealSwitch.setVisibility(View.VISIBLE);
            }

            setTitle(GlobalDataStore.currentForm.phone);
            loadData();
            // At btDeviceStatus 2 the screen becomes a full-screen display, with every action
            // control and the banner hidden.
            if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
                this.confirmButton.setVisibility(View.GONE);
                this.cancelButton.setVisibility(View.GONE);
                this.deleteAllButton.setVisibility(View.GONE);
                this.dutyMealSwitch.setVisibility(View.GONE);
                this.alertLayout.setVisibility(View.GONE);
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(params);
            }

            CyMRegMain.showStaffName((TextView) findViewById(R.id.staffNameBar));
            // Dietary details open automatically when allergens are shown, except at
            // btDeviceStatus 2; with hideStudentImage true nothing opens if there is no dietary
            // information.
            if (GlobalDataStore.showAllergens && (!CyMRegStdYear.btConnected || CyMRegStdYear.btDeviceStatus != 2)) {
                openStudentInfo(Boolean.valueOf(true));
            }
        }
    }

    /**
     * The change-preselection item appears only for flagged forms when
     * GlobalDataStore.preOrdersChangeableOnTablet is set. It is hidden once the change is enabled,
     * and at btDeviceStatus 2, which also hides the student info item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.info("CyMRegMealSelection" + " " + "onCreateOptionsMenu" + " ");
        getMenuInflater().inflate(R.menu.meal_selection, menu);
        MenuItem item = menu.findItem(R.id.menuChangePreselection);
        item.setVisible(false);
        if (GlobalDataStore.currentForm != null && GlobalDataStore.currentForm.flagged && GlobalDataStore.preOrdersChangeableOnTablet)
            item.setVisible(true);
        if (this.preselectionChangeEnable) item.setVisible(false);
        if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
            menu.findItem(R.id.menuOpenStudentInfo).setVisible(false);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
        Logger.info("CyMRegMealSelection" + " " + "onDestroy" + " ");
        // Dismisses any dialog created in onCreate so it is not left attached to the destroyed
        // window.
        if (this.alertDialog != null) this.alertDialog.dismiss();
    }

    /**
     * pendingCount 999 finishes with result 999 and consumes the key. Otherwise, with btConnected
     * set, status 1 sends "4" for any key, and status 2 consumes every key, so back cannot leave
     * the display-only screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.info("CyMRegMealSelection" + " " + "onKeyDown" + " ");
        if (GlobalDataStore.pendingCount == 999) {
            this.activity.setResult(999);
            finish();
            return true;
        }
        if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1)
            CyMRegStdYear.sendBtMessage("4");
        if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each list-changing branch rebuilds the list through loadData. View choices are committed
     * synchronously before loadViewPreferences reads them back, and that method may still force
     * the list view while btConnected is set.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.info("CyMRegMealSelection" + " " + "onOptionsItemSelected" + " " + item.getItemId());
        SharedPreferences.Editor editor = getSharedPreferences("CyStudentListPrefsFile", MODE_PRIVATE).edit();
        if (item.getItemId() == R.id.menuOpenStudentInfo) {

            openStudentInfo(Boolean.valueOf(false));
        } else if (item.getItemId() == R.id.menuChangePreselection) {
            // Enabling a pre-selection change lifts the lock in loadData, so unrecorded entries
            // reappear, and saveMeals then writes the "Pre-selection Changed" note.
            this.preselectionChangeEnable = true;
            loadData();
        } else if (item.getItemId() == R.id.menuTableView) {
            viewMode = 0;
            editor.putInt("MealSelectionView", 0);
            editor.commit();
            loadViewPreferences();
            loadData();
        } else if (item.getItemId() == R.id.menuGridView) {
            viewMode = 1;
            editor.putInt("MealSelectionView", 1);
            editor.commit();
            loadViewPreferences();
            loadData();
        } else if (item.getItemId() == R.id.menuToggleText) {
            showMenuDescription = !showMenuDescription;
            editor.putBoolean("ShowMenuDescription", showMenuDescription);
            editor.commit();
            loadData();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view mode submenu is hidden while btConnected is set; otherwise the current mode's item
     * is checked. The description toggle exists only in list mode, and its title names the action
     * it would take.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (CyMRegStdYear.btConnected) {
            menu.findItem(R.id.viewMode).setVisible(false);
        } else {
            menu.findItem(R.id.viewMode).setVisible(true);
            if (viewMode == 0) {
                menu.findItem(R.id.menuTableView).setChecked(true);
            } else {
                menu.findItem(R.id.menuGridView).setChecked(true);
            }
        }
        if (viewMode == 0) {
            menu.findItem(R.id.menuToggleText).setVisible(true);
            if (showMenuDescription) {
                menu.findItem(R.id.menuToggleText).setTitle(getString(R.string.str_hide_menu_description));
            } else {
                menu.findItem(R.id.menuToggleText).setTitle(getString(R.string.str_show_menu_description));
            }
        } else {
            menu.findItem(R.id.menuToggleText).setVisible(false);
        }


        return true;
    }
}
