/*
 * Shows staff rows with an optional photo and employee number. A tap stores the chosen member in
 * GlobalDataStore and opens the follow-up screen that member qualifies for. The four ActionItems
 * are built once in the constructor and get new click actions on every tap, so they act on the
 * last tapped row. When more than one option applies, they are offered in an ActionPopup that a
 * Refresher dismisses after 5 seconds. The documents option goes through verifyPin, which may open
 * the list directly, redirect to a PIN change screen or ask for the PIN first.
 */
package app.list2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvevel.common.CyChangePin;
import com.zalvevel.common.CyNumberPicker;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitMain;
import com.zalvevel.kit.CyKitMonitor;
import com.zalvevel.kit.CyKitStaffPhoto;
import com.zalvevel.staff.CyStaffDocumentList;
import com.zalvevel.staff.CyStaffTrainingList;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.DateUtils;
import app.util2.Row;

import java.io.File;
import java.util.ArrayList;

public class StaffListAdapter2 extends BaseAdapter {

	Activity activity;
	public ArrayList items;
	private LayoutInflater inflater;
	/**
	 * Replaced each time verifyPin shows a dialog. The button listeners close whichever dialog
	 * this field holds when they run.
	 */
	private Dialog pinDialog;
	private File staffImageFile;
	/**
	 * Private app directory "images" plus a Staff subfolder, where each row's StaffImage file name
	 * is resolved.
	 */
	private File staffImageDir;
	/**
	 * Shared menu entries. Their actions are reassigned on each row tap and dismiss through the
	 * current actionPopup field.
	 */
	ActionItem questionsItem;
	ActionItem coursesItem;
	ActionItem trainingItem;
	ActionItem photoItem;
	/**
	 * Holds the popup from the latest multi-option tap. The Refresher and the item actions dismiss
	 * it through this field.
	 */
	ActionPopup actionPopup;
	/**
	 * A single instance, so removeCallbacks can cancel a pending dismissal before a new one is
	 * posted.
	 */
	Refresher refresher = new Refresher();

	public StaffListAdapter2(Activity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
		this.inflater = LayoutInflater.from(activity);

		questionsItem = new ActionItem();
		questionsItem.setTitle("Questions");
		questionsItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_description_white_36dp));
		coursesItem = new ActionItem();
		coursesItem.setTitle("Courses");
		coursesItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_school_white_36dp));
		trainingItem = new ActionItem();
		trainingItem.setTitle(activity.getString(R.string.lblTraining));
		trainingItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_build_white_36dp));
		photoItem = new ActionItem();
		photoItem.setTitle(activity.getString(R.string.lblPhoto));
		photoItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_camera_alt_white_36dp));
		
		ContextWrapper cw = new ContextWrapper(activity);
		staffImageDir = new File(cw.getDir("images", Context.MODE_PRIVATE) + "/Staff/");
	}

	public static class StaffViewHolder {
		public RelativeLayout container;
		public ImageView photo;
		public TextView nameView;
		public TextView codeView;
	}

	private void openStaffDocuments() {
		Intent intent = new Intent(this.activity, CyStaffDocumentList.class);
		activity.startActivityForResult(intent, 2111);
	}
	
	/**
	 * Gates document access. If PIN checks are off or the stored pin is null or empty, documents
	 * open at once. A stored pin of 1234 or 12345 goes to CyChangePin with ShowOld false. Any
	 * other pin shows an entry dialog that compares the typed value against it, ignoring case.
	 */
	final void verifyPin(final String pin) {
		
		if (!GlobalDataStore.staffPinEnabled) {
			openStaffDocuments();
			return;
		} 
		
		if (pin == null || pin.length() == 0) {
			openStaffDocuments();
			return;
		}
		
		if (pin.equalsIgnoreCase("1234") || pin.equalsIgnoreCase("12345")) {
			// Default pin configured.
			Bundle bundle = new Bundle();
			bundle.putString("OldPin", pin);
			bundle.putString("Guid", GlobalDataStore.alternateUserGuid);
			bundle.putBoolean("ShowOld", false);
			Intent intent = new Intent(this.activity, CyChangePin.class);
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, 2111);
			return;
		}
		
		pinDialog = new Dialog(activity);
		pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View popup = inflater.inflate(R.layout.pin_layout3, null);
		final CyNumberPicker pinPicker = (CyNumberPicker) popup.findViewById(R.id.pin_number_picker);
		Button buttonClose = (Button) popup.findViewById(R.id.btnSace);
		Button buttonCancel = (Button) popup.findViewById(R.id.btnCancel);
		Button buttonChange = (Button) popup.findViewById(R.id.btnChange);
		buttonChange.setText("Change PIN");
		pinPicker.setPasswordMode();
		// Pairs the configured PIN length with ",2"; a staffPinLength of 4 gives "4,2".
		pinPicker.setLength(String.valueOf(GlobalDataStore.staffPinLength) + ",2");
		pinPicker.setType(false);

		pinPicker.setValue("");
		TextView titlePin = (TextView) popup.findViewById(R.id.titlePin);
		titlePin.setText(GlobalDataStore.staffName + "; Enter PIN Code:");
		pinDialog.setContentView(popup);
		
		buttonClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a mismatch the PIN dialog stays open behind the alert, so the user can retry.
				if (pin.equalsIgnoreCase(pinPicker.getValue())) {
					StaffListAdapter2.this.pinDialog.cancel();
					openStaffDocuments();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.error_invalid_password);
					builder.setMessage(R.string.msg_invalid_password);

					builder.setPositiveButton(R.string.lblOK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Do nothing.
						}
					});

					builder.show();
				}
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StaffListAdapter2.this.pinDialog.cancel();
			}
		});
		
		// Opens CyChangePin with ShowOld true under request code 1000, unlike the default-pin
		// path, which uses 2111 with ShowOld false.
		buttonChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("OldPin", pin);
				bundle.putString("Guid", GlobalDataStore.alternateUserGuid);
				bundle.putBoolean("ShowOld", true);
				Intent intent = new Intent(activity, CyChangePin.class);
				intent.putExtras(bundle);
				activity.startActivityForResult(intent, 1000);
				StaffListAdapter2.this.pinDialog.cancel();
			}
		});	

		pinDialog.show();
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Row getItem(int position) {
		return (Row) this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		StaffViewHolder viewHolder = null;

		if (view == null) {
			// The layout is chosen only at inflation. A recycled view keeps its layout even if
			// altLayout changes later.
			if (GlobalDataStore.altLayout) {
				view = inflater.inflate(R.layout.list_staff_item_alt, null, false);
			} else {
				view = inflater.inflate(R.layout.list_staff_item2, null, false);
			}
			viewHolder = new StaffViewHolder();
			viewHolder.container = (RelativeLayout) view.findViewById(R.id.container);
			viewHolder.photo = (ImageView) view.findViewById(R.id.image);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.codeView = (TextView) view.findViewById(R.id.code);
			view.setTag(viewHolder);
		} else {
			viewHolder = (StaffViewHolder) view.getTag();
		}

		final Row row = getItem(position);

		viewHolder.nameView.setText(row.getValue("Name"));
		// Resets state left by a recycled view: the background is cleared and the photo hidden
		// until the checks below decide otherwise.
		viewHolder.container.setBackgroundResource(android.R.color.transparent);
		viewHolder.photo.setVisibility(View.GONE);
		// A row named "Total" never shows a photo. Name must be present, since equalsIgnoreCase is
		// called on it outside the try block.
		if (GlobalDataStore.downloadEnabled && !row.getValue("Name").equalsIgnoreCase("Total")) {
			viewHolder.photo.setVisibility(View.VISIBLE);
			try {
				
				String staffImage = row.getValue("StaffImage");
				if (staffImage != null && staffImage.length() > 0) {
					staffImageFile = new File(staffImageDir, staffImage);
					// The MediaStoreSignature is built from the file's lastModified time. This
					// changes Glide's cache key when the image file is rewritten, so an updated
					// photo is reloaded instead of served from cache.
					Glide.with(activity.getApplicationContext())
						.load(staffImageFile)
						.apply(new com.bumptech.glide.request.RequestOptions().signature(new com.bumptech.glide.signature.MediaStoreSignature("", staffImageFile.lastModified(), 1))
						.error(R.drawable.shared_img_person)
						.placeholder(R.drawable.shared_img_loading))
						.into(viewHolder.photo);
				} else {
					viewHolder.photo.setImageResource(R.drawable.shared_img_person);
				}
			} catch (Exception e) {
				
			}
		}
		
		viewHolder.codeView.setVisibility(View.GONE);
		String employeeNumber = row.getValue("EmployeeNumber");
		// The employee number is shown only when it is non-empty and the global flag is set.
		// Otherwise the GONE applied above remains.
		if (employeeNumber != null && !employeeNumber.equals("") && GlobalDataStore.showEmployeeNoUnderStaff) {
			viewHolder.codeView.setText(employeeNumber);
			viewHolder.codeView.setVisibility(View.VISIBLE);
		}		
		
		// The listener is set again on every bind, so a recycled view always acts on the row it
		// currently shows.
		view.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				if (row.getValue("MobileStaff").equalsIgnoreCase("-1")) {
					// Rows marked -1 are not selectable.
					return;					
				}
				// The guid and name are stored globally before any screen opens. verifyPin and the
				// photo option read them back from GlobalDataStore.
				GlobalDataStore.alternateUserGuid = row.getValue("StaffGuid");
				GlobalDataStore.staffName = row.getValue("Name");
				
				final String staffImage = row.getValue("StaffImage");
				// Uses the same condition as the displayed photo: a file name is present and
				// downloads are enabled.
				final boolean hasPhoto = (staffImage != null && staffImage.length() > 0 && GlobalDataStore.downloadEnabled);
				int docCount = 0;
				// An absent docCount counts as 0. Otherwise it must parse as a decimal integer.
				if (row.getValue("docCount") != null) {
					docCount = Integer.parseInt(row.getValue("docCount"));
				}
				// Only whether TrainingPresent is present matters, not its value.
				String trainingPresent = row.getValue("TrainingPresent");
			
				// Actions are rebound on every tap so they capture this row's staffImage and
				// PinCode.
				questionsItem.setAction(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						actionPopup.dismiss();
						GlobalDataStore.monitorState = 1;
						GlobalDataStore.activityReady = false;
						CyKitMonitor.assignedDateTime = DateUtils.getNowIso();
						Intent intent = new Intent(activity, CyKitMonitor.class);
				    	activity.startActivityForResult(intent, 2111);								
					}
				});					
				
				coursesItem.setAction(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						actionPopup.dismiss();
						Intent intent = new Intent(activity, CyStaffTrainingList.class);
				    	activity.startActivityForResult(intent, 2111);						
					}
				});
				
				trainingItem.setAction(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						actionPopup.dismiss();
						verifyPin(row.getValue("PinCode"));							
					}
				});	

				photoItem.setAction(new OnClickListener() {			
					@Override
					public void onClick(View v) {
						actionPopup.dismiss();
						Bundle bundle = new Bundle();
						bundle.putString("StaffImage", staffImage);
						bundle.putString("StaffName", GlobalDataStore.staffName);
						Intent intent = new Intent(activity, CyKitStaffPhoto.class);
				    	intent.putExtras(bundle);
				    	activity.startActivityForResult(intent, 2111);							
					}
				});					
				
				// Four flags (questionnaires, training, documents, photo) pick the route. Exactly
				// one true opens that screen directly, none true does nothing, and two or more
				// build the popup. For example, questionnaires plus a photo falls to the last
				// branch and offers the Questions and photo entries.
				boolean hasQuestionnaires = CyKitMain.hasQuestionnaires;
				if (hasQuestionnaires && trainingPresent == null && docCount == 0 && !hasPhoto) { 
					// ONE - monitor.
					GlobalDataStore.monitorState = 1;
					GlobalDataStore.activityReady = false;
					CyKitMonitor.assignedDateTime = DateUtils.getNowIso();
					Intent intent = new Intent(activity, CyKitMonitor.class);
			    	activity.startActivityForResult(intent, 2111);
				} else if (!hasQuestionnaires && trainingPresent != null && docCount == 0 && !hasPhoto) {
					// ONE - training.
					Intent intent = new Intent(activity, CyStaffTrainingList.class);
			    	activity.startActivityForResult(intent, 2111);
				} else if (!hasQuestionnaires && trainingPresent == null && docCount != 0 && !hasPhoto) {
					// ONE - documents.
					verifyPin(row.getValue("PinCode"));					
				} else if (!hasQuestionnaires && trainingPresent == null && docCount == 0 && hasPhoto) {
					// ONE - photo.
					Bundle bundle = new Bundle();
					bundle.putString("StaffImage", staffImage);
					bundle.putString("StaffName", GlobalDataStore.staffName);
					Intent intent = new Intent(activity, CyKitStaffPhoto.class);
			    	intent.putExtras(bundle);
			    	activity.startActivityForResult(intent, 2111);					
				} else if (!hasQuestionnaires && trainingPresent == null && docCount == 0 && !hasPhoto) {
					// NONE - nothing to offer.
				} else {
					// SHOW CHOICE
					actionPopup = new ActionPopup(view);
				    if (CyKitMain.hasQuestionnaires) {
				    	actionPopup.addAction(questionsItem);
				    }
				    if (trainingPresent != null) {
				    	actionPopup.addAction(coursesItem);
				    }
				    // trainingItem's action runs verifyPin for the document list, so it is gated
				    // on docCount rather than on TrainingPresent.
				    if (docCount != 0) {
				    	actionPopup.addAction(trainingItem);
				    }
				    if (hasPhoto) {
				    	actionPopup.addAction(photoItem);
				    }
					actionPopup.setPosition(4);
					actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							
						}
					});	
					actionPopup.show();
					// Schedules the Refresher 5000 ms later to dismiss the popup. Removing it
					// first leaves only one dismissal pending from this view.
					view.removeCallbacks(refresher);
					view.postDelayed(refresher, 5000);
				}
			}
		});

		return view;
	}
	
	/**
	 * Dismisses whatever popup actionPopup holds when it runs, which may be newer than the one
	 * shown when it was posted.
	 */
	class Refresher implements Runnable{

	    @Override
	    public void run() {
	    	if (actionPopup != null) {
	    		actionPopup.dismiss();
	    	}
	    }
	}
	
}
