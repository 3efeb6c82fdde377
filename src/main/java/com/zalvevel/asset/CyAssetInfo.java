/*
 * Shows one asset record for viewing and editing on two tabs, Details and Questions, and also
 * handles photo capture and writing the asset to an NFC tag. onCreate takes the asset guid from
 * the launching intent into GlobalDataStore.assetGuid, builds the tabs, and calls setupViews.
 * setupViews wires the widgets, fills the spinners from reference lists cached in GlobalDataStore,
 * and runs loadAsset, which either fills the form or starts a new record; loadQuestions then
 * builds the question list. A dirty flag decides whether the back key saves through saveAsset.
 * Results from the camera, the image viewer and NFC tag discovery come back through
 * onActivityResult and onNewIntent, which share the asset and GlobalDataStore state with the form.
 */
package com.zalvevel.asset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.list.MonitorArrayAdapter;
import model.AssetRecord;
import app.util2.CommonUtils;
import app.util2.ControlSection;
import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.ExpandableListState;
import app.util2.Logger;
import app.util2.NfcTimesheetHelper;
import app.util2.Row;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;
import android.widget.NumberPicker;
import com.zalvevel.sqm.CyImageViewer;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CyAssetInfo extends CyBaseActivity {
	private Activity activity;
	private LayoutInflater inflater;
	private EditText descriptionInput = null;
	private EditText serialInput = null;
	private EditText ownerInput = null;
	private EditText locationInput = null;
	private EditText serialNoInput = null;
	private EditText costInput = null;

	/**
	 * The visible date fields only show formatted text; the ISO strings purchaseDate, replaceDate
	 * and expiryDate are what saveAsset copies into the asset, so the two must be updated
	 * together.
	 */
	private EditText purchaseDateInput = null;
	private CheckBox yearOnlyCheck = null;
	private String purchaseDate = "";

	/**
	 * The three date fields share one DatePickerDialog, so each field's click handler sets this
	 * before showing it, and onDateSet reads it to decide which string and which field receive the
	 * chosen date.
	 */
	private int pickerTarget = 0;  //0=Purchase, 1=Replacement, 2=expiry

	private EditText replaceDateInput = null;
	private String replaceDate = "";

	private EditText expiryInput = null;
	private String expiryDate = "";

	private EditText numberInput = null;
	/**
	 * A new Dialog is built on every click of the asset number field; this field keeps the current
	 * one so the OK and Cancel buttons can close it.
	 */
	private Dialog pickerDialog = null;

	private DatePickerDialog datePicker;

	/**
	 * Set by loadAsset. It decides whether loadUI runs and whether the back key shows the "added"
	 * or "saved" toast.
	 */
	private Boolean isNew=false;
	public AssetRecord asset = null;
	/**
	 * Set by text edits, spinner touches, the number picker, the date picker and a question photo.
	 * It is cleared after each programmatic fill, because setText also fires changeWatcher.
	 */
	private Boolean dirty = false;

	private Spinner categorySpinner;
	private Spinner typeSpinner;
	private Spinner conditionSpinner;
	private Spinner manufacturerSpinner;
	private Spinner supplierSpinner;
	private Spinner fuelSpinner;

	/**
	 * Holds a single "Questions" section built by loadQuestions. It stays null when the asset has
	 * no questions, and onKeyDown checks for that before reading entry 0.
	 */
	private ArrayList<ControlSection> sections;

	private ExpandableListView expandableList;
	private MonitorArrayAdapter adapter;
	private TabHost tabHost;
	
	/**
	 * Written by nfcWriteHandler when the user confirms a write, and encoded into the tag by
	 * onNewIntent when a tag is later discovered.
	 */
	private String nfcMessage = "";
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	/**
	 * Both are passed to enableForegroundDispatch, so only NDEF discoveries and Ndef or
	 * NdefFormatable tags are routed to this activity while a write is pending.
	 */
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	private AlertDialog nfcDialog;
	/**
	 * Copied from asset.hasPhoto. Zero makes the photo click launch the camera, and any other
	 * value opens the image viewer instead.
	 */
	private int photoStatus = 0;
	private ImageView photoView;

	/**
	 * Marks the form dirty on any text change, whether typed or set by code. Because of this,
	 * loadUI resets dirty at its end.
	 */
	TextWatcher changeWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dirty = true;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable editable) {}
	};


	//activity creation event

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The launching intent must carry extras with an AssetGuid string; an empty value makes
		// loadAsset start a new asset. The steps below run in order: tabs first, because
		// loadQuestions may hide the second tab, and then setupViews before loadQuestions, because
		// loadQuestions needs the asset that setupViews loads.
		super.onCreate(savedInstanceState);
		Logger.log("CyAssetInfo onCreate ");
		setContentView(R.layout.assetinfo);

		activity=this;
		inflater = LayoutInflater.from(this);
		Bundle extras = getIntent().getExtras();
		GlobalDataStore.assetGuid = extras.getString("AssetGuid");
		GlobalDataStore.activityReady = false;
		// The asset object must exist before setupViews, because the spinner listeners and
		// loadAsset read and fill its fields.
		asset = new AssetRecord();
		expandableList = (ExpandableListView) findViewById(R.id.assetqn_list);

		//tabs
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();

		setupTab(getString(R.string.details));
		setupTab("Questions");

		tabHost.getTabWidget().setDividerDrawable(R.drawable.divider);
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);

		GlobalDataStore.currentActivity2 = this;

		setupViews();

		loadQuestions();

	}

	/**
	 * Inflates the tab header layout and puts the label into its text view. setupTab uses the
	 * result as the tab indicator.
	 */
	private static View createTabView(final Context context, final String text) {

		Logger.log("CyAssetInfo createTabView ");
		View view = LayoutInflater.from(context).inflate(R.layout.tab_header, null);
		TextView textView = (TextView) view.findViewById(R.id.tabsText);
		textView.setText(text);
		return view;
	}

	/**
	 * Finds and wires every widget, then calls loadComboItems before loadAsset, because loadUI
	 * indexes the cached lists. The dirty listeners are attached only after loadAsset, and dirty
	 * is cleared afterwards, so the initial fill does not count as an edit. The NFC dispatch setup
	 * comes last.
	 */
	private void setupViews() {
		categorySpinner = (Spinner) findViewById(R.id.category_spinner);
		categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// Position 0 of the category spinner has no row behind it. Item n maps to
			// assetSets.get(n-1), so position 3 reads assetSets.get(2), and choosing position 0
			// leaves the type list unchanged.
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				if (position>0) {

					String sql = "SELECT AssetTypeGuid, Description, ServiceIntervalDays, ReplaceInYears, SpareInt1 FROM Ref_AssetType WHERE SpareGUID1 = '" + GlobalDataStore.assetSets.get(position-1).getValue("SetGuid") + "' ORDER BY Description";
					// The type list is replaced globally for the chosen set. saveAsset and the
					// type listener index into GlobalDataStore.assetTypes, so it must always match
					// what typeSpinner shows.
					GlobalDataStore.assetTypes = GlobalDataStore.database.executeQuery(sql);
					CommonUtils.loadSpinner(activity, typeSpinner, GlobalDataStore.assetTypes, true);

					// Reselects the asset's own type in the reloaded list. A match at row 2
					// selects position 3; no match leaves i at the list size, which becomes -1 and
					// so selects position 0.
					if (asset != null){
						int i = 0;
						for (Row row : GlobalDataStore.assetTypes) {
							if (row.getValue("AssetTypeGuid").equalsIgnoreCase(asset.assetTypeGuid)) {;
								break;
							}
							i++;
						}
						if (i == GlobalDataStore.assetTypes.size()) i = -1;
						typeSpinner.setSelection(i+1);
					}
				}
			}
			public void onNothingSelected(AdapterView arg0) {}
		});

		typeSpinner = (Spinner) findViewById(R.id.type_spinner);
		conditionSpinner = (Spinner) findViewById(R.id.condition_spinner);
		manufacturerSpinner = (Spinner) findViewById(R.id.manufacturer_spinner);
		supplierSpinner = (Spinner) findViewById(R.id.supplier_spinner);
		fuelSpinner = (Spinner) findViewById(R.id.fuel_spinner);


		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View v, int position, long id) {

				// An asset that already has a fuel keeps it. Otherwise the fuel spinner is moved
				// to the fuel whose FuelId equals the SpareInt1 value of the assetTypes row at the
				// selected position.
				if (asset.fuelId.length() > 0) {

					return;
				}
				try {
					int i = 0;
					for (Row row : GlobalDataStore.fuelTypes) {
						if (row.getValue("FuelId").equalsIgnoreCase(GlobalDataStore.assetTypes.get(position).getValue("SpareInt1"))) {
							;
							break;
						}
						i++;
					}
					// With no matching fuel the spinner goes to position 0. Any exception during
					// the lookup is swallowed, which leaves the fuel spinner as it was.
					if (i == GlobalDataStore.fuelTypes.size()) i = 0;
					fuelSpinner.setSelection(i);
				} catch (Exception ex) {}
			}
			public void onNothingSelected(AdapterView arg0) {}
		});

		// The text fields start non-focusable, so none of them takes focus and opens the keyboard
		// when the screen opens. The first touch makes the field focusable, and returning false
		// lets that same touch go on to normal editing.
		OnTouchListener listener = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				v.setFocusableInTouchMode(true);
				return(false);
			}
		};

		// The asset number field never becomes focusable, because it gets no touch listener, so it
		// can only change through the number picker dialog opened on click.
		numberInput = (EditText) findViewById(R.id.assetno_input);
		numberInput.setFocusableInTouchMode(false);
		numberInput.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickerDialog = new Dialog(activity);

				View view = inflater.inflate(R.layout.numberpicker, null);
				final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);
				Button btn = (Button)view.findViewById(R.id.number_chooser);
				Button cancelBtn = (Button)view.findViewById(R.id.number_canceler);

				pickerDialog = new Dialog(activity);
				pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				TextView titleText =  (TextView) view.findViewById(R.id.number_title);
				titleText.setText(R.string.assetno);
				pickerDialog.setContentView(view);

				// The picker opens at the asset's current number.
				picker.setValue(asset.assetNumber);

				btn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// OK writes the picked value into the asset and into the field. saveAsset
						// later parses the field text back into assetNumber, so both must agree.
						asset.assetNumber = picker.getValue();
						numberInput.setText(String.valueOf(asset.assetNumber));
						dirty = true;
						pickerDialog.cancel();
					}
				});
				cancelBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						pickerDialog.cancel();
					}
				});
				pickerDialog.show();
			}
		});

		descriptionInput = (EditText) findViewById(R.id.description_input);
		descriptionInput.setFocusableInTouchMode(false);
		descriptionInput.setOnTouchListener(listener);

		serialInput = (EditText) findViewById(R.id.serialno_input);
		serialInput.setFocusableInTouchMode(false);
		serialInput.setOnTouchListener(listener);

		ownerInput = (EditText) findViewById(R.id.owner_input);
		ownerInput.setFocusableInTouchMode(false);
		ownerInput.setOnTouchListener(listener);

		locationInput = (EditText) findViewById(R.id.location_input);
		locationInput.setFocusableInTouchMode(false);
		locationInput.setOnTouchListener(listener);

		serialNoInput = (EditText) findViewById(R.id.barcode_input);
		serialNoInput.setFocusableInTouchMode(false);
		serialNoInput.setOnTouchListener(listener);

		costInput = (EditText) findViewById(R.id.cost_input);
		costInput.setFocusableInTouchMode(false);
		costInput.setOnTouchListener(listener);

		// The three date fields get no touch listener, so they stay non-focusable and change only
		// through the shared date picker.
		purchaseDateInput = (EditText) findViewById(R.id.purchase_date_input);
		purchaseDateInput.setFocusableInTouchMode(false);

		replaceDateInput = (EditText) findViewById(R.id.replacement_date_input);
		replaceDateInput.setFocusableInTouchMode(false);

		expiryInput = (EditText) findViewById(R.id.expiry_date_input);
		expiryInput.setFocusableInTouchMode(false);

		// The shared picker starts at today's date. Each date field's click handler moves it to
		// that field's stored date before showing it.
		Calendar c = Calendar.getInstance();
		int startYear = c.get(Calendar.YEAR);
		int startMonth = c.get(Calendar.MONTH);
		int startDay = c.get(Calendar.DAY_OF_MONTH);

		datePicker = new DatePickerDialog(activity, dateSetListener, startYear, startMonth, startDay);

		yearOnlyCheck = (CheckBox) findViewById(R.id.purchase_date_check);


		// checked: the purchase date is kept as a whole year only
		yearOnlyCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// Switches the purchase date between a whole year and a full short date. The first
			// parse of "now" is a fallback: if purchaseDate cannot be parsed, newDate still holds
			// today.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Date newDate = null;
				// Checked: the purchase date is moved to 1 January of its year, stored back into
				// purchaseDate, and the field shows only the year. getYear counts from 1900, which
				// is why 1900 is added. If parsing purchaseDate fails, purchaseDate is not
				// changed, but the field shows the current year.
				if (isChecked) {
					try {
						newDate = DateUtils.parseDate(DateUtils.getNowIso());
						newDate = DateUtils.parseDate(purchaseDate);
						
						newDate.setMonth(0);
						newDate.setDate(1);

						purchaseDate = DateUtils.formatIso(newDate);

					} catch (Exception e) {}
					if (newDate != null) {
						purchaseDateInput.setText(String.valueOf(newDate.getYear()+1900));
					}
				} else {
					// Unchecked: the field shows purchaseDate as a short date and purchaseDate is
					// rewritten from the parsed value. If purchaseDate does not parse, both the
					// field and purchaseDate become today's date.
					String output = "";
					try {
						newDate = DateUtils.parseDate(DateUtils.getNowIso());
						output = DateUtils.formatDateShort(newDate, false);
						newDate = DateUtils.parseDate(purchaseDate);
						output = DateUtils.formatDateShort(newDate, false);
					} catch (Exception e) {}
					if (newDate != null) {
						purchaseDateInput.setText(output);
						try {

							purchaseDate = DateUtils.formatIso(newDate);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		// The checkbox is hidden, but loadUI still toggles it in code to run the listener above.
		yearOnlyCheck.setVisibility(View.GONE);

		// Moves the picker to the stored purchase date, or to today when the string is empty or
		// unparsable. Date months are 0-based, as DatePickerDialog expects, while getYear needs
		// 1900 added to it.
		purchaseDateInput.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickerTarget = 0;
				try {
					Date chosenDate = DateUtils.parseDate(purchaseDate);
					datePicker.updateDate(chosenDate.getYear() + 1900, chosenDate.getMonth(), chosenDate.getDate());
				} catch (Exception e) {
					e.printStackTrace();
					Calendar c = Calendar.getInstance();
					int startYear = c.get(Calendar.YEAR);
					int startMonth = c.get(Calendar.MONTH);
					int startDay = c.get(Calendar.DAY_OF_MONTH);
					datePicker.updateDate(startYear, startMonth, startDay);
				}
				datePicker.show();
			}
		});

		// Same as the purchase date handler, but for the replacement date, with target 1.
		replaceDateInput.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickerTarget = 1;
				try {
					Date chosenDate = DateUtils.parseDate(replaceDate);
					datePicker.updateDate(chosenDate.getYear() + 1900, chosenDate.getMonth(), chosenDate.getDate());

				} catch (Exception e) {
					e.printStackTrace();
					Calendar c = Calendar.getInstance();
					int startYear = c.get(Calendar.YEAR);
					int startMonth = c.get(Calendar.MONTH);
					int startDay = c.get(Calendar.DAY_OF_MONTH);
					datePicker.updateDate(startYear, startMonth, startDay);
				}
				datePicker.show();
			}
		});

		// Same as the purchase date handler, but for the expiry date, with target 2.
		expiryInput.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickerTarget = 2;
				try {
					Date chosenDate = DateUtils.parseDate(expiryDate);
					datePicker.updateDate(chosenDate.getYear() + 1900, chosenDate.getMonth(), chosenDate.getDate());

				} catch (Exception e) {
					e.printStackTrace();
					Calendar c = Calendar.getInstance();
					int startYear = c.get(Calendar.YEAR);
					int startMonth = c.get(Calendar.MONTH);
					int startDay = c.get(Calendar.DAY_OF_MONTH);
					datePicker.updateDate(startYear, startMonth, startDay);
				}
				datePicker.show();
			}
		});


		// Must run before loadAsset, because loadUI looks up the asset's values in the cached
		// lists that this fills.
		loadComboItems();

		photoView = (ImageView) findViewById(R.id.assetimg);
		photoView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Both a category and a type must be chosen, because saveAsset reads those two
				// lists at position-1, and position 0 would give index -1.
				if (categorySpinner.getSelectedItemPosition() > 0 && typeSpinner.getSelectedItemPosition() > 0) {
					// Saving first stores the current form values. onActivityResult ends by
					// calling loadAsset, which reloads the form from the stored record, so unsaved
					// edits would be lost.
					saveAsset();
					// Clearing this flag sends the camera result into the asset-photo branch of
					// onActivityResult, not the question-image branch.
					GlobalDataStore.questionImageCapture = false;
					if (photoStatus == 0) {	
						// A fresh UUID names the photo file. It is kept in
						// GlobalDataStore.photoGuid because onActivityResult needs the same name
						// for resizing and for the inserted row's Rec_Id.
						GlobalDataStore.photoGuid = UUID.randomUUID().toString();
						Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                        Uri uri;
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
							uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider",
                                    new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/" + GlobalDataStore.photoGuid + ".png"));
						} else {
							uri = Uri.fromFile(new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/" + GlobalDataStore.photoGuid + ".png"));
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

						// Request code 7 is the camera case that onActivityResult handles.
						activity.startActivityForResult(intent, 7);                	
					} else {
						// When the asset already has a photo, the image viewer opens for this
						// asset guid with a limit of one image. The other guid extras are fixed
						// constants. Request code 8 has no branch of its own, so on return only
						// the final reload in onActivityResult runs.
						Bundle extras = new Bundle();
						extras.putString("QuestionGuid", "00000000-0000-0000-0000-000000000000");
						extras.putString("PackageLocationGuid", "00000000-0000-0000-0000-000000000000");
						extras.putString("PackageGuid", "00000000-0000-0000-0000-000000000000");
						extras.putString("ActionGuid", "00000000-0000-0000-0000-000000000000");
						extras.putString("AssetGuid", GlobalDataStore.assetGuid);
						extras.putString("LocationGuid", "00000000-0000-0000-0000-000000000000");
						extras.putInt("ImageLimit", 1);
						extras.putInt("imageType", 1);
						Intent intent = new Intent(activity, CyImageViewer.class);
						intent.putExtras(extras);
						activity.startActivityForResult(intent, 8);
					}

				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(CyAssetInfo.this);
					alert.setTitle("Required");
					alert.setMessage("Select category and asset type");
					alert.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					alert.show();
				}
			}
		});


                // load the asset for GlobalDataStore.assetGuid, or start a new one
		loadAsset();

		// The spinners mark dirty on touch rather than on selection, because their selection
		// listeners also fire when loadUI and the category listener call setSelection in code.
		attachDirtyListener(categorySpinner);
		attachDirtyListener(conditionSpinner);
		attachDirtyListener(manufacturerSpinner);
		attachDirtyListener(supplierSpinner);
		attachDirtyListener(typeSpinner);
		attachDirtyListener(fuelSpinner);
		descriptionInput.addTextChangedListener(changeWatcher);
		serialInput.addTextChangedListener(changeWatcher);
		ownerInput.addTextChangedListener(changeWatcher);
		locationInput.addTextChangedListener(changeWatcher);
		costInput.addTextChangedListener(changeWatcher);
		serialNoInput.addTextChangedListener(changeWatcher);

		// Starts the screen clean once loading and listener wiring are done.
		dirty = false;

		// Returns null on a device without NFC. The options menu and its handler check for this
		// before offering or using NFC.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Android S and later require an explicit mutability flag, and the intent must stay
		// mutable so the system can add the tag extras. SINGLE_TOP makes the tag intent arrive at
		// this running instance through onNewIntent.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),  PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}

		// Intent filter for NDEF discovery
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intentFilters = new IntentFilter[] {ndef,};

		// Tech list for Ndef and NdefFormatable tags
		techLists = new String[][] { new String[] { Ndef.class.getName() }, new String[] { NdefFormatable.class.getName() } };


	}

	/**
	 * Refreshes the asset and, if it has questions, wraps them in one section shown in the
	 * expandable list. A new ExpandableListState replaces GlobalDataStore.monitorTab on every call
	 * with questions.
	 */
	private void loadQuestions() {

		//load questions 

		if (asset!= null){
			asset.refresh();
			if (asset.questions != null && asset.questions.size() != 0) {
				sections = new ArrayList<ControlSection>();
				ControlSection newSection = new ControlSection();
				newSection.entries = asset.questions;
				newSection.path = "Questions";
				newSection.name = "Questions";
				sections.add(newSection);

				GlobalDataStore.monitorTab= new ExpandableListState();
				// The adapter is created only once. On later calls only notifyDataSetChanged is
				// called on it.
				if (adapter != null) {		
					adapter.notifyDataSetChanged();
				} else {

					adapter = new MonitorArrayAdapter(activity, sections, false);
					expandableList.setAdapter(adapter);

					expandableList.expandGroup(0);
				}

			} else {
				// With no questions, the Questions tab header is hidden.
				tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The tag is used as both the tab id and its label. "Questions" selects the tabqns content;
	 * every other tag, including Details, uses tabdtl.
	 */
	private void setupTab(final String tag) {
		Logger.log("CyAssetInfo setupTab "); 
		View tabview = createTabView(tabHost.getContext(), tag);

		TabSpec ts = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.tabdtl);
		if (tag.equalsIgnoreCase(getString(R.string.details))) ts = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.tabdtl);
		if (tag.equalsIgnoreCase("Questions")) ts = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(R.id.tabqns);
		tabHost.addTab(ts);
	}

	/**
	 * Returning false lets the touch still open the spinner, so the only effect is marking the
	 * form dirty.
	 */
	private void attachDirtyListener(Spinner spinner) {
		// Attach listeners to check for changes
		Logger.log("CyAssetInfo AddListners "); 
		spinner.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				dirty = true;
				return false;
			}
		});		
	}

    // loads an existing asset, or prepares a new one when no guid is given
	private void loadAsset() {
		//get asset information from database
		Logger.log("CyAssetInfo LoadAsset "); 
		// A non-empty guid loads that asset and records whether it has a photo.
		if (GlobalDataStore.assetGuid.length()>0) {
			isNew = false;
			asset.load(GlobalDataStore.assetGuid);

			photoStatus = asset.hasPhoto;
		} else {
			isNew = true;
			// A new asset's own guid becomes the shared guid, so photo rows and viewer extras use
			// it. A later loadAsset call, such as the one after any activity result, then takes
			// the load branch and treats the asset as existing.
			GlobalDataStore.assetGuid = asset.assetGuid;
			asset.locationGuid =  GlobalDataStore.currentLocationGuid;
			Date newDate = null;
			
			// A new asset's purchase date defaults to 1 January of the current year. The date and
			// its short text are set here, because loadUI does not run for a new asset.
			try {
				newDate = DateUtils.parseDate(DateUtils.getNowIso());
				newDate.setMonth(0);
				newDate.setDate(1);
				purchaseDate = DateUtils.formatIso(newDate);
			} catch (Exception e) {}
			if (newDate != null) {
				try {
					
					purchaseDateInput.setText(DateUtils.formatDateShort(newDate, false));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (!isNew) loadUI();
	}

	/**
	 * Each reference list is queried only while its GlobalDataStore field is null, so the lists
	 * are shared and loaded once until something clears them.
	 */
	private void loadComboItems() {
		Logger.log("CyAssetInfo LoadComboItems "); 
		if (GlobalDataStore.assetSets==null) {
			// Only sets that have at least one asset type are listed, so every category leads to a
			// non-empty type list.
			GlobalDataStore.assetSets = GlobalDataStore.database.executeQuery("SELECT SetGuid, Description FROM Ref_AssetSet WHERE Ref_AssetSet.SetGuid IN (SELECT DISTINCT SpareGuid1 FROM Ref_AssetType) ORDER BY LOWER(Description)");
		}
		if (GlobalDataStore.assetConditions==null) {
			GlobalDataStore.assetConditions = GlobalDataStore.database.executeQuery("SELECT ConditionGuid, Description FROM Ref_AssetCondition ORDER BY ZOrder");
		}
		if (GlobalDataStore.manufacturers==null) {
			GlobalDataStore.manufacturers = GlobalDataStore.database.executeQuery("SELECT ManufacturerGuid, Description FROM Ref_Manufacturer WHERE Type = 1 ORDER BY LOWER(Description)");
		}
		if (GlobalDataStore.suppliers==null) {
			GlobalDataStore.suppliers = GlobalDataStore.database.executeQuery("SELECT ManufacturerGuid, Description FROM Ref_Manufacturer WHERE Type = 2 ORDER BY LOWER(Description)");
		}
		if (GlobalDataStore.fuelTypes==null) {
			GlobalDataStore.fuelTypes = GlobalDataStore.database.executeQuery("SELECT FuelId, Description FROM Ref_Fuel ORDER BY LOWER(Description)");
		}

		// The boolean matches how the lists are indexed elsewhere: spinners loaded with true are
		// read at position-1, and the condition spinner, loaded with false, is read at its
		// position directly.
		CommonUtils.loadSpinner(activity, categorySpinner, GlobalDataStore.assetSets, true);
		CommonUtils.loadSpinner(activity, conditionSpinner, GlobalDataStore.assetConditions, false);
		CommonUtils.loadSpinner(activity, manufacturerSpinner, GlobalDataStore.manufacturers, true);
		CommonUtils.loadSpinner(activity, supplierSpinner, GlobalDataStore.suppliers, true);
		CommonUtils.loadSpinner(activity, fuelSpinner, GlobalDataStore.fuelTypes, true);

	}

	/**
	 * Copies the loaded asset into the fields and selects each spinner by matching the stored
	 * guid. It ends by clearing dirty, because setText here fires changeWatcher when it runs after
	 * a photo or viewer result.
	 */
	private void loadUI() {
		Logger.log("CyAssetInfo LoadUI "); 
		descriptionInput.setText(asset.description);
		serialInput.setText(asset.serialNumber);
		ownerInput.setText(asset.owner);
		locationInput.setText(asset.location);
		serialNoInput.setText(asset.barcode);

		if (photoStatus != 0) {
			photoView.setImageResource(R.drawable.camera);
		} else {
			photoView.setImageResource(R.drawable.camera_none);
		}       

		numberInput.setText(String.valueOf(asset.assetNumber));
		costInput.setText(String.valueOf(asset.cost));

		purchaseDate = asset.purchaseDate;
		replaceDate = asset.replaceDate;
		expiryDate = asset.expiryDate;

		// A purchase date that cannot be parsed, such as an empty string, leaves the field blank
		// without toggling the checkbox.
		try {
			Date newDate = DateUtils.parseDate(purchaseDate);
			purchaseDateInput.setText(DateUtils.formatDateShort(newDate, false));
			// force match
			yearOnlyCheck.setChecked(true);
			yearOnlyCheck.setChecked(false);
		} catch (Exception e) {
			purchaseDateInput.setText("");
		}

		try {
			Date newDate = DateUtils.parseDate(replaceDate);
			replaceDateInput.setText(DateUtils.formatDateShort(newDate, false));
		} catch (Exception e) {
			replaceDateInput.setText("");
		}

		try {
			Date newDate = DateUtils.parseDate(expiryDate);
			expiryInput.setText(DateUtils.formatDateShort(newDate, false));
		} catch (Exception e) {
			expiryInput.setText("");
		}

		// The category, manufacturer, supplier and fuel spinners use the same search. A match at
		// index i selects position i+1, and no match selects position 0.
		int i = 0;
		for (Row row : GlobalDataStore.assetSets)  {
			if (row.getValue("SetGuid").equalsIgnoreCase(asset.setGuid)) {;
				break;
			}
			i++;
		}
		if (i == GlobalDataStore.assetSets.size()) i = -1;
		// Setting the category fires its listener, which loads the type list for that set and then
		// selects the asset's type. This is how typeSpinner is filled for an existing asset.
		categorySpinner.setSelection(i+1);

		i = 0;
		for (Row row : GlobalDataStore.assetConditions)  {
			if (row.getValue("ConditionGuid").equalsIgnoreCase(asset.conditionGuid)) {;
				break;
			}
			i++;
		}
		// The condition spinner has no leading entry. No match selects the first condition, so
		// conditionGuid is never left empty on save.
		if (i == GlobalDataStore.assetConditions.size()) i = 0;
		conditionSpinner.setSelection(i);

		i = 0;
		for (Row row : GlobalDataStore.manufacturers)  {
			if (row.getValue("ManufacturerGuid").equalsIgnoreCase(asset.manufacturerGuid)) {;
				break;
			}
			i++;
		}
		if (i == GlobalDataStore.manufacturers.size()) i = -1;
		manufacturerSpinner.setSelection(i+1);

		i = 0;
		for (Row row : GlobalDataStore.suppliers)  {
			if (row.getValue("ManufacturerGuid").equalsIgnoreCase(asset.supplierGuid)) {;
				break;
			}
			i++;
		}
		if (i == GlobalDataStore.suppliers.size()) i = -1;
		supplierSpinner.setSelection(i+1);

		i = 0;
		for (Row row : GlobalDataStore.fuelTypes)  {
			if (row.getValue("FuelId").equalsIgnoreCase(asset.fuelId)) {;
				break;
			}
			i++;
		}
		if (i == GlobalDataStore.fuelTypes.size()) i = -1;
		fuelSpinner.setSelection(i+1);

		dirty = false;

	}

	/**
	 * Copies the form back into the asset and saves it. Callers must ensure category and type
	 * positions are above 0, because both are read at position-1.
	 */
	private void saveAsset() {
		Logger.log("CyAssetInfo SaveAsset "); 
		int i = categorySpinner.getSelectedItemPosition() - 1;
		asset.setGuid = GlobalDataStore.assetSets.get(i).getValue("SetGuid");

		i = typeSpinner.getSelectedItemPosition() - 1;
		asset.assetTypeGuid = GlobalDataStore.assetTypes.get(i).getValue("AssetTypeGuid");

		String description = descriptionInput.getText().toString();
		// At this point i is still the type index, so an empty description takes the selected
		// type's Description.
		if (description.length() == 0) description = GlobalDataStore.assetTypes.get(i).getValue("Description");

		// For fuel, manufacturer and supplier, position 0 gives index -1, which stores an empty
		// string instead of reading a row.
		i = fuelSpinner.getSelectedItemPosition() - 1;
		asset.fuelId = "";
		if (i > -1) asset.fuelId = GlobalDataStore.fuelTypes.get(i).getValue("FuelId");

		asset.description = description;

		asset.serialNumber = serialInput.getText().toString();

		// The condition spinner is read without an offset, matching its list loaded with false.
		i = conditionSpinner.getSelectedItemPosition();
		asset.conditionGuid = GlobalDataStore.assetConditions.get(i).getValue("ConditionGuid");

		// parseInt needs the field to contain digits. loadUI or the number picker puts them there.
		asset.assetNumber = Integer.parseInt(numberInput.getText().toString());

		i = manufacturerSpinner.getSelectedItemPosition() - 1;
		asset.manufacturerGuid = "";
		if (i > -1) asset.manufacturerGuid = GlobalDataStore.manufacturers.get(i).getValue("ManufacturerGuid");

		i = supplierSpinner.getSelectedItemPosition() - 1;
		asset.supplierGuid = "";
		if (i > -1) asset.supplierGuid = GlobalDataStore.suppliers.get(i).getValue("ManufacturerGuid");

		asset.owner = ownerInput.getText().toString();
		asset.location = locationInput.getText().toString();
		// The ISO strings are stored, not the field text, and the cost is kept as entered text.
		asset.purchaseDate = purchaseDate;
		asset.cost = costInput.getText().toString();
		asset.barcode = serialNoInput.getText().toString();
		asset.replaceDate = replaceDate;
		asset.expiryDate = expiryDate;

		asset.save();
		
		Log.d("ddddddddddd","3333333333333");


	}

	/**
	 * Requests with code 7 and RESULT_OK store the captured image. After any result, code 999 is
	 * passed up and the screen closes; every other result code reloads the asset so photoStatus
	 * and the form reflect what was stored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		GlobalDataStore.currentActivity2= this;
		Logger.log("CyAssetInfo onActivityResult " + requestCode + " / " + resultCode); 
		if (requestCode == 7) {
			if (resultCode == RESULT_OK) {	
				// This branch runs only when GlobalDataStore.questionImageCapture is true. The
				// photo click here clears it, so this branch serves question captures. Their file
				// is under ZalvevelImages without the Asset folder.
				if (GlobalDataStore.questionImageCapture) {
					
					GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
					try {
						// photoGuid fills the Data and MediaFileName columns with a ".png" suffix,
						// and the Rec_Id and ImageGuid columns without it, so the row and the file
						// share one name.
						String sql = "INSERT INTO LinkImages (PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid," +
								" AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) VALUES('" + "00000000-0000-0000-0000-000000000000" +
								"', '" + GlobalDataStore.currentLocationGuid + "', '" + GlobalDataStore.selectedQuestionGuid + "', '" + GlobalDataStore.userGuid + "', '" + GlobalDataStore.photoGuid + ".png" +
								"', '" + GlobalDataStore.photoGuid + ".png" + "', '" + "00000000-0000-0000-0000-000000000000" + "', '" + "00000000-0000-0000-0000-000000000000" +
								"', '" + GlobalDataStore.assetGuid + "', 0, '" + GlobalDataStore.photoGuid + "', '" + "3" + "', 1, '" +
								DateUtils.getNowIso() + "', '" + DateUtils.getNowIso() + "', '" + GlobalDataStore.photoGuid + "')";
						GlobalDataStore.database.executeNonQuery(sql);

						// State 1 on the question section makes the back key call asset.discard().
						sections.get(0).state = 1;
						dirty = true;
						GlobalDataStore.selectedMonitorItem.isActive = true;
						GlobalDataStore.selectedMonitorItem.count = CommonUtils.normalizeType(GlobalDataStore.selectedMonitorItem.count);
						adapter.notifyDataSetChanged();
					}	
					catch (CypDatabase.DatabaseException e1) {
						e1.printStackTrace();
					}
				} else {
					
					// This path must match the file name handed to the camera: photoGuid plus
					// ".png" under ZalvevelImages/Asset.
					GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/" + GlobalDataStore.photoGuid + ".png");
					try {
						
						// Links the resized photo to the asset, using photoGuid both as the file
						// name (with ".png") and as Rec_Id.
						String sql = "INSERT INTO Lnk_AssetPhotos (AssetGuid, Photo, Rec_Id, Rec_Status, ModifiedOn) VALUES('" +
								GlobalDataStore.assetGuid + "', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.photoGuid + "', '3', '" + DateUtils.getNowIso() + "' )";
						GlobalDataStore.database.executeNonQuery(sql);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// 999 is passed straight to the caller, so a chain of screens can all close together.
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		} else {
			loadAsset();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared guid when the screen goes away. onCreate always sets it again from the
		// intent.
		GlobalDataStore.assetGuid = null;
	}

	/**
	 * Handles the back key itself and always returns true for it, so the activity closes only
	 * through the finish calls below.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyAssetInfo onKeyDown "); 
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Runs when a question photo was added during this visit.
			if (sections != null && sections.get(0).state == 1) asset.discard();

			// When GlobalDataStore.pendingCount is 999, a dirty form with category and type is
			// saved without a prompt, and 999 is returned to the caller.
			if (GlobalDataStore.pendingCount == 999) {
				if (dirty && categorySpinner.getSelectedItemPosition() > 0 && typeSpinner.getSelectedItemPosition() > 0) {
					saveAsset();
				}
				activity.setResult(999);
				finish();
			} else {

				// Otherwise, a dirty form with a category but no type shows an error and stays
				// open. With both chosen, it saves, shows an added or saved toast depending on
				// isNew, and returns 13.
				if (dirty && categorySpinner.getSelectedItemPosition() > 0) {
					if ( typeSpinner.getSelectedItemPosition() > 0) {
						saveAsset();
						if (isNew) Toast.makeText(this, R.string.asset_added, Toast.LENGTH_SHORT).show();
						else Toast.makeText(this, R.string.asset_saved, Toast.LENGTH_SHORT).show();
						setResult(13);
						finish();
					}else {
						AlertDialog.Builder alert = new AlertDialog.Builder(CyAssetInfo.this);
						alert.setTitle(R.string.error);
						alert.setMessage(R.string.location_required);
						alert.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
						alert.show();
					}
				} else {
					// A form that is not dirty, or has no category, closes with 13 without saving.
					setResult(13);
					finish();
				}

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}


	/**
	 * Item id 2 is added only when the device has an NFC adapter.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.log("CyAssetInfo onCreateOptionsMenu ");
		if (nfcAdapter != null) menu.add(0, 2, 0, R.string.scannfcid);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * For item 2, a disabled adapter leads to an offer to open the wireless settings. Otherwise,
	 * after confirmation, the text to write is handed to nfcWriteHandler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Logger.log("CyAssetInfo onOptionsItemSelected " + item.getItemId()); 
		if (item.getItemId() == 2) {
			if (nfcAdapter != null) {
				if (!nfcAdapter.isEnabled()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle(R.string.menu_nfc);
					alert.setMessage(R.string.nfc_disabled);
					alert.setPositiveButton(R.string.go_settings, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(intent);
						}
					});
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});

					alert.create().show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle(R.string.scannfctitle);
					alert.setMessage(getString(R.string.scannfcmsg) + " " + asset.description + " ?");
					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The payload is colon-separated: a fixed prefix, the asset guid, the
							// serial number and a fresh random UUID, so no two writes are
							// identical.
							String text = "ZalvevelNFCrec:2:" + asset.assetGuid + ":" + asset.serialNumber + ":" + UUID.randomUUID().toString();

							Message message = nfcWriteHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("Message", text);
							message.setData(bundle);
							nfcWriteHandler.sendMessage(message);
						}
					});
					alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					alert.create().show();
				}
			}

		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Reached when foreground dispatch routes a discovered tag here. It saves the asset first,
	 * which needs category and type to be chosen, and then writes nfcMessage to the tag as one
	 * text record.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);  
		Logger.log("CyAssetInfo onNewIntent "); 
		saveAsset();
		asset.nfcWritten = false;
		Log.i("Foreground dispatch", "Discovered tag with intent: " + intent);
		Tag myTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		Locale locale = new Locale("en", "US");
		final byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));

		final Charset utfEncoding = Charset.forName("UTF-8");

		// The payload starts with a status byte equal to 128 plus the language-code length. Next
		// come the language code and then the message bytes. For "en" the status byte is 130, and
		// a 60-byte message gives a 63-byte payload.
		int utfBit = 128;
		char status = (char) (utfBit + langBytes.length);
		byte[] textBytes = nfcMessage.getBytes(utfEncoding);
		byte[] data = new byte[1 + langBytes.length + textBytes.length];

		data[0] = (byte) status;
		System.arraycopy(langBytes, 0, data, 1, langBytes.length);
		System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

		// The record uses the well-known text type with an empty id, and the message holds only
		// this one record.
		NdefRecord txtRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[] {}, data);
		NdefMessage newMessage = new NdefMessage(new NdefRecord[] { txtRecord });
		boolean result = NfcTimesheetHelper.writeTag(newMessage, myTag);

		// Dispatch stops after every attempt, so later tags are not routed here until a retry
		// re-enables it.
		nfcStopHandler.sendEmptyMessage(0);
		// On success, the waiting dialog is closed and a confirmation is shown.
		if (result) {

			nfcDialog.dismiss();

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.assetnfcid);
			alert.setMessage(R.string.nfc_written);
			alert.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog , int whichButton) { }
			});
			alert.show();

		} else {
			// On failure, Yes turns dispatch back on so the next tag tap retries, and No closes
			// the waiting dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.assetnfcid);
			alert.setMessage(R.string.nfc_notwritten);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog , int whichButton) {
					nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
				}
			});
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog , int whichButton) {
					nfcDialog.dismiss();
				}
			});
			alert.show();
		}
	}

	/**
	 * Runs on the main looper. It stores the text, shows a waiting dialog whose Cancel stops
	 * dispatch, and enables foreground dispatch so the next tag reaches onNewIntent.
	 */
	final Handler nfcWriteHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Logger.log("CyAssetInfo NFCWriterEnableHandler ");
			Bundle bundle = msg.getData();
			nfcMessage = bundle.getString("Message");
			Log.v("ZalvevelSQM", nfcMessage);
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.nfctitle);
			alert.setMessage(R.string.nfcmsg);
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					nfcStopHandler.sendEmptyMessage(0);
				}
			});

			nfcDialog = alert.create();
			nfcDialog.show();
			nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
		}
	};
	/**
	 * Turns off foreground dispatch. It is used both by the waiting dialog's Cancel button and
	 * after every write attempt.
	 */
	final Handler nfcStopHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Logger.log("CyAssetInfo stopNfcScan ");
			nfcAdapter.disableForegroundDispatch(activity);

		}
	};

	/**
	 * Builds the chosen date on a Calendar set to now, so the time of day comes from now. The
	 * picker's 0-based month matches Calendar.MONTH. The ISO string and the short text go to the
	 * field named by pickerTarget.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date newDate = c.getTime();

				switch (pickerTarget) {
					case 0:
						purchaseDate = DateUtils.formatIso(newDate);
						purchaseDateInput.setText(DateUtils.formatDateShort(newDate, false));
						break;
					case 1:
						replaceDate = DateUtils.formatIso(newDate);
						replaceDateInput.setText(DateUtils.formatDateShort(newDate, false));
						break;
					case 2:
						expiryDate = DateUtils.formatIso(newDate);
						expiryInput.setText(DateUtils.formatDateShort(newDate, false));
						break;
				}
				// Set even when the picked date equals the stored one, so confirming the picker
				// always counts as an edit.
				dirty = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
