/*
 * Records what arrived against one purchase order. Stock lines are read from the local database,
 * grouped by category into an expandable list, edited by the user, and written back to
 * OrderDeliveryHeader and OrderDeliveryDetails before a sign-off screen opens. onCreate reads the
 * order from the intent extras and calls loadStockItems, which picks or creates the delivery guid
 * from the order status and builds the ShiftGroup and ShiftEntry lists the adapter shows. Edits
 * are tracked by the shared GlobalDataStore.deliveryChanged flag and by per-line modified flags;
 * saveDelivery writes the header first and then calls saveLineItems for the lines. Saving runs on
 * the back key, on the Save menu item before sign-off, and before adding items, and guids and
 * flags are shared with other screens through GlobalDataStore.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CySignoff;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import app.list2.BaseActivity;
import app.list2.OrderExpandableAdapter;
import app.list2.ShiftEntry;
import app.list2.ShiftGroup;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

public class CyKitDeliveryDetails extends BaseActivity {

	/**
	 * Points at this activity so the anonymous listeners below can build dialogs and set results
	 * without qualifying the outer class.
	 */
	private Activity activity;
	private ExpandableListView stockList;
	/**
	 * One ShiftGroup per stock category, each holding its lines in shifts; loadStockItems rebuilds
	 * it, and saveLineItems, markAllDelivered and the Save check all walk it.
	 */
	private ArrayList categories = new ArrayList<ShiftGroup>();
	private OrderExpandableAdapter adapter = null;
	/**
	 * Taken from the "ReadOnly" extra. When true, the note dialog does not open, saveDelivery
	 * returns at once, and the all-delivered and add-item menu entries are hidden.
	 */
	private boolean readOnly = false;
	private EditText supplierNameView;
	private String supplierName = "";
	private String supplierGuid = "";
	private String orderGuid = "";
	private String purchaseOrderDate = "";
	private String orderId = "";
	private EditText orderIdView;
	/**
	 * A value below 45 means no delivery header row exists yet. saveDelivery inserts one and then
	 * sets this to 45, so later saves take the update branch instead of inserting a second header.
	 */
	private int orderStatusId = 0;
	private int loadMode = 1;
	/**
	 * Mirrors whether the groups are shown open; onPrepareOptionsMenu uses it to pick the title
	 * and icon of menu item 3.
	 */
	private boolean expanded = true;
    /**
     * With 0, loadStockItems lists the order's items; with any other value, it lists the lines of
     * the delivery header that has this StatusId for the order.
     */
    private int lookupDeliveryStatus = 0;
    /**
     * Rec_Status of the loaded delivery header, or 0 for a delivery not yet saved; handed to the
     * sign-off screen.
     */
    private int recStatus = 0;
    private EditText deliveryNoteView;
    /**
     * Kept in a field so the OK and cancel listeners can close it; each tap on the note view
     * creates a new Dialog.
     */
    private Dialog deliveryNoteDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.assignstockitems);

		// Cleared here; onCreateOptionsMenu shows this text as a disabled item when showMenuStatus
		// is set.
		GlobalDataStore.menuStatusText = "";
		activity = this;
		setTitle(getString(R.string.delivery_details));
		
        deliveryNoteView = (EditText) findViewById(R.id.txtDeliveryNote);
        deliveryNoteView.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In read-only mode the note stays as loaded from the header.
                if (readOnly) return;

                final LayoutInflater inflater = LayoutInflater.from(activity);
                final View customDialogView = inflater.inflate(
                        R.layout.edittext_layout,null)   ;

                final EditText input = (EditText) customDialogView.findViewById(R.id.edt_remark);

                final Button okButton = (Button) customDialogView.findViewById(R.id.btnSave);
                final Button cancelButton = (Button) customDialogView.findViewById(R.id.btnCancel);
                // The dialog opens with the current note so the user edits it rather than retyping
                // it.
                input.setText(deliveryNoteView.getText().toString());
                input.setSingleLine(true);
                deliveryNoteDialog = new Dialog(activity);
                deliveryNoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                TextView headingText = (TextView) customDialogView.findViewById(R.id.txtdialog_title);
                headingText.setText(R.string.delivery_note);

                deliveryNoteDialog.setContentView(customDialogView);
                okButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        // The value is trimmed before validation and storage, so leading and
                        // trailing spaces are never saved.
                        String value = input.getText().toString().trim();

                        // the note has to match the configured pattern, if there is one
                        if(GlobalDataStore.deliveryNotePattern != null && GlobalDataStore.deliveryNotePattern.length() > 0) {
                            // String.matches needs the whole value to match. For example, a
                            // pattern of \d{6} accepts "123456" but rejects "123456A", which
                            // brings up the validation alert and leaves the dialog open.
                            if (value.matches(GlobalDataStore.deliveryNotePattern)) {
                                // isDuplicateNoteReference shows its own alert and returns true,
                                // so on a duplicate the dialog stays open for another try.
                                if (!isDuplicateNoteReference(value)) {
                                    deliveryNoteView.setText(value);
                                    // Marks the delivery dirty; without this, saveDelivery would
                                    // return without writing the new note.
                                    GlobalDataStore.deliveryChanged = true;
                                    deliveryNoteDialog.cancel();
                                }
                            } else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setTitle(R.string.err);
                                alertDialog.setMessage(R.string.delivery_gd_validation);
                                alertDialog.setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                alertDialog.show();
                            }
                        } else {
                            // With no pattern configured, any value that no other delivery already
                            // uses is accepted, including an empty one.
                            if (!isDuplicateNoteReference(value)) {
                                deliveryNoteView.setText(value);
                                GlobalDataStore.deliveryChanged = true;
                                deliveryNoteDialog.cancel();
                            }
                        }
                    }
                });

                cancelButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deliveryNoteDialog.cancel();
                    }

                });
                deliveryNoteDialog.show();
            }
        });
		
		supplierNameView = (EditText) this.findViewById(R.id.supplierName);
		orderIdView = (EditText) this.findViewById(R.id.orderIdNo);

		stockList = (ExpandableListView) this.findViewById(R.id.elist);

		// The starting intent must carry extras; getExtras returns null otherwise and the reads
		// below would throw.
		Bundle b = getIntent().getExtras();
		supplierGuid = b.getString("SupplierGuid");
		supplierName = b.getString("SupplierName");
		orderGuid = b.getString("OrderGuid");
		purchaseOrderDate = b.getString("PurchaseOrderDate");
		orderId = b.getString("OrderID");
        // Bundle.getInt returns 0 when the key is absent, which selects the order-items query in
        // loadStockItems.
        lookupDeliveryStatus = b.getInt("LookupDeliveryStatus");
		// Published before loadStockItems runs, because its queries read GlobalDataStore.orderGuid
		// rather than the field.
		GlobalDataStore.orderGuid = orderGuid;
		readOnly = b.getBoolean("ReadOnly");
		orderStatusId = b.getInt("OrderStatusID");
		supplierNameView.setText(supplierName);
		loadMode=0;
		orderIdView.setText(orderId);
		
		// searchView and searchWatcher are declared further down, but as field initializers they
		// exist before onCreate runs.
		searchView = (EditText) this.findViewById(R.id.edtSearch);
		searchView.addTextChangedListener(searchWatcher);
		
		final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		ImageView imgview = (ImageView) this.findViewById(R.id.imgclear);
		imgview.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged with length 0, which resets the
				// adapter filter to show all lines.
				searchView.setText("");
				expanded = true;
				inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);		
			}

		});
		
		// the search box only takes focus once it is touched
		searchView.setFocusableInTouchMode(false);
		searchView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch makes the box focusable; returning false lets the EditText still
				// handle the touch and take focus.
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		
		
		GlobalDataStore.stockItemsAdded = false;

		// Must run after deliveryNoteView is looked up, since loadStockItems may fill in the saved
		// note.
		loadStockItems(loadMode);		

		
		GlobalDataStore.currentActivity = this;

		// Keeps the keyboard closed when the screen opens, even though the list holds editable
		// fields.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}
	
	

    /**
     * Returns true, after showing an error alert, when any delivery header other than
     * GlobalDataStore.deliveryGuid already has this note reference. Single quotes are doubled for
     * the SQL literal, so AB'12 is sent as 'AB''12'.
     */
    private boolean isDuplicateNoteReference(String val){
        String sSQL = "SELECT 1 FROM OrderDeliveryHeader WHERE OrderDeliveryGuid != '" + GlobalDataStore.deliveryGuid + "' AND DeliveryNoteReference = '" + val.replace("'", "''") + "'";
        ArrayList<Row> rslt = GlobalDataStore.database.query(sSQL);
        if (!rslt.isEmpty()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.err);
            alertDialog.setMessage(R.string.delivery_note_exists);
            alertDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();

            return true;
        } else {
            return false;
        }
    }

	/**
	 * For each message it receives, it starts a new thread that expands every group in
	 * adapter.visibleGroups; adapter must already be set.
	 */
	final Handler expandHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					for (int groupPosition = 0; groupPosition < adapter.visibleGroups
							.size(); groupPosition++) {
						stockList.expandGroup(groupPosition);
					}
				}
			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();

		}
	};
	
	/**
	 * Resolves which delivery is being edited, queries its lines, groups them by category and
	 * binds a fresh adapter. It is called from onCreate and again on result 13 to reload.
	 */
	private void loadStockItems(int mode) {
		// A fresh load starts unchanged; only later edits set the flag again.
		GlobalDataStore.deliveryChanged = false;
		
		if(GlobalDataStore.deliveryItems != null)
			GlobalDataStore.deliveryItems.clear();
	
		GlobalDataStore.deliveryItems = new ArrayList<>();
		
		// Finds the delivery whose lines form the base in lookup mode; orderDeliveryGuid stays ""
		// when no header has that status.
		String sQl = "SELECT OrderDeliveryGuid FROM OrderDeliveryHeader WHERE OrderGuid = '"
				+ GlobalDataStore.orderGuid
				+ "' AND StatusId = " + lookupDeliveryStatus;

		ArrayList<Row> svwinfo = GlobalDataStore.database.query(sQl);
		String orderDeliveryGuid = "";
		if (!svwinfo.isEmpty()) {
			Row row = svwinfo.get(0);		
			orderDeliveryGuid = row.getValue("OrderDeliveryGuid");	
		}	
		
		int status = orderStatusId;
		// Below 45 a random guid becomes the delivery guid; its header row is inserted only on the
		// first save.
		if (orderStatusId < 45) {
			// no delivery yet, a new one is started
			recStatus = 0;
			GlobalDataStore.deliveryGuid = UUID.randomUUID().toString();
		} else {
			// Statuses above 50 are looked up as 50, so an order at 60 reads the header with
			// StatusId 50, while 45 to 50 are used as they are.
			if (orderStatusId > 50) {
				status = 50;
			}
			sQl = "SELECT OrderDeliveryGuid, Rec_Status, DeliveryNoteReference FROM OrderDeliveryHeader WHERE OrderGuid = '"
					+ GlobalDataStore.orderGuid
					+ "' AND StatusId = "
					+ status;

			svwinfo = GlobalDataStore.database.query(sQl);

			if (!svwinfo.isEmpty()) {
				Row row = svwinfo.get(0);
				GlobalDataStore.deliveryGuid = row.getValue("OrderDeliveryGuid");
				// A non-numeric Rec_Status throws NumberFormatException out of this method.
				recStatus = Integer.parseInt(row.getValue("Rec_Status"));

                String savedDeliveryNote = row.getValue("DeliveryNoteReference");
                // A blank saved note leaves the view's current text in place.
                if (savedDeliveryNote != null && savedDeliveryNote.length() > 0) {
                    deliveryNoteView.setText(savedDeliveryNote);
                }
			} else {
				// deliberately raises an exception so the missing delivery header gets reported
				try {
					Integer.parseInt("SSS");

				} catch (Exception Ex) {
					Ex.printStackTrace();
					Logger.log("This crash manually added for identify OrderDeliveryGuid null situation");
					Logger.log("UserGuid "+GlobalDataStore.userGuid);
					Logger.log("OrderGuid "+GlobalDataStore.orderGuid);
					Logger.log("nOrderStatusID "+orderStatusId);
					Logger.log("nLookupStatus "+status);
					// Logs the user, order and status values and sends the exception to the crash
					// reporter.
					GlobalDataStore.crashReporter.recordException(Ex);
				}
				// finish() only asks for the activity to close; the code below still runs and
				// queries with whatever GlobalDataStore.deliveryGuid already holds.
				finish();
			}			
		}

		String sSQL;
		if (lookupDeliveryStatus == 0) {
			// items of the order plus items added to this delivery
			sSQL = "SELECT BASE.StockGuid AS StockGuid, StockTemplateMain.Name AS Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus, PricedIn, LocationStock.SupplierGuid AS SupplierGuid, StockTemplateMain.QuantityPerUnit AS QuantityPerUnit, ACT.ReasonForChangeNote AS Note, LocationStock.UnitPrice AS UnitPrice, LocationStock.ReorderLevel AS ReorderLevel, ACT.QtyToBeDelivered AS NewStock, LocationStock.UnitsInStock AS UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken, ACT.Rec_Status AS Rec_Status, 'X' AS LineAction, '' AS BaseLineAction, '0' AS IsHeader, BASE.Quantity AS UnitsOnOrder, Lnk_StockPhotos.Photo AS Photo, StockTemplateMain.Code AS Code, LocationStock.UnitsOnOpenOrder AS UnitsOnOpenOrder, LocationStock.CurrentOrderGuid AS CurrentOrderGuid, LocationStock.CategoryGuid AS CategoryGuid FROM OrderItems BASE INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = BASE.StockGuid INNER JOIN LocationStock ON LocationStock.StockGuid = BASE.StockGuid INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid LEFT OUTER JOIN OrderDeliveryDetails ACT ON ACT.OrderDeliveryGuid = '" + GlobalDataStore.deliveryGuid + "' AND ACT.StockGuid = BASE.StockGuid AND ACT.Rec_Status != 5 WHERE BASE.OrderGuid = '" + orderGuid + "' AND LocationStock.locationGuid = '" + GlobalDataStore.locationGuid + "' UNION ";
			// The second half adds lines stored on this delivery for stock that is not on the
			// order, with UnitsOnOrder '0'. The ORDER BY sorts by category and name, which the
			// grouping loop below relies on.
			sSQL += "SELECT BASE.StockGuid AS StockGuid, StockTemplateMain.Name AS Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus, PricedIn, LocationStock.SupplierGuid AS SupplierGuid, StockTemplateMain.QuantityPerUnit AS QuantityPerUnit, BASE.ReasonForChangeNote AS Note, LocationStock.UnitPrice AS UnitPrice, LocationStock.ReorderLevel AS ReorderLevel, BASE.QtyToBeDelivered AS NewStock, LocationStock.UnitsInStock AS UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken, BASE.Rec_Status AS Rec_Status, 'X' AS LineAction, '' AS BaseLineAction, '0' AS IsHeader, '0' AS UnitsOnOrder, Lnk_StockPhotos.Photo AS Photo, StockTemplateMain.Code AS Code, LocationStock.UnitsOnOpenOrder AS UnitsOnOpenOrder, LocationStock.CurrentOrderGuid AS CurrentOrderGuid, LocationStock.CategoryGuid AS CategoryGuid FROM OrderDeliveryDetails BASE INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = BASE.StockGuid INNER JOIN LocationStock ON LocationStock.StockGuid = BASE.StockGuid INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid WHERE BASE.OrderDeliveryGuid = '" + GlobalDataStore.deliveryGuid + "' AND LocationStock.locationGuid = '" + GlobalDataStore.locationGuid + "' AND BASE.Rec_Status != 5 AND BASE.StockGuid NOT IN (SELECT StockGuid FROM OrderItems WHERE OrderGuid = '" + orderGuid + "') ORDER BY Ref_StockCategory.Description, StockTemplateMain.Name;";
		} else {
			// items of the looked up delivery plus items added to this delivery
			sSQL = "SELECT BASE.StockGuid AS StockGuid, StockTemplateMain.Name AS Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus, PricedIn, LocationStock.SupplierGuid AS SupplierGuid, StockTemplateMain.QuantityPerUnit AS QuantityPerUnit, ACT.ReasonForChangeNote AS Note, BASE.UnitPriceExVat AS UnitPrice, LocationStock.ReorderLevel AS ReorderLevel, ACT.QtyToBeDelivered AS NewStock, LocationStock.UnitsInStock AS UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken, ACT.Rec_Status AS Rec_Status, 'X' AS LineAction, BASE.LineAction AS BaseLineAction, '0' AS IsHeader, BASE.QtyToBeDelivered AS UnitsOnOrder, Lnk_StockPhotos.Photo AS Photo, StockTemplateMain.Code AS Code, LocationStock.UnitsOnOpenOrder AS UnitsOnOpenOrder, LocationStock.CurrentOrderGuid AS CurrentOrderGuid, LocationStock.CategoryGuid AS CategoryGuid FROM OrderDeliveryDetails BASE INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = BASE.StockGuid INNER JOIN LocationStock ON LocationStock.StockGuid = BASE.StockGuid INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid LEFT OUTER JOIN OrderDeliveryDetails ACT ON ACT.OrderDeliveryGuid = '" + GlobalDataStore.deliveryGuid + "' AND ACT.StockGuid = BASE.StockGuid AND ACT.Rec_Status != 5 WHERE BASE.OrderDeliveryGuid = '" + orderDeliveryGuid + "' AND LocationStock.locationGuid = '" + GlobalDataStore.locationGuid + "' UNION ";
			// Adds lines already on this delivery whose stock is not on the looked-up delivery.
			sSQL += "SELECT BASE.StockGuid AS StockGuid, StockTemplateMain.Name AS Name, Ref_StockCategory.Description AS CateDesc, '0' AS UIStatus, PricedIn, LocationStock.SupplierGuid AS SupplierGuid, StockTemplateMain.QuantityPerUnit AS QuantityPerUnit, BASE.ReasonForChangeNote AS Note, BASE.UnitPriceExVat AS UnitPrice, LocationStock.ReorderLevel AS ReorderLevel, BASE.QtyToBeDelivered AS NewStock, LocationStock.UnitsInStock AS UnitsInStock, '0' AS CurrentStock, 0 AS StockTaken, BASE.Rec_Status AS Rec_Status, 'X' AS LineAction, BASE.LineAction AS BaseLineAction, '0' AS IsHeader, BASE.QtyToBeDelivered AS UnitsOnOrder, Lnk_StockPhotos.Photo AS Photo, StockTemplateMain.Code AS Code, LocationStock.UnitsOnOpenOrder AS UnitsOnOpenOrder, LocationStock.CurrentOrderGuid AS CurrentOrderGuid, LocationStock.CategoryGuid AS CurrentOrderGuid FROM OrderDeliveryDetails BASE INNER JOIN StockTemplateMain ON StockTemplateMain.StockGuid = BASE.StockGuid INNER JOIN LocationStock ON LocationStock.StockGuid = BASE.StockGuid  INNER JOIN Ref_StockCategory ON Ref_StockCategory.CategoryGuid = LocationStock.CategoryGuid LEFT OUTER JOIN Lnk_StockPhotos ON StockTemplateMain.StockGuid = Lnk_StockPhotos.StockGuid where OrderDeliveryGuid = '" + GlobalDataStore.deliveryGuid + "' AND LocationStock.locationGuid = '" + GlobalDataStore.locationGuid + "' AND BASE.Rec_Status != 5 AND BASE.StockGuid NOT IN (SELECT StockGUID FROM OrderDeliveryDetails WHERE OrderDeliveryGuid = '" + orderDeliveryGuid + "') ORDER BY Ref_StockCategory.Description, StockTemplateMain.Name ";
		}
		
		ArrayList<Row> rslt = GlobalDataStore.database.query(sSQL);

		if (!rslt.isEmpty()) {
			// Resets the shared item counters to the new row count.
			GlobalDataStore.itemCount = rslt.size();
			GlobalDataStore.itemIndex = 0;
			if (categories != null) {
				categories.clear();
				categories = null;
			}
			categories = new ArrayList<ShiftGroup>();

			// A placeholder group to start with; its guid must be non-null for the comparison
			// below, and the length test keeps it out of categories when its guid is empty.
			ShiftGroup group = new ShiftGroup();
			ArrayList<ShiftEntry> list = null;

			Iterator<Row> iter = rslt.iterator();

			while (iter.hasNext()) {
				Row row = iter.next();

				// rows are sorted by category, a new category starts a new group
				if (!group.guid.equalsIgnoreCase(row.getValue("CategoryGuid"))) 
				{
					// Example: rows with categories A, A, B. Row 1 closes the placeholder without
					// adding it and opens A; row 2 joins A; row 3 adds A and opens B; B is added
					// after the loop.
					if (group.guid.length() > 0) {
						group.shifts = list;
						categories.add(group);

					}

					group = new ShiftGroup();
					group.guid = row.getValue("CategoryGuid");
					group.name = row.getValue("CateDesc");
					
					list = new ArrayList<ShiftEntry>();

				}

				// Each line maps row columns onto ShiftEntry fields: staffGuid holds StockGuid,
				// timeSheetGuid Name, note Code, status SupplierGuid, payPerHourRaw CategoryGuid,
				// roleGuidRaw CateDesc, roleTitle QuantityPerUnit and payRate UnitPrice.
				// saveLineItems reads staffGuid and payRate back.
				ShiftEntry child = new ShiftEntry();
				child.staffGuid = row.getValue("StockGuid");
				child.timeSheetGuid = row.getValue("Name");
				child.note = row.getValue("Code");
				child.status = row.getValue("SupplierGuid");
				child.payPerHourRaw = row.getValue("CategoryGuid");
				child.roleGuidRaw = row.getValue("CateDesc");
				child.roleTitle = row.getValue("QuantityPerUnit");
				child.payRate = row.getValue("UnitPrice");
                String note = row.getValue("Note");
                // endTime carries the reason note; the Save check treats a null or empty endTime
                // as no reason given.
                if (note != null && note.length() > 0)
				    child.endTime = note;

				// Empty in order mode because that query selects '' for it; in lookup mode it
				// holds the base line's LineAction.
				String sCmt = row.getValue("BaseLineAction");
				if (sCmt != null && sCmt.length() > 0) {
					child.comment = sCmt;
				}
				String sPricedIn = row.getValue("PricedIn");
				if (sPricedIn != null && sPricedIn.length() > 0) {
					// A PricedIn value that cannot be parsed is ignored, and count keeps its
					// default.
					try {
						child.count = Integer.parseInt(row
								.getValue("PricedIn"));
					} catch (Exception Ex) {
					}
				}
				// unitRate and extraAmount both take UnitsInStock; an unparseable value throws out
				// of the loop.
				String sSCL = row.getValue("UnitsInStock");
				if (sSCL != null && sSCL.length() > 0) {
					child.unitRate = Double
							.parseDouble(sSCL);
				}
				sSCL = row.getValue("UnitsInStock");
				if (sSCL != null && sSCL.length() > 0) {
					child.extraAmount = Double
							.parseDouble(sSCL);
				}
				sSCL = row.getValue("ReorderLevel");
				if (sSCL != null && sSCL.length() > 0) {
					// parseInt here means a decimal ReorderLevel such as "2.5" throws.
					child.rowIndex = Integer
							.parseInt(sSCL);
				}
				// units is the expected quantity; saveLineItems compares it to extraTotal, and
				// markAllDelivered copies it into extraTotal.
				sSCL = row.getValue("UnitsOnOrder");
				if (sSCL != null && sSCL.length() > 0)
					child.units = Double.parseDouble(sSCL);
				
		
				// startMinute holds the line's Rec_Status, or 0 when no delivery line exists yet.
				// saveLineItems inserts on 0 or 3 and updates on 4.
				sSCL = row.getValue("Rec_Status");
				child.startMinute = 0;
				if (sSCL != null && sSCL.length() > 0) {
					child.startMinute = Integer.parseInt(sSCL);
				}
				// When NewStock is null the quantities keep their defaults. A parse failure is
				// swallowed after any fields already set, so hours may be set while recStatus is
				// not.
				sSCL = row.getValue("NewStock");
				if (sSCL != null) {
					try {
						child.hours = Double.parseDouble(sSCL);
						child.extraTotal = child.hours;
						child.recStatus = Integer.parseInt(row.getValue("Rec_Status"));

					} catch (Exception Ex) {
					}
				}
			
				sSCL = row.getValue("Photo");
			
				
				// sourceId is the photo value, or "" when there is none.
				child.sourceId = "";
				if (sSCL != null && sSCL.length() > 0) {
					child.sourceId = sSCL;
				}
				
				list.add(child);
			}

			// The loop only stores a group when the next category starts, so the last group is
			// added here.
			group.shifts = list;
			categories.add(group);
		}

		if (!categories.isEmpty()) {
			// readOnly and its negation are both handed to the adapter, along with the list view
			// and order status. adapter stays null if nothing has ever been loaded.
			adapter = new OrderExpandableAdapter(activity, categories,
					readOnly, !readOnly, stockList, orderStatusId);
			stockList.setAdapter(adapter);

			// Each load opens every group, matching expanded = true below.
			for (int groupPosition = 0; groupPosition < categories.size(); groupPosition++) {
				stockList.expandGroup(groupPosition);

			}

			expanded = true;
			

		}

	}

	// Search criteria
	private EditText searchView = null;
	/**
	 * Drives adapter filtering from the search box; only afterTextChanged does any work.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// filter when the search is cleared or has at least two characters
			if (adapter != null && (searchView.getText().toString().length() == 0 || searchView.getText().toString().length() > 1)) {
				// One character does not filter: "a" is ignored, "ab" filters, and clearing back
				// to "" restores the full list.
				adapter.getFilter().filter(s);
				expanded = true;
			}

		}

	};
	boolean wasLoaded = false;

	/**
	 * Does nothing when read-only or when nothing has changed since the last load or save.
	 * Otherwise it writes the header, either inserting it or updating it, and then the lines.
	 */
	private void saveDelivery(boolean local_close) {
		if (readOnly == true || GlobalDataStore.deliveryChanged == false)
			return;
		
		// Any exception from the header write is swallowed, and saveLineItems still runs
		// afterwards.
		try {
			ContentValues values = new ContentValues();
			values.put("ModifiedOn", DateUtils.getNowIso());
            // The note reference is written in both the insert and update branches.
            values.put("DeliveryNoteReference",  deliveryNoteView.getText().toString());

			if (orderStatusId < 45) {
				// first save creates the delivery header and moves the order to status 45
				values.put("OrderDeliveryGuid", GlobalDataStore.deliveryGuid);
				values.put("Rec_Id", GlobalDataStore.deliveryGuid);
				values.put("OrderGuid", GlobalDataStore.orderGuid);
				values.put("StatusId", "45");
				values.put("Rec_Status", "3");
				values.put("CreatedOn", DateUtils.getNowIso());
				values.put("PurchaseOrderDate", purchaseOrderDate);
				values.put("DeliverySlotStart",  DateUtils.getNowIso());
				values.put("PurchaseOrderReference", GlobalDataStore.purchaseOrderReference);
				values.put("SenderCodeForUnit", GlobalDataStore.senderCodeForUnit);
				// insertOrThrow throws on a failed insert; the outer catch then skips the order
				// update and status change below.
				GlobalDataStore.database.database.insertOrThrow("OrderDeliveryHeader",
											null, values);
			
				GlobalDataStore.dataChanged = true;

				// Moves the order itself to status 45 and flags it with DataDirty.
				ContentValues orderValues = new ContentValues();
				orderValues.put("ModifiedDate", DateUtils.getNowIso());
				orderValues.put("Status", "45");
				orderValues.put("DataDirty", "1");
				GlobalDataStore.database.database.update("Orders", orderValues, "OrderGuid = '"
						+ GlobalDataStore.orderGuid + "'", null);
				try {
					// Maps Rec_Status -1 to 4 and keeps any other value, for example 3 stays 3.
					String qry = "UPDATE Orders SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE OrderGuid = '"
							+ GlobalDataStore.orderGuid + "'";
					GlobalDataStore.database.execute(qry);
				} catch (Exception Ex) {
			
				}
				GlobalDataStore.dataChanged = true;

				// Switches later saves in this session to the update branch, so the same guid is
				// not inserted twice.
				orderStatusId = 45;
				
				// Result 13 tells the calling screen the order's status changed.
				activity.setResult(13);

			} else {

				// The update branch also flags the existing header with DataDirty.
				values.put("DataDirty", "1");
				GlobalDataStore.database.database.update("OrderDeliveryHeader", values,
						"OrderDeliveryGuid = '"
								+ GlobalDataStore.deliveryGuid + "'", null);
				try {
					String qry = "UPDATE OrderDeliveryHeader SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE OrderDeliveryGuid = '"
							+ GlobalDataStore.deliveryGuid + "'";
					GlobalDataStore.database.execute(qry);
				} catch (Exception Ex) {
				}
				GlobalDataStore.dataChanged = true;
			}

		} catch (Exception Ex) {
		}

		// Lines are saved even when the header write failed.
		saveLineItems();
		GlobalDataStore.deliveryChanged = false;
		
	}

	/**
	 * Walks every line in categories. Modified lines with a saved status are updated or inserted,
	 * lines whose startMinute is 0 get a new row with quantity 0 and action R, and other lines are
	 * not written. An exception logs a message and skips the remaining lines.
	 */
	private void saveLineItems() {
		DecimalFormat df = new DecimalFormat("0.00");

		// Quantity precision: an extraTotal of 2.5 is stored as "2.50", or as "2.500" with
		// three-decimal quantities enabled.
		if (GlobalDataStore.threeDecimalQuantities == true)
			df = new DecimalFormat("0.000");

		try {
			// Each group in categories must have a non-null shifts list, or the iteration throws
			// and is logged below.
			Iterator groupIterator = categories.iterator();
			ShiftGroup grp;
			while (groupIterator.hasNext()) {
				grp = (ShiftGroup) groupIterator.next();

				Iterator<ShiftEntry> iter = grp.shifts.iterator();

				while (iter.hasNext()) {
					ShiftEntry today = iter.next();
					ContentValues values = new ContentValues();
					
					if (today.modified  && today.startMinute > 0) {

						today.modified = false;

						values.put("QtyToBeDelivered",
								df.format(today.extraTotal));

						values.put("ModifiedOn",  DateUtils.getNowIso());

						values.put("ReasonForChangeNote", today.endTime);

						// A: delivered as ordered, C: changed quantity, R: not delivered
						if (today.extraTotal > 0){
							if(today.extraTotal == today.units){
								values.put("LineAction","A");
							}else{
								values.put("LineAction","C");
							}
						}
						else
							values.put("LineAction", "R");

						// recStatus 3 or 4 means the row already exists, either loaded or inserted
						// by an earlier save, so it is updated by delivery and stock guid.
						if (today.recStatus == 3
								|| today.recStatus == 4) {
							Log.v("DeliveryLog", "Update");
							
							values.put("DataDirty", "1");
							GlobalDataStore.database.database.update("OrderDeliveryDetails",
										values,
										"OrderDeliveryGuid = '"
												+ GlobalDataStore.deliveryGuid + "' AND StockGuid = '"
												+ today.staffGuid + "'", null);
								try {
									String qry = "UPDATE OrderDeliveryDetails SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE OrderDeliveryGuid = '"
											+ GlobalDataStore.deliveryGuid + "' AND StockGuid = '"
											+ today.staffGuid + "'";
									GlobalDataStore.database.execute(qry);
								} catch (Exception Ex) {
								}
								GlobalDataStore.dataChanged = true;
						} else {
							// the line takes its status from the loaded row
							today.recStatus = today.startMinute;
							// startMinute 3 on a line without a saved row inserts one with a fresh
							// guid; recStatus then becomes 3 so the next save updates it. Any
							// startMinute other than 3 or 4 writes nothing.
							if (today.startMinute == 3) {
								String val = UUID.randomUUID().toString();
								values.put("OrderDeliveryDetailGuid", val);
								values.put("Rec_Id",val);
								values.put("OrderDeliveryGuid",
										GlobalDataStore.deliveryGuid);
								values.put("Rec_Status", "3");
								values.put("StockGuid",
										today.staffGuid);
								values.put("UnitPriceExVat",
										today.payRate);
								values.put("CreatedOn",
										DateUtils.getNowIso());

								Log.v("DeliveryLog", "Insert");
								GlobalDataStore.database.database.insertOrThrow(
										"OrderDeliveryDetails", null,
										values);
								GlobalDataStore.dataChanged = true;
								today.recStatus = 3;
							} else if (today.startMinute == 4) {
								// startMinute 4 updates the row and applies the same -1 to 4
								// status mapping.
								Log.v("DeliveryLog", "Update");

								values.put("DataDirty", "1");
								GlobalDataStore.database.database.update("OrderDeliveryDetails",
										values,
										"OrderDeliveryGuid = '"
												+ GlobalDataStore.deliveryGuid + "' AND StockGuid = '"
												+ today.staffGuid + "'", null);
								try {
									String qry = "UPDATE OrderDeliveryDetails SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END WHERE OrderDeliveryGuid = '"
											+ GlobalDataStore.deliveryGuid + "' AND StockGuid = '"
											+ today.staffGuid + "'";
									GlobalDataStore.database.execute(qry);
								} catch (Exception Ex) {
								}
								GlobalDataStore.dataChanged = true;
							}
						}
						
					} else if(today.startMinute == 0) {
                        // lines without a saved row are stored as not delivered
                        today.startMinute = 3;
                        // Setting both to 3 makes a second save see recStatus 3 and update this
                        // row instead of inserting it again.
                        today.recStatus = 3;

                        values.put("QtyToBeDelivered", "0");

                        values.put("ModifiedOn",  DateUtils.getNowIso());

                        values.put("ReasonForChangeNote", today.endTime);
                        values.put("LineAction", "R");

                        values.put("Rec_Status", "3");

                        String val = UUID.randomUUID().toString();
                        values.put("OrderDeliveryDetailGuid", val);
                        values.put("Rec_Id",val);
                        values.put("OrderDeliveryGuid",
                                GlobalDataStore.deliveryGuid);
                        values.put("StockGuid",
                        today.staffGuid);
                        values.put("UnitPriceExVat",
                                today.payRate);
                        values.put("CreatedOn",
                                DateUtils.getNowIso());

                        GlobalDataStore.database.database.insertOrThrow(
                                "OrderDeliveryDetails", null,
                                values);
                        GlobalDataStore.dataChanged = true;

                    }
				}
			}
		} catch (Exception Ex) {

			// Rows written before the failure stay in the database.
			Log.v("DeliveryLog", "Save Delivery OrderItems - " + Ex.getMessage());
		}

	}
	
	/**
	 * Sets every line's delivered quantity to its expected units and flags it modified; nothing is
	 * written until saveDelivery runs. The adapter is then pointed at the full categories, which
	 * replaces any filtered visibleGroups.
	 */
	private void markAllDelivered() {

		Iterator groupIterator = categories.iterator();
		ShiftGroup grp;
		while (groupIterator.hasNext()) {
			grp = (ShiftGroup) groupIterator.next();

			Iterator<ShiftEntry> iter = grp.shifts.iterator();

			while (iter.hasNext()) {
				ShiftEntry today = iter.next();
				today.hours = today.extraTotal = today.units;
				// startMinute is passed through CommonUtils.normalizeType, and saveLineItems
				// decides between insert and update from the result.
				today.startMinute = CommonUtils.normalizeType(today.startMinute);
				today.modified = true;

				// Set inside the loop, so with no lines at all the delivery stays unchanged.
				GlobalDataStore.deliveryChanged = true;
			}

		}

		if (adapter != null) {
			adapter.visibleGroups = categories;
			adapter.notifyDataSetChanged();
			adapter.refreshGroups();
		}

	}

    /**
     * A blank note blocks sign-off with an alert that refocuses the note field. Otherwise the
     * globals that CySignoff reads are set before it starts with request code 4.
     */
    private void openSignoff() {

        if (deliveryNoteView.getText().toString().trim().length() == 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.delivery_gd);
            alertDialog.setMessage(R.string.enter_delivery_gd);
            alertDialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deliveryNoteView.requestFocus();
                    }
                });
            alertDialog.show();
        } else {

            GlobalDataStore.signoffOrderStatus = orderStatusId;
            GlobalDataStore.currentRecordGuid = GlobalDataStore.deliveryGuid;
            GlobalDataStore.signoffRecStatus = recStatus;
            GlobalDataStore.signoffType = 2;
            GlobalDataStore.signoffConfirmed = false;
            Intent i = new Intent(activity, CySignoff.class);
            activity.startActivityForResult(i, 4);
        }
    }

	/**
	 * Results are handled by resultCode alone: 999 passes on and closes, 14 closes with 13, and 13
	 * reloads the lines, for example after items are added.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Restores the shared current-activity pointer once control returns here.
		GlobalDataStore.currentActivity = this;
		switch (resultCode) {
		
		case 999: 
			activity.setResult(999);
			activity.finish();
			break;
		case 14:
			setResult(13);
			activity.finish();
			break;
		case 13:
			loadStockItems(loadMode);	
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back always saves first, then finishes; returning true consumes the key so the default
		// back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			saveDelivery(false);
			
			if(GlobalDataStore.pendingCount == 999){
				activity.setResult(999);
			}	
            finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Menu ids: 3 toggles expand and collapse, 4 marks all delivered, 10 saves and goes to
	 * sign-off, 13 adds items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case 3:
			// The toggle is chosen from the item's current title, then the title and icon are
			// swapped to the opposite state.
			if(item.getTitle().toString().equalsIgnoreCase("Expand")){
				this.expanded =  true;
				item.setTitle(R.string.collapse);
				item.setIcon(R.drawable.ic_action_collapse);
			}else{
				this.expanded =  false;
				item.setTitle(R.string.expand);
				item.setIcon(R.drawable.ic_action_expand);
			}
			if (categories != null)
			for (int groupPosition = 0; groupPosition < categories.size(); groupPosition++) {
				if (expanded)
					stockList.expandGroup(groupPosition);
				else {
					stockList.collapseGroup(groupPosition);
				}
			}
			break;
			
		case 4:
			markAllDelivered();
			break;
		// Saves before checking, so the sign-off screen sees the stored lines.
		case 10:
			saveDelivery(false);
			boolean foundItt = false;

			// look for lines with nothing delivered and no reason given
			if (!readOnly) {
				for (int groupPosition = 0; groupPosition < categories.size(); groupPosition++) {
					ShiftGroup grp = (ShiftGroup) categories.get(groupPosition);
					for (int groupIndex = 0; groupIndex < grp.shifts
							.size(); groupIndex++) {

						ShiftEntry today = grp.shifts.get(groupIndex);

						// A line with extraTotal 0 and no endTime sets the warning, while
						// extraTotal 0 with a reason does not; once set, foundItt stays true.
						if (today.extraTotal <= 0
								&& (today.endTime == null || today.endTime.length() == 0)) {
							foundItt = true;
							break;
							
						}

					}
				}
			}

			if (foundItt) {

				new AlertDialog.Builder(this)
						.setTitle("Warning")
						.setMessage("You have undelivered items. Would you like to proceed?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								openSignoff();
							}
						})

						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

			} else
                openSignoff();

			break;

        // Forcing deliveryChanged makes the save run even without edits, which creates the header
        // when the order is below 45 before the add-items screen opens.
        case 13:
            GlobalDataStore.deliveryChanged = true;
            saveDelivery(false);
            Intent intStock = new Intent(getApplicationContext(), CyKitAssignStockItems.class);

            intStock.putExtra("SupplierGuid", supplierGuid);
            intStock.putExtra("SupplierName", supplierName);

            // Request 550; a result code of 13 from that screen reloads the lines through
            // onActivityResult.
            startActivityForResult(intStock, 550);
            break;

		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Keeps item 3's label in step with expanded, hides item 4 when read-only, and shows item 13
     * only when adding items is allowed and the delivery is editable. findItem relies on
     * onCreateOptionsMenu having added these ids.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem expandOpt = menu.findItem(3);

        if (this.expanded) {
            expandOpt.setTitle(R.string.collapse);
            expandOpt.setIcon(R.drawable.ic_action_collapse);
        } else {
            expandOpt.setTitle(R.string.expand);
            expandOpt.setIcon(R.drawable.ic_action_expand);
        }

        if (readOnly) {
            MenuItem doneOpt = menu.findItem(4);
            doneOpt.setVisible(false);
        }


        MenuItem additem = menu.findItem(13);

        if (GlobalDataStore.allowAddItems && !readOnly)
            additem.setVisible(true);
        else
            additem.setVisible(false);

        return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids added here must match those handled in onOptionsItemSelected and
		// onPrepareOptionsMenu.
		MenuItem expandOption = menu.add(0, 3, 0, R.string.collapse);
		expandOption.setIcon(R.drawable.ic_action_collapse);
		MenuItem allDelivered = menu.add(0, 4, 0, R.string.all_delivered);
		allDelivered.setIcon(R.drawable.ic_action_collapse);
		
		menu.add(0, 13, 0, R.string.add_item);

		menu.add(0, 10, 0, R.string.save);
		
		if (GlobalDataStore.showMenuStatus) {
			// A disabled status item that shows GlobalDataStore.menuStatusText, which onCreate
			// clears.
			MenuItem itemAssignStk = menu.add(0, 7, 0, GlobalDataStore.menuStatusText);
			itemAssignStk.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			itemAssignStk.setEnabled(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
}
