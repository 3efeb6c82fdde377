/*
 * Shows the day's students for meal registration as a list or grid, loads them from the local
 * database on a background thread and writes meal transactions to MealsAndPayments. onCreate reads
 * saved view settings into static fields of CyMRegStudentListFA; onCreateView inflates the list or
 * grid layout for the current view mode and starts loadStudents. loadStudents builds one FormState
 * per student and posts to hideProgressHandler, which attaches the adapter on the main thread.
 * Menu choices change the static view settings, persist some of them in SharedPreferences and call
 * saveData, which writes pending changes off the main thread and then lets saveHandler finish the
 * activity with a result code. The static helpers saveStudentMeal, cancelMeal and confirmAllMeals
 * insert, reactivate or void MealsAndPayments rows and move matching MealsPreOrdered rows between
 * StatusId 3 and 4.
 */
package adapter.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

import com.zalvevel.common.CypDatabase.DatabaseException;
import com.zalvevel.mealreg.CyMRegMain;
import com.zalvevel.mealreg.CyMRegMealSelection;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.mealreg.CyMRegStudentDetails;
import com.zalvevel.mealreg.CyMRegStudentInfo;
import com.zalvevel.mealreg.CyMRegStudentListFA;
import com.zalvevel.mealreg.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Most state that decides what is shown lives in static fields of CyMRegStudentListFA
 * (pendingAction as view mode, pageIndex, loadCount, errorCount, sortOrder) and in
 * GlobalDataStore. That lets the static helpers here and the other screens read and change it
 * without a reference to this fragment.
 */
public class StudentListFragment extends Fragment {

	/**
	 * Acts only on KEYCODE_BACK. When GlobalDataStore.pendingCount is 999, the activity gets
	 * result 999 and finish() is called, but the method does not return, so the result is then set
	 * to 13 and saveData("Back") still runs. For "Back", saveHandler sets 999 again in that same
	 * case before finishing.
	 */
	public void handleBackKey(int keyCode) {
		Logger.log("CyMRegStudentListFragment onKeyDown ");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (com.zalvevel.common.GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
				activity.finish();
			}

			activity.setResult(13);
			saveData("Back");
			// A message is sent only while CyMRegStdYear.btDeviceStatus is 1; the menu handlers
			// use the same status check before sending their "6:" and "7:" messages.
			if (CyMRegStdYear.btDeviceStatus == 1) CyMRegStdYear.sendBtMessage("-1");
		}
	}

	/**
	 * Assigned in onCreateView rather than onCreate, so handlers and threads that use it depend on
	 * the view having been created first.
	 */
	private Activity activity;
	/**
	 * Raw list of FormState, or null until the first load finishes. loadStudents replaces it with
	 * a new list on a background thread, and saveData, fillAllStudents and the select-all action
	 * iterate it. saveData treats null as "nothing to save".
	 */
	private ArrayList students = null;

	private StudentGridAdapter gridAdapter = null;

	private StudentListAdapter2 studentListAdapter = null;

	private StudentMealsAdapter mealListAdapter = null;

	/**
	 * Number of students left after loadStudents applied its filters; passed to the adapters with
	 * mealedCount.
	 */
	private int studentCount = 0;

	/**
	 * One dialog is created in onCreate and reused for every background job. Each job shows it
	 * first, and hideProgressHandler or saveHandler dismisses it on the main thread.
	 */
	private ProgressDialog progressDialog = null;

	private EditText searchBox = null;

	/**
	 * Anchor for the balance popup. It is a different spacer view in the list and grid layouts, so
	 * it is looked up per layout in onCreateView.
	 */
	private View popupAnchor;
	private PopupWindow popupWindow;
	/**
	 * Posted on popupAnchor with an 8000 ms delay after the popup is shown, so the popup closes on
	 * its own if nobody touches it.
	 */
	private DismissPopupTask dismissPopupTask = new DismissPopupTask();
	/**
	 * Static so the static methods saveListState and openMealSelection can reach the visible list.
	 * onDestroyView clears it only if it still belongs to this instance's view.
	 */
	public static ListView listView = null;

	public static GridView gridView = null;
	/**
	 * Grid cell size in pixels, read from a dimension only when the grid layout is inflated; it
	 * stays 0 in list layouts and is passed to StudentGridAdapter.
	 */
	private int itemSize = 0;
	/**
	 * Holds "Back" or "Other" from the last saveData call so saveHandler knows which result code
	 * to set. It is unrelated to the int CyMRegStudentListFA.pendingAction, which is the view
	 * mode.
	 */
	private String pendingAction = "";
	/**
	 * Set per student inside loadStudents' row loop and decides whether that student goes through
	 * the page and view-mode filters at all.
	 */
	boolean shouldSave = true;
	/**
	 * Scroll state saved by saveListState before another screen opens. hideProgressHandler
	 * restores it once and then nulls it, so only the first reload after a save keeps the scroll
	 * position.
	 */
	public static Parcelable listScrollState;
	public static int lastListStatus = -1;
	TextView statusText;
	/**
	 * Count of listed students who already have a meal today. loadStudents increments it when a
	 * transaction is found and decrements it when the errors-only, page or load filters drop such
	 * a student.
	 */
	public static int mealedCount = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("CyMRegStudentListFragment onActivityResult " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Records the activity as currentActivity2 before handling the result; selectStudent's
		// default branch starts its activity from that field.
		com.zalvevel.common.GlobalDataStore.currentActivity2 = getActivity();
		switch (resultCode) {
		// Codes 10 and 999 are passed up to the caller and close this screen, so a child screen
		// can close the whole chain.
		case 10:
			activity.setResult(10);
			activity.finish();
			break;
		// Code 113 reloads the list in place with the same query settings, behind the loading
		// dialog.
		case 113:

			progressDialog.setMessage(getString(R.string.ms_loading_meals));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// loadStudents runs several database queries per student, so it is kept off the main
			// thread. It ends by posting to hideProgressHandler, which dismisses this dialog after
			// the adapter is set.
			Thread thread = new Thread(new Runnable() {
				public void run() {

					loadStudents(CyMRegStudentListFA.viewMode,
							CyMRegStudentListFA.sortOrder);
				}

			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();

			break;

		case 999:
			activity.setResult(999);
			activity.finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.log("CyMRegStudentListFragment onCreate ");

		setHasOptionsMenu(true);
		progressDialog = new ProgressDialog(getActivity());

		loadPreferences();

		// The fragment registers itself in GlobalDataStore.studentListFragment so code outside it
		// can reach this instance.
		lastListStatus = -1;
		com.zalvevel.common.GlobalDataStore.studentListFragment = this;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.log("CyMRegStudentListFragment onCreateOptionsMenu ");

		inflater.inflate(R.menu.zalvevel_meal_menu_student_list, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.log("CyMRegStudentListFragment onCreateView " + CyMRegStudentListFA.pendingAction);
		View rootView = null;
		switch (CyMRegStudentListFA.pendingAction) {
		case 0:

		case 2:
		case 3:

		case 4:
			rootView = inflater.inflate(R.layout.cymreg_student_list_list, container, false);
			listView = (ListView) rootView.findViewById(R.id.student_list_list);
			popupAnchor = rootView
					.findViewById(R.id.cymreg_pay_for_meal_button_spacer);

			break;

		default:

			rootView = inflater.inflate(R.layout.cymreg_student_list_grid, container, false);
			gridView = (GridView) rootView.findViewById(R.id.student_list_grid);

			// A fixed column width is set only at the default text scale; at other scales the
			// layout's own column width is kept.
			if (com.zalvevel.common.GlobalDataStore.textScale == com.zalvevel.common.GlobalDataStore.defaultTextScale) {
				gridView.setColumnWidth((int) getResources().getDimension(R.dimen.mealRegisterColumnWidth));
			}
			popupAnchor = rootView
					.findViewById(R.id.cymreg_spacer2_layout);
			itemSize = (int) getResources().getDimension(
					R.dimen.mealRegisterGridWidth);
		}

		searchBox = (EditText) rootView
				.findViewById(R.id.cymad_cancel_search_text_view);
		// The search text size scales with the app-wide text scale, for example 17 × 1.2 = 20.4 at
		// a scale of 1.2.
		searchBox.setTextSize(17 * com.zalvevel.common.GlobalDataStore.textScale);
		// Each edit is sent to searchWatcher, which filters whichever adapter the current mode
		// uses.
		searchBox.addTextChangedListener(searchWatcher);
		activity = getActivity();
		statusText = (TextView) rootView.findViewById(R.id.ms_status_text);

		final InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		final ImageView closeButton = (ImageView) rootView
				.findViewById(R.id.cymad_cancel_search_image_view);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also fires searchWatcher with an empty string, which shows the
				// full list again before the keyboard is hidden.
				searchBox.setText("");
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

			}
		});

		// The box starts non-focusable so the keyboard does not open on entry. The first touch
		// enables focus only while CyMRegStdYear.btConnected is false. Both branches return false,
		// so the EditText still handles the touch itself.
		searchBox.setFocusableInTouchMode(false);
		searchBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (CyMRegStdYear.btConnected) {
					return false;
				} else {
					v.setFocusableInTouchMode(true);
					return false;
				}
			}
		});

		// The dialog is shown before the loader thread starts and is dismissed by
		// hideProgressHandler when loading ends.
		progressDialog.setMessage(getString(R.string.ms_loading_meals));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		Thread thread = new Thread(new Runnable() {
			public void run() {

				loadStudents(CyMRegStudentListFA.viewMode,
						CyMRegStudentListFA.sortOrder);
			}

		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();

		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(
				R.layout.cymreg_pay_for_meal_note_dialog, null, false);

		// The popup size is given in sp, so it follows the user's font scale: with a scaled
		// density of 2.0, 350 × 520 sp becomes 700 × 1040 pixels.
		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 350, getResources()
						.getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 520, getResources()
						.getDisplayMetrics());

		// The popup is created once per view and reused by the registration overview menu item.
		// Its touch interceptor dismisses it on any touch and returns false, so the touch is still
		// delivered to the popup content.
		popupWindow = new PopupWindow(popupView, width, height, true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				return false;
			}
		});

		com.zalvevel.common.GlobalDataStore.currentActivity2 = getActivity();
		return rootView;

	}

	/**
	 * Grid modes here are only 1 and 5; every other mode reads listView. The matching static view
	 * must be non-null, so openMealSelection wraps this call in a try/catch.
	 */
	public static void saveListState() {
		Logger.log("CyMRegStudentListFragment GetListStatus " + CyMRegStudentListFA.pendingAction);

		if (CyMRegStudentListFA.pendingAction == 1 || CyMRegStudentListFA.pendingAction == 5) {
			listScrollState = gridView.onSaveInstanceState();
		} else {
			listScrollState = listView.onSaveInstanceState();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger.log("CyMRegStudentListFragment onDestroy ");
		// The dialog is dismissed here so it does not stay attached to a window that is being
		// destroyed while a background job is still running.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onDestroyView() {
		// The static views are cleared only when they are this instance's own views. A newer
		// fragment that has already set them in its onCreateView keeps its references.
		View rootView = getView();
		if (rootView != null && listView == rootView.findViewById(R.id.student_list_list)) {
			listView = null;
		}
		if (rootView != null && gridView == rootView.findViewById(R.id.student_list_grid)) {
			gridView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		Logger.log("CyMRegStudentListFragment onPause ");

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Logger.log("CyMRegStudentListFragment onPrepareOptionsMenu ");

		// In this state the whole menu is emptied and none of the rules below apply.
		if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
			menu.clear();
			return;
		}

		// Mode 2 has no menu item of its own, so no entry is checked in that mode.
		switch (CyMRegStudentListFA.pendingAction) {
		case 0:
			menu.findItem(R.id.ms_menu_item_list_view).setChecked(true);
			break;
		case 1:
			menu.findItem(R.id.ms_menu_item_grid_view).setChecked(true);
			break;
		case 3:
			menu.findItem(R.id.ms_menu_item_meal_view).setChecked(true);
			break;
		case 4:
			menu.findItem(R.id.ms_menu_item_menu_view).setChecked(true);
			break;
		case 5:
			menu.findItem(R.id.ms_menu_item_allergy_view).setChecked(true);
			break;
		}

		MenuItem showBreak = menu
				.findItem(R.id.ms_menu_item_show_break_and_lunch);
		// pageIndex 1 shows the "show all" wording; selecting the item while it carries the other
		// title sets pageIndex to 1, and vice versa.
		if (CyMRegStudentListFA.pageIndex == 1) {
			showBreak.setTitle(R.string.ms_menu_item_show_all_break_and_lunch);
		} else {
			showBreak.setTitle(R.string.ms_menu_item_show_break_and_lunch);
		}

		MenuItem viewAll = menu.findItem(R.id.ms_menu_item_view_all);
		if (CyMRegStudentListFA.loadCount == 1) {
			viewAll.setTitle(R.string.ms_menu_item_non_loaded);
		} else {
			viewAll.setTitle(R.string.ms_menu_item_view_all);
		}

		// The view-all toggle is offered only for menu category 1.
		if (com.zalvevel.common.GlobalDataStore.menuCategoryId != 1) {
			viewAll.setVisible(false);
		}

		MenuItem nameSort = menu.findItem(R.id.ms_menu_item_name_sort_order);
		if (CyMRegStudentListFA.sortOrder == 0) {
			nameSort.setTitle(R.string.ms_menu_item_sort_by_first_name);
		} else {
			nameSort.setTitle(R.string.ms_menu_item_sort_by_last_name);
		}

		MenuItem fastSelection = menu.findItem(R.id.ms_menu_item_fast_selection_nightly_run);
		if (CyMRegStudentListFA.isFirstRun) {
			fastSelection.setTitle(R.string.ms_menu_item_fast_selection_turn_off_nightly_run);
		} else {
			fastSelection.setTitle(R.string.ms_menu_item_fast_selection_turn_on_nightly_run);
		}

		// CyMRegMain.unusedBoolean also forces isFirstRun to false in loadPreferences, so the item
		// is both hidden and off.
		if (CyMRegMain.unusedBoolean) {
			fastSelection.setVisible(false);
		}

		if (CyMRegStdYear.btConnected
				&& CyMRegStdYear.btDeviceStatus == 1) {
			fastSelection.setVisible(false);
		}

		if (com.zalvevel.common.GlobalDataStore.hideMealRegisterBalance) {
			menu.findItem(R.id.ms_menu_item_registration_over_view)
					.setVisible(false);
		}

		MenuItem errorOnly = menu.findItem(R.id.ms_menu_item_error_only);
		if (CyMRegStdYear.btConnected) {
			errorOnly.setVisible(false);
		} else if (CyMRegStudentListFA.errorCount == 1) {
			errorOnly.setTitle(R.string.ms_menu_include_noerror);
		} else {
			errorOnly.setTitle(R.string.ms_menu_error_only);
		}

		// The grid option follows the photo setting; loadPreferences also turns a saved mode 1
		// back to 0 when photos are off.
		menu.findItem(R.id.ms_menu_item_grid_view).setVisible(
				com.zalvevel.common.GlobalDataStore.showStudentPhotoInMealRegister);

		// Menu view is offered only for category 1, not btConnected, not drinks-only and with at
		// least one day menu group, the same conditions under which loadPreferences keeps a saved
		// mode 3 or 4. Otherwise both the meal and the menu views are hidden.
		if (com.zalvevel.common.GlobalDataStore.menuCategoryId == 1
				&& !CyMRegStdYear.btConnected
				&& !com.zalvevel.common.GlobalDataStore.onlyDrinksAllowed
				&& com.zalvevel.common.GlobalDataStore.dayMenuGroups.size() != 0) {
			menu.findItem(R.id.ms_menu_item_menu_view).setVisible(
					com.zalvevel.common.GlobalDataStore.showStudentPhotoInMealRegister);
		} else {
			menu.findItem(R.id.ms_menu_item_meal_view).setVisible(false);
			menu.findItem(R.id.ms_menu_item_menu_view).setVisible(false);
		}

		if (!com.zalvevel.common.GlobalDataStore.requirePayrollNoMealRegister) {
			menu.findItem(R.id.ms_menu_item_swith_staff).setVisible(false);
		}

		MenuItem settings = menu.findItem(R.id.settings);
		// Settings are hidden only when a payroll number is required and a staff member is set,
		// that is when currentStaffGuid is not empty.
		if (com.zalvevel.common.GlobalDataStore.requirePayrollNoMealRegister
				&& !CyMRegMain.currentStaffGuid.equals("")) {
			settings.setVisible(false);
		} else {
			settings.setVisible(true);
		}

		if (com.zalvevel.common.GlobalDataStore.pinBypass) {
			menu.findItem(R.id.ms_menu_tools).setVisible(false);
		} else {
			menu.findItem(R.id.ms_menu_tools).setVisible(true);
		}

		if (com.zalvevel.common.GlobalDataStore.showAllClasses) {
			menu.findItem(R.id.ms_menu_item_filter).setVisible(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.log("CyMRegStudentListFragment onResume ");

		// Redraws the grid from the shared FormState objects. Other screens can change those
		// objects through GlobalDataStore.currentForm, which selectStudent and openMealSelection
		// set.
		if (gridAdapter != null)
			gridAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log("CyMRegStudentListFragment onOptionsItemSelected " + item.getItemId());

		SharedPreferences.Editor editor = getActivity().getSharedPreferences(
				"CyStudentListPrefsFile", Context.MODE_PRIVATE).edit();
		switch (item.getItemId()) {
		case R.id.ms_menu_item_list_view:
			item.setChecked(true);
			if (CyMRegStudentListFA.pendingAction != 0) {
				CyMRegStudentListFA.pendingAction = 0;
				editor.putInt("StudentView", CyMRegStudentListFA.pendingAction);
				editor.commit();
				saveData("Other");
				// Example: switching to list view with pageIndex 0 and loadCount 1 sends
				// "6:0,0,1". The menu-view and meal-view cases below send no message.
				if (CyMRegStdYear.btConnected
						&& CyMRegStdYear.btDeviceStatus == 1) {
					CyMRegStdYear.sendBtMessage("6:"
							+ CyMRegStudentListFA.pendingAction + ","
							+ CyMRegStudentListFA.pageIndex + ","
							+ CyMRegStudentListFA.loadCount);
				}
			}
			break;
		case R.id.ms_menu_item_grid_view:
			item.setChecked(true);
			if (CyMRegStudentListFA.pendingAction != 1) {
				CyMRegStudentListFA.pendingAction = 1;
				editor.putInt("StudentView", CyMRegStudentListFA.pendingAction);
				editor.commit();
				saveData("Other");
				if (CyMRegStdYear.btConnected
						&& CyMRegStdYear.btDeviceStatus == 1) {
					CyMRegStdYear.sendBtMessage("6:"
							+ CyMRegStudentListFA.pendingAction + ","
							+ CyMRegStudentListFA.pageIndex + ","
							+ CyMRegStudentListFA.loadCount);
				}
			}
			break;
		case R.id.ms_menu_item_allergy_view:
			item.setChecked(true);
			if (CyMRegStudentListFA.pendingAction != 5) {
				CyMRegStudentListFA.pendingAction = 5;
				editor.putInt("StudentView", CyMRegStudentListFA.pendingAction);
				editor.commit();
				saveData("Other");
				if (CyMRegStdYear.btConnected
						&& CyMRegStdYear.btDeviceStatus == 1) {
					CyMRegStdYear.sendBtMessage("6:"
							+ CyMRegStudentListFA.pendingAction + ","
							+ CyMRegStudentListFA.pageIndex + ","
							+ CyMRegStudentListFA.loadCount);
				}
			}
			break;

		case R.id.ms_menu_item_menu_view:
			item.setChecked(true);
			if (CyMRegStudentListFA.pendingAction != 4) {
				CyMRegStudentListFA.pendingAction = 4;
				editor.putInt("StudentView", CyMRegStudentListFA.pendingAction);
				editor.commit();
				saveData("Other");
			}
			break;
		case R.id.ms_menu_item_meal_view:
			item.setChecked(true);
			if (CyMRegStudentListFA.pendingAction != 3) {
				CyMRegStudentListFA.pendingAction = 3;
				editor.putInt("StudentView", CyMRegStudentListFA.pendingAction);
				editor.commit();

				saveData("Other");
			}
			break;
		case R.id.ms_menu_item_show_break_and_lunch:
			item.setChecked(true);

			// The new pageIndex comes from the title set by onPrepareOptionsMenu, not from the old
			// value. pageIndex is not written to SharedPreferences, unlike the view mode and sort
			// order.
			if (item.getTitle().equals(
					getString(R.string.ms_menu_item_show_break_and_lunch))) {
				CyMRegStudentListFA.pageIndex = 1;
			} else {
				CyMRegStudentListFA.pageIndex = 0;
			}
			saveData("Other");
			if (CyMRegStdYear.btConnected
					&& CyMRegStdYear.btDeviceStatus == 1) {
				CyMRegStdYear.sendBtMessage("6:"
						+ CyMRegStudentListFA.pendingAction + ","
						+ CyMRegStudentListFA.pageIndex + ","
						+ CyMRegStudentListFA.loadCount);
			}

			break;
		case R.id.ms_menu_item_view_all:
			// Same title-driven toggle for loadCount. loadStudents uses loadCount 1 to drop
			// students whose meal rows have MenuSubTypeId -2.
			if (item.getTitle().equals(
					getString(R.string.ms_menu_item_non_loaded))) {
				CyMRegStudentListFA.loadCount = 0;
			} else {
				CyMRegStudentListFA.loadCount = 1;
			}
			saveData("Other");
			if (CyMRegStdYear.btConnected
					&& CyMRegStdYear.btDeviceStatus == 1) {
				CyMRegStdYear.sendBtMessage("6:"
						+ CyMRegStudentListFA.pendingAction + ","
						+ CyMRegStudentListFA.pageIndex + ","
						+ CyMRegStudentListFA.loadCount);
			}
			break;
		case R.id.ms_menu_item_error_only:
			// errorCount 1 makes loadStudents leave out every student who already has a meal and
			// lower mealedCount for each one.
			if (item.getTitle().equals(
					getString(R.string.ms_menu_error_only))) {
				CyMRegStudentListFA.errorCount = 1;
			} else {
				CyMRegStudentListFA.errorCount = 0;
			}

			saveData("Other");
			if (CyMRegStdYear.btConnected
					&& CyMRegStdYear.btDeviceStatus == 1) {
				CyMRegStdYear.sendBtMessage("6:"
						+ CyMRegStudentListFA.pendingAction + ","
						+ CyMRegStudentListFA.pageIndex + ","
						+ CyMRegStudentListFA.loadCount);
			}
			break;
		case R.id.ms_menu_item_name_sort_order:
			// Flips between 0 and 1 and persists the value. Order 1 sorts by first name and shows
			// "First Last"; 0 sorts by last name and shows "Last, First". The bt message carries
			// the new value, for example "7:0".
			if (CyMRegStudentListFA.sortOrder == 1) {
				CyMRegStudentListFA.sortOrder = 0;
			} else {
				CyMRegStudentListFA.sortOrder = 1;
			}
			editor.putInt("StudentNameOrder", CyMRegStudentListFA.sortOrder);

			editor.commit();

			saveData("Other");
			if (CyMRegStdYear.btConnected
					&& CyMRegStdYear.btDeviceStatus == 1) {
				CyMRegStdYear.sendBtMessage("7:"
						+ CyMRegStudentListFA.sortOrder);
			}

			break;
		case R.id.ms_menu_item_fast_selection_nightly_run:

			// The flipped value is saved as "IsFastSelection", which loadPreferences reads back
			// with a default of true.
			if (CyMRegStudentListFA.isFirstRun) {
				CyMRegStudentListFA.isFirstRun = false;
			} else {
				CyMRegStudentListFA.isFirstRun = true;
			}

			editor.putBoolean("IsFastSelection", CyMRegStudentListFA.isFirstRun);
			editor.commit();

			saveData("Other");

			break;
		case R.id.ms_menu_item_registration_over_view:

			// With the device-level BackupDB flag on, fillAllStudents writes a meal for every
			// student who has none, on the main thread and without reloading the list. Otherwise
			// the popup is shown and closed after 8000 ms, and any error from showing it is
			// swallowed.
			if (activity.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE).getBoolean(
					"BackupDB", false)) {

				fillAllStudents();

			} else

			{
				try {

					popupWindow.showAtLocation(popupAnchor,
							android.view.Gravity.CENTER, 0, 0);
					popupAnchor.postDelayed(dismissPopupTask, 8000);
				} catch (Exception ex) {

				}
			}

			break;

		case R.id.ms_menu_item_swith_staff:
			CyMRegMain.confirmSwitchStaff(activity, statusText, 3);

			break;
		case R.id.ms_menu_item_filter: {
			// After confirmation, every loaded student is confirmed off the main thread:
			// confirmAllMeals writes the student's listed items, then the free-meal allowance is
			// applied, and the list is reloaded. The reload ends in hideProgressHandler, which
			// dismisses the dialog shown here.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(getString(R.string.ms_menu_item_select_all_meals));
			builder.setMessage(getString(R.string.ms_confirm_select_all_meals));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressDialog.setMessage(getString(R.string.ms_saving_meals));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();

					Thread thread = new Thread(new Runnable() {
						public void run() {
							Iterator iterator = students.iterator();
							while (iterator.hasNext()) {
								FormState student = (FormState) iterator.next();
								confirmAllMeals(student);
								CyMRegStdYear.applyFreeMealAllowance(
										student,
										com.zalvevel.common.GlobalDataStore.freeMealAllowance,
										com.zalvevel.common.GlobalDataStore.currentDate);
							}
							loadStudents(CyMRegStudentListFA.viewMode,
									CyMRegStudentListFA.sortOrder);
						}
					});
					thread.setPriority(Thread.MAX_PRIORITY);
					thread.start();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();

			break;
		}

		case R.id.settings:
			// Shared menu entries are handed to GlobalDataStore.handleMenuClick with the item id,
			// this activity and the value 2.
			com.zalvevel.common.GlobalDataStore.handleMenuClick(item.getItemId(), activity, 2);

			break;

		case R.id.time_logging_menu:
			com.zalvevel.common.GlobalDataStore.handleMenuClick(item.getItemId(), activity, 2);

			break;

		case R.id.cash_sales_menu:
			com.zalvevel.common.GlobalDataStore.handleMenuClick(item.getItemId(), activity, 2);

			break;

		case R.id.help_menu:
			com.zalvevel.common.GlobalDataStore.handleMenuClick(item.getItemId(), activity, 2);

			break;

		case R.id.ms_menu_tools:

			com.zalvevel.common.GlobalDataStore.handleMenuClick(item.getItemId(), activity, 2);
			break;

		default:
			break;
		}
		// Returns true for every item, including unhandled ones, so no other handler sees the
		// selection.
		return true;
	}

	/**
	 * Stores the action for saveHandler, then writes the pending changes. With no list loaded yet,
	 * it goes straight to saveHandler; otherwise the writes run on a background thread behind the
	 * saving dialog.
	 */
	public void saveData(String pendingAction) {

		Logger.log("CyMRegStudentListFragment SaveData ");

		this.pendingAction = pendingAction;

		if (students == null) {
			saveHandler.sendEmptyMessage(0);
		} else {
			progressDialog.setMessage(getString(R.string.ms_saving_meals));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			Thread thread = new Thread(new Runnable() {
				public void run() {

					Iterator iterator = students.iterator();
					while (iterator.hasNext()) {
						final FormState student = (FormState) iterator.next();
						// Only students whose hasPhoto flag is set are written, and the flag is
						// cleared at the end of each pass so a second call does not write the same
						// student again.
						if (student.hasPhoto) {

							// freeStatus combines the EntitledtoFreeSchoolLunch flag (dirty) and
							// the UIFSM flag (valid) that loadStudents read for this student.
							int freeStatus = CyMRegStdYear.combineFlags(
									student.dirty, student.valid);
							int menuCount = com.zalvevel.common.GlobalDataStore.dayMenuGroups
									.size();

							// A student with an own menu template (remark) is judged by its own
							// day menu groups instead of the global ones.
							if (!student.remark.equals("")) {
								menuCount = student.dayMenuGroups.size();
							}

							// students with selected menu items are not stored here
							if (menuCount <= 0 || student.list == null
									|| student.list.size() <= 0) {
								try {
									ContentValues values = new ContentValues();
									// page holds the Rec_Status that loadStudents read from the
									// student's transaction. It is normalised here before being
									// written back.
									student.page = CommonUtils
											.normalizeType(student.page);
									values.put("Rec_Status",
											String.valueOf(student.page));
									values.put("ModifiedDateTime",
											DateUtils.getNowIso());
									values.put("ModifiedOn",
											DateUtils.getNowIso());
									values.put("AddedFrom", "1");

									// Rec_Status 3 with no transaction guid means no row exists
									// yet. If the student is marked as having a meal (loading), a
									// row voided earlier for the same TransactionDate is reused;
									// otherwise a new row is inserted.
									if (student.page == 3
											&& student.transactionGuid.length() == 0) {
										if (student.loading) {

											String transactionGuid = findVoidedMealGuid(student.name);
											String dutyMeal = "";
											// The extra SET fragment is added only for TypeId 2
											// students and writes their duty-meal flag (error).
											if (student.step == 2) {
												dutyMeal = ", DutyMeal = '"
														+ student.error + "'  ";
											}

											if (!transactionGuid.equals("")) {
												try {
													// Reactivates the voided row: Rec_Status -1 becomes
													// 4, any other status is kept, and Void, staff and
													// free status are set again.
													String query = "UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, Void = 'false', StaffGuid = '"
															+ CyMRegMain.currentStaffGuid
															+ "', StudentFreeStatus = "
															+ freeStatus
															+ dutyMeal
															+ " WHERE TransactionGuid = '"
															+ transactionGuid
															+ "'";

													com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);
												} catch (Exception ex) {

													ex.printStackTrace();
												}
												com.zalvevel.common.GlobalDataStore.debugEnabled = Boolean.TRUE;
											} else {
												// The new guid is stored on the student as well as
												// in the row, so a later save or cancel addresses
												// this row instead of inserting another.
												student.transactionGuid = UUID.randomUUID()
														.toString();
												values.put(
														"Rec_Id",
														String.valueOf(student.transactionGuid));
												values.put(
														"TransactionGuid",
														String.valueOf(student.transactionGuid));
												values.put(
														"LocationGuid",
														com.zalvevel.common.GlobalDataStore.currentLocationGuid);
												values.put(
														"StudentGuid",
														student.name);
												values.put(
														"TransactionDate",
														com.zalvevel.common.GlobalDataStore.currentDateTime);
												values.put("UserGuid",
														com.zalvevel.common.GlobalDataStore.userGuid);
												values.put(
														"TransactionTypeId",
														"10");

												values.put(
														"EntitledtoFreeSchoolLunch",
														String.valueOf(student.dirty));
												values.put(
														"UIFSM",
														String.valueOf(student.valid));
												// A free-meal opt-out for today (saved) overrides
												// both entitlement flags to "false".
												if (student.saved) {
													values.put(
															"EntitledtoFreeSchoolLunch",
															"false");
													values.put("UIFSM", "false");
												}
												if (student.step == 2) {
													if (student.error) {
														values.put(
																"DutyMeal",
																"true");
													}
												}
												values.put("Description",
														"Meals consumed");

												values.put(
														"YearGuid",
														student.email);

												values.put(
														"Class",
														student.city);

												// The price is looked up for location, TypeId and
												// year with no menu item guid, and the same value is
												// written as MealPrice, RateLow and RateHigh.
												String amount = com.zalvevel.common.GlobalDataStore.getMealPrice(
														com.zalvevel.common.GlobalDataStore.currentLocationGuid,
														student.step, "",
														student.email);

												values.put("MealPrice", amount);
												values.put("RateLow", amount);
												values.put("RateHigh", amount);

												values.put("Auto", "false");
												values.put("Void", "false");
												values.put("RateType", "0");
												values.put("Quantity", "1");

												values.put("MenuItemTypeId",
														"-1");
												values.put(
														"MenuItemCategoryId",
														"-1");

												values.put("CreatedDateTime",
														DateUtils.getNowIso());

												values.put("FreePortion", "0");

												values.put(
														"StudentFreeStatus",
														freeStatus);
												values.put("StaffGuid",
														CyMRegMain.currentStaffGuid);

												// insertOrThrow throws on failure. The outer catch
												// logs it, and the free-meal allowance below is
												// still applied.
												com.zalvevel.common.GlobalDataStore.database.database.insertOrThrow(
														"MealsAndPayments", null,
														values);
												com.zalvevel.common.GlobalDataStore.debugEnabled = Boolean.TRUE;
											}
										}

									} else {
										// For a student with a meal, an existing row is only
										// rewritten for TypeId 2 students without free-meal
										// entitlement, to update the duty-meal flag.
										if (student.loading) {
											if (student.step == 2) {
												if ((!student.dirty)
														&& (!student.transactionGuid.equals(""))) {
													try {
														String query = "UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, Void = 'false', StudentFreeStatus = "
																+ freeStatus
																+ ", StaffGuid = '"
																+ CyMRegMain.currentStaffGuid
																+ "', DutyMeal = '"
																+ student.error
																+ "' WHERE TransactionGuid = '"
																+ student.transactionGuid
																+ "'";

														com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);
													} catch (Exception ex) {

														ex.printStackTrace();
													}

												}

											}

										} else {

											try {
												// The two statements run in order: a row still at
												// Rec_Status 3 is deleted, and any row left with
												// that guid is voided instead. Rows that are already
												// past status 3 are kept with Void 'true'.
												String query = "DELETE FROM MealsAndPayments WHERE TransactionGuid = '"
														+ student.transactionGuid
														+ "' AND Rec_Status = 3";
												com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);

												query = "UPDATE MealsAndPayments SET Void = 'true', StudentFreeStatus = "
														+ freeStatus
														+ ", StaffGuid = '"
														+ CyMRegMain.currentStaffGuid
														+ "', Note ='', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TransactionGuid = '"
														+ student.transactionGuid + "' ";
												com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);

												com.zalvevel.common.GlobalDataStore.debugEnabled = Boolean.TRUE;
											} catch (Exception ex) {

												ex.printStackTrace();
											}

										}

									}

								} catch (Exception ex) {
									Log.v("ZalvevelSQM",
											"Save MealsAndPayments - "
													+ ex.getMessage());
								}

								// The allowance is applied after the write attempt even when the
								// write failed and was logged.
								CyMRegStdYear.applyFreeMealAllowance(
										student,
										com.zalvevel.common.GlobalDataStore.freeMealAllowance,
										com.zalvevel.common.GlobalDataStore.currentDate);
							}

							student.hasPhoto = false;
						}
					}
					// Posted after all students are processed, so the dialog stays up until every
					// write has finished.
					saveHandler.sendEmptyMessage(0);

				}

			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Writes a transaction for every editable item in the student's list and marks the student as
	 * having a meal. student.list must be non-null; loadStudents always sets it to a new list. An
	 * existing transaction for the same menu item is reactivated and repriced; otherwise a row
	 * with Rec_Status 3 is inserted. Afterwards all of the student's pre-orders for this day menu
	 * and date are marked StatusId 4.
	 */
	public static void confirmAllMeals(final FormState student) {
		Logger.log("CyMRegMealSelection SelectMeals ");
		int freeStatus = CyMRegStdYear.combineFlags(student.dirty,
				student.valid);

		Settings2 setting = null;
		Iterator iterator = student.list.iterator();
		while (iterator.hasNext()) {
			setting = (Settings2) iterator.next();

			if (setting.editable) {
				student.loading = true;
				setting.locked = false;

				String amount = com.zalvevel.common.GlobalDataStore.getMealPrice(
						com.zalvevel.common.GlobalDataStore.currentLocationGuid,
						student.step, setting.code, student.email);

				String transactionGuid = CyMRegStudentListFA.findInsertedTransactionGuid(
						setting.code, student.name);

				// findInsertedTransactionGuid returns an empty string when no row exists for this
				// menu item and student; only a non-empty guid leads to an update.
				if (!transactionGuid.equals("")) {
					setting.title = transactionGuid;

					try {
						String query = "UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, StudentFreeStatus = "
								+ freeStatus
								+ ", StaffGuid = '"
								+ CyMRegMain.currentStaffGuid
								+ "', Void = 'false', MealPrice = "
								+ amount
								+ ", RateLow = "
								+ amount
								+ ", ModifiedDateTime = "
								+ "'"
								+ DateUtils.getNowIso()
								+ "' "
								+ ", RateHigh = "
								+ amount
								+ " WHERE TransactionGuid = '"
								+ transactionGuid + "'";
						com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);
					} catch (DatabaseException ex) {

						ex.printStackTrace();
					}

				} else {

					ContentValues values = new ContentValues();
					values.put("Rec_Status", "3");
					values.put("ModifiedDateTime", DateUtils.getNowIso());
					values.put("ModifiedOn", DateUtils.getNowIso());
					values.put("AddedFrom", "1");
					// The item's title becomes the new row's guid. For pre-order items,
					// loadStudents gave the title a fresh UUID, so each insert gets a distinct
					// key.
					values.put("Rec_Id", setting.title);
					values.put("TransactionGuid", setting.title);
					values.put("LocationGuid",
							com.zalvevel.common.GlobalDataStore.currentLocationGuid);
					values.put("StudentGuid", student.name);
					values.put("TransactionDate",
							com.zalvevel.common.GlobalDataStore.currentDateTime);
					values.put("UserGuid", com.zalvevel.common.GlobalDataStore.userGuid);
					values.put("TransactionTypeId", "10");
					values.put("YearGuid", student.email);
					values.put("Class", student.city);
					values.put("UIFSM", String.valueOf(student.valid));
					values.put("EntitledtoFreeSchoolLunch",
							String.valueOf(student.dirty));
					values.put("StudentFreeStatus", freeStatus);

					// Items with MenuItemTypeId 100 or more may lose free-meal entitlement.
					// Exactly 100 clears both flags. Above 100, category 2 keeps each flag only if
					// its breakfast setting allows it, category 3 uses the break settings, and any
					// other category clears both. Example: type 150 in category 2 with
					// considerFsmForBreakfast true and considerUiFsmForBreakfast false keeps the
					// student's lunch flag but writes UIFSM "false".
					if (setting.minValue >= 100) {
						if (setting.minValue == 100) {
							values.put("EntitledtoFreeSchoolLunch", "false");
							values.put("UIFSM", "false");
						} else {

							switch (com.zalvevel.common.GlobalDataStore.menuCategoryId) {
							case 2:

								if (!com.zalvevel.common.GlobalDataStore.considerFsmForBreakfast) {
									values.put("EntitledtoFreeSchoolLunch",
											"false");
								}
								if (!com.zalvevel.common.GlobalDataStore.considerUiFsmForBreakfast) {
									values.put("UIFSM", "false");
								}

								break;

							case 3:

								if (!com.zalvevel.common.GlobalDataStore.considerFsmForBreak) {
									values.put("EntitledtoFreeSchoolLunch",
											"false");
								}
								if (!com.zalvevel.common.GlobalDataStore.considerUiFsmForBreak) {
									values.put("UIFSM", "false");
								}

								break;

							default:

								values.put("EntitledtoFreeSchoolLunch", "false");
								values.put("UIFSM", "false");
							}
						}
					}
					// The opt-out check runs last, so it overrides whatever the type rules above
					// kept.
					if (student.saved) {
						values.put("EntitledtoFreeSchoolLunch", "false");
						values.put("UIFSM", "false");
					}

					values.put("Description", "Meals consumed");
					values.put("MealPrice", amount);
					values.put("RateLow", amount);
					values.put("RateHigh", amount);
					values.put("Auto", "false");
					values.put("Void", "false");
					values.put("RateType", "0");

					// Quantity comes from the item's level, which loadStudents reads from the
					// pre-order Quantity and defaults to 1.
					values.put("Quantity", String.valueOf(setting.level));
					values.put("MenuItemGuid", setting.code);

					values.put("MenuItemTypeId", String.valueOf(setting.minValue));

					values.put("MenuItemCategoryId",
							String.valueOf(com.zalvevel.common.GlobalDataStore.menuCategoryId));
					values.put("CreatedDateTime", DateUtils.getNowIso());

					values.put("FreePortion", "0");
					values.put("StaffGuid", CyMRegMain.currentStaffGuid);

					com.zalvevel.common.GlobalDataStore.database.database.insertOrThrow("MealsAndPayments", null, values);

				}
			}
		}

		// The date filter uses SQLite SUBSTR(RequiredDate, 0, 11), which yields the first ten
		// characters, the yyyy-MM-dd part, for comparison with currentDate. Every pre-order of the
		// student for this day menu is marked served, not only the items written above.
		ContentValues values = new ContentValues();
		values.put("Rec_Status", "4");
		values.put("ModifiedOn", DateUtils.getNowIso());
		values.put("StatusId", "4");
		values.put("DataDirty", "1");
		com.zalvevel.common.GlobalDataStore.database.database.update("MealsPreOrdered", values, "StudentGuid = '"
				+ student.name + "' AND DayMenuGuid = '"
				+ student.summary + "' AND SUBSTR(RequiredDate, 0, 11) = '"
				+ com.zalvevel.common.GlobalDataStore.currentDate + "'", null);

		// The dialog hidden here is the static one on CyMRegStudentListFA, not this fragment's
		// progressDialog.
		if (CyMRegStudentListFA.progressDialog != null
				&& CyMRegStudentListFA.progressDialog.isShowing()) {
			CyMRegStudentListFA.progressDialog.hide();
		}
	}

	/**
	 * Removes a meal choice. For a student with a pre-order (flagged), the first list entry is
	 * locked again. Otherwise the given item gets a fresh title and level 1. With pendingCount 3,
	 * the first list entry of a non-pre-order student is removed. In both cases the title is then
	 * replaced by the transaction guid found for the item, and the row is deleted if still at
	 * Rec_Status 3 or voided otherwise.
	 */
	public static void cancelMeal(Settings2 info, FormState student,
			int pendingCount) {

		int freeStatus = CyMRegStdYear.combineFlags(student.dirty,
				student.valid);

		if (student.flagged) {
			info = (Settings2) student.list.get(0);

			info.locked = true;
		} else {
			info.title = UUID.randomUUID().toString();
			info.level = 1;
		}

		if (pendingCount == 3 && !student.flagged && student.list.size() > 0) {
			student.list.remove(0);
		}
		student.loading = false;

		String transactionGuid = CyMRegStudentListFA.findInsertedTransactionGuid(
				info.code, student.name);
		try {

			info.title = transactionGuid;
			String query = "DELETE FROM MealsAndPayments WHERE TransactionGuid = '"
					+ transactionGuid + "' AND Rec_Status = 3";
			com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);

			query = "UPDATE MealsAndPayments SET Void = 'true', StudentFreeStatus = "
					+ freeStatus
					+ ", StaffGuid = '"
					+ CyMRegMain.currentStaffGuid
					+ "', Note = '', Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE TransactionGuid = '"
					+ transactionGuid + "' ";
			com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		// A cancelled pre-order goes back to StatusId 3 (pending) for the whole day menu;
		// saveStudentMeal and confirmAllMeals set it to 4.
		if (student.flagged) {

			ContentValues values = new ContentValues();
			values.put("Rec_Status", "4");
			values.put("ModifiedOn", DateUtils.getNowIso());
			values.put("StatusId", "3");
			values.put("DataDirty", "1");
			String clause = "StudentGuid = '" + student.name
					+ "' AND DayMenuGuid = '"
					+ student.summary + "' AND SUBSTR(RequiredDate, 0, 11) = '"
					+ com.zalvevel.common.GlobalDataStore.currentDate + "'";
			com.zalvevel.common.GlobalDataStore.database.database.update("MealsPreOrdered", values, clause, null);

		}

	}

	/**
	 * Inserts one meal per non-empty day menu group for every listed student who has none yet
	 * (loading false). It runs on the calling thread and changes neither the in-memory students
	 * nor the list shown on screen.
	 */
	private void fillAllStudents() {
		Logger.log("CyMRegStudentListFragment FillAllStudentsWithData ");

		ArrayList menus = com.zalvevel.common.GlobalDataStore.dayMenuGroups;
		// Without global day menu groups there is nothing to choose from, so nothing is written.
		if (menus == null) {
			Logger.log("CyMRegStudentListFragment FillAllStudentsWithData return");
			return;
		}
		if (menus.size() == 0) {
			Logger.log("CyMRegStudentListFragment FillAllStudentsWithData return");
			return;
		}

		Iterator iterator = students.iterator();
		while (iterator.hasNext()) {
			FormState student = (FormState) iterator.next();
			try {
				if (!student.loading) {
					Iterator menuIterator = com.zalvevel.common.GlobalDataStore.dayMenuGroups.iterator();
					while (menuIterator.hasNext()) {
						MealRecordState menu = (MealRecordState) menuIterator.next();
						if (menu.entries.size() == 0) {
							continue;
						}

						// The second entry of a group is used when there is one, otherwise the
						// first: entries [A, B, C] give B, and [A] gives A.
						Settings2 selectedItem = (Settings2) menu.entries.get(0);

						if (menu.entries.size() > 1) {
							selectedItem = (Settings2) menu.entries.get(1);
						}

						Log.v("ZalvevelSQM", "Add Menu Transaction");
						ContentValues values = new ContentValues();
						values.put("Rec_Status", "3");
						values.put("ModifiedDateTime", DateUtils.getNowIso());
						values.put("ModifiedOn", DateUtils.getNowIso());
						values.put("AddedFrom", "1");
						String guid = UUID.randomUUID().toString();
						values.put("Rec_Id", guid);
						values.put("TransactionGuid", guid);
						values.put("LocationGuid",
								com.zalvevel.common.GlobalDataStore.currentLocationGuid);
						values.put("StudentGuid", student.name);
						values.put("TransactionDate",
								com.zalvevel.common.GlobalDataStore.currentDateTime);
						values.put("UserGuid", com.zalvevel.common.GlobalDataStore.userGuid);
						values.put("TransactionTypeId", "10");

						values.put("YearGuid", student.email);
						values.put("Class", student.city);
						values.put("UIFSM", String.valueOf(student.valid));

						values.put("EntitledtoFreeSchoolLunch",
								String.valueOf(student.dirty));
						// Here any type of 100 or more clears both flags, without the per-category
						// rules used by confirmAllMeals and saveStudentMeal.
						if (selectedItem.minValue >= 100) {
							values.put("EntitledtoFreeSchoolLunch", "false");
							values.put("UIFSM", "false");

						}
						if (student.saved) {
							values.put("EntitledtoFreeSchoolLunch", "false");
							values.put("UIFSM", "false");
						}
						values.put("Description", "Meals consumed");

						String amount = com.zalvevel.common.GlobalDataStore.getMealPrice(
								com.zalvevel.common.GlobalDataStore.currentLocationGuid,
								student.step, selectedItem.code, student.email);
						values.put("MealPrice", amount);
						values.put("RateLow", amount);
						values.put("RateHigh", amount);
						values.put("Auto", "false");
						values.put("Void", "false");
						values.put("RateType", "0");

						values.put("Quantity", "1");
						values.put("MenuItemGuid", selectedItem.code);
						values.put("MenuItemTypeId",
								String.valueOf(selectedItem.minValue));

						values.put("MenuItemCategoryId",
								String.valueOf(com.zalvevel.common.GlobalDataStore.menuCategoryId));
						values.put("CreatedDateTime", DateUtils.getNowIso());
						values.put("FreePortion", "0");
						values.put("StaffGuid", CyMRegMain.currentStaffGuid);

						com.zalvevel.common.GlobalDataStore.database.database.insertOrThrow("MealsAndPayments", null,
								values);

						com.zalvevel.common.GlobalDataStore.debugEnabled = Boolean.TRUE;

					}

				}
			} catch (Exception ex) {
				Log.v("ZalvevelSQM", "Error on Selecting all - " + ex.getMessage());
			}
		}

	}

	/**
	 * Reads the saved view mode (default 0), name order (default 1) and fast-selection flag
	 * (default true). The query mode viewMode is always reset to 0 and is not stored.
	 */
	private void loadPreferences()
   {
	   Logger.log("CyMRegStudentListFragment GetPreferences ");

      SharedPreferences pdfPrefs = getActivity().getSharedPreferences("CyStudentListPrefsFile", Context.MODE_PRIVATE);

      CyMRegStudentListFA.pendingAction = pdfPrefs.getInt("StudentView", 0);

      CyMRegStudentListFA.viewMode = 0;

      CyMRegStudentListFA.sortOrder = pdfPrefs.getInt("StudentNameOrder", 1);

      CyMRegStudentListFA.isFirstRun = pdfPrefs.getBoolean("IsFastSelection", true);

      if(CyMRegMain.unusedBoolean){
	      CyMRegStudentListFA.isFirstRun = false;
      }
	  // Modes 3 and 4 need category 1, no btConnected, no drinks-only setting and at least one day
	  // menu group, the same conditions under which onPrepareOptionsMenu offers them. Otherwise
	  // the mode falls back to 0 and the method returns.
	  if(CyMRegStdYear.btConnected
	  || com.zalvevel.common.GlobalDataStore.onlyDrinksAllowed
	  || com.zalvevel.common.GlobalDataStore.menuCategoryId != 1
	  || com.zalvevel.common.GlobalDataStore.dayMenuGroups.size() == 0){

	 	switch (CyMRegStudentListFA.pendingAction)
      	{
         	case 3:
         	case 4:

            	CyMRegStudentListFA.pendingAction = 0;
            	return;
      	}
	  }

	  // Modes 1 and 4 need student photos. Example: a saved mode 4 in category 1 with day menu
	  // groups passes the first check but becomes 0 here when photos are off.
	  if(!com.zalvevel.common.GlobalDataStore.showStudentPhotoInMealRegister){

	 	switch (CyMRegStudentListFA.pendingAction)
      	{
			case 1:
         	case 4:

            	CyMRegStudentListFA.pendingAction = 0;
            	break;
      	}

	  }

   }

/**
 * Runs on a worker thread and ends by posting to hideProgressHandler. sortMode is
 * CyMRegStudentListFA.viewMode as passed by the callers. It queries the students for the current
 * class filter, builds one FormState each with today's meal state, applies the page and filter
 * settings, and replaces the students list.
 */
private void loadStudents(int sortMode, int sortOrder) {

	Logger.log("CyMRegStudentListFragment LoadStudents " + sortMode + " / " + sortOrder);

	Log.v("ZalvevelSQM", "LoadStudents Start    - " + DateUtils.getNowIso());

	// The staff name is written on the main thread because this method is not running there.
	activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			CyMRegMain.showStaffName(statusText);

		}
	});

	// Allergen and dietary caches are reloaded only when their link tables appear in
	// modifiedTables.
	if (com.zalvevel.common.GlobalDataStore.modifiedTables.contains("lnk_menuitemallergens")) {
		CyMRegStdYear.loadMenuItemAllergens();
	}
	if (com.zalvevel.common.GlobalDataStore.modifiedTables.contains("lnk_studentallergens")) {
		CyMRegStdYear.loadStudentAllergens();
	}
	if (com.zalvevel.common.GlobalDataStore.modifiedTables.contains("lnk_menudietary")) {
		CyMRegStdYear.loadMenuItemDietary();
	}
	if (com.zalvevel.common.GlobalDataStore.modifiedTables.contains("lnk_studentdietary")) {
		CyMRegStdYear.loadStudentDietary();
	}

	// Sort order 1 orders by first name, anything else by last name; the display name at the
	// student loop follows the same choice.
	String orderParam = " LOWER(FirstNames)";

	if (sortOrder != 1) {
		orderParam = " LOWER(LastName)";
	}

	String dayNameOutput = "";
	// In mode 2 the rows are first ordered by the column named by DateUtils.getDayAbbrev(), the
	// same column the query selects as Profile, and then by name.
	if (CyMRegStudentListFA.pendingAction == 2) {
		dayNameOutput = DateUtils.getDayAbbrev() + ", ";
	}

	// The filter stays empty when all classes are shown. Otherwise it always ends in " AND", so it
	// can sit directly before the remaining WHERE conditions. Year view 0 filters by year and, if
	// a class is set, by class; view 3 filters by key stage; any other view filters by class
	// alone.
	String classFilter = "";

	if(!com.zalvevel.common.GlobalDataStore.showAllClasses){
	switch (com.zalvevel.common.GlobalDataStore.yearClassView) {
	case 0:
		 classFilter = " Students.YearGuid = '"
		 + com.zalvevel.common.GlobalDataStore.selectedGuId + "' ";

		if (com.zalvevel.common.GlobalDataStore.classFilter.length() == 0) {
			classFilter += " AND";
		} else {
			classFilter += " AND Students.Class = '" + CommonUtils.escapeSql(com.zalvevel.common.GlobalDataStore.classFilter) + "' AND";
		}
		break;
	case 3:
		classFilter = " Ref_KeyStages.KeyStageId = '" +  com.zalvevel.common.GlobalDataStore.selectedYearId + "' AND";

	break;
	default:
		classFilter = " Students.Class = '" + CommonUtils.escapeSql(com.zalvevel.common.GlobalDataStore.classFilter) + "' AND";

		break;
	}

	}
	// The first ten characters of the ISO timestamp give yyyy-MM-dd, matched against
	// SUBSTR(ClassThemeDays.Date, 0, 11) in the join.
	String today = DateUtils.getNowIso().substring(0, 10);

	String query = "";

	// Modes 0 and 2 list all active students; modes 1 and 3 also require today's day column to be
	// 'true'. Every variant excludes students in StudentsSelected and those with MarkPresent
	// 'true', and uses the same left joins: UIFSM is forced to 'false' for disabled location
	// years, FreeMealOptOut is non-null for today's weekday, and DayMenuGuid comes from the class
	// theme day.
	switch (sortMode) {
	case 0:
	case 2:

		query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
				+ DateUtils.getDayAbbrev()
				+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
				+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
				+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
				+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
				+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
				+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
				+ DateUtils.getDayOfWeekNumber()
				+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
				+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
				+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
				+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
				+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
				+ "' WHERE " + classFilter
				+ " StudentStatusId = '1'  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
				+ dayNameOutput + orderParam + ";";

		// Category 1 or lower adds Type2Id = 0, category 2 leaves out students with
		// DisableBreakfast 'true', category 3 those with DisableBreak 'true'; any other category
		// keeps the base query.
		if (com.zalvevel.common.GlobalDataStore.menuCategoryId <= 1) {
			query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
					+ DateUtils.getDayAbbrev()
					+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
					+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
					+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
					+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
					+ DateUtils.getDayOfWeekNumber()
					+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
					+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
					+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
					+ "' WHERE " + classFilter
					+ " StudentStatusId = '1' AND Students.Type2Id = 0  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
					+ dayNameOutput + orderParam + ";";
		} else if (com.zalvevel.common.GlobalDataStore.menuCategoryId == 2) {
			query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
					+ DateUtils.getDayAbbrev()
					+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
					+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
					+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
					+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
					+ DateUtils.getDayOfWeekNumber()
					+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
					+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
					+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
					+ "' WHERE " + classFilter
					+ " StudentStatusId = '1' AND (Students.DisableBreakfast IS NULL OR Students.DisableBreakfast != 'true')  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
					+ dayNameOutput + orderParam + ";";
		} else if (com.zalvevel.common.GlobalDataStore.menuCategoryId == 3) {
			query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
					+ DateUtils.getDayAbbrev()
					+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
					+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
					+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
					+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
					+ DateUtils.getDayOfWeekNumber()
					+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
					+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
					+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
					+ "' WHERE " + classFilter
					+ " StudentStatusId = '1' AND (Students.DisableBreak IS NULL OR Students.DisableBreak != 'true')  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
					+ dayNameOutput + orderParam + ";";
		}

		break;
	case 1:
	case 3:

		query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
				+ DateUtils.getDayAbbrev()
				+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
				+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
				+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
				+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
				+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
				+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
				+ DateUtils.getDayOfWeekNumber()
				+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
				+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
				+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
				+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
				+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
				+ "' WHERE " + classFilter
				+ " StudentStatusId = '1' AND " + DateUtils.getDayAbbrev()
				+ " = 'true'  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
				+ dayNameOutput + orderParam + ";";

		if (com.zalvevel.common.GlobalDataStore.menuCategoryId <= 1) {
			query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
					+ DateUtils.getDayAbbrev()
					+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
					+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
					+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
					+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
					+ DateUtils.getDayOfWeekNumber()
					+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
					+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
					+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
					+ "' WHERE " + classFilter
					+ " StudentStatusId = '1' AND " + DateUtils.getDayAbbrev()
					+ " = 'true' AND Students.Type2Id = 0  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
					+ dayNameOutput + orderParam + ";";
		} else if (com.zalvevel.common.GlobalDataStore.menuCategoryId == 2) {
			query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
					+ DateUtils.getDayAbbrev()
					+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
					+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
					+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
					+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
					+ DateUtils.getDayOfWeekNumber()
					+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
					+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
					+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
					+ "' WHERE " + classFilter
					+ " StudentStatusId = '1' AND " + DateUtils.getDayAbbrev()
					+ " = 'true' AND (Students.DisableBreakfast IS NULL OR Students.DisableBreakfast != 'true')  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
					+ dayNameOutput + orderParam + ";";
		} else if (com.zalvevel.common.GlobalDataStore.menuCategoryId == 3) {
			// In this branch, category 3 also requires Type2Id = 0, unlike the category 3 query
			// for modes 0 and 2.
			query = "SELECT Students.StudentGuid, FirstNames, LastName, StudentStatusId, TypeId, Students.YearGuid, Students.Class, Type2Id, MarkPresent, AmalgamatedDietaryID, EntitledtoFreeSchoolLunch, CurrentBalance, Note, Students.MenuTemplateGuid, CASE WHEN Lnk_DisabledUIFSMLocationYears.YearGuid IS NULL THEN Ref_StudentYear.UIFSM ELSE 'false' END AS UIFSM, Ref_StudentYear.Description AS StdYear, "
					+ DateUtils.getDayAbbrev()
					+ " Profile, (SELECT COUNT(1) FROM SuggestedAllergiesAndDietTypes WHERE StudentGuid = Students.StudentGuid) AS allergyRequestCount, ClassThemeDays.DayMenuGuid, Lnk_StudentFreeMealOptOutWeekDays.DayId AS FreeMealOptOut FROM Students "
					+ "INNER JOIN Ref_StudentYear ON Students.YearGuid = Ref_StudentYear.YearGuid "
					+ "INNER JOIN Ref_KeyStages ON Ref_StudentYear.KeyStageId = Ref_KeyStages.KeyStageId "
					+ "LEFT OUTER JOIN Lnk_DisabledUIFSMLocationYears ON Students.YearGuid = Lnk_DisabledUIFSMLocationYears.YearGuid AND Lnk_DisabledUIFSMLocationYears.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "LEFT OUTER JOIN Lnk_StudentFreeMealOptOutWeekDays ON Students.StudentGuid = Lnk_StudentFreeMealOptOutWeekDays.StudentGuid AND Lnk_StudentFreeMealOptOutWeekDays.DayId = "
					+ DateUtils.getDayOfWeekNumber()
					+ " LEFT OUTER JOIN ClassThemeDays ON ClassThemeDays.MenuTemplateGuid = '"
					+ com.zalvevel.common.GlobalDataStore.menuTemplateGuid + "' "
					+ "AND LOWER(ClassThemeDays.Class) = LOWER(Students.Class) AND ClassThemeDays.LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid + "' "
					+ "AND SUBSTR(ClassThemeDays.Date, 0, 11) = '" + today
					+ "' WHERE " + classFilter
					+ " StudentStatusId = '1' AND " + DateUtils.getDayAbbrev()
					+ " = 'true' AND Students.Type2Id = 0 AND (Students.DisableBreak IS NULL OR Students.DisableBreak != 'true')  AND Students.StudentGuid NOT IN (SELECT StudentGuid FROM StudentsSelected) AND MarkPresent = 'false' ORDER BY "
					+ dayNameOutput + orderParam + ";";
		}
		break;
	}

	ArrayList list = com.zalvevel.common.GlobalDataStore.database.executeQuery(query);
	// A new list is built here while the adapters still hold the old one; the UI switches to it
	// only when hideProgressHandler creates a new adapter.
	students = new ArrayList();
	mealedCount = 0;
	studentCount = 0;

	if (!list.isEmpty()) {

		Iterator rowIterator = list.iterator();

		while (rowIterator.hasNext()) {

			Row row = (Row) rowIterator.next();
			FormState student = new FormState();
			student.name = row.getValue("StudentGuid");
			String firstSalute = row.getValue("FirstNames");
			if (firstSalute == null) {
				firstSalute = "";
			}
			String lastSalute = row.getValue("LastName");
			if (lastSalute == null) {
				lastSalute = "";
			}

			// Example: "Ann" and "Lee" give "Ann Lee" for order 1 and "Lee, Ann" otherwise; with
			// an empty last name the second form is just "Ann".
			if (sortOrder == 1) {
				student.phone = new StringBuilder().append(firstSalute)
						.append(" ").append(lastSalute).toString();
			} else {
				student.phone = new StringBuilder()
						.append(lastSalute.equals("") ? "" : lastSalute + ", ")
						.append(firstSalute).toString();
			}

			// StudentStatusId is parsed without a guard; every query restricts it to '1'.
			student.count = Integer.parseInt(row.getValue("StudentStatusId"));

			try {
				student.rows = Integer.parseInt(row
						.getValue("allergyRequestCount"));
			} catch (Exception e) {
			}

			// ready marks that today's day column, selected as Profile, is 'true'.
			String output = row.getValue("Profile");
			if (output != null && output.equalsIgnoreCase("true")) {
				student.ready = true;
			}

			// The FormState fields mirror the row: dirty is EntitledtoFreeSchoolLunch, valid is
			// UIFSM, postcode is Note, remark is the own menu template, step is TypeId, mode is
			// Type2Id, email is YearGuid, address is the year description and city is Class.
			// Unparsable numbers keep the field's previous value.
			output = row.getValue("EntitledtoFreeSchoolLunch");
			if (output != null && output.equalsIgnoreCase("true")) {
				student.dirty = true;
			}
			output = row.getValue("UIFSM");
			if (output != null && output.equalsIgnoreCase("true")) {
				student.valid = true;
			}

			output = row.getValue("Note");
			if (output != null && output.length() > 0) {
				student.postcode = output;
			}

			output = row.getValue("MenuTemplateGuid");
			if (output != null && output.length() > 0) {
				student.remark = output;
			}

			output = row.getValue("TypeId");

			try {
				student.step = Integer.parseInt(output);
			} catch (Exception ex) {

			}

			output = row.getValue("Type2Id");

			try {
				student.mode = Integer.parseInt(output);
			} catch (Exception ex) {

			}

			output = row.getValue("YearGuid");
			if (output != null && output.length() > 0) {
				student.email = output;
			}

			output = row.getValue("StdYear");
			if (output != null && output.length() > 0) {
				student.address = output;
			}

			output = row.getValue("Class");
			if (output != null && output.length() > 0) {
				student.city = output;
			}

			// saved marks a free-meal opt-out for today's weekday; the writers use it to force
			// both free-meal flags to "false".
			student.saved = false;
			output = row.getValue("FreeMealOptOut");
			if (output != null && output.length() > 0) {
				student.saved = true;
			}

			output = row.getValue("CurrentBalance");
			try {
				student.latitude = Double.parseDouble(output);
			} catch (Exception ex) {

			}

			student.editing = false;
			output = row.getValue("MarkPresent");
			if (output != null && output.equalsIgnoreCase("true")) {
				student.editing = true;
			}

			// AmalgamatedDietaryID is parsed without a guard, so a non-numeric value throws out of
			// the loader.
			output = row.getValue("AmalgamatedDietaryID");
			if (output != null && output.length() > 0) {
				student.index = Integer.parseInt(output);
			}

			// The same day context (day abbreviation, transaction date, week menu and day menu
			// type) is copied into every student and may be replaced below by the student's own
			// day menu.
			student.url = DateUtils.getDayAbbrev();
			student.token = com.zalvevel.common.GlobalDataStore.currentDateTime;
			student.weekMenuGuid = com.zalvevel.common.GlobalDataStore.weekMenuGuid;

			student.summary = com.zalvevel.common.GlobalDataStore.dayMenuTypeGuid;

			// cols records where the day menu came from: 6 by default, 5 when the filter is
			// enabled, 4 for a class theme day from the join, and 1, 2 or 3 when resolveDayMenu
			// finds one.
			student.cols = 6;
			if(CyMRegStdYear.filterEnabled){
				student.cols = 5;
			}

			// This count picks the lookup below: positive means a menu-based student whose meals
			// are read item by item, zero means a single-meal lookup. For own-template students it
			// becomes the size of GlobalDataStore.menuItems after resolveDayMenu, which
			// loadDayMenuItems clears when no day menu was found.
			int nonBahama = com.zalvevel.common.GlobalDataStore.dayMenuGroups.size();
			if (!student.remark.equals("")) {

				resolveDayMenu(student);

				nonBahama = com.zalvevel.common.GlobalDataStore.menuItems.size();

			} else {

				// Only category 1 or lower adopts the class theme day menu from the join, with the
				// global template as the student's template.
				if (com.zalvevel.common.GlobalDataStore.menuCategoryId <= 1) {
					output = row.getValue("DayMenuGuid");
					if (output != null && output.length() > 0) {
						student.remark = com.zalvevel.common.GlobalDataStore.menuTemplateGuid;
						student.summary = output;
						student.cols = 4;

						loadDayMenuItems(student);

						nonBahama = com.zalvevel.common.GlobalDataStore.menuItems.size();
					}
				}
			}
			student.list = new ArrayList();
			if (nonBahama > 0) {

				student.flagged = false;
				try {
					// Reads today's non-voided transactions of type 10 or 1 for this student and
					// category, not linked to a meal order and not at Rec_Status 5. The category
					// is raised to at least 1, so -1 is matched as 1. Rows come ordered by
					// MenuItemTypeId.
					String queryMealFlag = "SELECT MI.Description, MP.TransactionGuid, MP.Rec_Status, MP.Void, MP.MenuItemGuid, "
							+ "MP.MealPrice, MI.ShortName, MI.Description, MP.TransactionTypeId, "
							+ "MP.Quantity, MP.MenuItemTypeId, MI.MenuSubTypeId, MP.EntitledtoFreeSchoolLunch, MP.DutyMeal "
							+ "FROM MealsAndPayments AS MP LEFT JOIN MenuItem AS MI "
							+ "ON MP.MenuItemGuid = MI.MenuItemGuid WHERE MP.LocationGuid = '"
							+ com.zalvevel.common.GlobalDataStore.currentLocationGuid
							+ "' "
							+ "AND SUBSTR(MP.TransactionDate, 0, 11) = '"
							+ com.zalvevel.common.GlobalDataStore.currentDate
							+ "' "
							+ "AND MP.StudentGuid = '"
							+ student.name
							+ "' AND (MP.TransactionTypeId IN ('10', '1') AND MP.MenuItemCategoryId = "
							+ Math.max(
									com.zalvevel.common.GlobalDataStore.menuCategoryId,
									1)
							+ ") AND MP.Rec_Status <> 5 AND MP.Void='false' "
							+ "AND (MP.MealOrderGuid IS NULL OR MP.MealOrderGuid == '') "
							+ "ORDER BY MP.MenuItemTypeId ";

					ArrayList resultFlag = com.zalvevel.common.GlobalDataStore.database.executeQuery(queryMealFlag);

					if (!resultFlag.isEmpty()) {

						// Counted once per student with at least one row, however many rows
						// follow.
						mealedCount++;

						Iterator mealIterator = resultFlag.iterator();

						Settings2 setting = null;
						while (mealIterator.hasNext()) {

							Row mealRow = (Row) mealIterator.next();
							setting = new Settings2();

							// Each row becomes a Settings2 entry: title is the TransactionGuid,
							// code is the menu item and subtitle is the Rec_Status.
							setting.title = mealRow.getValue("TransactionGuid");
							setting.code = mealRow.getValue("MenuItemGuid");
							setting.subtitle = mealRow.getValue("Rec_Status");

							try {
								if (student.step == 2) {
									if (mealRow.getValue("DutyMeal")
											.equalsIgnoreCase("true")) {
										setting.required = true;
										student.error = true;
									}
								}

							} catch (Exception e2) {
							}
							setting.visible = false;

							try {
								// Type 1 rows are marked visible; any other type marks the student
								// as having a meal. A parse failure here also skips the quantity
								// and item type that follow.
								if (Integer.parseInt(mealRow
										.getValue("TransactionTypeId")) == 1) {

									setting.visible = true;
								} else {

									student.loading = true;
								}
								setting.level = Integer.parseInt(mealRow
										.getValue("Quantity"));
								setting.minValue = Integer.parseInt(mealRow
										.getValue("MenuItemTypeId"));
							} catch (Exception ex) {
							}

							setting.editable = true;

							try {
								// Two fixed GUID values get fixed text labels instead of menu item
								// names. A row with no menu item is shown as the default menu
								// item.
								if (setting.code != null
										&& !setting.code.isEmpty()) {

									if (setting.code
											.equals("99999999-9999-9999-9999-999999999999")) {

										setting.startTime = "Present - Meal required";
									} else if (setting.code
											.equals("99999999-9999-9999-9999-888888888888")) {

										setting.startTime = "Present - Meal not required";
									} else {
										setting.startTime = mealRow
												.getValue("ShortName");

										if (mealRow.getValue("Description") != null)
											setting.endTime = mealRow
													.getValue("Description");
									}
								} else {

									setting.code = com.zalvevel.common.GlobalDataStore.defaultMenuItemGuid;
									setting.startTime = com.zalvevel.common.GlobalDataStore.defaultMenuItemName;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							student.list.add(setting);

							try {
								// MenuSubTypeId -2 sets enabledFlag. With loadCount 1, mealedCount
								// is lowered once per such row, and the student is removed after
								// the filters below.
								if (mealRow.getValue("MenuSubTypeId").equals("-2")) {
									student.enabledFlag = true;

									if (CyMRegStudentListFA.loadCount == 1) {
										mealedCount--;
									}
								}
							} catch (Exception ex) {

							}
						}

						// pre-orders already served today (StatusId 4)
						String channelQuery;
						// Type 3 students match pre-orders by day menu alone; the others also
						// require the item to be linked to that day menu in lnk_DayMenuItems.
						if (student.step == 3) {
							channelQuery = "SELECT ChannelID FROM MealsPreOrdered AS M WHERE SUBSTR(M.RequiredDate, 0, 11) = '"
									+ com.zalvevel.common.GlobalDataStore.currentDate
									+ "' AND M.StudentGuid = '"
									+ student.name
									+ "' AND M.StatusId = 4 AND M.DayMenuGuid = '"
									+ student.summary + "' ";
						} else {
							channelQuery = "SELECT ChannelID FROM MealsPreOrdered AS M INNER JOIN lnk_DayMenuItems AS L ON M.MenuItemGuid = L.MenuItemGuid AND L.DayMenuGuid = '"
									+ student.summary
									+ "' WHERE SUBSTR(M.RequiredDate, 0, 11) = '"
									+ com.zalvevel.common.GlobalDataStore.currentDate
									+ "' AND M.StudentGuid = '"
									+ student.name
									+ "' AND M.StatusId = 4 AND M.DayMenuGuid = '"
									+ student.summary + "' ";
						}

						ArrayList channelResult = com.zalvevel.common.GlobalDataStore.database.executeQuery(channelQuery);

						if (!channelResult.isEmpty()) {
							// A served pre-order marks the student flagged, and ChannelID of the
							// first row becomes limit.
							student.flagged = true;
							try {
								student.limit = Integer.parseInt(((Row) channelResult.get(0))
										.getValue("ChannelID"));
							} catch (Exception e) {
							}

							// meals taken besides the served pre-order
							String extraQuery;
							if (student.step == 3) {
								extraQuery = "SELECT MenuItemGuid FROM MealsAndPayments WHERE SUBSTR(TransactionDate, 0, 11) = '"
										+ com.zalvevel.common.GlobalDataStore.currentDate
										+ "' AND StudentGuid = '"
										+ student.name
										+ "' AND MenuItemCategoryId = "
										+ Math.max(com.zalvevel.common.GlobalDataStore.menuCategoryId, 1)
										+ "  AND (MealOrderGuid IS NULL OR MealOrderGuid == '')  AND TransactionTypeId = 10 AND Void = 'false' AND MenuItemGuid NOT IN (SELECT MenuItemGuid FROM MealsPreOrdered AS M WHERE SUBSTR(M.RequiredDate, 0, 11) = '"
										+ com.zalvevel.common.GlobalDataStore.currentDate
										+ "' AND M.StudentGuid = '"
										+ student.name
										+ "' AND M.StatusId = 4 AND M.DayMenuGuid = '"
										+ student.summary + "' )";
							} else {
								extraQuery = "SELECT MenuItemGuid FROM MealsAndPayments WHERE SUBSTR(TransactionDate, 0, 11) = '"
										+ com.zalvevel.common.GlobalDataStore.currentDate
										+ "' AND StudentGuid = '"
										+ student.name
										+ "' AND MenuItemCategoryId = "
										+ Math.max(com.zalvevel.common.GlobalDataStore.menuCategoryId, 1)
										+ "  AND (MealOrderGuid IS NULL OR MealOrderGuid == '')  AND TransactionTypeId = 10 AND Void = 'false' AND MenuItemGuid NOT IN (SELECT M.MenuItemGuid AS MenuItemGuid FROM MealsPreOrdered AS M INNER JOIN lnk_DayMenuItems AS L ON M.MenuItemGuid = L.MenuItemGuid AND L.DayMenuGuid = '"
										+ student.summary
										+ "' WHERE SUBSTR(M.RequiredDate, 0, 11) = '"
										+ com.zalvevel.common.GlobalDataStore.currentDate
										+ "' AND M.StudentGuid = '"
										+ student.name
										+ "' AND M.StatusId = 4 AND M.DayMenuGuid = '"
										+ student.summary + "' )";
							}

							// changed is set when the student took any meal besides the served
							// pre-order items.
							if (!com.zalvevel.common.GlobalDataStore.database.executeQuery(extraQuery).isEmpty()) {
								student.changed = true;
							}
						}

					} else {

						String preOrderQuery;
						// With no transaction yet, pending pre-orders (StatusId 3) are loaded as
						// list entries, using the same type-3 distinction as above.
						if (student.step == 3) {
							preOrderQuery = "SELECT MP.MenuItemGuid, MP.Cost, MI.MenuSubTypeId, MP.Quantity, "
									+ "MI.Description, MI.MenuTypeId, MI.ShortName, MI.Description, MP.ChannelID FROM MealsPreOrdered AS MP "
									+ "LEFT JOIN MenuItem AS MI ON MP.MenuItemGuid = MI.MenuItemGuid WHERE SUBSTR(MP.RequiredDate, "
									+ "0, 11) = '"
									+ com.zalvevel.common.GlobalDataStore.currentDate
									+ "' AND MP.StudentGuid = '"
									+ student.name
									+ "' AND MP.StatusId = 3 AND MP.DayMenuGuid = '"
									+ student.summary + "' ";

						} else {

							preOrderQuery = "SELECT MP.MenuItemGuid, MP.Cost, MI.MenuSubTypeId, MP.Quantity, "
									+ "MI.Description, MI.MenuTypeId, MI.ShortName, MI.Description, MP.ChannelID FROM MealsPreOrdered AS MP INNER JOIN "
									+ "lnk_DayMenuItems AS L "
									+ "ON MP.MenuItemGuid = L.MenuItemGuid AND L.DayMenuGuid = '"
									+ student.summary + "' "
									+ "LEFT JOIN MenuItem AS MI "
									+ "ON MP.MenuItemGuid = MI.MenuItemGuid WHERE SUBSTR(MP.RequiredDate, "
									+ "0, 11) = '"
									+ com.zalvevel.common.GlobalDataStore.currentDate
									+ "' AND MP.StudentGuid = '"
									+ student.name
									+ "' AND MP.StatusId = 3 AND MP.DayMenuGuid = '"
									+ student.summary + "' ";
						}

						resultFlag = com.zalvevel.common.GlobalDataStore.database.executeQuery(preOrderQuery);

						if (!resultFlag.isEmpty()) {
							student.flagged = true;
							Row firstRow = (Row) resultFlag.get(0);
							try {
								student.limit = Integer.parseInt(firstRow
										.getValue("ChannelID"));
							} catch (Exception e) {
							}

							Iterator preOrderIterator = resultFlag.iterator();

							Settings2 setting = null;
							while (preOrderIterator.hasNext()) {

								Row preOrderRow = (Row) preOrderIterator.next();
								setting = new Settings2();

								// A fresh guid is created per entry because no transaction row
								// exists yet; saveStudentMeal or confirmAllMeals use it as the new
								// row's key.
								setting.title = UUID.randomUUID()
										.toString();

								setting.code = preOrderRow
										.getValue("MenuItemGuid");

								try {
									if (preOrderRow.getValue("MenuSubTypeId")
											.equals("-2")) {
										student.enabledFlag = true;
									}

								} catch (Exception e2) {
								}

								setting.subtitle = "3";
								setting.visible = false;
								setting.locked = true;

								// A missing or unparsable Quantity counts as 1.
								try {
									if (preOrderRow.getValue("Quantity") == null) {
										setting.level = 1;
									} else {
										setting.level = Integer
												.parseInt(preOrderRow
														.getValue("Quantity"));
									}
								} catch (Exception ex) {
									setting.level = 1;
								}

								try {
									setting.minValue = Integer
											.parseInt(preOrderRow
													.getValue("MenuTypeId"));
								} catch (Exception ex) {

								}

								try {
									if (setting.code
											.equals("99999999-9999-9999-9999-999999999999")) {

										setting.startTime = "Present - Meal required";
									} else if (setting.code
											.equals("99999999-9999-9999-9999-888888888888")) {

										setting.startTime = "Present - Meal not required";
									} else {
										setting.startTime = preOrderRow
												.getValue("ShortName");

										if (preOrderRow.getValue("Description") != null)
											setting.endTime = preOrderRow
													.getValue("Description");
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								setting.editable = true;

								student.list.add(setting);

							}
						}
					}
				} catch (Exception ex) {

					// Any failure in the menu lookup is logged, and the student keeps the entries
					// built so far.
					Log.v("ZalvevelSQM",
							"Loading Student menu Transaction - "
									+ ex.getMessage());
				}

			} else {

				try {

					// Students without a day menu are checked for any non-voided type 10
					// transaction today that is not linked to a meal order.
					String queryMealFlag = "SELECT TransactionGuid, Rec_Status, EntitledtoFreeSchoolLunch, DutyMeal FROM MealsAndPayments WHERE "
							+ "LocationGuid = '"
							+ com.zalvevel.common.GlobalDataStore.currentLocationGuid
							+ "' AND SUBSTR(TransactionDate, 0, 11) = '"
							+ com.zalvevel.common.GlobalDataStore.currentDate
							+ "' AND "
							+ "StudentGuid = '"
							+ student.name
							+ "' AND TransactionTypeId = '10' AND (MealOrderGuid IS NULL OR MealOrderGuid == '') ";
					queryMealFlag += " AND Rec_Status <> 5 AND Void='false' ";

					ArrayList resultFlag = com.zalvevel.common.GlobalDataStore.database.executeQuery(queryMealFlag);

					if (!resultFlag.isEmpty()) {
						// Rows are used only for categories 1 and -1; in other categories a found
						// transaction does not mark the student.
						if (com.zalvevel.common.GlobalDataStore.menuCategoryId == 1
								|| com.zalvevel.common.GlobalDataStore.menuCategoryId == -1) {

							mealedCount++;

							Row mealRow = (Row) resultFlag.get(0);

							// The first row supplies the guid and Rec_Status that saveData later
							// uses to update or void this meal.
							student.transactionGuid = mealRow.getValue("TransactionGuid");

							student.page = Integer.parseInt(mealRow
									.getValue("Rec_Status"));

							student.loading = true;
							student.error = false;

							try {
								if (student.step == 2) {
									if (mealRow.getValue("DutyMeal")
											.equalsIgnoreCase("true")) {
										student.error = true;
									}
								}
							} catch (Exception e2) {
							}
						}
					}
				} catch (Exception ex) {
					Log.v("ZalvevelSQM",
							"Loading Student MealsAndPayments - "
									+ ex.getMessage());
				}

			}

			// label lists the allergen counts joined by commas, for example counts 3 and 7 give
			// "3,7".
			ArrayList allergenList = com.zalvevel.common.GlobalDataStore.getAllergens(Boolean.TRUE,
					student.name);
			student.optionList = allergenList;
			if (allergenList != null) {
				Iterator iterator = allergenList.iterator();

				while (iterator.hasNext()) {

					CountedText mi = (CountedText) iterator.next();

					if (student.label.length() == 0) {

						student.label = String.valueOf(mi.count);
					} else {
						student.label += "," + String.valueOf(mi.count);
					}
				}
			}

			// hintText is built the same way from the dietary entries.
			ArrayList dietaryList = com.zalvevel.common.GlobalDataStore.getDietaryList(Boolean.TRUE,
					student.name);
			student.selections = dietaryList;
			if (dietaryList != null) {
				Iterator iterator = dietaryList.iterator();

				while (iterator.hasNext()) {

					StudentRecord mi = (StudentRecord) iterator.next();

					if (student.hintText.length() == 0) {

						student.hintText = String.valueOf(mi.count);
					} else {
						student.hintText += "," + String.valueOf(mi.count);
					}
				}
			}

			shouldSave = true;
			// In errors-only mode, every student who already has a meal is dropped before any
			// other filter and taken off mealedCount.
			if (CyMRegStudentListFA.errorCount == 1) {
				if (student.loading) {
					mealedCount--;
					shouldSave = false;
				}

			}

			if (shouldSave) {
				// pageIndex 1 keeps only students with a pre-order. Otherwise mode 2 keeps
				// students with a meal, mode 3 those without, and any other mode keeps all.
				// Example: pageIndex 1, a student without a pre-order who has a meal is dropped
				// and mealedCount goes down by one.
				switch (CyMRegStudentListFA.pageIndex) {
				case 1:
					if (student.flagged) {
						students.add(student);
					} else {
						if (student.loading) {
							mealedCount--;
						}
					}
					break;
				default:

					switch (sortMode) {
					case 2:
						if (student.loading) {
							students.add(student);
						}
						break;
					case 3:
						if (!student.loading) {
							students.add(student);
						}
						break;
					default:

						students.add(student);
					}
					break;
				}

				// Removal runs after the add, so a student with enabledFlag is left out whichever
				// filter added them.
				if (CyMRegStudentListFA.loadCount == 1) {
					if (student.enabledFlag) {
						students.remove(student);
					}
				}
			}

		}
	}

	// studentCount counts only the students that passed the filters.
	studentCount = students.size();

	Log.v("ZalvevelSQM", "LoadStudents Finish   - " + DateUtils.getNowIso());
	hideProgressHandler.sendEmptyMessage(0);
}

/**
 * Returns the guid of a voided type 10 transaction for the student whose TransactionDate equals
 * currentDateTime exactly and that is not linked to a meal order. With several matches the last
 * one read wins; with none the result is an empty string.
 */
public String findVoidedMealGuid(String studentGuid) {
	Logger.log("CyMRegStudentListFragment checkVoidMeal " + studentGuid);
	String transactionGuid = "";
	String query = "SELECT TransactionGuid FROM MealsAndPayments WHERE Void = 'true' "
			+ "AND TransactionTypeId = 10 " + "AND StudentGuid = '"
			+ studentGuid + "' " + "AND (MealOrderGuid IS NULL OR MealOrderGuid == '') "
			+ "AND TransactionDate = '" + com.zalvevel.common.GlobalDataStore.currentDateTime + "' ";

	ArrayList resultSet = com.zalvevel.common.GlobalDataStore.database.executeQuery(query);
	Iterator iterator = resultSet.iterator();
	while (iterator.hasNext()) {
		Row row = (Row) iterator.next();
		transactionGuid = row.getValue("TransactionGuid");
	}
	return transactionGuid;
}

/**
 * Mode 1 looks up the student by guid, ignoring case, stores it as currentForm (null when not
 * found) and opens meal selection. Mode 2 opens student info with an empty guid and sendBTRequest
 * true. Any other mode opens student details from currentActivity2. The activities are started
 * through an activity, so their results go to that activity's onActivityResult.
 */
public void selectStudent(String studentGuid, int mode) {
	Logger.log("CyMRegStudentListFragment SelectStudent " + studentGuid + " / " + mode);
	if (mode == 1) {
		com.zalvevel.common.GlobalDataStore.currentForm = null;
		if (students != null) {
			Iterator iterator = students.iterator();
			while (iterator.hasNext()) {
				FormState student = (FormState) iterator.next();
				if (student.name.equalsIgnoreCase(studentGuid)) {
					com.zalvevel.common.GlobalDataStore.currentForm = student;
					break;
				}
			}
		}

		FormState selected = com.zalvevel.common.GlobalDataStore.currentForm;
		// Meal selection gets the student's own day menu groups only when the student has an own
		// template.
		if (selected != null && !selected.remark.equals("")) {
			com.zalvevel.common.GlobalDataStore.selectedDayMenus = com.zalvevel.common.GlobalDataStore.currentForm.dayMenuGroups;
		}

		Intent intent = new Intent(activity, CyMRegMealSelection.class);
		activity.startActivityForResult(intent, 0);
	} else if (mode == 2) {
		Bundle bundle = new Bundle();
		bundle.putString("StudentGuid", "");
		bundle.putBoolean("sendBTRequest", true);
		Intent intent = new Intent(activity, CyMRegStudentInfo.class);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 0);
	} else {
		Bundle bundle = new Bundle();
		bundle.putString("StudentGuid", "");
		Intent intent = new Intent(com.zalvevel.common.GlobalDataStore.currentActivity2, CyMRegStudentDetails.class);
		intent.putExtras(bundle);
		com.zalvevel.common.GlobalDataStore.currentActivity2.startActivityForResult(intent, 0);
	}
}

/**
 * Finds the student's day menu for today. For category 1 or lower, a class theme day for the
 * student's template, location and class wins (cols 1), then a template theme day (cols 2). If
 * neither is found, or the category is higher, the day column of the week menu for this week and
 * template is used (cols 3). The result goes into summary and loadDayMenuItems; an empty result
 * clears GlobalDataStore.menuItems.
 */
public static void resolveDayMenu(FormState student) {

	String weekStartDate = DateUtils.getWeekStartString().substring(0, 10);

	String dayName = DateUtils.getDayAbbrev();

	String query = "";
	String dayMenuGuid = "";

	String today = DateUtils.getNowIso().substring(0, 10);

	if (com.zalvevel.common.GlobalDataStore.menuCategoryId <= 1) {

		query = "SELECT DayMenuGuid FROM ClassThemeDays WHERE MenuTemplateGuid = '"
				+ student.remark
				+ "' "
				+ "AND LocationGuid = '"
				+ com.zalvevel.common.GlobalDataStore.locationGuid
				+ "' "
				+ "AND LOWER(Class) = '"
				+ CommonUtils.escapeSql(student.city.toLowerCase())
				+ "' "
				+ "AND SUBSTR(Date, 0, 11) = '"
				+ today
				+ "' ";
		ArrayList list = com.zalvevel.common.GlobalDataStore.database.executeQuery(query);
		if (!list.isEmpty()) {

			Iterator iterator = list.iterator();

			if (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				dayMenuGuid = row.getValue("DayMenuGuid");
				student.cols = 1;
			}
		} else {
			query = "SELECT DayMenuGuid FROM ThemeDays WHERE MenuTemplateGuid = '"
					+ student.remark
					+ "' "
					+ "AND LocationGuid = '"
					+ com.zalvevel.common.GlobalDataStore.locationGuid
					+ "' "
					+ "AND SUBSTR(Date, 0, 11) = '"
					+ today
					+ "' ";
			list = com.zalvevel.common.GlobalDataStore.database.executeQuery(query);
			if (!list.isEmpty()) {

				Iterator iterator = list.iterator();

				if (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					dayMenuGuid = row.getValue("DayMenuGuid");
					student.cols = 2;
				}
			}
		}
	}

	// When a theme day supplied the day menu, only the week menu guid is looked up, always in
	// category 1.
	if(!dayMenuGuid.equals("")){
		query = "SELECT W.WeekMenuGuid FROM  "
		+ "WeekMenu W INNER JOIN lnk_WeekMenuWC L ON "
		+ "L.WeekMenuGuid = W.WeekMenuGuid AND SUBSTR(L.WeekCommencingDate, "
		+ "0, 11) = '" + weekStartDate + "' AND L.MenuTemplateGuid = '"+ student.remark +"' "
		+ "WHERE CategoryId = 1";

		ArrayList list = com.zalvevel.common.GlobalDataStore.database.executeQuery(query);

		if (!list.isEmpty()) {
			student.weekMenuGuid = ((Row) list.get(0))
					.getValue("WeekMenuGuid");
		}
	}else{
		// The week menu category is the current one raised to at least 1, for example 3 stays 3
		// and -1 becomes 1; the drinks-only setting below always uses category 1.
		query = "SELECT "
		+ dayName
		+ " AS DayMenuID, W.WeekMenuGuid FROM  "
		+ "WeekMenu W INNER JOIN lnk_WeekMenuWC L ON "
		+ "L.WeekMenuGuid = W.WeekMenuGuid AND SUBSTR(L.WeekCommencingDate, "
		+ "0, 11) = '" + weekStartDate + "' AND L.MenuTemplateGuid = '"+ student.remark +"' "
		+ "WHERE CategoryId = " + Math.max(com.zalvevel.common.GlobalDataStore.menuCategoryId, 1);

	if (com.zalvevel.common.GlobalDataStore.onlyDrinksAllowed) {
		query = "SELECT "
				+ dayName
				+ " AS DayMenuID, W.WeekMenuGuid FROM  "
				+ "WeekMenu W INNER JOIN lnk_WeekMenuWC L ON "
				+ "L.WeekMenuGuid = W.WeekMenuGuid AND SUBSTR(L.WeekCommencingDate, "
				+ "0, 11) = '" + weekStartDate + "' AND L.MenuTemplateGuid = '"+ student.remark +"' "
				+ "WHERE CategoryId = 1";
	}
	ArrayList list = com.zalvevel.common.GlobalDataStore.database.executeQuery(query);
	if (list != null) {
		if (!list.isEmpty()) {
			dayMenuGuid = ((Row) list.get(0)).getValue("DayMenuID");
			student.weekMenuGuid = ((Row) list.get(0)).getValue("WeekMenuGuid");
			student.cols = 3;
		}
	}
	}

	student.summary = dayMenuGuid;
	loadDayMenuItems(student);

}

public static void loadDayMenuItems(FormState student) {

	// An empty day menu clears the shared menuItems list, and loadStudents then reads its size as
	// 0; the student's dayMenuGroups are left as they were.
	if (student.summary == null || student.summary.length() == 0) {
		com.zalvevel.common.GlobalDataStore.menuItems.clear();
		return;
	}

	student.dayMenuGroups = CyMRegStdYear.loadDayMenuGroups(student.summary);

}

/**
 * Stores the chosen student as currentForm, saves the scroll position and opens meal selection for
 * a result. index must be valid for students. Scroll-state errors, for example when the needed
 * static view is null, are ignored.
 */
public static void openMealSelection(Activity parent, ArrayList students,
		int index, boolean preselectionChangeEnable, int mode) {

	FormState student = (FormState) students.get(index);
	com.zalvevel.common.GlobalDataStore.currentForm = student;

	try {
		saveListState();
	} catch (Exception ex) {
	}

	// Mode 3 never sends the "2:" message; other modes send it only while btConnected is true, for
	// example "2:4,<student guid>" for index 4.
	if (mode != 3) {
		if (CyMRegStdYear.btConnected) {
			CyMRegStdYear.sendBtMessage("2:" + index + "," + student.name);
		}
	}

	Intent tmrIntent = new Intent(parent,
			com.zalvevel.mealreg.CyMRegMealSelection.class);
	tmrIntent
			.putExtra("preselectionChangeEnable", preselectionChangeEnable);
	parent.startActivityForResult(tmrIntent, 0);
}

/**
 * Runs on the main looper, because loadStudents posts here from a worker thread and views may only
 * be touched on the main thread.
 */
final Handler hideProgressHandler = new Handler(Looper.getMainLooper()) {
	@Override
	public void handleMessage(Message msg) {
		Logger.log("CyMRegStudentListFragment hideProgress ");

		// If the view was destroyed meanwhile, only the dialog is dismissed and no adapter is
		// attached.
		if (getView() == null) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			return;
		}

		// Modes 0 and 2 use the plain list adapter, 3 and 4 the meals adapter, 5 the grid adapter
		// with false, and every other mode the grid adapter with true, matching the layouts chosen
		// in onCreateView.
		switch (CyMRegStudentListFA.pendingAction) {
		case 0:
		case 2:

			studentListAdapter = new StudentListAdapter2(activity, students,
					mealedCount, studentCount, CyMRegStudentListFA.pendingAction);
			listView.setAdapter(studentListAdapter);
			// The saved scroll state is used once and then cleared, so later reloads start at the
			// top.
			if (listScrollState != null) {
				listView.onRestoreInstanceState(listScrollState);
				listScrollState = null;
			}
			break;
		case 3:

		case 4:

			mealListAdapter = new StudentMealsAdapter(activity, students,
					mealedCount, studentCount, CyMRegStudentListFA.pendingAction);
			listView.setAdapter(mealListAdapter);
			if (listScrollState != null) {
				listView.onRestoreInstanceState(listScrollState);
				listScrollState = null;
			}
			break;
		case 5:
			gridAdapter = new StudentGridAdapter(activity, students,
					mealedCount, studentCount, itemSize, false);
			gridView.setAdapter(gridAdapter);
			if (listScrollState != null) {
				gridView.onRestoreInstanceState(listScrollState);
				listScrollState = null;
			}
			break;
		default:

			gridAdapter = new StudentGridAdapter(activity, students,
					mealedCount, studentCount, itemSize, true);
			gridView.setAdapter(gridAdapter);
			if (listScrollState != null) {
				gridView.onRestoreInstanceState(listScrollState);
				listScrollState = null;
			}
			break;
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
};

/**
 * Records one chosen item for a student. A pre-order student (flagged) uses the first list entry
 * and unlocks it; otherwise the given item gets a fresh guid and level 1 and is added to the list.
 * An existing transaction for the item is reactivated and repriced, otherwise a Rec_Status 3 row
 * is inserted. Finally only the pre-order row for this menu item is marked StatusId 4, while
 * confirmAllMeals marks all of the day menu's pre-orders.
 */
public static void saveStudentMeal(Settings2 info, FormState student,
		int pendingCount) {

	int freeStatus = CyMRegStdYear.combineFlags(student.dirty,
			student.valid);
	Settings2 selectedItem = info;
	if (student.flagged) {
		selectedItem = (Settings2) student.list.get(0);
		selectedItem.locked = false;

	} else {

		// The fresh title is the insert key when no row exists yet; when a row is found it is
		// replaced by that row's guid.
		selectedItem.title = UUID.randomUUID().toString();
		selectedItem.level = 1;
	}

	selectedItem.editable = true;

	if (!student.flagged) {
		student.list.add(selectedItem);
	}

	student.loading = true;

	String amount = com.zalvevel.common.GlobalDataStore.getMealPrice(
			com.zalvevel.common.GlobalDataStore.currentLocationGuid, student.step,
			selectedItem.code, student.email);
	String transactionGuid = CyMRegStudentListFA.findInsertedTransactionGuid(
			selectedItem.code, student.name);
	// An empty guid from findInsertedTransactionGuid means no row exists for this item and
	// student, so a new one is inserted.
	if (!transactionGuid.equals("")) {
		selectedItem.title = transactionGuid;
		try {
			String query = "UPDATE MealsAndPayments SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, StudentFreeStatus = "
					+ freeStatus
					+ ", StaffGuid = '"
					+ CyMRegMain.currentStaffGuid
					+ "', Void = 'false', MealPrice = "
					+ amount
					+ ", RateLow = "
					+ amount
					+ ", ModifiedDateTime = '"
					+ DateUtils.getNowIso()
					+ "' "
					+ ", RateHigh = " + amount + " WHERE TransactionGuid = '" + transactionGuid + "'";
			com.zalvevel.common.GlobalDataStore.database.executeNonQuery(query);
		} catch (DatabaseException ex) {

			ex.printStackTrace();
		}

	} else {

		ContentValues values = new ContentValues();
		values.put("Rec_Status", "3");
		values.put("ModifiedDateTime", DateUtils.getNowIso());
		values.put("ModifiedOn", DateUtils.getNowIso());
		values.put("AddedFrom", "1");
		values.put("Rec_Id", selectedItem.title);
		values.put("TransactionGuid", selectedItem.title);
		values.put("LocationGuid", com.zalvevel.common.GlobalDataStore.currentLocationGuid);
		values.put("StudentGuid", student.name);
		values.put("TransactionDate", com.zalvevel.common.GlobalDataStore.currentDateTime);
		values.put("UserGuid", com.zalvevel.common.GlobalDataStore.userGuid);
		values.put("TransactionTypeId", "10");
		values.put("YearGuid", student.email);
		values.put("Class", student.city);
		values.put("UIFSM", String.valueOf(student.valid));
		values.put("EntitledtoFreeSchoolLunch", String.valueOf(student.dirty));

		// amountInfo is the item's MenuItemTypeId and follows the same free-meal rules as
		// confirmAllMeals. Example: type 100 clears both flags in every category.
		int amountInfo = selectedItem.minValue;

		if (amountInfo >= 100) {
			if (amountInfo == 100) {
				values.put("EntitledtoFreeSchoolLunch", "false");
				values.put("UIFSM", "false");
			} else {

				switch (com.zalvevel.common.GlobalDataStore.menuCategoryId) {

				case 2:

					if (!com.zalvevel.common.GlobalDataStore.considerFsmForBreakfast) {
						values.put("EntitledtoFreeSchoolLunch", "false");
					}
					if (!com.zalvevel.common.GlobalDataStore.considerUiFsmForBreakfast) {
						values.put("UIFSM", "false");
					}

					break;
				case 3:

					if (!com.zalvevel.common.GlobalDataStore.considerFsmForBreak) {
						values.put("EntitledtoFreeSchoolLunch", "false");
					}
					if (!com.zalvevel.common.GlobalDataStore.considerUiFsmForBreak) {
						values.put("UIFSM", "false");
					}

					break;

				default:

					values.put("EntitledtoFreeSchoolLunch", "false");
					values.put("UIFSM", "false");
				}
			}
		}
		// Checked after the type rules, so an opt-out for today always wins.
		if (student.saved) {
			values.put("EntitledtoFreeSchoolLunch", "false");
			values.put("UIFSM", "false");
		}

		values.put("Description", "Meals consumed");
		values.put("MealPrice", amount);
		values.put("RateLow", amount);
		values.put("RateHigh", amount);
		values.put("Auto", "false");
		values.put("Void", "false");
		values.put("RateType", "0");

		values.put("Quantity", String.valueOf(selectedItem.level));
		values.put("MenuItemGuid", selectedItem.code);

		values.put("MenuItemTypeId", String.valueOf(selectedItem.minValue));

		values.put("MenuItemCategoryId",
				String.valueOf(com.zalvevel.common.GlobalDataStore.menuCategoryId));
		values.put("CreatedDateTime",
				DateUtils.getNowIso());

		values.put("FreePortion", "0");

		values.put("StudentFreeStatus", freeStatus);
		values.put("StaffGuid", CyMRegMain.currentStaffGuid);

		com.zalvevel.common.GlobalDataStore.database.database.insertOrThrow("MealsAndPayments", null, values);

	}

	if (student.flagged) {

			ContentValues values = new ContentValues();
			values.put("Rec_Status", "4");
			values.put("ModifiedOn", DateUtils.getNowIso());
			values.put("StatusId", "4");
			values.put("DataDirty", "1");
			String clause = "StudentGuid = '" + student.name
					+ "' AND MenuItemGuid = '" + selectedItem.code
					+ "' AND DayMenuGuid = '"
					+ student.summary + "' AND SUBSTR(RequiredDate, 0, 11) = '"
					+ com.zalvevel.common.GlobalDataStore.currentDate + "'";
			com.zalvevel.common.GlobalDataStore.database.database.update("MealsPreOrdered", values, clause, null);
	}
}


/**
 * Runs on the main looper after saveData finishes. "Back" keeps the result 13 set by handleBackKey
 * unless pendingCount is 999 and then finishes; "Other" finishes with result 23. Any other action
 * only dismisses the dialog.
 */
final Handler saveHandler = new Handler(Looper.getMainLooper()) {
	@Override
	public void handleMessage(Message msg) {

		Logger.log("CyMRegStudentListFragment saveFinished ");

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		if (pendingAction.equalsIgnoreCase("Back")) {
			if (com.zalvevel.common.GlobalDataStore.pendingCount == 999) {
				activity.setResult(999);
			}

			activity.finish();
		}

		if (pendingAction.equalsIgnoreCase("Other")) {
			activity.setResult(23);
			activity.finish();
		}

	}
};

/**
 * Posted from the registration overview menu item with an 8000 ms delay.
 */
class DismissPopupTask implements Runnable {
	public void run() {

		Logger.log("CyMRegStudentListFragment DismissPopup ");

		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
}

/**
 * Sends each change of the search text to the Filter of the adapter the current mode uses. Android
 * filters run the filtering on a worker thread and publish the result on the main thread.
 */
private TextWatcher searchWatcher = new TextWatcher() {
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

		switch (CyMRegStudentListFA.pendingAction) {
		case 0:
			// Only mode 0 filters the plain list adapter here; every other mode not listed, mode 2
			// included, filters gridAdapter when one exists.
			if (studentListAdapter != null) {
				studentListAdapter.getFilter().filter(s);
			}
			break;
		case 3:
		// The meals adapter serves both modes 3 and 4, as in hideProgressHandler.
		case 4:
			if (mealListAdapter != null) {
				mealListAdapter.getFilter().filter(s);
			}
			break;
		default:
			if (gridAdapter != null) {
				gridAdapter.getFilter().filter(s);
			}
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
};

}
