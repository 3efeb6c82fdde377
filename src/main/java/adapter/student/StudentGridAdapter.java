/*
 * Backs a grid of student cards for meal registration. getView binds each FormState to a recycled
 * row through ViewHolder: it colours the side strips, shows badges, loads an optional photo, and
 * wires tap and long-press handlers. Depending on the holiday calendar, Bluetooth state, menu
 * category and the student's meal lists, a tap does one of three things: toggles the card through
 * toggleSelection, records or cancels a single meal directly, or opens a meal selection screen.
 * checkedCount and totalCount follow these changes and are shown in the activity title.
 * StudentFilter narrows students by name from allStudents, and the two lists start as one object,
 * which the removal code in the tap handler relies on.
 */
package adapter.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import com.bumptech.glide.Glide;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.mealreg.CyMRegStudentDetails;
import com.zalvevel.mealreg.CyMRegStudentInfo;
import com.zalvevel.mealreg.CyMRegStudentListFA;
import com.zalvevel.mealreg.R;

import app.util2.CalendarEvents;
import app.util2.DateUtils;
import app.util2.Logger;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.util.ArrayList;

public class StudentGridAdapter extends BaseAdapter implements Filterable {
    /**
     * Static, so the most recently constructed adapter sets it for every instance.
     */
    public static int mode;
    public static ArrayList sharedStudents = new ArrayList<>();
    private final Activity activity;
    /**
     * Rows currently shown. This is the same list object as allStudents until a non-empty filter
     * replaces it with a filtered list.
     */
    public ArrayList students;
    /**
     * Master list that filtering searches. The tap handler and StudentFilter both lock on it.
     */
    public ArrayList allStudents;
    /**
     * Number of selected students shown in the title. toggleSelection and the tap handler change
     * it by one per state change.
     */
    public int checkedCount = 0;
    public int totalCount = 0;
    private LayoutInflater inflater;
    /**
     * Size of the meal list chosen by the last tap. When no option fits the student, a value above
     * zero shows the no-meal dialog and zero falls back to a plain toggle.
     */
    private int groupSize = 0;
    private File imageDir;
    /**
     * Reused by each getView call for the current row's photo file.
     */
    private File imageFile;
    private boolean useImages = false;
    private StudentFilter filter;

    /**
     * Sets the title at once with the given counts, before any row is drawn. Photos are read from
     * a student folder inside the app-private images directory, one PNG file per student name.
     */
    public StudentGridAdapter(Activity activity, ArrayList students, int checkedCount, int totalCount, int mode, boolean useImages) {
        Logger.log("GridViewArrayAdapterFrag GridViewArrayAdapterFrag ");
        this.activity = activity;
        this.students = students;
        this.allStudents = students;
        this.inflater = activity.getLayoutInflater();
        StudentGridAdapter.mode = mode;
        this.checkedCount = checkedCount;
        this.totalCount = totalCount;
        this.useImages = useImages;
        activity.setTitle(GlobalDataStore.screenTitle + " (" + this.checkedCount + "/" + this.totalCount + ")");
        GlobalDataStore.pendingRequestId = "Student";
        ContextWrapper cw = new ContextWrapper(activity);
        this.imageDir = new File(cw.getDir("images", 0) + "/" + "student" + "/");
    }

    /**
     * Cycles a card's selection state; the row view is needed because its tag holds the
     * ViewHolder. An unselected card becomes selected: loading turns true, the background turns
     * blue and the count rises by one. If the menu category is neither 1 nor -1, only a toast is
     * shown instead. A selected card is cleared at once, except at step 2 without error, where the
     * first tap only sets error and a second tap clears it. For example, a step 2 card starting
     * unselected takes three taps to return to unselected.
     */
    private void toggleSelection(final int position, View view) {
        final FormState item = (FormState) this.students.get(position);
        String name = item.name;
        final ViewHolder holder = (ViewHolder) view.getTag();
        if (item.loading) {
            item.hasPhoto = true;
            // Clears the selection unless this is the first repeat tap on a step 2 card, which
            // only marks error.
            if (item.step != 2 || item.error) {
                if (this.useImages) {
                    view.setBackgroundResource(R.drawable.background_selected);
                } else {
                    view.setBackgroundResource(R.drawable.background_card4);
                }

                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
                this.checkedCount--;
                item.error = false;
                item.loading = false;
            } else {
                item.error = true;
                // The checked switch appears only when no day menu groups exist; otherwise error
                // changes without any visible switch.
                if (GlobalDataStore.dayMenuGroups.size() == 0) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(true);
                }
            }
        } else if (GlobalDataStore.menuCategoryId != 1 && GlobalDataStore.menuCategoryId != -1) {
            Toast.makeText(this.activity, this.activity.getString(R.string.invalid_mode_payment), Toast.LENGTH_SHORT).show();
        } else {
            item.hasPhoto = true;
            view.setBackgroundResource(R.drawable.background_selected_blue);
            item.loading = true;
            item.error = false;
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            if (item.step == 2 && GlobalDataStore.dayMenuGroups.size() == 0) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            ++this.checkedCount;
        }

        this.activity.setTitle(GlobalDataStore.screenTitle + " (" + this.checkedCount + "/" + this.totalCount + ")");
    }

    /**
     * Differs from the constructor and toggleSelection titles only by its fixed prefix; the tap
     * handler uses this form.
     */
    private void updateTitle() {
        this.activity.setTitle("Meal Register - " + GlobalDataStore.screenTitle + " (" + this.checkedCount + "/" + this.totalCount + ")");
    }

    @Override
    public final int getCount() {
        return this.students.size();
    }

    @Override
    public Filter getFilter() {
        // Created on the first request and reused afterwards.
        if (this.filter == null) {
            this.filter = new StudentFilter();
        }
        return this.filter;
    }

    @Override
    public final FormState getItem(int position) {
        // Elements of students are cast to FormState here and throughout the adapter.
        return (FormState) this.students.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they shift when filtering or a removal moves rows.
        return (long) position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates a row only when no recycled view is given. The layout depends on useImages, and
        // only the image layout sets photo, so photo stays null otherwise.
        if (convertView == null) {
            holder = new ViewHolder();
            if (this.useImages) {
                convertView = this.inflater.inflate(R.layout.list_item_student_with_image, parent, false);
                holder.photo = (ImageView) convertView.findViewById(R.id.person_photo);
            } else {
                convertView = this.inflater.inflate(R.layout.list_item_student_without_image, parent, false);
            }
            holder.photoLayout = (LinearLayout) convertView.findViewById(R.id.person_photo_layout);
            holder.nameLayout = (LinearLayout) convertView.findViewById(R.id.person_name_layout);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.studentGridRowLayout);
            // Keeps the layout's own background so non-flagged rows can get it back after a
            // recycled flagged row replaced it.
            holder.rowBackground = holder.rowLayout.getBackground();
            // Extra large text enlarges the photo area and widens the name column; large text only
            // enlarges the photo area. Text size is 20 times textScale, so a scale of 1.5 gives
            // 30.
            if (GlobalDataStore.textScale == GlobalDataStore.textScaleExtraLarge) {
                holder.photoLayout.getLayoutParams().height = (int) this.activity.getResources().getDimension(R.dimen.image_height_gridView_large);
                holder.nameLayout.getLayoutParams().width = (int) this.activity.getResources().getDimension(R.dimen.width_name_gridView_large);
            } else if (GlobalDataStore.textScale == GlobalDataStore.textScaleLarge) {
                holder.photoLayout.getLayoutParams().height = (int) this.activity.getResources().getDimension(R.dimen.image_height_gridView_large);
            }

            holder.nameText = (TextView) convertView.findViewById(R.id.person_name);
            holder.nameText.setTextSize(20.0F * GlobalDataStore.textScale);
            holder.leftStrip = convertView.findViewById(R.id.stripLeft);
            holder.rightStrip = convertView.findViewById(R.id.stripRight);
            holder.alertIcon = (ImageView) convertView.findViewById(R.id.warningImage);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.lockImage);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.sendingImage);
            holder.badgeLayout = (LinearLayout) convertView.findViewById(R.id.rl_badges);
            holder.checkBox = (SwitchCompat) convertView.findViewById(R.id.checkboxMark);
            holder.statusText = (TextView) convertView.findViewById(R.id.statusText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset on every bind because a recycled view may still carry another student's blue
        // selected background.
        if (this.useImages) {
            convertView.setBackgroundResource(R.drawable.background_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.background_card4);
        }

        final FormState item = (FormState) this.students.get(position);
        // The alert badge starts hidden. It is shown for non-null selections, for a first option
        // whose count is not -1, for rows above zero, or for a non-blank postcode.
        holder.alertIcon.setVisibility(View.GONE);
        if (item.selections == null) {
            if (item.optionList != null && ((CountedText) item.optionList.get(0)).count != -1) {
                holder.alertIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.alertIcon.setVisibility(View.VISIBLE);
        }

        if (item.rows > 0) {
            holder.alertIcon.setVisibility(View.VISIBLE);
        } else if (item.postcode != null && item.postcode.trim().length() > 0) {
            holder.alertIcon.setVisibility(View.VISIBLE);
        }

        // The click opens the info screen only for rows, a postcode, or when infoAlwaysVisible is
        // set. A badge shown only because of selections or options does nothing on tap otherwise.
        holder.alertIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                if (item.rows > 0 || (item.postcode != null && item.postcode.trim().length() > 0) || GlobalDataStore.infoAlwaysVisible) {
                    // Sends the Bluetooth message only while connected with device status 1.
                    if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1) {
                        CyMRegStdYear.sendBtMessage("8:");
                    }

                    // Gives the info screen the student both through the shared currentForm and as
                    // the name under the StudentGuid key.
                    GlobalDataStore.currentForm = item;
                    Bundle bundle = new Bundle();
                    bundle.putString("StudentGuid", item.name);
                    bundle.putBoolean("sendBTRequest", true);
                    Intent intent = new Intent(StudentGridAdapter.this.activity, CyMRegStudentInfo.class);
                    intent.putExtras(bundle);
                    StudentGridAdapter.this.activity.startActivityForResult(intent, 0);
                }
            }
        });
        holder.nameText.setText(item.name);
        // The rounded background applies only to flagged students; the lock badge also needs limit
        // 1.
        holder.lockIcon.setVisibility(View.GONE);
        if (item.flagged) {
            holder.rowLayout.setBackgroundResource(R.drawable.background_rounded_bottom);
            if (item.limit == 1) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.rowLayout.setBackground(holder.rowBackground);
        }

        // The status text is shown only at step 3.
        if (item.step == 3) {
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            holder.statusText.setVisibility(View.GONE);
        }

        if (item.enabledFlag) {
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
            // 8 is View.GONE. With no status icon, the badge bar hides only when the alert badge
            // and the status text are both hidden.
            if (holder.alertIcon.getVisibility() == 8 && holder.statusText.getVisibility() == 8) {
                holder.badgeLayout.setVisibility(View.GONE);
            } else {
                holder.badgeLayout.setVisibility(View.VISIBLE);
            }
        }

        // Resets the switch before the selected-state check so a recycled row never shows another
        // student's switch.
        holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(View.GONE);
        if (item.loading) {
            // Under Bluetooth status 2, a selected card is drawn as unselected. Otherwise it gets
            // the blue background and, at step 2 with no day menu groups, a switch that reflects
            // error.
            if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
                if (this.useImages) {
                    convertView.setBackgroundResource(R.drawable.background_selected);
                } else {
                    convertView.setBackgroundResource(R.drawable.background_card4);
                }
            } else {
                convertView.setBackgroundResource(R.drawable.background_selected_blue);
                if (item.step == 2 && GlobalDataStore.dayMenuGroups.size() == 0) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(item.error);
                }
            }
        }

        // Strip colour: meal state first, then the per-step limit, then the dirty flag wins
        int color;
        if (item.count == 1) {
            color = this.activity.getResources().getColor(R.color.colorHavingMeal);
            if (!item.ready) {
                color = this.activity.getResources().getColor(R.color.colorAbsentNotHavingMeal);
            }

            // Limit for the student's step; step 1 and any unlisted step use stepLimit1.
            double remaining = GlobalDataStore.stepLimit1;
            switch (item.step) {
                case 1:
                default:
                    break;
                case 2:
                    remaining = GlobalDataStore.stepLimit2;
                    break;
                case 3:
                    remaining = GlobalDataStore.stepLimit3;
                    break;
                case 4:
                    remaining = GlobalDataStore.stepLimit4;
                    break;
                case 5:
                    remaining = GlobalDataStore.stepLimit5;
                    break;
                case 6:
                    remaining = GlobalDataStore.stepLimit6;
            }

            // Above the limit, the alert colour applies only below 3.0, and from 3.0 up the meal
            // colour stays. At or under the limit, black replaces it. Example with a limit of 1.5:
            // latitude 2.0 gives alert, 3.2 keeps the meal colour and 1.0 gives black. A dirty
            // item ends with the dirty colour in all three cases.
            if (item.latitude > remaining) {
                if (!item.dirty && item.latitude < 3.0) {
                    color = this.activity.getResources().getColor(R.color.colorAlert);
                }
            } else if (!item.dirty) {
                color = this.activity.getResources().getColor(R.color.colorBlack);
            }

            if (item.dirty) {
                color = this.activity.getResources().getColor(R.color.colorDirty);
            }
        } else {
            color = this.activity.getResources().getColor(R.color.colorAbsentNotHavingMeal);
        }

        holder.leftStrip.setBackgroundColor(color);
        // The right strip is black for a dirty item with negative latitude; otherwise it matches
        // the left strip.
        if (item.dirty && item.latitude < 0.0) {
            holder.rightStrip.setBackgroundResource(R.color.colorBlack);
        } else {
            holder.rightStrip.setBackgroundColor(color);
        }

        if (this.useImages) {
            this.imageFile = new File(this.imageDir, item.name + ".png");
            // The signature uses the file's last-modified time, so a replaced photo is loaded
            // again rather than taken from Glide's cache. A missing file reports 0, and a failed
            // load shows the error drawable.
            Glide.with(this.activity.getApplicationContext()).load(this.imageFile)
                    .apply((new RequestOptions())
                            .signature(new MediaStoreSignature("", this.imageFile.lastModified(), 1))
                            .placeholder(R.drawable.pq_preview)
                            .error(R.drawable.ic_image_placeholder))
                    .into(holder.photo);
        }

        // The listeners below capture this row view and the bound item, so they need final copies.
        final View rowView = convertView;
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            // Position of this binding. The listener is replaced on every bind, so it always
            // refers to the row's current item.
            private int clickedPosition;

            {
                this.clickedPosition = position;
            }

            @Override
            public void onClick(View clicked) {
                // On holidays a tap only toggles the selection
                if (CalendarEvents.isStudentHoliday(DateUtils.getNowIso())) {
                    StudentGridAdapter.this.toggleSelection(this.clickedPosition, rowView);
                }
                else
                if (!CyMRegStdYear.btConnected && item.step != 3 && GlobalDataStore.menuCategoryId == 1 && CyMRegStudentListFA.isFirstRun) {
                    ArrayList mealOptions;
                    // A non-empty remark means the student's own history is the meal list, also
                    // published as studentMealItems. Otherwise the general menu items are
                    // filtered.
                    if (!item.remark.equals("")) {
                        GlobalDataStore.studentMealItems = item.history;
                        StudentGridAdapter.this.groupSize = GlobalDataStore.studentMealItems.size();
                        mealOptions = CyMRegStudentListFA.filterMealItems(item.history, item);
                    } else {
                        StudentGridAdapter.this.groupSize = GlobalDataStore.menuItems.size();
                        mealOptions = CyMRegStudentListFA.filterMealItems(GlobalDataStore.menuItems, item);
                    }

                    // Exactly one option with minValue 1 is recorded or cancelled at once, without
                    // a selection screen; loading decides which.
                    if (mealOptions.size() == 1 && ((Settings2) mealOptions.get(0)).minValue == 1) {
                        Settings2 mealOption = (Settings2) mealOptions.get(0);
                        if (item.loading) {
                            StudentListFragment.cancelMeal(mealOption, item, 2);
                        } else {
                            StudentListFragment.saveStudentMeal(mealOption, item, 2);
                        }

                        CyMRegStdYear.applyFreeMealAllowance(item, GlobalDataStore.freeMealAllowance, GlobalDataStore.currentDate);
                        // loading is read again after the save or cancel call and the allowance
                        // update, so it reflects the state they left. With errorCount 1 the row
                        // leaves the grid and the total drops by one; otherwise the checked count
                        // rises. A non-loading item lowers the checked count.
                        if (item.loading) {
                            if (CyMRegStudentListFA.errorCount == 1) {
                                // When no filter is active, students is the same list as
                                // allStudents, so this also drops the row from the master list.
                                // Under a filter, the master list loses it too.
                                synchronized (StudentGridAdapter.this.allStudents) {
                                    // position is the index bound for this row, the same value as
                                    // clickedPosition.
                                    StudentGridAdapter.this.students.remove(position);
                                    if (StudentGridAdapter.this.allStudents != StudentGridAdapter.this.students) StudentGridAdapter.this.allStudents.remove(item);
                                }
                                StudentGridAdapter.this.totalCount -= 1;
                            } else {
                                StudentGridAdapter.this.checkedCount += 1;
                            }
                        } else {
                            StudentGridAdapter.this.checkedCount -= 1;
                        }

                        // Sets the prefixed title, then redraws the grid with the new state.
                        StudentGridAdapter.this.updateTitle();
                        StudentGridAdapter.this.notifyDataSetChanged();
                    } else if (mealOptions.size() > 1) {
                        // Several options go to the selection screen for this row.
                        StudentListFragment.openMealSelection(StudentGridAdapter.this.activity, StudentGridAdapter.this.students, this.clickedPosition, false, 2);
                    } else if (StudentGridAdapter.this.groupSize > 0) {
                        // The group has meal items but none fit this student, so an explanatory
                        // dialog is shown instead of toggling.
                        AlertDialog.Builder builder = new AlertDialog.Builder(StudentGridAdapter.this.activity);
                        builder.setTitle(StudentGridAdapter.this.activity.getString(R.string.error_no_meal_item_assigned_for_selected_group));
                        builder.setMessage(StudentGridAdapter.this.activity.getString(R.string.error_no_meal_configured_for_user_class));
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        // No options and an empty meal list: the tap becomes a plain selection
                        // toggle.
                        StudentGridAdapter.this.toggleSelection(this.clickedPosition, rowView);
                    }
                } else {
                    // Fallback path: a selection screen opens when the student's history or the
                    // day menu groups offer something; otherwise the tap toggles the selection.
                    if (!item.remark.equals("")) {
                        GlobalDataStore.studentMealItems = item.history;
                        if (item.history != null && item.history.size() > 0) {
                            StudentListFragment.openMealSelection(StudentGridAdapter.this.activity, StudentGridAdapter.this.students, this.clickedPosition, false, 2);
                            return;
                        }
                    } else {
                        if (GlobalDataStore.dayMenuGroups.size() > 0) {
                            StudentListFragment.openMealSelection(StudentGridAdapter.this.activity, StudentGridAdapter.this.students, this.clickedPosition, false, 2);
                            return;
                        }
                    }

                    StudentGridAdapter.this.toggleSelection(this.clickedPosition, rowView);
                }
            }
        });
        // Opens the details screen through currentActivity2 unless details are locked or Bluetooth
        // is connected with status 2. Returning false leaves the long press unconsumed.
        holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View clicked) {
                if (!GlobalDataStore.detailsLocked && (!CyMRegStdYear.btConnected || CyMRegStdYear.btDeviceStatus != 2)) {
                    if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1) {
                        CyMRegStdYear.sendBtMessage("9:");
                    }

                    // Reads the name at the bound position from the list currently shown.
                    String guid = ((FormState) StudentGridAdapter.this.students.get(position)).name;
                    Bundle bundle = new Bundle();
                    bundle.putString("StudentGuid", guid);
                    Intent intent = new Intent(GlobalDataStore.currentActivity2, CyMRegStudentDetails.class);
                    intent.putExtras(bundle);
                    GlobalDataStore.currentActivity2.startActivityForResult(intent, 0);
                    return true;
                }
                return false;
            }
        });
        return convertView;
    }

    /**
     * performFiltering runs on a worker thread, so it locks allStudents while reading it, guarding
     * against removals in the tap handler. A non-empty constraint keeps students whose name
     * contains it regardless of case: "an" matches both "Anna" and "Dan". An empty or null
     * constraint returns allStudents itself, not a copy, so students and allStudents become one
     * list again.
     */
    private class StudentFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<FormState> filteredList = new ArrayList();
            if (constraint != null && constraint.toString().length() > 0) {
                synchronized (allStudents) {
                    for (int i = 0; i < allStudents.size(); ++i) {
                        FormState student = (FormState) allStudents.get(i);
                        if (student.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(student);
                        }
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                synchronized (allStudents) {
                    results.values = allStudents;
                    results.count = allStudents.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, replacing the shown list and redrawing.
            students = (ArrayList) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's child views and is stored as the row view's tag. photo stays null for the
     * layout without images.
     */
    public static class ViewHolder {
        public ImageView photo;
        public LinearLayout photoLayout;
        public LinearLayout nameLayout;
        public TextView nameText;
        public LinearLayout badgeLayout;
        public TextView statusText;
        public SwitchCompat checkBox;
        public View leftStrip;
        public View rightStrip;
        public LinearLayout rowLayout;
        /**
         * Original background of the row layout, restored for non-flagged students.
         */
        public Drawable rowBackground;
        public ImageView alertIcon;
        public ImageView lockIcon;
        public ImageView statusIcon;
    }
}
