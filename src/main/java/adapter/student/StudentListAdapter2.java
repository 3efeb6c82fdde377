/*
 * Backs a list of FormState rows for a student selection screen. The constructor shares the
 * caller's list and puts a "(selected/total)" counter in the activity title. getView binds each
 * recycled row: it colors the two side stripes from per-step debt limits in GlobalDataStore and
 * wires taps that toggle selection, save or cancel a single meal, or open the meal selection, info
 * or detail screens. NameFilter swaps the visible items list for a phone-matched subset while
 * allItems keeps the full list. selectedCount and totalCount are changed by toggleSelection and
 * the row click handler, and each of those paths rewrites the title afterwards.
 */
package adapter.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.util2.CalendarEvents;
import app.util2.DateUtils;
import app.util2.Logger;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.mealreg.CyMRegStudentDetails;
import com.zalvevel.mealreg.CyMRegStudentInfo;
import com.zalvevel.mealreg.CyMRegStudentListFA;
import com.zalvevel.mealreg.R;

import java.util.ArrayList;

public class StudentListAdapter2 extends BaseAdapter implements Filterable {
	private final Activity activity;
	/**
	 * items is what the list shows and may be a filtered subset; allItems is the full list. Both
	 * start as the same reference, so removals through one are seen through the other until a
	 * filter publishes a new list.
	 */
	public ArrayList items;
	public ArrayList allItems;
	private LayoutInflater inflater;
	private NameFilter filter;
	public int selectedCount = 0;
	public int totalCount = 0;
	/**
	 * Set only when the constructor's type is 2; toggleSelection then reorders rows as they are
	 * toggled.
	 */
	public boolean singleSelect = false;
	/**
	 * Size of the meal source list checked by the last row click; zero there means a plain toggle
	 * instead of the warning dialog.
	 */
	private int pendingSize = 0;

	private String titlePrefix = "";

	/**
	 * i is stored as both items and allItems, so the adapter starts unfiltered and edits change
	 * the caller's list object.
	 */
	public StudentListAdapter2(Activity a, ArrayList i, int selectedCount, int totalCount, int type) {
		Logger.log("ListViewArrayAdapter ListViewArrayAdapter ");
		activity = a;
		items = i;
		allItems = i;
		this.inflater = activity.getLayoutInflater();
		this.selectedCount = selectedCount;
		this.totalCount = totalCount;
		if (type == 2) {
			singleSelect = true;
		}

		// Flags are checked in this order, so transactionsMode wins when both mode flags are set.
		titlePrefix = "Meal Register - ";
		if (GlobalDataStore.cashCollectionMode) {
			titlePrefix = "Cash Collection - ";
		}

		if (GlobalDataStore.transactionsMode) {
			titlePrefix = "Transactions - ";
		}

		// With counts 3 and 20 and the default prefix, the title reads "Meal Register - " +
		// selectedTitle + " (3/20)".
		activity.setTitle(titlePrefix + GlobalDataStore.selectedTitle + " (" + this.selectedCount + "/" + this.totalCount + ")");
	}

	/**
	 * Flips a row's loading state, which stands for selected here. A selected step-2 row with
	 * error false needs two taps: the first only sets error, and the second clears the selection.
	 * For example, with step 2 and error false, tap one gives error true and tap two gives loading
	 * false with selectedCount - 1. Unselected rows can only be selected when menuCategoryId is 1
	 * or -1.
	 */
	private void toggleSelection(int rowIndex, RelativeLayout rowLayout, TextView title) {
		FormState singleStudent = (FormState) items.get(rowIndex);
		if (singleStudent.loading) {
			singleStudent.hasPhoto = true;
			if (singleStudent.step == 2 && !singleStudent.error) {
				singleStudent.error = true;
			} else {
				rowLayout.setBackgroundResource(android.R.color.transparent);
				singleStudent.loading = false;
				selectedCount--;

				// In single-select mode a deselected row moves to the front of items. The lock is
				// taken on allItems, the same object NameFilter locks while reading.
				if (singleSelect) {
					synchronized (allItems) {
						items.remove(singleStudent);
						items.add(0, singleStudent);
					}
				}
			}

			notifyDataSetChanged();

		} else {
			if (GlobalDataStore.menuCategoryId == 1 || GlobalDataStore.menuCategoryId == -1) {
				singleStudent.hasPhoto = true;
				rowLayout.setBackgroundResource(R.drawable.items_2);
				singleStudent.loading = true;
				singleStudent.error = false;
				selectedCount++;

				// A newly selected row moves to the end of items, so in single-select mode
				// selected rows gather at the bottom.
				if (singleSelect) {
					synchronized (allItems) {
						items.remove(singleStudent);
						items.add(singleStudent);
					}
				}

				notifyDataSetChanged();
			} else {
				// No counter or state changes on this path, but the title is still rewritten
				// below.
				Toast.makeText(activity, activity.getString(R.string.cannotselect), Toast.LENGTH_SHORT).show();
			}
		}

		activity.setTitle(titlePrefix + GlobalDataStore.selectedTitle + " (" + this.selectedCount + "/" + this.totalCount + ")");
	}

	/**
	 * This title uses titlePrefix, like the other title updates.
	 */
	private void updateTitle() {
		activity.setTitle(titlePrefix + GlobalDataStore.selectedTitle + " (" + this.selectedCount + "/" + this.totalCount + ")");

	}

	@Override
	public int getCount() {
		// Counts items, not allItems, so the size follows the current filter.
		return items.size();
	}

	@Override
	public Filter getFilter() {
		// Created on first use and reused for every later filter call.
		if (filter == null) {
			filter = new NameFilter();
		}
		return filter;
	}

	@Override
	public FormState getItem(int position) {
		return (FormState) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions are used as IDs, so an ID names a different row after filtering or reordering.
		return position;
	}

	private class NameFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			ArrayList FilteredArrList = new ArrayList();

			// An empty constraint publishes allItems itself, so items becomes the same reference
			// as the full list again.
			if (constraint == null || constraint.toString().length() <= 0) {
				// set the Original result to return
				synchronized (allItems) {

					results.values = allItems;
					results.count = allItems.size();
				}
			} else {

				FormState filterableString;

				synchronized (allItems) {
					// Both sides are lowercased, so a query of "ann" matches a phone value
					// "Joanne". The loop runs while holding the allItems lock that toggleSelection
					// also takes.
					for (int i = 0; i < allItems.size(); i++) {
						filterableString = (FormState) allItems.get(i);
						if (filterableString.phone.toLowerCase().contains(constraint.toString().toLowerCase())) {
							FilteredArrList.add(filterableString);
						}
					}
				}

				results.values = FilteredArrList;
				results.count = FilteredArrList.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Only items is replaced; allItems keeps the unfiltered list for later queries.
			items = (ArrayList) results.values;
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches a row's child views in the row tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public RelativeLayout rowLayout;
		public ImageView flagIcon;
		public SwitchCompat checkSwitch;
		public TextView titleText;
		public TextView detailText;
		public ImageView leftIcon;
		public ImageView rightIcon;
		public View leftStripe;
		public View rightStripe;
		public TextView arrowText;
		public TextView badgeText;
		public TextView selectorText;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder rowHolder;
		View rowView = view;
		// Views are inflated and sized once per new row. Text sizes are 22, 20 and 18 times
		// textScale, and row height changes only for the large and extra-large scales.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.list_item_students, null, false);
			rowHolder = new ViewHolder();
			rowHolder.rowLayout = rowView.findViewById(R.id.listLayoutItem);
			rowHolder.leftStripe = rowView.findViewById(R.id.studentPaymentColor);
			rowHolder.rightStripe = rowView.findViewById(R.id.studentPaymentColor2);

			rowHolder.titleText = rowView.findViewById(R.id.listTitle);
			rowHolder.titleText.setTextSize(GlobalDataStore.textScale * 22);

			if (GlobalDataStore.textScale == GlobalDataStore.textScaleLarge) {
				rowHolder.rowLayout.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.listrow1);
			} else if (GlobalDataStore.textScale == GlobalDataStore.textScaleExtraLarge) {
				rowHolder.rowLayout.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.listrow2);
			}

			rowHolder.arrowText = rowView.findViewById(R.id.listArrow);
			rowHolder.selectorText = rowView.findViewById(R.id.arrowSelection2);

			rowHolder.badgeText = rowView.findViewById(R.id.badgeText);
			rowHolder.badgeText.setTextSize(GlobalDataStore.textScale * 20);

			rowHolder.detailText = rowView.findViewById(R.id.listDetail);
			rowHolder.detailText.setTextSize(GlobalDataStore.textScale * 18);

			rowHolder.leftIcon = rowView.findViewById(R.id.listIcon);
			rowHolder.rightIcon = rowView.findViewById(R.id.listRightIcon);

			rowHolder.flagIcon = rowView.findViewById(R.id.listRightFlag);

			rowHolder.checkSwitch = rowView.findViewById(R.id.processingSwitch);

			rowView.setTag(rowHolder);
		} else {
			rowHolder = (ViewHolder) rowView.getTag();
		}

		// If items shrank since the list last asked, the recycled row is returned without binding.
		if (items.size() <= 0 || items.size() <= position) {
			return rowView;
		}

		// Rows are recycled, so every visible property is reset before this item's state is
		// applied.
		rowHolder.arrowText.setText(">");
		rowHolder.arrowText.setVisibility(View.VISIBLE);
		final FormState item = (FormState) items.get(position);
		rowHolder.badgeText.setText("");
		rowHolder.detailText.setText("");
		// This Bluetooth state, connected with status 2, blanks the detail text; later it also
		// hides both icons and blocks the detail click.
		if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
			rowHolder.detailText.setText("");
		} else {
			rowHolder.detailText.setText(item.postcode);
		}

		rowHolder.rowLayout.setBackgroundResource(android.R.color.transparent);
		rowHolder.selectorText.setVisibility(View.GONE);
		rowHolder.checkSwitch.setChecked(false);
		rowHolder.checkSwitch.setVisibility(View.GONE);

		if (GlobalDataStore.tabletScrollingArea) {
			rowHolder.selectorText.setVisibility(View.VISIBLE);
		}

		// Stripe colors apply only when count is 1, and each later step overrides the earlier
		// ones. White or transparent comes first, then black or yellow from the debt limit, then
		// red for dirty, then gray when the balance is hidden.
		if (item.count == 1) {
			rowHolder.leftStripe.setBackgroundResource(R.color.white);
			rowHolder.rightStripe.setBackgroundResource(R.color.white);

			if (!item.ready) {
				rowHolder.leftStripe.setBackgroundResource(R.color.transparent);
				rowHolder.rightStripe.setBackgroundResource(R.color.transparent);
			}

			// The limit defaults to the student value and is replaced per step. For example, with
			// step 2, a staff limit of -10 and latitude -12, the stripes turn black. With latitude
			// -5 they turn yellow, because -5 is above the limit but below 3.
			double debtLimit = GlobalDataStore.debtLimitStudent;

			switch (item.step) {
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
					break;
			}

			if (GlobalDataStore.showYearSixDebtRed) {
				// For a negative latitude and address "6" or "year 6", the limit becomes the
				// parsed meal price. A latitude of -1 against a price of 2.5 then passes the check
				// below and stays black.
				if (item.latitude < 0.0 && (item.address.equalsIgnoreCase("6") || item.address.equalsIgnoreCase("year 6"))) {
					String price = GlobalDataStore.getMealPrice(GlobalDataStore.currentLocationGuid, item.step, "", item.email);
					debtLimit = Double.parseDouble(price);
					rowHolder.leftStripe.setBackgroundResource(R.color.black);
					rowHolder.rightStripe.setBackgroundResource(R.color.black);
				}
			}

			if (item.latitude <= debtLimit) {
				if (!item.dirty) {
					rowHolder.leftStripe.setBackgroundResource(R.color.black);
					rowHolder.rightStripe.setBackgroundResource(R.color.black);
				}
			} else {
				if (!item.dirty && item.latitude < 3) {
					rowHolder.leftStripe.setBackgroundResource(R.color.yellow);
					rowHolder.rightStripe.setBackgroundResource(R.color.yellow);
				}
			}

			// For dirty rows, red replaces all earlier colors, and the right stripe is black when
			// latitude is negative.
			if (item.dirty) {
				rowHolder.leftStripe.setBackgroundResource(R.color.red);
				rowHolder.rightStripe.setBackgroundResource(R.color.red);

				if (item.latitude < 0) {
					rowHolder.rightStripe.setBackgroundResource(R.color.black);
				} else {
					rowHolder.rightStripe.setBackgroundResource(R.color.red);
				}
			}
		} else {
			rowHolder.leftStripe.setBackgroundResource(R.color.transparent);
			rowHolder.rightStripe.setBackgroundResource(R.color.transparent);
		}
		rowHolder.titleText.setText(item.phone);

		// mode 1 replaces any postcode shown in the detail text.
		if (item.mode == 1) {
			rowHolder.detailText.setText("(Overall payment)");
		}

		if (GlobalDataStore.hideMealRegisterBalance) {
			rowHolder.leftStripe.setBackgroundResource(R.color.darker_gray);
			rowHolder.rightStripe.setBackgroundResource(R.color.darker_gray);
			rowHolder.arrowText.setText("");
		}

		rowHolder.rightIcon.setVisibility(View.GONE);
		// The flagged background can still be replaced by the loading highlight below.
		if (item.flagged) {
			rowHolder.rowLayout.setBackgroundResource(R.drawable.items_4);
			if (item.limit == 1) {
				rowHolder.rightIcon.setVisibility(View.VISIBLE);
			}
		}

		if (item.enabledFlag) {
			// enabled or disabled
			rowHolder.flagIcon.setVisibility(View.VISIBLE);
		} else {
			rowHolder.flagIcon.setVisibility(View.INVISIBLE);
		}

		// The switch shows the row's error value only for a selected step-2 row when no day menu
		// groups exist.
		if (item.loading) {
			if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
				rowHolder.rowLayout.setBackgroundResource(android.R.color.transparent);
			} else {
				rowHolder.rowLayout.setBackgroundResource(R.drawable.items_2);

				if (item.step == 2 && GlobalDataStore.dayMenuGroups.size() == 0) {
					rowHolder.checkSwitch.setVisibility(View.VISIBLE);
					rowHolder.checkSwitch.setChecked(item.error);
				}
			}
		}

		if (item.step == 3) {
			rowHolder.badgeText.setText("sd");
		}

		rowHolder.selectorText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		rowHolder.leftIcon.setVisibility(View.GONE);
		// The icon shows when selections is set or the first optionList entry has a count other
		// than -1. The check below can only add visibility, so the icon also shows for a positive
		// rows value or a non-blank postcode.
		if (item.selections == null) {
			if (item.optionList != null) {
				CountedText alert = (CountedText) item.optionList.get(0);
				if (alert.count != -1) {
					rowHolder.leftIcon.setVisibility(View.VISIBLE);
				}
			}
		} else {
			rowHolder.leftIcon.setVisibility(View.VISIBLE);
		}

		if (item.rows <= 0) {
			if (item.postcode != null && item.postcode.trim().length() > 0) {
				rowHolder.leftIcon.setVisibility(View.VISIBLE);
			}
		} else {
			rowHolder.leftIcon.setVisibility(View.VISIBLE);
		}

		// Applies the same rows and postcode test as the icon unless alwaysShowStudentInfo is set.
		// currentForm is stored before the info screen starts, with item.name passed as
		// StudentGuid.
		View.OnClickListener onFormEditListener = new View.OnClickListener() {

			public void onClick(View v) {
				if (item.rows <= 0) {
					if (item.postcode == null || item.postcode.trim().length() <= 0) {
						if (!GlobalDataStore.alwaysShowStudentInfo) {
							return;
						}
					}
				}

				// Bluetooth status 1 sends "8:" before the info screen opens.
				if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1) {
					CyMRegStdYear.sendBtMessage("8:");
				}

				GlobalDataStore.currentForm = item;
				Bundle bundle = new Bundle();
				bundle.putString("StudentGuid", item.name);
				bundle.putBoolean("sendBTRequest", true);
				Intent intent = new Intent(activity, CyMRegStudentInfo.class);
				intent.putExtras(bundle);
				activity.startActivityForResult(intent, 0);
			}
		};
		rowHolder.leftIcon.setOnClickListener(onFormEditListener);

		// Does nothing in Bluetooth status 2 or when balances are hidden; otherwise it sends "9:"
		// in status 1 and opens the details screen.
		View.OnClickListener onDetailEditListener = new View.OnClickListener() {

			public void onClick(View v) {
				if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
					return;
				}

				if (!GlobalDataStore.hideMealRegisterBalance) {
					if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 1) {
						CyMRegStdYear.sendBtMessage("9:");
					}

					String guid = item.name;

					Bundle bundle = new Bundle();
					bundle.putString("StudentGuid", guid);
					Intent intent = new Intent(activity, CyMRegStudentDetails.class);
					intent.putExtras(bundle);
					activity.startActivityForResult(intent, 0);
				}
			}
		};
		rowHolder.arrowText.setOnClickListener(onDetailEditListener);

		if (CyMRegStdYear.btConnected && CyMRegStdYear.btDeviceStatus == 2) {
			rowHolder.leftIcon.setVisibility(View.GONE);
			rowHolder.arrowText.setVisibility(View.GONE);
		}

		// rowPosition is fixed when the row is bound; because the listener is replaced on every
		// bind, it tracks the row's current position. On a student holiday, a tap only toggles
		// selection.
		rowView.setOnClickListener(new View.OnClickListener() {
			private int rowPosition = 0;
			{
				rowPosition = position;
			}

			@Override
			public void onClick(View view) {
				if (CalendarEvents.isStudentHoliday(DateUtils.getNowIso())) {
					toggleSelection(rowPosition, rowHolder.rowLayout, rowHolder.titleText);
					return;
				}

				// This quick path needs no Bluetooth connection, a step other than 3, menu
				// category 1 and the first-run flag. A non-empty remark makes item.history the
				// meal source, which is also stored in currentMealList; otherwise
				// GlobalDataStore.menuItems is used.
				if ((!CyMRegStdYear.btConnected && item.step != 3) && GlobalDataStore.menuCategoryId == 1 && CyMRegStudentListFA.isFirstRun) {
					ArrayList<Settings2> mealOptions;
					if (!item.remark.equals("")) {
						ArrayList tempList = item.history;
						GlobalDataStore.currentMealList = tempList;
						pendingSize = tempList.size();
						mealOptions = CyMRegStudentListFA.filterMealItems(item.history, item);
					} else {
						pendingSize = GlobalDataStore.menuItems.size();
						mealOptions = CyMRegStudentListFA.filterMealItems(GlobalDataStore.menuItems, item);
					}

					// A single option with minValue 1 is saved or cancelled at once without a
					// dialog. item.loading is read again after those calls, so the counter branch
					// follows the state they leave.
					if (mealOptions.size() == 1 && mealOptions.get(0).minValue == 1) {
						Settings2 setting = mealOptions.get(0);
						if (item.loading) {
							StudentListFragment.cancelMeal(setting, item, 1);
						} else {
							StudentListFragment.saveStudentMeal(setting, item, 1);
						}

						CyMRegStdYear.applyFreeMealAllowance(item, GlobalDataStore.freeMealAllowance, GlobalDataStore.currentDate);

						if (item.loading) {
							if (CyMRegStudentListFA.errorCount == 1) {
								// The row is removed by position. allItems is touched only when it
								// is a different list, because when both names share one list a
								// second remove would drop another row.
								items.remove(position);
								if (allItems != items) allItems.remove(item);
								totalCount--;
							} else {
								selectedCount++;
							}
						} else {
							selectedCount--;
						}

						updateTitle();
						notifyDataSetChanged();
					} else if (mealOptions.size() <= 1) {
						if (pendingSize <= 0) {
							toggleSelection(rowPosition, rowHolder.rowLayout, rowHolder.titleText);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(activity.getString(R.string.dialog_meal_group_warning_title));
							builder.setMessage(activity.getString(R.string.dialog_meal_group_warning_message));
							builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							builder.show();
						}
					} else {
						StudentListFragment.openMealSelection(activity, items, rowPosition, false, 1);
					}
				} else {
					// Outside the quick path, meal selection opens when the remark's history or
					// the day menu groups are non-empty; otherwise the tap toggles selection.
					if (!item.remark.equals("")) {
						ArrayList tempList = item.history;
						GlobalDataStore.currentMealList = tempList;

						if (tempList != null && tempList.size() > 0) {
							StudentListFragment.openMealSelection(activity, items, rowPosition, false, 1);
						} else {
							toggleSelection(rowPosition, rowHolder.rowLayout, rowHolder.titleText);
						}
					} else {
						if (GlobalDataStore.dayMenuGroups.size() > 0) {
							StudentListFragment.openMealSelection(activity, items, rowPosition, false, 1);
						} else {
							toggleSelection(rowPosition, rowHolder.rowLayout, rowHolder.titleText);
						}
					}
				}
			}
		});

		return rowView;
	}
}
