/*
 * Builds the order list from the local database and writes the chosen sort mode to shared
 * preferences. refreshOrders reloads favourites and checks for submitted orders with no items. It
 * then starts ordersLoader and posts to loadHandler, which queues loadOrders and then a stop
 * message to refreshHandler, both on the UI thread. loadOrders rebuilds the list adapter, flags
 * syncRequired and reloads suppliers. The supplier and favourite dialogs share supplierDialog and
 * selectedIndex, and copy the chosen supplier's settings into GlobalDataStore before opening the
 * order screen.
 */
package com.zalvevel.kit;

import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import util.AsyncRefresher;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Refreshable;
import app.util2.RequestParams;
import app.util2.Row;

import app.list2.BaseActivity;
import app.list2.OrderListAdapter;

import com.zalvevel.common.GlobalDataStore;

/**
 * Lists the orders for the location held in GlobalDataStore.currentLocationGuid. New orders are started
 * from a supplier or a favourite and opened in CyKitOrderDetails with request code 550.
 */
public class CyKitOrders extends BaseActivity implements Refreshable
{
	/**
	 * Set to this in onCreate before anything reads it; used as the Context for dialogs and as the
	 * activity that starts CyKitOrderDetails.
	 */
	private Activity activity;

	/**
	 * Runs on the main looper and only stops ordersLoader; the message content is ignored.
	 */
	final Handler refreshHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message message)
		{
			ordersLoader.stop();
		}
	};

	/**
	 * Handles the message posted by refreshOrders and the sort menu items. The worker thread does
	 * no loading itself: it posts loadOrders and the stop message back to the UI thread, so the
	 * query and the adapter update both run there later.
	 */
	final Handler loadHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message message)
		{
			Thread loadWorker = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// loadOrders sets the list adapter and the title, which must happen on the UI
					// thread.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							loadOrders();

							// Sent only after loadOrders finishes, so the refresher stops once the
							// list has been rebuilt.
							refreshHandler.sendEmptyMessage(0);
						}
					});
				}
			});

			loadWorker.setPriority(Thread.MAX_PRIORITY);
			loadWorker.start();
		}
	};

	/**
	 * Rows from the last loadOrders query; the same list is handed to ordersAdapter.
	 */
	private ArrayList orders = null;
	private ListView orderList = null;
	private Button newOrderButton;
	private Button favouritesButton;

	private PopupWindow popupWindow;
	private View popupAnchor;

	/**
	 * Static, so every instance shares it. Restored from the "OrdersSortOrder" preference in
	 * onCreate and written back after each loadOrders; loadOrders understands the values 0 to 4.
	 */
	public static int sortMode;

	private AsyncRefresher ordersLoader;
	private OrderListAdapter ordersAdapter = null;

	/**
	 * Index i here matches index i in supplierNames and is what selectedIndex points into in the
	 * supplier dialog.
	 */
	private ArrayList suppliers = null;
	private String[] supplierNames = null;
	/**
	 * Reused by both the supplier and the favourite dialog; whichever opened last is the one
	 * cancelled.
	 */
	private Dialog supplierDialog = null;

	/**
	 * -1 means nothing picked yet. In the supplier dialog it indexes suppliers, and in the
	 * favourite dialog it indexes GlobalDataStore.favouriteRows.
	 */
	private int selectedIndex = 0;

	/**
	 * Posted on popupAnchor 8000 ms after the sort help popup is shown.
	 */
	private DismissPopupTask dismissPopupTask = new DismissPopupTask();

	class DismissPopupTask implements Runnable
	{
		@Override
		public void run()
		{
			Logger.log("CyMRegStudentListFragment DismissPopup ");
			if (popupWindow != null)
			{
				popupWindow.dismiss();
			}
		}
	}

	/**
	 * Finds orders with Status 10 that have no item rows. If any exist, it offers to send an email
	 * listing their OrderIds through the web service. Any exception is only logged, so a failed
	 * query shows nothing.
	 */
	private void checkOrdersWithNoItems()
	{
		try
		{

			// The item condition sits in the ON clause so that an order with no matching items
			// still yields one joined row. COUNT(I.OrderGuid) skips the resulting NULL, giving 0,
			// and HAVING keeps just those orders. Rows with Rec_Status '5' are excluded on both
			// sides.
			ArrayList info = GlobalDataStore.database.query("SELECT O.OrderGuid, O.OrderId, COUNT(I.OrderGuid) AS Items " + "FROM Orders O " + "LEFT OUTER JOIN OrderItems I ON O.OrderGuid = I.OrderGuid AND I.Rec_Status <> '5'" + "WHERE O.Status = 10 AND O.Rec_Status <> '5' " + "GROUP BY O.OrderGuid " + "HAVING COUNT(I.OrderGuid) = 0");
			if (!info.isEmpty())
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);

				alertbox.setTitle(R.string.check_orders_title);
				alertbox.setMessage(R.string.check_orders_message);

				// A final copy is needed so the anonymous click listener can read the rows.
				final ArrayList rows = info;

				alertbox.setPositiveButton(R.string.view_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						// The %n markers become line separators before the body is sent.
						String message = "Database : " + GlobalDataStore.databaseName + " Site : " + GlobalDataStore.locationAddress + " User :" + GlobalDataStore.userFullName + "%n%n";

						// Appends one line per order, e.g. OrderIds A1 and B2 give the header, two
						// markers, then "OrderId : A1%nOrderId : B2%n".
						Iterator i = rows.iterator();
						while (i.hasNext())
						{
							Row row = (Row) i.next();
							message = message + "OrderId : " + row.getValue("OrderId") + "%n";
						}

						RequestParams requestParameters = new RequestParams();
						requestParameters.add("From", "orders@mail.example");
						requestParameters.add("To", "support@mail.example");
						requestParameters.add("Subject", "Submitted Orders with no items");
						requestParameters.add("Body", message.replace("%n", String.format("%n")));

						// The body's markers have already been replaced. Whatever the call returns
						// is ignored here.
						GlobalDataStore.webService.call("SendEmail", requestParameters);
					}
				});

				// The dialog has only the View button; closing it any other way sends nothing.
				alertbox.show();
			}
		}
		catch (Exception e)
		{
			Log.v("AppSQM", "CheckSubmitOrdersWithNoItems - " + e.getMessage());
		}
	}

	/**
	 * The button is hidden and both global arrays are cleared first, so a failed or empty query
	 * leaves the favourites button hidden and favouriteNames null. onPrepareOptionsMenu reads that
	 * null to hide the manage item.
	 */
	private void loadOrderFavourites()
	{
		favouritesButton.setVisibility(View.GONE);
		GlobalDataStore.favouriteRows = null;
		GlobalDataStore.favouriteNames = null;

		try
		{
			// The inner join drops favourites whose SupplierGuid has no Ref_Manufacturer row. The
			// ordering by supplier description and then name fixes the index order that the
			// favourite dialog and favouriteRows share.
			GlobalDataStore.favouriteRows = GlobalDataStore.database.query("SELECT DISTINCT FavouriteGuid, Name, SupplierGuid, Ref_Manufacturer.Description, Ref_Manufacturer.MinimumOrderValue, Ref_Manufacturer.Type, Ref_Manufacturer.MaximumItemLimitSoft, Ref_Manufacturer.MaximumItemLimitHard, Ref_Manufacturer.MaximumOrderLimitSoft, Ref_Manufacturer.MaximumOrderLimitHard, Ref_Manufacturer.MinDaysToDeliver, Ref_Manufacturer.OrderByTime, Ref_Manufacturer.OrderOption, Ref_Manufacturer.AllowEmergencyOrders, Ref_Manufacturer.EmergencyOrderCutoffTime, Ref_Manufacturer.OrdersNeedApproval " + "FROM OrderFavourites " + "INNER JOIN Ref_Manufacturer ON Ref_Manufacturer.ManufacturerGuid = OrderFavourites.SupplierGuid " + "WHERE OrderFavourites.Rec_Status <> '5'" + "ORDER BY Ref_Manufacturer.Description, OrderFavourites.Name");

			if (!GlobalDataStore.favouriteRows.isEmpty())
			{
				favouritesButton.setVisibility(View.VISIBLE);
				// favouriteNames is filled parallel to favouriteRows, e.g. Description "Dairy" and
				// Name "Weekly" give "Dairy - Weekly" at the same index.
				GlobalDataStore.favouriteNames = new String[GlobalDataStore.favouriteRows.size()];
				for (int i = 0; i < GlobalDataStore.favouriteRows.size(); i++)
				{
					Row favRow = (Row) GlobalDataStore.favouriteRows.get(i);

					GlobalDataStore.favouriteNames[i] = favRow.getValue("Description") + " - " + favRow.getValue("Name");
				}
			}
		}
		catch (Exception e)
		{
			Log.v("AppSQM", "LoadOrderFavourites - " + e.getMessage());
		}
	}

	/**
	 * Queries every order for the current location with its supplier settings and three totals.
	 * OrderTot is the sum of Quantity times UnitPrice over the order's items. ConfirmTot and
	 * DeliveryTot sum QtyToBeDelivered times UnitPriceExVat over delivery headers with StatusId 30
	 * and 50. Each total is NULL when no rows match.
	 */
	private void loadOrders()
	{
		// The location GUID is concatenated straight into the SQL text.
		String sql = "SELECT '' AS DeliveryGuid, Orders.OrderGuid, Orders.OrderID, Orders.Status, Orders.CreatedDate, MinimumOrderValue, Ref_Manufacturer.MinDaysToDeliver, Ref_Manufacturer.OrderByTime, Ref_Manufacturer.OrderOption, Ref_Manufacturer.Type, Ref_Manufacturer.AllowEmergencyOrders, Ref_Manufacturer.EmergencyOrderCutoffTime, Ref_Manufacturer.OrdersNeedApproval, Ref_Manufacturer.MaximumItemLimitSoft, Ref_Manufacturer.MaximumItemLimitHard, Ref_Manufacturer.MaximumOrderLimitSoft, Ref_Manufacturer.MaximumOrderLimitHard, Orders.ModifiedDate, Orders.SubmittedDate, " + "Orders.DeliveredDate, ForWCDate, LookupDeliveryStatus, Orders.Note AS OrderNote, Ref_Manufacturer.Description AS Supplier, Orders.Rec_Status, Orders.SupplierGuid, Ref_Manufacturer.DeliveryNoteIdFormat, " + "(SELECT SUM(D.Quantity * D.UnitPrice) FROM OrderItems D WHERE D.OrderGuid = Orders.OrderGuid ) AS OrderTot, " + "(SELECT SUM(D.QtyToBeDelivered * D.UnitPriceExVat) FROM OrderDeliveryDetails D WHERE D.OrderDeliveryGuid IN " + "(SELECT OrderDeliveryGuid FROM OrderDeliveryHeader H WHERE H.OrderGuid = Orders.OrderGuid AND StatusId = 30)) AS ConfirmTot, " + "(SELECT SUM(D.QtyToBeDelivered * D.UnitPriceExVat) FROM OrderDeliveryDetails D WHERE D.OrderDeliveryGuid IN " + "(SELECT OrderDeliveryGuid FROM OrderDeliveryHeader H WHERE H.OrderGuid = Orders.OrderGuid AND StatusId = 50)) AS DeliveryTot " + "FROM Orders INNER JOIN Ref_Manufacturer ON Ref_Manufacturer.ManufacturerGuid = Orders.SupplierGuid " + "WHERE LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Orders.Rec_Status <> '5' ";

		// Cases 0 and 1 produce the same query and title. 0 is the stored default and 1 is set by
		// the creation-date menu item. Any other value appends no ORDER BY and leaves the title
		// unchanged.
		switch (sortMode)
		{
		case 0:
			sql = sql + " ORDER BY Orders.CreatedDate DESC, Orders.Status";
			setTitle(getString(R.string.orders_sort_title1));
			break;
		case 1:
			sql = sql + " ORDER BY Orders.CreatedDate DESC, Orders.Status";
			setTitle(getString(R.string.orders_sort_title1));
			break;
		case 2:
			sql = sql + " ORDER BY Orders.ForWCDate DESC, Orders.Status";
			setTitle(getString(R.string.orders_sort_title2));
			break;
		case 3:
			sql = sql + " ORDER BY Orders.Status";
			setTitle(getString(R.string.orders_sort_title3));
			break;
		case 4:
			sql = sql + " ORDER BY Ref_Manufacturer.Description, Orders.Status";
			setTitle(getString(R.string.orders_sort_title4));
			break;
		}

		try
		{
			orders = GlobalDataStore.database.query(sql);

			// An empty result clears the adapter so rows from a previous load are not left on
			// screen.
			if (!orders.isEmpty())
			{
				ordersAdapter = new OrderListAdapter(activity, orders, false);
				orderList.setAdapter(ordersAdapter);

				// Stops at the first order with Status "10" and a Rec_Status above 0 and sets
				// syncRequired; refreshOrders cleared the flag beforehand. A non-numeric
				// Rec_Status throws into the catch below, which also skips loadSuppliers.
				Iterator i = orders.iterator();

				while (i.hasNext())
				{
					Row row = (Row) i.next();

					if (row.getValue("Status").equalsIgnoreCase("10"))
					{
						if (Integer.parseInt(row.getValue("Rec_Status")) > 0)
						{
							Log.v("AppSQM", "Has to Sync first");
							GlobalDataStore.syncRequired = true;
							break;
						}
					}
				}
			}
			else
			{
				ordersAdapter = null;
				orderList.setAdapter(null);
			}

			// Suppliers are reloaded on every order reload, so the new-order dialog sees open
			// orders created since the last load.
			loadSuppliers();
		}
		catch (Exception e)
		{
			Log.v("AppSQM", "LoadOrders - " + e.getMessage());
		}
		
		// Runs even when the query failed, so the chosen sort mode is kept for the next onCreate.
		SharedPreferences settings = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("OrdersSortOrder", sortMode);

		editor.apply();
	}

	/**
	 * Loads suppliers of Type 5 or 6 with ManufacturerStatusId 0 that have at least one
	 * LocationStock row with Discontinued 0 and StatusId 1. The correlated subquery attaches the
	 * most recently modified Status 0 order of this location for each supplier, or NULL when none
	 * exists. On an empty result supplierNames keeps its old value, but showSupplierDialog returns
	 * before reading it.
	 */
	private void loadSuppliers()
	{
		String sql = "SELECT ManufacturerGuid, Description, '' AS Rec_Status, '' AS OrderID, MinimumOrderValue, Type, Ref_Manufacturer.MinDaysToDeliver, Ref_Manufacturer.OrderByTime, Ref_Manufacturer.OrderOption, Ref_Manufacturer.AllowEmergencyOrders, Ref_Manufacturer.EmergencyOrderCutoffTime, Ref_Manufacturer.MaximumItemLimitSoft, Ref_Manufacturer.MaximumItemLimitHard, Ref_Manufacturer.MaximumOrderLimitSoft, Ref_Manufacturer.MaximumOrderLimitHard, Ref_Manufacturer.OrdersNeedApproval, (SELECT OrderGuid FROM Orders WHERE Orders.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "' AND Orders.Status = 0 AND Orders.SupplierGuid = Ref_Manufacturer.ManufacturerGuid AND Orders.Rec_Status <> '5' ORDER BY Orders.ModifiedOn DESC LIMIT 1) AS OrderGuid " + "FROM Ref_Manufacturer WHERE Type IN (5, 6) AND ManufacturerStatusId = 0 " + " AND EXISTS (SELECT 1 FROM LocationStock WHERE SupplierGuid = ManufacturerGuid AND Discontinued = 0 AND StatusId = 1) " + "ORDER BY Description";

		try
		{
			suppliers = GlobalDataStore.database.query(sql);

			if (!suppliers.isEmpty())
			{
				supplierNames = new String[suppliers.size()];

				for (int i = 0; i < suppliers.size(); i++)
				{
					Row supplier = (Row) suppliers.get(i);

					String orderGuid = supplier.getValue("OrderGuid");

					// A supplier with an open order needs its OrderID and Rec_Status, which the
					// main query leaves as ''.
					if (orderGuid != null && orderGuid.length() > 0)
					{
						String sqlO = "SELECT OrderID, Rec_Status FROM Orders WHERE OrderGuid = '" + orderGuid + "'";

						ArrayList orderRow = GlobalDataStore.database.query(sqlO);

						if (!orderRow.isEmpty())
						{
							Row o = (Row) orderRow.get(0);

							// Overwrites the '' columns in the supplier row, so startSupplierOrder
							// can reopen that order with its existing ID and status.
							supplier.setValue("Rec_Status", o.getValue("Rec_Status"));
							supplier.setValue("OrderID", o.getValue("OrderID"));
						}
					}

					// Fills the dialog label at the same index as the row, whether or not an order
					// was found.
					supplierNames[i] = supplier.getValue("Description");
				}
			}
		}
		catch (Exception e)
		{
			Log.v("AppSQM", "LoadSuppliers - " + e.getMessage());
		}
	}

	/**
	 * Returns at once when there are no suppliers. With exactly one supplier the dialog is built
	 * but never shown: index 0 is chosen and startSupplierOrder runs directly, and it cancels the
	 * unshown dialog at its end.
	 */
	private void showSupplierDialog()
	{
		// Cleared each time a new-order dialog is opened, before any early return.
		GlobalDataStore.suppressPrompt = false;

		if (suppliers.size() <= 0)
		{
			return;
		}

		View view = LayoutInflater.from(activity).inflate(R.layout.select_list, null);
		ListView dialogList = (ListView) view.findViewById(R.id.dialogList);
		Button dialogButton = (Button) view.findViewById(R.id.btnClose);

		supplierDialog = new Dialog(activity);
		supplierDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView title = (TextView) view.findViewById(R.id.alertTitle);
		title.setText(R.string.select_supplier_hint);

		supplierDialog.setContentView(view);

		// The adapter positions match supplier indexes, so a clicked position can be used directly
		// on suppliers.
		final String[] lookups = this.supplierNames;

		dialogList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dialogList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, lookups));
		dialogList.setBackgroundColor(Color.WHITE);

		// Reset so that pressing Close without picking a row starts nothing; startSupplierOrder
		// then only cancels the dialog.
		selectedIndex = -1;

		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				selectedIndex = position;
			}
		});

		dialogButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSupplierOrder();
			}
		});

		// if only one available select automatically
		if (supplierNames.length == 1)
		{
			selectedIndex = 0;
			startSupplierOrder();
		}
		else
		{
			supplierDialog.show();
		}
	}
	
	/**
	 * Requires GlobalDataStore.favouriteNames to be filled, which holds when the favourites button
	 * is visible after loadOrderFavourites. On Close with a selection, it copies that favourite's
	 * supplier settings into GlobalDataStore and starts a new order that carries the
	 * FavouriteGuid. The dialog is cancelled either way.
	 */
	private void showFavouriteDialog()
	{
		GlobalDataStore.suppressPrompt = false;

		View view = LayoutInflater.from(activity).inflate(R.layout.select_list, null);
		ListView dialogList = (ListView) view.findViewById(R.id.dialogList);
		Button dialogButton = (Button) view.findViewById(R.id.btnClose);

		supplierDialog = new Dialog(activity);
		supplierDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView title = (TextView) view.findViewById(R.id.alertTitle);
		title.setText(R.string.select_favourite_hint);

		supplierDialog.setContentView(view);

		final String[] lookups = GlobalDataStore.favouriteNames;

		dialogList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dialogList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, lookups));
		dialogList.setBackgroundColor(Color.WHITE);

		selectedIndex = -1;

		dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				selectedIndex = position;
			}
		});

		dialogButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A position of -1 means Close was pressed with nothing picked; only the cancel
				// below runs.
				if (selectedIndex > -1)
				{
					GlobalDataStore.selectedSupplierGuid = ((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("SupplierGuid");
					GlobalDataStore.selectedSupplierName = ((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("Description");
					try
					{
						// If Type does not parse, orderType keeps whatever value it had before.
						GlobalDataStore.orderType = Integer.parseInt(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("Type"));
					}
					catch (Exception e)
					{

					}
					
					GlobalDataStore.selectedOrderOption = 0;
					
					try
					{
						GlobalDataStore.selectedOrderOption = Integer.valueOf(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("OrderOption"));
					}
					catch (Exception e)
					{
						GlobalDataStore.selectedOrderOption = 0;
					}

					// One try covers all five numeric fields, so the first value that fails to
					// parse skips the rest. Those keep their previous values, and only
					// MinimumOrderValue is reset to 0 in the catch.
					GlobalDataStore.selectedMinDaysToDeliver = 0;

					try
					{
						GlobalDataStore.selectedMinimumOrderValue = Double.valueOf(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("MinimumOrderValue"));
						GlobalDataStore.selectedMinDaysToDeliver = Integer.valueOf(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("MinDaysToDeliver"));

						GlobalDataStore.selectedMaxItemLimitSoft = Double.valueOf(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("MaximumItemLimitSoft"));
						GlobalDataStore.selectedMaxItemLimitHard = Double.valueOf(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("MaximumItemLimitHard"));
						// A hard limit of 0 falls back to the global limit, e.g.
						// MaximumItemLimitHard "0" parses to 0.0 and is replaced by
						// maxItemValueLimit.
						if (GlobalDataStore.selectedMaxItemLimitHard == 0)
						{
							GlobalDataStore.selectedMaxItemLimitHard = GlobalDataStore.maxItemValueLimit;
						}

						GlobalDataStore.selectedMaxOrderLimitSoft = Double.valueOf(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("MaximumOrderLimitSoft"));
						GlobalDataStore.selectedMaxOrderLimitHard = Double.valueOf(((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("MaximumOrderLimitHard"));
						if (GlobalDataStore.selectedMaxOrderLimitHard == 0)
						{
							GlobalDataStore.selectedMaxOrderLimitHard = GlobalDataStore.maxOrderTotalLimit;
						}
					}
					catch (Exception e)
					{
						GlobalDataStore.selectedMinimumOrderValue = 0.00;
					}
					
					// The flags are reset before parsing, so a null column makes equalsIgnoreCase
					// throw into the empty catch and leaves them false. Only the text "true", in
					// any case, turns them on.
					GlobalDataStore.allowEmergencyOrders = false;
					GlobalDataStore.emergencyCutoffTime = "";
					GlobalDataStore.ordersNeedApproval = false;
					
					try
					{
						if (((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("AllowEmergencyOrders").equalsIgnoreCase("true"))
						{
							GlobalDataStore.allowEmergencyOrders = true;
							GlobalDataStore.emergencyCutoffTime = ((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("EmergencyOrderCutoffTime");
						}
							
						if (((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("OrdersNeedApproval").equalsIgnoreCase("true"))
						{
							GlobalDataStore.ordersNeedApproval = true;
						}
					}
					catch (Exception e)
					{
						
					}
					
					// A missing OrderByTime is stored as "", so later readers never see null from
					// this path.
					GlobalDataStore.orderByTime = ((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("OrderByTime");
					if (GlobalDataStore.orderByTime == null)
					{
						GlobalDataStore.orderByTime = "";
					}
					
					// A new order gets a random GUID. Its ID is the device code, a hyphen, the
					// compact date and a letter from nextOrderSuffix, e.g. device D7 gives
					// D7-<compact date>A for the first lettered order of that date.
					GlobalDataStore.currentOrderGuid = UUID.randomUUID().toString();

					GlobalDataStore.currentOrderId = GlobalDataStore.deviceCode + "-" + DateUtils.getNowCompactDate() + nextOrderSuffix("");

					// These keys are the extras CyKitOrderDetails receives. NewOrder is true and
					// every status starts at 0.
					Bundle bundle = new Bundle();

					bundle.putString("SupplierGuid", GlobalDataStore.selectedSupplierGuid);
					bundle.putString("SupplierName", GlobalDataStore.selectedSupplierName);
					bundle.putString("OrderGuid", GlobalDataStore.currentOrderGuid);
					bundle.putString("FavouriteGuid", ((Row) GlobalDataStore.favouriteRows.get(selectedIndex)).getValue("FavouriteGuid"));
					bundle.putBoolean("NewOrder", true);
					bundle.putInt("LookupDeliveryStatus", 0);
					bundle.putInt("OrderStatusID", 0);
					bundle.putInt("Rec_Status", 0);
					bundle.putString("OrderNote", "");
					bundle.putBoolean("ReadOnly", false);

					Intent orderActivity = new Intent(activity, CyKitOrderDetails.class);
					orderActivity.putExtras(bundle);

					// onActivityResult switches only on resultCode, so request code 550 is not
					// checked there.
					activity.startActivityForResult(orderActivity, 550);
				}

				// Runs whether or not an order was started.
				supplierDialog.cancel();
			}
		});

		supplierDialog.show();
	}
	
	/**
	 * Works like the favourite Close handler but reads the suppliers row, whose supplier GUID
	 * column is ManufacturerGuid. If the row has an open OrderGuid, it asks whether to open that
	 * order or start a new one; otherwise it starts a new order straight away. The supplier dialog
	 * is cancelled in every case, while any alert stays up as a separate dialog.
	 */
	private void startSupplierOrder()
	{
		if (selectedIndex > -1)
		{
			GlobalDataStore.selectedSupplierGuid = ((Row) suppliers.get(selectedIndex)).getValue("ManufacturerGuid");
			GlobalDataStore.selectedSupplierName = ((Row) suppliers.get(selectedIndex)).getValue("Description");
			try
			{
				GlobalDataStore.orderType = Integer.parseInt(((Row) suppliers.get(selectedIndex)).getValue("Type"));
			}
			catch (Exception e)
			{

			}
			
			GlobalDataStore.selectedOrderOption = 0;
			
			try
			{
				GlobalDataStore.selectedOrderOption = Integer.valueOf(((Row) suppliers.get(selectedIndex)).getValue("OrderOption"));
			}
			catch (Exception e)
			{
				GlobalDataStore.selectedOrderOption = 0;
			}

			GlobalDataStore.selectedMinDaysToDeliver = 0;

			try
			{
				GlobalDataStore.selectedMinimumOrderValue = Double.valueOf(((Row) suppliers.get(selectedIndex)).getValue("MinimumOrderValue"));
				GlobalDataStore.selectedMinDaysToDeliver = Integer.valueOf(((Row) suppliers.get(selectedIndex)).getValue("MinDaysToDeliver"));
				// The statement repeats the one above and gives the same value.
				GlobalDataStore.selectedMinDaysToDeliver = Integer.valueOf(((Row) suppliers.get(selectedIndex)).getValue("MinDaysToDeliver"));

				GlobalDataStore.selectedMaxItemLimitSoft = Double.valueOf(((Row) suppliers.get(selectedIndex)).getValue("MaximumItemLimitSoft"));
				GlobalDataStore.selectedMaxItemLimitHard = Double.valueOf(((Row) suppliers.get(selectedIndex)).getValue("MaximumItemLimitHard"));
				if (GlobalDataStore.selectedMaxItemLimitHard == 0)
				{
					GlobalDataStore.selectedMaxItemLimitHard = GlobalDataStore.maxItemValueLimit;
				}

				GlobalDataStore.selectedMaxOrderLimitSoft = Double.valueOf(((Row) suppliers.get(selectedIndex)).getValue("MaximumOrderLimitSoft"));
				GlobalDataStore.selectedMaxOrderLimitHard = Double.valueOf(((Row) suppliers.get(selectedIndex)).getValue("MaximumOrderLimitHard"));
				if (GlobalDataStore.selectedMaxOrderLimitHard == 0)
				{
					GlobalDataStore.selectedMaxOrderLimitHard = GlobalDataStore.maxOrderTotalLimit;
				}
			}
			catch (Exception e)
			{
				GlobalDataStore.selectedMinimumOrderValue = 0.00;
			}

			GlobalDataStore.allowEmergencyOrders = false;
			GlobalDataStore.emergencyCutoffTime = "";
			GlobalDataStore.ordersNeedApproval = false;
			
			try
			{
				if (((Row) suppliers.get(selectedIndex)).getValue("AllowEmergencyOrders").equalsIgnoreCase("true"))
				{
					GlobalDataStore.allowEmergencyOrders = true;
					GlobalDataStore.emergencyCutoffTime = ((Row) suppliers.get(selectedIndex)).getValue("EmergencyOrderCutoffTime");
				}
					
				if (((Row) suppliers.get(selectedIndex)).getValue("OrdersNeedApproval").equalsIgnoreCase("true"))
				{
					GlobalDataStore.ordersNeedApproval = true;
				}
			}
			catch (Exception e)
			{
				
			}
			
			GlobalDataStore.orderByTime = ((Row) suppliers.get(selectedIndex)).getValue("OrderByTime");
			if (GlobalDataStore.orderByTime == null)
			{
				GlobalDataStore.orderByTime = "";
			}
			
			// sql holds the supplier row's OrderGuid, which is null when the subquery found no
			// open order.
			String sql = ((Row) suppliers.get(selectedIndex)).getValue("OrderGuid");

			if (sql != null)
			{
				AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);

				alertbox.setTitle(R.string.supplier_existing_order_title);
				alertbox.setMessage(R.string.supplier_existing_order_message);
				final String existingOrderGuid = sql;

				alertbox.setPositiveButton(R.string.open_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Open reuses the existing GUID and the OrderID copied into the row by
						// loadSuppliers, so no new ID is generated.
						GlobalDataStore.currentOrderGuid = existingOrderGuid;
						GlobalDataStore.currentOrderId = ((Row) suppliers.get(selectedIndex)).getValue("OrderID");

						Bundle bundle = new Bundle();

						bundle.putString("SupplierGuid", GlobalDataStore.selectedSupplierGuid);
						bundle.putString("SupplierName", GlobalDataStore.selectedSupplierName);
						bundle.putString("OrderGuid", GlobalDataStore.currentOrderGuid);
						bundle.putBoolean("NewOrder", false);
						bundle.putInt("LookupDeliveryStatus", 0);
						bundle.putString("FavouriteGuid", "");
						bundle.putInt("OrderStatusID", 0);
						bundle.putInt("Rec_Status", Integer.parseInt(((Row) suppliers.get(selectedIndex)).getValue("Rec_Status")));
						bundle.putString("OrderNote", "");
						bundle.putBoolean("ReadOnly", false);

						Intent orderActivity = new Intent(activity, CyKitOrderDetails.class);
						orderActivity.putExtras(bundle);

						activity.startActivityForResult(orderActivity, 550);
					}
				});

				// New ignores the open order and creates a fresh GUID and ID, exactly as when no
				// open order exists.
				alertbox.setNeutralButton(R.string.new_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						GlobalDataStore.currentOrderGuid = UUID.randomUUID().toString();

						GlobalDataStore.currentOrderId = GlobalDataStore.deviceCode + "-" + DateUtils.getNowCompactDate() + nextOrderSuffix("");

						Bundle bundle = new Bundle();

						bundle.putString("SupplierGuid", GlobalDataStore.selectedSupplierGuid);
						bundle.putString("SupplierName", GlobalDataStore.selectedSupplierName);
						bundle.putString("OrderGuid", GlobalDataStore.currentOrderGuid);
						bundle.putBoolean("NewOrder", true);
						bundle.putInt("LookupDeliveryStatus", 0);
						bundle.putString("FavouriteGuid", "");						
						bundle.putInt("OrderStatusID", 0);
						bundle.putInt("Rec_Status", 0);
						bundle.putBoolean("ReadOnly", false);

						Intent orderActivity = new Intent(activity, CyKitOrderDetails.class);
						orderActivity.putExtras(bundle);

						activity.startActivityForResult(orderActivity, 550);
					}
				});

				// Cancel only closes the alert; the supplier dialog has already been cancelled.
				alertbox.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				});

				alertbox.show();
			}
			else
			{
				// No open order for this supplier, so a new one is started without asking.
				// FavouriteGuid and OrderNote are not put in this bundle.
				GlobalDataStore.currentOrderGuid = UUID.randomUUID().toString();

				GlobalDataStore.currentOrderId = GlobalDataStore.deviceCode + "-" + DateUtils.getNowCompactDate() + nextOrderSuffix("");

				Bundle bundle = new Bundle();

				bundle.putString("SupplierGuid", GlobalDataStore.selectedSupplierGuid);
				bundle.putString("SupplierName", GlobalDataStore.selectedSupplierName);
				bundle.putString("OrderGuid", GlobalDataStore.currentOrderGuid);
				bundle.putBoolean("NewOrder", true);
				bundle.putInt("LookupDeliveryStatus", 0);
				bundle.putInt("OrderStatusID", 0);
				bundle.putInt("Rec_Status", 0);
				bundle.putBoolean("ReadOnly", false);

				Intent orderActivity = new Intent(activity, CyKitOrderDetails.class);
				orderActivity.putExtras(bundle);

				activity.startActivityForResult(orderActivity, 550);
			}
		}

		// Also covers the single-supplier case, where the dialog was created but never shown.
		supplierDialog.cancel();
	}

	/**
	 * With an empty argument, it scans all orders newest first and stops at the first OrderID
	 * ending in a non-digit. If that ID's last hyphen segment starts with today's compact date, it
	 * returns the next character after the ID's last one, e.g. a final "B" gives "C". Otherwise it
	 * returns "A". If no such ID exists, existingOrderID ends on a digit or stays empty, giving
	 * "A". A non-empty argument returns its first character unchanged.
	 */
	private String nextOrderSuffix(String orderID)
	{
		if (orderID.length() == 0)
		{
			String nowDate = DateUtils.getNowCompactDate();

			String existingOrderID = "";

			ArrayList row = GlobalDataStore.database.query("SELECT OrderId FROM orders ORDER BY CreatedDate DESC");
			Iterator i = row.iterator();

			while (i.hasNext())
			{
				Row r = (Row) i.next();

				existingOrderID = r.getValue("OrderID");

				// Only a one-character string is tested, so digits count as numeric and letters do
				// not.
				if (!isNumeric(existingOrderID.substring(existingOrderID.length() - 1)))
				{
					break;
				}
			}

			if (existingOrderID.length() > 0)
			{
				if (!isNumeric(existingOrderID.substring(existingOrderID.length() - 1)))
				{
					String[] detail = existingOrderID.split("-");

					int segs = detail.length;

					// Takes the first six characters of the last hyphen segment, so it equals
					// nowDate only when the date string is six characters long.
					String oDate = detail[segs - 1].substring(0, 6);

					if (oDate.equalsIgnoreCase(nowDate) && existingOrderID.length() > 6)
					{
						// Character arithmetic: the code of the last character plus one, so "A"
						// becomes "B".
						orderID = Character.toString((char) (existingOrderID.charAt(existingOrderID.length() - 1) + 1));
					}
					else
					{
						orderID = "A";
					}
				}
				else
				{
					orderID = "A";
				}
			}
			else
			{
				orderID = "A";
			}
		}
		else
		{
			orderID = Character.toString(orderID.charAt(0));
		}

		return orderID;
	}

	/**
	 * Returns true when Double.parseDouble accepts the text and false on NumberFormatException.
	 * Here it only ever sees one-character strings.
	 */
	private boolean isNumeric(String value)
	{
		try
		{
			Double.parseDouble(value);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders);

		activity = this;

		// The numeric argument is passed as it stands.
		GlobalDataStore.checkInModuleUsage(151);

		orderList = (ListView) findViewById(R.id.orderList);

		newOrderButton = (Button) findViewById(R.id.btnNewOrder);

		popupAnchor = findViewById(R.id.popup_anchor);

		ordersLoader = new AsyncRefresher(this);

		newOrderButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSupplierDialog();
			}
		});
		
		favouritesButton = (Button) findViewById(R.id.btnFavourites);

		favouritesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showFavouriteDialog();
			}
		});
		
		SharedPreferences settings = getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE);
		// sortMode is restored before refreshOrders, so the first load uses the saved sort with no
		// menu action.
		sortMode = settings.getInt("OrdersSortOrder", 0);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_menu, null, false);

		// The size is given in SP, so the 350 by 530 popup scales with the font-size setting as
		// well as screen density.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 350, getResources().getDisplayMetrics());
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 530, getResources().getDisplayMetrics());

		// The popup is focusable. The interceptor dismisses it on any touch and returns false, so
		// the touch is still delivered.
		popupWindow = new PopupWindow(popupView, width, height, true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);

		popupWindow.setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// dismiss popup on any touch
				if (popupWindow != null)
				{
					popupWindow.dismiss();
				}
				return false;
			}
		});

		refreshOrders();

		GlobalDataStore.currentActivity2 = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_orders, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back finishes the screen. When pendingCount is 999, it first sets result 999 so the calling
	 * screen receives the same code that onActivityResult here passes up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (GlobalDataStore.pendingCount == 999)
			{
				activity.setResult(999);
			}

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The sort items store the new mode, then start the loader and post loadHandler, like
	 * refreshOrders but without reloading favourites or checking for empty orders. The help item
	 * shows the popup and schedules its dismissal after 8000 ms; exceptions from showing it are
	 * ignored. Every branch falls through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.sortHelp:
			try
			{
				popupWindow.showAtLocation(popupAnchor, Gravity.CENTER, 0, 0);
				popupAnchor.postDelayed(dismissPopupTask, 8000);
			}
			catch (Exception e)
			{
			}
			break;
		case R.id.sortByCreationDate:
			sortMode = 1;
			ordersLoader.start();
			loadHandler.sendEmptyMessage(0);
			break;
		case R.id.sortByWantedDate:
			sortMode = 2;
			ordersLoader.start();
			loadHandler.sendEmptyMessage(0);
			break;
		case R.id.sortByStatus:
			sortMode = 3;
			ordersLoader.start();
			loadHandler.sendEmptyMessage(0);
			break;
		case R.id.sortBySupplier:
			sortMode = 4;
			ordersLoader.start();
			loadHandler.sendEmptyMessage(0);
			break;
		case R.id.manageFavourites:
			Intent bhIntent = new Intent(activity, CyKitOrderFavourites.class);
			// Request code 555; the result is handled by the resultCode switch in onActivityResult
			// like any other.
			activity.startActivityForResult(bhIntent, 555);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Hides the manage-favourites item unless favouriteNames holds at least one entry, as left by
	 * the last loadOrderFavourites.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem favouritesMenu = menu.findItem(R.id.manageFavourites);
		favouritesMenu.setVisible(false);
		
		if (GlobalDataStore.favouriteNames != null)
		{
			if (GlobalDataStore.favouriteNames.length > 0)
			{
				favouritesMenu.setVisible(true);
			}
		}
		
		return true;
	}

	@Override
	public void onRefresh()
	{
		// Posts through runOnUiThread so refreshOrders, which changes views, runs on the UI thread
		// whichever thread called onRefresh.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				refreshOrders();
			}
		});
	}

	/**
	 * Order matters. Favourites load first so the button and menu reflect them, and syncRequired
	 * is cleared before loadOrders may set it again. The loader is started before the message is
	 * posted so that refreshHandler later stops a running refresher.
	 */
	public void refreshOrders()
	{
		loadOrderFavourites();
		
		checkOrdersWithNoItems();

		GlobalDataStore.syncRequired = false;
		ordersLoader.start();
		loadHandler.sendEmptyMessage(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data)
	{
		super.onActivityResult(requestCode, resultCode, Data);

		// Set back to this on every return from a child screen.
		GlobalDataStore.currentActivity2 = this;

		// 13 requeries everything, and 999 passes the same result up and finishes this screen. Any
		// other code only redraws the current rows through notifyDataSetChanged without a new
		// query.
		switch (resultCode)
		{
		case 13:
			refreshOrders();
			break;
		case 999:
			activity.setResult(999);
			activity.finish();
			break;
		default:
			if (ordersAdapter != null)
			{
				ordersAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
}
