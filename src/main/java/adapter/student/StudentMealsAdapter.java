/*
 * Binds a filterable list of FormState students to rows that show a name, photo, today's editable
 * meals, side bars coloured by comparing student.latitude against a per-step limit, and status
 * icons. A row tap can toggle the student's selection, open a meal-selection dialog, void and
 * re-apply pre-ordered meals, or save or cancel a single meal. Which one happens depends on
 * holiday status, the flagged and loading fields, Bluetooth state and the menu category. These
 * paths write to the shared database and adjust selectedCount and totalCount, which updateTitle
 * shows in the activity title. StudentFilter narrows items by the displayed name text while
 * allItems keeps the full list.
 */
package adapter.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.util2.CalendarEvents;
import app.util2.DateUtils;
import app.util2.Logger;

import com.bumptech.glide.Glide;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.mealreg.CyMRegMain;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.mealreg.CyMRegStudentDetails;
import com.zalvevel.mealreg.CyMRegStudentInfo;
import com.zalvevel.mealreg.CyMRegStudentListFA;
import com.zalvevel.mealreg.R;

import java.io.File;
import java.util.ArrayList;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

public class StudentMealsAdapter extends BaseAdapter implements Filterable {

    /**
     * Count of selected students: student.loading acts as the selection flag. toggleSelection and
     * the row click paths change it, and it is shown in the title.
     */
    public int selectedCount = 0;
    /**
     * Title denominator. It is decremented only when a row is removed after
     * CyMRegStudentListFA.errorCount equals 1.
     */
    public int totalCount = 0;
    /**
     * Only the value 3 is checked here, and it hides student photos in getView.
     */
    public int viewMode = 0;
    // Currently shown (possibly filtered) list; allItems keeps the unfiltered one.
    public ArrayList items;
    /**
     * Starts as the same list object as items. The click handler compares the two by identity so
     * that a student is not removed twice when no filter is active.
     */
    public ArrayList allItems;
    private LayoutInflater inflater;
    private final Activity activity;
    /**
     * Created on first getFilter call and reused afterwards.
     */
    private StudentFilter filter;
    /**
     * Holds the size of the history or menu list before filtering. A positive value, together with
     * at most one filtered item, triggers the pre-order warning dialog.
     */
    private int pendingCount = 0;
    /**
     * One LayoutParams object is shared by every meal label, giving each a 10-pixel bottom margin.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Points to the images/student/ folder inside the app's private images directory. getDir
     * creates the images directory if it is missing; the student subfolder is only referenced
     * here.
     */
    private File studentImageDir;
    /**
     * Overwritten on every bind, so it only refers to the photo of the row most recently bound.
     */
    private File imageFile;

    /**
     * Indexes the currently shown, possibly filtered, list. The cast requires items to hold only
     * FormState objects.
     */
    @Override
    public FormState getItem(int position) {
        return (FormState) items.get(position);
    }

    /**
     * The same students list becomes both items and allItems, so filtering starts from the full
     * list. The title is set before the list is first shown.
     */
    public StudentMealsAdapter(Activity activity, ArrayList students, int selectedCount, int totalCount, int viewMode) {
        Logger.log("ListViewStudentMealsArrayAdapter ListViewStudentMealsArrayAdapter ");
        this.activity = activity;
        items = students;
        allItems = students;
        this.inflater = activity.getLayoutInflater();
        this.selectedCount = selectedCount;
        this.totalCount = totalCount;
        this.viewMode = viewMode;

        itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemLayoutParams.setMargins(0, 0, 0, 10);

        ContextWrapper cw = new ContextWrapper(activity);
        this.studentImageDir = new File(cw.getDir("images", Context.MODE_PRIVATE) + "/student/");

        updateTitle();
    }

    /**
     * Handles a tap on a selected student (loading true) and a tap on an unselected one
     * differently. For a selected step-2 student whose error flag is false, the first tap only
     * sets error, and a second tap deselects. Example: selected step-2 student, error false: the
     * first tap leaves selectedCount unchanged, and the second clears the background and
     * decrements selectedCount. Selecting is allowed only when menuCategoryId is 1 or -1;
     * otherwise a warning toast is shown and nothing changes.
     */
    private void toggleSelection(int position, LinearLayout selectionView) {
        FormState student = (FormState) items.get(position);
        if (student.loading) {
            student.hasPhoto = true;
            if (student.step != 2 || student.error) {
                selectionView.setBackgroundResource(android.R.color.transparent);
                student.loading = false;
                --selectedCount;
            } else {
                student.error = true;
            }
            notifyDataSetChanged();
        } else if (GlobalDataStore.menuCategoryId == 1 || GlobalDataStore.menuCategoryId == -1) {
            student.hasPhoto = true;
            selectionView.setBackgroundResource(R.drawable.selection_xml1);
            student.loading = true;
            student.error = false;
            ++selectedCount;
            notifyDataSetChanged();
        } else {
            Toast.makeText(this.activity, activity.getString(R.string.lbl_ass_reg_only_warning), Toast.LENGTH_SHORT).show();
        }
        updateTitle();
    }

    /**
     * Example: periodLabel "Lunch" with 3 of 25 selected gives "Meal Register - Lunch (3/25)".
     */
    private void updateTitle() {
        this.activity.setTitle("Meal Register - " + GlobalDataStore.periodLabel + " (" + this.selectedCount + "/" + this.totalCount + ")");
    }

    /**
     * An unselected student always hides the switch. A selected student shows it only when step is
     * 2 and menuCategoryId is 1; otherwise the switch keeps whatever visibility it had.
     */
    private void updateSwitch(SwitchCompat toggle, FormState student, boolean checked) {
        if (student.loading) {
            if (student.step == 2 && GlobalDataStore.menuCategoryId == 1) {
                toggle.setVisibility(View.VISIBLE);
                toggle.setChecked(checked);
            }
        } else {
            toggle.setVisibility(View.GONE);
        }
    }

    /**
     * Voids every meal in student.list and then marks the student's pre-order for currentDate as
     * changed and dirty. For each meal it looks up the inserted transaction guid, marks the meal
     * locked and keeps the guid in meal.note. The caller shows the progress dialog first, and this
     * method hides it at the end.
     */
    private void voidMealRecords(FormState student) {
        // Combined from dirty and valid and written to the StudentFreeStatus column.
        int allergenSum = CyMRegStdYear.combineFlags(student.dirty, student.valid);
        for (Settings2 meal : (ArrayList<Settings2>) student.list) {
            String guid = CyMRegStudentListFA.findInsertedTransactionGuid(meal.code, student.name);
            meal.locked = true;
            // A failing meal is logged and skipped, so some meals can end up voided while others
            // are not.
            try {
                meal.note = guid;
                // Rows still at Rec_Status 3 for this transaction are deleted outright. Rows left
                // over are kept and flagged Void by the next statement, which turns Rec_Status -1
                // into 4 and keeps other statuses.
                String deleteSql = "DELETE FROM MealsAndPayments WHERE TransactionGuid = ? AND Rec_Status = 3";
                GlobalDataStore.database.database.execSQL(deleteSql, new Object[]{String.valueOf(guid)});
                String updateSql = "UPDATE MealsAndPayments SET Void = 'true', StudentFreeStatus = ?, StaffGuid = ?, Note = '', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TransactionGuid = ? ";
                GlobalDataStore.database.database.execSQL(updateSql, new Object[]{allergenSum, String.valueOf(CyMRegMain.currentStaffGuid), String.valueOf(guid)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ContentValues values = new ContentValues();
        values.put("Rec_Status", "4");
        values.put("ModifiedOn", DateUtils.getNowIso());
        values.put("StatusId", "3");
        values.put("DataDirty", "1");
        // This update is outside the try block. In SQLite, SUBSTR(x, 0, 11) yields the first ten
        // characters, which lines up with the ten-character currentDate.
        GlobalDataStore.database.database.update("MealsPreOrdered", values, "StudentGuid = ? AND DayMenuGuid = ? AND SUBSTR(RequiredDate, 0, 11) = ?", new String[]{String.valueOf(student.name), String.valueOf(student.summary), String.valueOf(GlobalDataStore.currentDate)});
        // With an empty meal list the student stays selected.
        if (student.list.size() > 0) {
            student.loading = false;
        }
        CyMRegStudentListFA.progressDialog.hide();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Filter getFilter() {
        // Created lazily so every call returns the same Filter instance.
        if (filter == null)
            filter = new StudentFilter();

        return filter;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Rows are recycled. A row is inflated and its child views cached in a ViewHolder tag only
        // when no view is supplied; otherwise the cached holder is reused. For this reason every
        // visual property below is reset on each bind.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_student_meals_row, null, false);
            holder = new ViewHolder();
            holder.container = (LinearLayout) view.findViewById(R.id.ll_meal_student_container);
            holder.mealsContainer = (LinearLayout) view.findViewById(R.id.studentRowMealsListView);
            holder.nameText = (TextView) view.findViewById(R.id.tv_meal_student_fullname);
            // Text sizes scale with GlobalDataStore.textScale; for example, a scale of 1.5 gives
            // 33 for the name.
            holder.nameText.setTextSize(GlobalDataStore.textScale * 22f);
            holder.photo = (ImageView) view.findViewById(R.id.iv_meal_student_photo);
            holder.leftBar = view.findViewById(R.id.v_student_state_space_left);
            holder.rightBar = view.findViewById(R.id.v_student_state_space_right);
            holder.detailsButton = (TextView) view.findViewById(R.id.tv_student_details);
            holder.dutyIcon = (ImageView) view.findViewById(R.id.iv_meal_student_duty_meal);
            holder.actionIcon = (ImageView) view.findViewById(R.id.tv_meal_student_status);
            holder.flagIcon = (ImageView) view.findViewById(R.id.tv_meal_student_denied);
            holder.toggle = (SwitchCompat) view.findViewById(R.id.tb_enable_dutymeal);
            holder.statusText = (TextView) view.findViewById(R.id.tv_meal_register_status);
            holder.statusText.setTextSize(GlobalDataStore.textScale * 20f);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        FormState Student = (FormState) items.get(i);
        final FormState student = Student;

        holder.nameText.setText(student.phone);
        // Reset because a recycled row may still show the previous student's switch.
        holder.toggle.setVisibility(View.GONE);
        holder.toggle.setChecked(false);
        if (student.step == 3) {
            holder.statusText.setText("(sd)");
        } else {
            holder.statusText.setText("");
        }

        // Cleared before rebuilding so a recycled row does not keep the previous student's meal
        // labels.
        holder.mealsContainer.removeAllViews();
        try {
            for (Settings2 meal : (ArrayList<Settings2>) student.list) {
                // Only editable meals get a label.
                if (meal.code.equals(meal.code) && meal.editable) {
                    TextView label = new TextView(this.activity);
                    String displayTime = meal.startTime;
                    // For step-3 students with a non-empty postcode, meals with minValue 0 show
                    // the postcode instead of startTime. Example: startTime "12:00" and level
                    // "Roast" give "12:00 - Roast".
                    if (student.step == 3 && student.postcode != null && !student.postcode.equals("") && meal.minValue == 0) {
                        displayTime = student.postcode;
                    }
                    label.setText(displayTime + " - " + meal.level);
                    label.setTextSize(GlobalDataStore.textScale * 20f);
                    label.setTextColor(ContextCompat.getColor(this.activity, R.color.black_900));
                    label.setLayoutParams(this.itemLayoutParams);
                    holder.mealsContainer.addView(label);
                }
            }
        } catch (Exception e) {
            // Any failure while building labels is logged, and the labels already added stay in
            // place.
            e.printStackTrace();
        }

        if (this.viewMode == 3) {
            holder.photo.setVisibility(View.GONE);
        } else {
            holder.photo.setVisibility(View.VISIBLE);
            // The photo is looked up as <student.name>.png. The placeholder shows while loading
            // and the avatar shows on error, for example when no file exists.
            this.imageFile = new File(this.studentImageDir, student.name + ".png");
            // The file's modification time is part of the cache key so a replaced photo is reloaded.
            Glide.with(this.activity.getApplicationContext())
                    .load(this.imageFile)
                    .apply(new RequestOptions().signature(new MediaStoreSignature("", this.imageFile.lastModified(), 1)).placeholder(R.drawable.photo_place_holder).error(R.drawable.avatar))
                    .into(holder.photo);
        }

        // Students with count 1 get coloured bars and all others get grey. Within the colour
        // block, each later check can overwrite an earlier colour, so the final precedence is:
        // dirty, then the limit test, then year six, then not ready, then cream.
        if (student.count == 1) {
            holder.leftBar.setBackgroundResource(R.color.idea_cream);
            holder.rightBar.setBackgroundResource(R.color.idea_cream);

            if (!student.ready) {
                holder.leftBar.setBackgroundResource(R.color.black_300);
                holder.rightBar.setBackgroundResource(R.color.black_300);
            }

            // Steps 2 to 6 use their own limits; every other step keeps the student limit.
            double debtLimit = GlobalDataStore.debtLimitStudent;
            switch (student.step) {
                case 2:
                    debtLimit = GlobalDataStore.debtLimitStaff;
                    break;
                case 3:
                    debtLimit = GlobalDataStore.debtLimitSpecial;
                    break;
                case 4:
                    debtLimit = GlobalDataStore.debtLimitEmployeeDiscount;
                    break;
                case 5:
                    debtLimit = GlobalDataStore.debtLimitOther1;
                    break;
                case 6:
                    debtLimit = GlobalDataStore.debtLimitNursery;
            }

            // When enabled, a year-six student with a negative latitude is compared against the
            // meal price instead of the step limit. The string from getMealPrice must parse as a
            // double.
            if (GlobalDataStore.showYearSixDebtRed && student.latitude < 0.0 && (student.address.equalsIgnoreCase("6") || student.address.equalsIgnoreCase("year 6"))) {
                debtLimit = (Double.parseDouble(GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, student.step, "", student.email)));
                holder.leftBar.setBackgroundResource(R.color.idea_red_dark);
                holder.rightBar.setBackgroundResource(R.color.idea_red_dark);
            }

            // Example: if the limit were 0.0 and latitude 1.5, a non-dirty student gets orange
            // bars because 1.5 is above the limit and below 3.0. With latitude -1.0 the bars are
            // red instead.
            if (student.latitude <= debtLimit) {
                if (!student.dirty) {
                    holder.leftBar.setBackgroundResource(R.color.idea_red_dark);
                    holder.rightBar.setBackgroundResource(R.color.idea_red_dark);
                }
            } else if (!student.dirty && student.latitude < 3.0) {
                holder.leftBar.setBackgroundResource(R.color.idea_orange);
                holder.rightBar.setBackgroundResource(R.color.idea_orange);
            }

            // For dirty students the left bar is always green, and the right bar is red only when
            // latitude is negative.
            if (student.dirty) {
                holder.leftBar.setBackgroundResource(R.color.idea_green);
                if (student.latitude < 0.0) {
                    holder.rightBar.setBackgroundResource(R.color.idea_red_dark);
                } else {
                    holder.rightBar.setBackgroundResource(R.color.idea_green);
                }
            }
        } else {
            holder.leftBar.setBackgroundResource(R.color.black_300);
            holder.rightBar.setBackgroundResource(R.color.black_300);
        }

        // Reset for recycled rows before the flagged check applies its own background.
        holder.container.setBackgroundResource(android.R.color.transparent);
        holder.flagIcon.setVisibility(View.GONE);

        if (student.flagged) {
            holder.container.setBackgroundResource(R.drawable.pink_xml);
            // The flag icon needs limit 1 in addition to flagged.
            if (student.limit == 1) {
                holder.flagIcon.setVisibility(View.VISIBLE);
            }
        }

        if (student.loading) {
            // The selected background is drawn unless Bluetooth is connected with device status 2;
            // in that case the row stays transparent.
            if (!CyMRegStdYear.btConnected || CyMRegStdYear.btDeviceStatus != 2) {
                holder.container.setBackgroundResource(R.drawable.selection_xml1);
                // True only when the student has meals and the duty-meal flag is set.
                boolean hasSelectedMeal = false;
                for (Settings2 meal : (ArrayList<Settings2>) student.list) {
                    if (student.error) {
                        hasSelectedMeal = true;
                        break;
                    }
                }
                updateSwitch(holder.toggle, student, hasSelectedMeal);
            } else {
                holder.container.setBackgroundResource(android.R.color.transparent);
            }
        }

        // The duty icon follows enabledFlag alone, in both directions.
        if (student.enabledFlag) {
            holder.dutyIcon.setVisibility(View.VISIBLE);
        } else {
            holder.dutyIcon.setVisibility(View.GONE);
        }

        holder.actionIcon.setVisibility(View.GONE);
        // The icon is shown when selections is non-null, or when the first CountedText in a
        // non-null optionList has a count other than -1. When non-null, optionList must have at
        // least one element.
        if (student.selections == null) {
            if (student.optionList != null && ((CountedText) student.optionList.get(0)).count != -1) {
                holder.actionIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.actionIcon.setVisibility(View.VISIBLE);
        }

        // Together these branches also show the icon when rows is positive or, failing that, when
        // postcode has non-blank text.
        if (student.rows <= 0 && student.postcode != null && student.postcode.trim().length() > 0) {
            holder.actionIcon.setVisibility(View.VISIBLE);
        } else if (student.rows > 0) {
            holder.actionIcon.setVisibility(View.VISIBLE);
        }

        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the icon opens the info screen only under these tests, which differ from
                // the visibility tests above. An icon shown because of selections or optionList
                // may therefore do nothing.
                if (student.rows > 0 || (student.postcode != null && student.postcode.trim().length() > 0) || GlobalDataStore.showAllergens) {
                    // Message "8:" is sent only when Bluetooth is connected with device status 1.
                    if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1) {
                        CyMRegStdYear.sendBtMessage("8:");
                    }
                    // The student is passed through the shared currentForm field, and its guid
                    // also goes in the extras.
                    GlobalDataStore.currentForm = student;
                    Bundle extras = new Bundle();
                    extras.putString("StudentGuid", student.name);
                    extras.putBoolean("sendBTRequest", true);
                    Intent intent = new Intent(StudentMealsAdapter.this.activity, CyMRegStudentInfo.class);
                    intent.putExtras(extras);
                    activity.startActivityForResult(intent, 0);
                }
            }
        });

        holder.detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the details screen only when the meal register balance is not hidden.
                if (!GlobalDataStore.hideMealRegisterBalance) {
                    String studentGuid = student.name;
                    Bundle extras = new Bundle();
                    extras.putString("StudentGuid", studentGuid);
                    Intent intent = new Intent(activity, CyMRegStudentDetails.class);
                    intent.putExtras(extras);
                    activity.startActivityForResult(intent, 0);
                }
            }
        });

        // Final copies let the anonymous listeners below read this bind's holder and student.
        final ViewHolder viewHolder = holder;
        final FormState clickedItem = student;
        view.setOnClickListener(new View.OnClickListener() {
            // A new listener is attached on every bind, so the captured position always matches
            // the row's current item.
            private int index = i;

            @Override
            public void onClick(View view2) {
                // On a student holiday, pre-order rules are skipped and the tap only toggles
                // selection.
                if (CalendarEvents.isStudentHoliday(DateUtils.getNowIso())) {
                    toggleSelection(this.index, viewHolder.container);
                    updateSwitch(viewHolder.toggle, clickedItem, false);
                } else {
                    // A non-empty remark publishes the student's history as the shared selection
                    // history for the dialogs opened below.
                    if (!clickedItem.remark.equals("")) {
                        GlobalDataStore.selectedHistory = clickedItem.history;
                    }
                    // Flagged students with pre-order toggling allowed follow one of three paths.
                    // If changed and selected, the selection dialog opens in edit mode. If
                    // selected and unchanged, the meals are voided. If not selected, all meals are
                    // confirmed. Both the void and confirm paths then apply the free meal
                    // allowance.
                    if (clickedItem.flagged && !CyMRegMain.preOrderToggleDisabled) {
                        if (clickedItem.loading) {
                            if (clickedItem.changed) {
                                StudentListFragment.openMealSelection(StudentMealsAdapter.this.activity, items, this.index, true, 3);
                            } else {
                                CyMRegStudentListFA.progressDialog.show();
                                voidMealRecords(clickedItem);
                                CyMRegStdYear.applyFreeMealAllowance(clickedItem, GlobalDataStore.freeMealAllowance, GlobalDataStore.currentDate);
                            }
                        } else {
                            CyMRegStudentListFA.progressDialog.show();
                            StudentListFragment.confirmAllMeals(clickedItem);
                            CyMRegStdYear.applyFreeMealAllowance(clickedItem, GlobalDataStore.freeMealAllowance, GlobalDataStore.currentDate);
                        }
                        updateSwitch(viewHolder.toggle, clickedItem, false);
                        // loading is read again after the calls above have run, so it reflects the
                        // new state.
                        if (clickedItem.loading) {
                            if (CyMRegStudentListFA.errorCount == 1) {
                                // remove(i) removes by position in the shown list.
                                // allItems.remove(clickedItem) removes by object because the
                                // position can differ there, and it runs only when a filter made
                                // the lists distinct.
                                items.remove(i);
                                if (allItems != items) {
                                    allItems.remove(clickedItem);
                                }
                                StudentMealsAdapter.this.totalCount--;
                            } else {
                                StudentMealsAdapter.this.selectedCount++;
                            }
                        } else {
                            StudentMealsAdapter.this.selectedCount--;
                        }
                        updateTitle();
                        notifyDataSetChanged();
                    } else if (CyMRegStdYear.btConnected || clickedItem.step == 3 || GlobalDataStore.menuCategoryId != 1 || !CyMRegStudentListFA.isFirstRun) {
                        if (!clickedItem.remark.equals("")) {
                            if (clickedItem.history != null && clickedItem.history.size() > 0) {
                                StudentListFragment.openMealSelection(StudentMealsAdapter.this.activity, items, this.index, false, 3);
                            } else {
                                toggleSelection(this.index, viewHolder.container);
                                updateSwitch(viewHolder.toggle, clickedItem, false);
                            }
                        } else if (GlobalDataStore.dayMenuGroups.size() > 0) {
                            StudentListFragment.openMealSelection(StudentMealsAdapter.this.activity, items, this.index, false, 3);
                        } else {
                            toggleSelection(this.index, viewHolder.container);
                            updateSwitch(viewHolder.toggle, clickedItem, false);
                        }
                    } else {
                        // Otherwise the meal list is taken from the student's history when a
                        // remark exists, or from the day's menu items, and filtered for this
                        // student.
                        ArrayList mealItems;
                        if (!clickedItem.remark.equals("")) {
                            GlobalDataStore.selectedHistory = clickedItem.history;
                            pendingCount = GlobalDataStore.selectedHistory != null ? GlobalDataStore.selectedHistory.size() : 0;
                            mealItems = clickedItem.history != null ? CyMRegStudentListFA.filterMealItems(clickedItem.history, clickedItem) : new ArrayList();
                        } else {
                            pendingCount = GlobalDataStore.menuItems.size();
                            mealItems = CyMRegStudentListFA.filterMealItems(GlobalDataStore.menuItems, clickedItem);
                        }
                        // A single filtered item with minValue 1 is saved or cancelled directly,
                        // with no dialog, and the counters are then adjusted as in the flagged
                        // branch.
                        if (mealItems.size() == 1 && ((Settings2) mealItems.get(0)).minValue == 1) {
                            Settings2 mealItem = (Settings2) mealItems.get(0);
                            if (clickedItem.loading) {
                                StudentListFragment.cancelMeal(mealItem, clickedItem, 3);
                            } else {
                                StudentListFragment.saveStudentMeal(mealItem, clickedItem, 3);
                            }
                            updateSwitch(viewHolder.toggle, clickedItem, false);
                            CyMRegStdYear.applyFreeMealAllowance(clickedItem, GlobalDataStore.freeMealAllowance, GlobalDataStore.currentDate);
                            if (clickedItem.loading) {
                                if (CyMRegStudentListFA.errorCount == 1) {
                                    items.remove(i);
                                    if (allItems != items) allItems.remove(clickedItem);
                                    StudentMealsAdapter.this.totalCount--;
                                } else {
                                    StudentMealsAdapter.this.selectedCount++;
                                }
                            } else {
                                StudentMealsAdapter.this.selectedCount--;
                            }
                            updateTitle();
                            notifyDataSetChanged();
                        } else if (mealItems.size() <= 1) {
                            // Example: 4 menu items that filter down to none give pendingCount 4
                            // and the warning. With no menu items at all, the tap just toggles
                            // selection.
                            if (pendingCount > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(activity.getString(R.string.lbl_warningx));
                                builder.setMessage(activity.getString(R.string.lbl_pre_order_selection_warning));
                                // OK only closes the dialog; nothing is saved.
                                builder.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int j) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.show();
                            } else {
                                toggleSelection(this.index, viewHolder.container);
                                updateSwitch(viewHolder.toggle, clickedItem, false);
                            }
                        } else {
                            // More than one candidate meal always opens the selection dialog.
                            StudentListFragment.openMealSelection(StudentMealsAdapter.this.activity, items, this.index, false, 3);
                        }
                    }
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!student.remark.equals("")) {
                    GlobalDataStore.selectedHistory = student.history;
                }
                // Flagged students open the selection dialog in edit mode on long press only when
                // pre-orders may be changed on the tablet.
                if (student.flagged && GlobalDataStore.preOrdersChangeableOnTablet) {
                    StudentListFragment.openMealSelection(StudentMealsAdapter.this.activity, items, i, true, 3);
                    return true;
                }
                // Returning false leaves the long press unconsumed, so the row's click handler
                // also runs on release when no dialog was opened.
                return false;
            }
        });

        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CompoundButton flips its state before calling the click listener, so isChecked
                // is the new state.
                boolean isChecked = viewHolder.toggle.isChecked();
                int allergenSum = CyMRegStdYear.combineFlags(student.dirty, student.valid);
                // Outside menu category 1 the switch changes on screen but nothing is stored.
                if (GlobalDataStore.menuCategoryId == 1) {
                    try {
                        // student.error mirrors the switch, and updateSwitch and toggleSelection
                        // both read it.
                        student.error = isChecked;
                        for (Settings2 meal : (ArrayList<Settings2>) student.list) {
                            // Only meals with minValue below 100 get the duty flag.
                            if (meal.minValue < 100) {
                                meal.required = isChecked;
                                // Targets today's type-10, category-1 transactions for this
                                // student and meal. It uses the same ten-character SUBSTR date
                                // match and the same -1 to 4 status change as voidMealRecords.
                                String updateSql = "UPDATE MealsAndPayments SET DutyMeal = ?, StudentFreeStatus = ?, StaffGuid = ?, Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE StudentGuid = ? AND TransactionTypeId = 10 AND MenuItemGuid = ? AND MenuItemCategoryId = 1 AND SUBSTR(TransactionDate, 0, 11) = ? ";
                                GlobalDataStore.database.database.execSQL(updateSql, new Object[]{String.valueOf(isChecked), allergenSum, String.valueOf(CyMRegMain.currentStaffGuid), String.valueOf(student.name), String.valueOf(meal.code), String.valueOf(GlobalDataStore.currentDate)});
                            }
                        }
                        notifyDataSetChanged();
                    } catch (SQLException e) {
                        // A failure stops the loop, so meals already processed keep the new flag
                        // and the list is not refreshed.
                        e.printStackTrace();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Caches one row's child views in the row tag so that rebinding skips findViewById.
     */
    public static class ViewHolder {
        public LinearLayout container;
        public LinearLayout mealsContainer;
        public TextView nameText;
        public ImageView photo;
        public ImageView dutyIcon;
        public ImageView actionIcon;
        public ImageView flagIcon;
        public TextView detailsButton;
        public TextView statusText;
        SwitchCompat toggle;
        View leftBar;
        View rightBar;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    private class StudentFilter extends Filter {
        private StudentFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence filterText) {
            FilterResults results = new FilterResults();
            ArrayList filteredList = new ArrayList();
            // Case-insensitive substring match on phone, the text shown as the row's name; for
            // example, "abc" matches "xABCy". Matching always scans allItems, so each filter
            // starts from the full list.
            if (filterText != null && filterText.toString().length() > 0) {
                for (int i = 0; i < StudentMealsAdapter.this.allItems.size(); i++) {
                    FormState student = (FormState) StudentMealsAdapter.this.allItems.get(i);
                    if (student.phone.toLowerCase().contains(filterText.toString().toLowerCase())) {
                        filteredList.add(student);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                // With empty text the result is allItems itself, which makes items and allItems
                // the same object again.
                synchronized (StudentMealsAdapter.this.allItems) {
                    results.values = StudentMealsAdapter.this.allItems;
                    results.count = StudentMealsAdapter.this.allItems.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // After a non-empty filter, items is a new list, so later removals must also update
            // allItems.
            StudentMealsAdapter.this.items = (ArrayList) results.values;
            StudentMealsAdapter.this.notifyDataSetChanged();
        }
    }
}
