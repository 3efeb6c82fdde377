/*
 * Shows SectionData groups as section headers in an expandable list, with their QuestionSettings
 * entries as child rows of hint and current value. Tapping a child's value opens a number-picker
 * dialog filled in from the question's description. A submit inside the question's bounds writes
 * the new value back into that same question object, sets the activity's needsSave flag and
 * refreshes the list. An out-of-range submit shows an alert and leaves the dialog open. Questions
 * with maxLength 1 can be neither opened nor submitted while
 * GlobalDataStore.isDataCollectionEnabled is set.
 */
package app.list2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.util2.CommonUtils;

import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitUptake;

import java.util.ArrayList;

public class UptakeExpandableAdapter extends BaseExpandableListAdapter {
	public ArrayList groups;
	/**
	 * Holds the latest picker dialog; the submit and cancel handlers close whichever dialog this
	 * field holds when they run.
	 */
	private Dialog dialog;
	private LayoutInflater inflater;
	public CyKitUptake uptakeActivity;

	public UptakeExpandableAdapter(CyKitUptake a, ArrayList groups) {
		uptakeActivity = a;
		this.groups = groups;
		inflater = LayoutInflater.from(a);

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		SectionData section = (SectionData) groups.get(groupPosition);
		return section.entries.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
	                         ViewGroup parent) {
		ChildRowHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_right_title, null, false);
			holder = new ChildRowHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.rowTitleText);
			holder.valueText = (TextView) convertView.findViewById(R.id.rowText);
			convertView.setTag(holder);
		} else {
			holder = (ChildRowHolder) convertView.getTag();
		}

		SectionData section = (SectionData) groups.get(groupPosition);
		final QuestionSettings question = (QuestionSettings) section.entries.get(childPosition);

		holder.titleText.setText(question.hint);
		holder.valueText.setText(question.description);

		// A new listener is set on each bind and captures this child's question, so a recycled row
		// edits the question it now shows. Because child rows are not selectable, this text view
		// is what takes the taps.
		holder.valueText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // The same guard runs again on submit, so turning data collection on while the
                // dialog is open still blocks the change.
                if (question.maxLength == 1) {
                    if (GlobalDataStore.isDataCollectionEnabled) {
						return;
					}
                }

				dialog = new Dialog(uptakeActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				View dialogLayout = inflater.inflate(R.layout.dialog_numberpicker, null);
				final CyNumberPicker picker = (CyNumberPicker) dialogLayout.findViewById(R.id.dialog_numberpicker);
				Button submitButton = (Button) dialogLayout.findViewById(R.id.submitButton);
				Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancelButton);

				dialog.setContentView(dialogLayout);

				// 'dialog_header' - The title of the dialog box
				TextView titleText = (TextView) dialogLayout.findViewById(R.id.dialog_header);
				titleText.setText(question.hint);

				String storedValue = "";
				picker.setHeader("");
				try {
					// Whole numbers are shown without a decimal part: "12.0" gives "12" and "12.5"
					// stays "12.5". A non-numeric description leaves the picker value empty.
					double dblCurrentValue = Double.parseDouble(question.description);
					double rintValue = Math.rint(dblCurrentValue);

					storedValue = rintValue != dblCurrentValue ? String.valueOf(dblCurrentValue) : String.valueOf((int) dblCurrentValue);
				} catch (Exception exProduct) {

				}
				picker.setValue(storedValue);
				picker.setLength("4,2");

				// maxValue is compared as exact text, so only "11", "16" and "50" allow negatives;
				// "50.0" does not.
				if (question.maxValue.equals("11") || question.maxValue.equals("16") || question.maxValue.equals("50")) {
					picker.setNegativeAllowed(true);
				} else {
					picker.setNegativeAllowed(false);
				}

				if (question.dataType.equalsIgnoreCase("Integer")) {
					picker.setType(false);
				} else {
					picker.setType(true);
					if (question.dataType.equalsIgnoreCase("DateTime")) {
						picker.setTimeFormat(true);
					}
				}

				submitButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

                        if (question.maxLength == 1) {
                            if (GlobalDataStore.isDataCollectionEnabled) {
								return;
							}
                        }

						double dblData = picker.getDecimal();
						// Both bounds, lowerBound and upperBound, are inclusive.
						// Out-of-range input keeps the dialog open and the value unchanged. The
						// message truncates the bounds, so 0.5 to 99.9 reads "0 - 99".
						if (dblData < question.lowerBound || dblData > question.upperBound) {
							AlertDialog.Builder alertDialogToast = new AlertDialog.Builder(uptakeActivity);
							alertDialogToast.setTitle(R.string.alert_title);
							alertDialogToast.setMessage(question.hint + " should be " + (int)question.lowerBound + " - " + (int)question.upperBound);
							// The OK button has no action of its own: the alert just closes, and
							// the picker dialog stays open for another value.
							alertDialogToast.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
										}
									});
							alertDialogToast.show();
						} else {
							// The value is stored as text, so 7.5 becomes "7.5". An Integer
							// question truncates toward zero, so 7.9 gives "7" and -2.5 gives
							// "-2". Any zero, including -0.0, is stored as "0" rather than "0.0".
							question.description = String.valueOf(dblData);

							if (question.dataType.equalsIgnoreCase("Integer")) {
								int intData = (int) dblData;
								try {
									question.description = String.valueOf(intData);
								} catch (Exception exProduct) {
								}
							}
							if (dblData==0) question.description = "0";
							question.minLength = CommonUtils.normalizeType(question.minLength);
							// needsSave is set on the activity for its own use.
							// notifyDataSetChanged re-binds the rows so the new description
							// appears, and then the dialog closes.
							uptakeActivity.needsSave = Boolean.TRUE;
							notifyDataSetChanged();
							dialog.cancel();
						}
					}
				});

				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});

				dialog.show();
			}

		});

		return convertView;
	}

 
	@Override
	public int getChildrenCount(int groupPosition) {
		SectionData section = (SectionData) groups.get(groupPosition);
		return section.entries.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
 
	@Override
	public int getGroupCount() {
		return groups.size();
	}
 
	@Override
	public long getGroupId(int groupPosition) {
		// Group and child ids are all 0 and hasStableIds returns false, so the list cannot tell
		// rows apart by id.
		return 0;
	}
 
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupRowHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_section, null, false);
			holder = new GroupRowHolder();

			holder.groupNameText = (TextView) convertView.findViewById(R.id.sectionName);
			convertView.setTag(holder);
		} else {
			holder = (GroupRowHolder) convertView.getTag();
		}
		SectionData section = (SectionData) groups.get(groupPosition);
		holder.groupNameText.setText(section.title);
		
		return convertView;
	}
 
	@Override
	public boolean hasStableIds() {
		return false;
	}
 
	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return false;
	}

	public static class ChildRowHolder {
		public TextView titleText;
		public TextView valueText;
	}
	
	public static class GroupRowHolder {
		public TextView groupNameText;
	}
}
