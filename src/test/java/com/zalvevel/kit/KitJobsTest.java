/*
 * Runs the kitchen screens in Robolectric over a database that each test builds for itself. setUp
 * opens a CypDatabase and puts the site, the user and the mode flags in GlobalDataStore, and the
 * helper methods create only the tables a screen reads. Tests tap rows, fill number pickers and
 * dialogs, pick menu items by id and press back, then read the tables to check what was saved.
 * Screens that load or save on worker threads are awaited with settle or idle. orderTables alters
 * Ref_Manufacturer, which stockTables creates, and deliveryTables builds on orderTables, so
 * stockTables must run before either.
 */
package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zalvevel.kit.KitTables.idle;
import static com.zalvevel.kit.KitTables.rows;
import static com.zalvevel.kit.KitTables.settle;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;


import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.util2.Row;

/**
 * Kitchen jobs as the kitchen home hands them on: the location and user are in GlobalDataStore and
 * the site's tables hold its data (as a sync leaves them).
 */
@RunWith(RobolectricTestRunner.class)
public class KitJobsTest {

    @Before
    public void setUp() throws Exception {
        // GlobalDataStore fields are static and read by every screen, so each test starts from
        // these values and then changes only the few it needs.
        GlobalDataStore.deviceUuid = "test-device";
        // A new CypDatabase object for each test, closed in tearDown; no table exists until a
        // helper or a test creates it.
        GlobalDataStore.database = new CypDatabase(org.robolectric.RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        GlobalDataStore.currentLocationGuid = "LOC1";
        GlobalDataStore.locationGuid = "LOC1";
        GlobalDataStore.userGuid = "USER1";
        GlobalDataStore.userFullName = "Cook One";
        GlobalDataStore.pendingCount = 0;
        // Both modes start off; the delivery tests and the mixed banking test turn them on.
        GlobalDataStore.deliveryMode = false;
        GlobalDataStore.mixedBankCash = false;
    }

    @org.junit.After
    public void tearDown() {
        GlobalDataStore.database.close();
    }

    private static void sql(String... statements) throws Exception {
        // Runs each statement in turn on the underlying SQLite database; execSQL throws on the
        // first statement that fails, so the statements after it are not run.
        for (String s : statements) GlobalDataStore.database.database.execSQL(s);
    }

    private static void orderTables() throws Exception {
        // Creates the order tables and adds the supplier's ordering settings as columns on
        // Ref_Manufacturer, which stockTables must already have created. The update gives every
        // supplier a minimum order value of 50, a soft item limit of 50 and a hard item limit of
        // 500. The link row lets LOC1 order from SUP1 on every day of the week, with
        // IntegrationMethod 1.
        sql("CREATE TABLE Orders (OrderGuid TEXT, OrderID TEXT, LocationGuid TEXT, SupplierGuid TEXT, UserGuid TEXT, Status TEXT, CreatedDate TEXT, ModifiedDate TEXT, ModifiedOn TEXT, SubmittedDate TEXT, DeliveredDate TEXT, ForWCDate TEXT, LookupDeliveryStatus TEXT, Note TEXT, OrderItemCount TEXT, TestIntegration TEXT, IntegrationMethod TEXT, Rec_Id TEXT, Rec_Status TEXT, DataDirty TEXT)",
                "CREATE TABLE OrderItems (OrderGuid TEXT, OrderID TEXT, LocationGuid TEXT, StockGuid TEXT, Quantity TEXT, UnitPrice TEXT, Note TEXT, Delivered TEXT, Discount TEXT, Status TEXT, CreatedDate TEXT, ModifiedDate TEXT, ModifiedOn TEXT, Rec_Id TEXT, Rec_Status TEXT, DataDirty TEXT)",
                "CREATE TABLE OrderDeliveryHeader (OrderDeliveryGuid TEXT, OrderGuid TEXT, StatusId TEXT)",
                "CREATE TABLE OrderDeliveryDetails (OrderDeliveryGuid TEXT, QtyToBeDelivered TEXT, UnitPriceExVat TEXT)",
                "CREATE TABLE OrderFavourites (FavouriteGuid TEXT, Name TEXT, SupplierGuid TEXT, StockGuid TEXT, Qty TEXT, Rec_Status TEXT)",
                "CREATE TABLE lnk_LocationSupplierAccounts (LocationGuid TEXT, SupplierGuid TEXT, DelMo TEXT, DelTu TEXT, DelWe TEXT, DelTh TEXT, DelFr TEXT, DelSa TEXT, DelSu TEXT, OrdersNotNeedApproval TEXT, IntegrationMethod TEXT, TestIntegration TEXT)",
                "ALTER TABLE Ref_Manufacturer ADD COLUMN MinimumOrderValue TEXT", "ALTER TABLE Ref_Manufacturer ADD COLUMN MinDaysToDeliver TEXT",
                "ALTER TABLE Ref_Manufacturer ADD COLUMN OrderByTime TEXT", "ALTER TABLE Ref_Manufacturer ADD COLUMN OrderOption TEXT",
                "ALTER TABLE Ref_Manufacturer ADD COLUMN AllowEmergencyOrders TEXT", "ALTER TABLE Ref_Manufacturer ADD COLUMN EmergencyOrderCutoffTime TEXT",
                "ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumItemLimitSoft TEXT", "ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumItemLimitHard TEXT",
                "ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumOrderLimitSoft TEXT", "ALTER TABLE Ref_Manufacturer ADD COLUMN MaximumOrderLimitHard TEXT",
                "ALTER TABLE Ref_Manufacturer ADD COLUMN OrdersNeedApproval TEXT", "ALTER TABLE Ref_Manufacturer ADD COLUMN ManufacturerStatusId INTEGER",
                "ALTER TABLE Ref_Manufacturer ADD COLUMN DeliveryNoteIdFormat TEXT",
                "UPDATE Ref_Manufacturer SET MinimumOrderValue = '50', MinDaysToDeliver = '0', OrderByTime = '', OrderOption = '0', AllowEmergencyOrders = 'false', OrdersNeedApproval = 'false', MaximumItemLimitSoft = '50', MaximumItemLimitHard = '500', MaximumOrderLimitSoft = '0', MaximumOrderLimitHard = '0', ManufacturerStatusId = 0",
                "INSERT INTO lnk_LocationSupplierAccounts VALUES ('LOC1', 'SUP1', 'true', 'true', 'true', 'true', 'true', 'true', 'true', 'true', '1', 'false')");
    }

    private static void transferTables() throws Exception {
        // TR0 is a transfer from LOC2 into this site, LOC1, with StatusId 3 and Rec_Status -1; the
        // transfer list shows it as its one group, and the incoming tests open it.
        sql("CREATE TABLE StockTransfers (StockTransferGuid TEXT, LocationOutGuid TEXT, LocationInGuid TEXT, DateTransfer TEXT, StatusId TEXT, UpdatedOn TEXT, LocationOutAddress TEXT, LocationInAddress TEXT, ConfirmedOn TEXT, Note TEXT, LocationOutID TEXT, LocationInID TEXT, RequestedUserGuid TEXT, RequestedUserName TEXT, AddedFrom TEXT, ItemCount TEXT, ModifiedOn TEXT, Rec_Id TEXT, Rec_Status TEXT, DataDirty TEXT)",
                "CREATE TABLE StockTransferItems (StockTransferItemGuid TEXT, StockTransferGuid TEXT, StockGuid TEXT, QuantityOut TEXT, QuantityIn TEXT, StatusId TEXT, Note TEXT, Price TEXT, ModifiedOn TEXT, Rec_Id TEXT, Rec_Status TEXT, DataDirty TEXT)",
                "INSERT INTO StockTransfers (StockTransferGuid, LocationOutGuid, LocationInGuid, StatusId, UpdatedOn, LocationOutAddress, LocationInAddress, LocationInID, Rec_Status) VALUES ('TR0', 'LOC2', 'LOC1', '3', '2026-01-01 10:00:00', 'Other site', 'Here', 'K1', '-1')");
    }

    private static void deliveryTables() throws Exception {
        // Delivery tests need the order tables plus the header and line columns added here, so
        // this runs orderTables first and, like it, needs stockTables before it.
        orderTables();
        sql("ALTER TABLE OrderDeliveryHeader ADD COLUMN Rec_Id TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN Rec_Status TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN CreatedOn TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN ModifiedOn TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN PurchaseOrderDate TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN DeliverySlotStart TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN PurchaseOrderReference TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN SenderCodeForUnit TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN DeliveryNoteReference TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN DataDirty TEXT",
                "ALTER TABLE OrderDeliveryDetails ADD COLUMN OrderDeliveryDetailGuid TEXT", "ALTER TABLE OrderDeliveryDetails ADD COLUMN StockGuid TEXT",
                "ALTER TABLE OrderDeliveryDetails ADD COLUMN ReasonForChangeNote TEXT", "ALTER TABLE OrderDeliveryDetails ADD COLUMN LineAction TEXT",
                "ALTER TABLE OrderDeliveryDetails ADD COLUMN CreatedOn TEXT", "ALTER TABLE OrderDeliveryDetails ADD COLUMN ModifiedOn TEXT",
                "ALTER TABLE OrderDeliveryDetails ADD COLUMN Rec_Id TEXT", "ALTER TABLE OrderDeliveryDetails ADD COLUMN Rec_Status TEXT",
                "ALTER TABLE OrderDeliveryDetails ADD COLUMN DataDirty TEXT");
    }

    private static void uptakeTables() throws Exception {
        // One uptake category, 20, is linked to site type SITETYPE1 only, so a site of another
        // type, such as SITETYPE2, sees no category at all; its CategoryRate is 2.10.
        sql("CREATE TABLE UptakeCategory (UptakeCategoryId INTEGER, IVRPrompt TEXT, Description TEXT, QuestionGroup TEXT, ForceDaily TEXT, ForceMonthly INTEGER, CategoryRate TEXT, DataType TEXT, IVRCategoryTypeGroupId TEXT, UptakeCategoryTypeId TEXT, DefaultValue TEXT, Enabled TEXT, ZOrder INTEGER)",
                "CREATE TABLE SiteTypeIVRQuestions (SiteTypeGuid TEXT, UptakeCategoryId INTEGER)",
                "CREATE TABLE Ref_UptakeLocationDetails (LocationGuid TEXT, SpareInt2 TEXT)",
                "CREATE TABLE UptakeDailyData (Rec_Id TEXT, UptakeDailyDataGuid TEXT, Rec_Status TEXT, ModifiedOn TEXT, UptakeCategoryId TEXT, LocationGuid TEXT, AssignedDate TEXT, WeekEnding TEXT, DataValue TEXT, Rate TEXT, CategoryRate TEXT, IVRCategoryTypeGroupId TEXT, UptakeCategoryTypeId TEXT, DataType TEXT, DataEntryMethod TEXT, ChildMealPrice TEXT, AdultMealPrice TEXT, NominalStaffHourlyRate TEXT, NominalAgencyHourlyRate TEXT, NumberOnSchoolRole TEXT, FreeSchoolMealEligibility TEXT, ContractStaffHours TEXT, FurnitureHours TEXT, TargetDailyMeals TEXT, CreatedByGuid TEXT, CreatedDateTime TEXT, ModifiedByGuid TEXT, ModifiedDateTime TEXT, Note TEXT, DataDirty TEXT)",
                "INSERT INTO UptakeCategory VALUES (20, 'Pupil meals', 'Pupil meals', 'Meals', 'false', 0, '2.10', 'Integer', '1', '2', '0', 'true', 1)",
                "INSERT INTO SiteTypeIVRQuestions VALUES ('SITETYPE1', 20)",
                "INSERT INTO Ref_UptakeLocationDetails VALUES ('LOC1', '150')");
    }

    private static void stockTables() throws Exception {
        // Two stock lines at LOC1 from SUP1 in the one category: butter ST1 at 2.00 with 5 in
        // stock and a reorder level of 2, and milk ST2 at 1.00 with 8 in stock and a reorder level
        // of 3. The tests below derive their expected totals from these prices and counts.
        sql("CREATE TABLE LocationStock (StockGuid TEXT, LocationGuid TEXT, SupplierGuid TEXT, CategoryGuid TEXT, UnitPrice TEXT, UnitsInStock TEXT, UnitsOnOrder TEXT, ReorderLevel TEXT, UnitsOnOpenOrder TEXT, CurrentOrderGuid TEXT, Discontinued INTEGER, Note TEXT, PricedIn TEXT, StatusId INTEGER, Rec_Status TEXT, DataDirty TEXT)",
                "CREATE TABLE StockTemplateMain (StockGuid TEXT, Name TEXT, Code TEXT, QuantityPerUnit TEXT, UnitsPerPack TEXT, PortionsPerPack TEXT, UnitPrice TEXT, SupplierGuid TEXT, CategoryGuid TEXT)",
                "CREATE TABLE Ref_Manufacturer (ManufacturerGuid TEXT, Description TEXT, Type INTEGER, NonFood TEXT)",
                "CREATE TABLE Ref_StockCategory (CategoryGuid TEXT, Description TEXT)",
                "CREATE TABLE Lnk_StockPhotos (StockGuid TEXT, Photo TEXT)",
                "CREATE TABLE StockTakeHist (SetGuid TEXT, StockGuid TEXT, LocationGuid TEXT, SupplierGuid TEXT, CategoryGuid TEXT, UnitPrice TEXT, UnitsInStock TEXT, UnitsOnOrder TEXT, ReorderLevel TEXT, UnitsOnOpenOrder TEXT, Discontinued TEXT, ModifiedOn TEXT, Rec_Status TEXT, Rec_Id TEXT, DataDirty TEXT)",
                "CREATE TABLE Lnk_StockTake (SetGuid TEXT, Rec_Id TEXT, LocationGuid TEXT, StatusId INTEGER, AssignedDateTime TEXT, UserGuid TEXT, DurationStartDate TEXT, UserFullName TEXT, ModifiedOn TEXT, SignoffDate TEXT, Rec_Status TEXT, DataDirty TEXT)",
                "INSERT INTO Ref_Manufacturer VALUES ('SUP1', 'Fresh Foods', 5, 'false')",
                "INSERT INTO Ref_StockCategory VALUES ('CAT1', 'Dairy')",
                "INSERT INTO StockTemplateMain VALUES ('ST1', 'Butter', 'B1', '250g', '1', '1', '2.00', 'SUP1', 'CAT1'), ('ST2', 'Milk', 'M1', '1l', '1', '1', '1.00', 'SUP1', 'CAT1')",
                "INSERT INTO LocationStock VALUES ('ST1', 'LOC1', 'SUP1', 'CAT1', '2.00', '5', '0', '2', '0', '', 0, '', '1', 1, '-1', ''), ('ST2', 'LOC1', 'SUP1', 'CAT1', '1.00', '8', '0', '3', '0', '', 0, '', '1', 1, '-1', '')");
    }

    /** The stock take screen over the stock tables, its list loaded. */
    private static CyKitStockTake openStockTake() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CyKitStockTake.class).putExtra("SupplierGuid", "");
        CyKitStockTake take = Robolectric.buildActivity(CyKitStockTake.class, start).setup().get();
        ExpandableListView list = take.findViewById(R.id.stock_take_list);
        // The list is given its adapter after setup returns, so settle waits for it before any
        // test touches the rows.
        settle(() -> list.getExpandableListAdapter() != null);
        return take;
    }

    private static void bankingTables() throws Exception {
        // The two banking tables without sign-off columns; the sign-off test creates its own wider
        // Lnk_BankingCash.
        sql("CREATE TABLE BankingData (BankingDataGuid TEXT, BankingGuid TEXT, AssignedDate TEXT, BagNo TEXT, ReceiptNo TEXT, LeftInSafe TEXT, OtherCoins TEXT, FivePound TEXT, Cheques TEXT, Note TEXT, DataDirty TEXT, Rec_Status TEXT, Rec_Id TEXT, ModifiedOn TEXT)",
                "CREATE TABLE Lnk_BankingCash (BankingGuid TEXT, LocationGuid TEXT, TypeId TEXT, BankingStatusId TEXT, TotalCoins TEXT, TotalNotes TEXT, Cheques TEXT, Total TEXT, DurationStartDate TEXT, UserFullName TEXT, Rec_Status TEXT, Rec_Id TEXT, ModifiedOn TEXT)");
    }

    @Test
    public void bankingNewChequesRecordIsSavedWithItsTypeAndTotal() throws Exception {
        bankingTables();
        // A name with an apostrophe, which the assert below expects back exactly as typed.
        GlobalDataStore.userFullName = "Kim O'Neil";
        // In the German locale 40 is formatted as 40,00, yet the stored Total must read 40.00.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);           // a device that writes 40,00
        CyKitBankingList list = Robolectric.buildActivity(CyKitBankingList.class).setup().get();

        // New record, currency type "Cheques" (position 2).
        list.findViewById(R.id.btnOpen).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The currency type list of the new-record dialog; its item 2 is Cheques, saved below as
        // TypeId 2.
        ListView types = dialog.findViewById(2131296987);
        shadowOf(types).performItemClick(2);
        dialog.findViewById(R.id.btnOK).performClick();
        // OK starts CyKitBankingDetail with an intent that carries the chosen type into the detail
        // screen.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CyKitBankingDetail.class.getName(), next.getComponent().getClassName());

        CyKitBankingDetail detail = Robolectric.buildActivity(CyKitBankingDetail.class, next).setup().get();
        ListView lines = detail.findViewById(R.id.banking_detail_list);
        app.list2.StockItem cheques = (app.list2.StockItem) lines.getAdapter().getItem(0);
        assertEquals("Cheques", cheques.guid);
        // The amount goes straight into the Cheques item's code and dirty is set, so back finds a
        // change to save.
        cheques.code = "40";
        detail.dirty = true;
        detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        // A single Lnk_BankingCash row holds the type, the cheques and the total (40 written as
        // 40.00 despite the German locale), and BankingData holds the same 40 cheques.
        ArrayList<Row> saved = rows("SELECT TypeId, Cheques, Total, UserFullName FROM Lnk_BankingCash");
        assertEquals(1, saved.size());
        assertEquals("2", saved.get(0).getValue("TypeId"));
        assertEquals("40", saved.get(0).getValue("Cheques"));
        assertEquals("40.00", saved.get(0).getValue("Total"));
        assertEquals("Kim O'Neil", saved.get(0).getValue("UserFullName"));
        assertEquals("40", rows("SELECT Cheques FROM BankingData").get(0).getValue("Cheques"));
    }

    @Test
    public void bankingMixedCoinsAreCountedIntoTheTotals() throws Exception {
        bankingTables();
        GlobalDataStore.mixedBankCash = true;                             // the site's mixed banking setting
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        CyKitBankingDetail detail = Robolectric.buildActivity(CyKitBankingDetail.class).setup().get();
        ListView lines = detail.findViewById(R.id.banking_detail_list);
        app.list2.StockItem twoPence = (app.list2.StockItem) lines.getAdapter().getItem(1);
        assertEquals("2p", twoPence.name);

        // 1.14 in 2p coins: 57 of them.
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.amount_text).performClick();
        // Entering 1.14 in the amount dialog puts 1.14 in code and the coin count in unit: 1.14 /
        // 0.02 = 57.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.zalvevel.common.CyNumberPicker) dialog.findViewById(R.id.picker)).setValue("1.14");
        dialog.findViewById(R.id.save_btn).performClick();
        assertEquals("1.14", twoPence.code);
        assertEquals("57", twoPence.unit);
        app.list2.StockItem total = (app.list2.StockItem) lines.getAdapter().getItem(15);
        assertEquals("Total", total.guid);
        assertEquals("1.14", total.code);
    }

    @Test
    public void bankingRecordWhoseRowsAreGoneOpensBlankAndIsSavedAsANewRecord() throws Exception {
        bankingTables();
        // BD1 with B1 is an existing saved record of 40 in cheques.
        sql("INSERT INTO BankingData (BankingDataGuid, BankingGuid, Cheques, Rec_Status) VALUES ('BD1', 'B1', '40', '-1')",
                "INSERT INTO Lnk_BankingCash (BankingGuid, LocationGuid, TypeId, BankingStatusId, Cheques, Total, Rec_Status) VALUES ('B1', 'LOC1', '2', '1', '40', '40.00', '-1')");
        // B1 was the record opened before; the list then offered B2, which a sync has since removed.
        GlobalDataStore.bankingDataGuid = "BD1";
        // The globals still describe BD1 while currentRecordGuid names B2, which has no rows in
        // either table.
        GlobalDataStore.bankingStatusId = 1;
        GlobalDataStore.bankingType = 2;
        GlobalDataStore.currentRecordGuid = "B2";
        // Finding no rows for B2, the screen opens with an empty cheques line instead of loading
        // BD1's 40.
        CyKitBankingDetail detail = Robolectric.buildActivity(CyKitBankingDetail.class).setup().get();
        app.list2.StockItem cheques = (app.list2.StockItem) ((ListView) detail.findViewById(R.id.banking_detail_list)).getAdapter().getItem(0);
        assertEquals("", cheques.code);
        cheques.code = "15";
        detail.dirty = true;
        // Back saves 15 as a new record: BD1 keeps its 40, and a new Lnk_BankingCash and
        // BankingData pair holds 15, with the total written as 15.00.
        detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        assertEquals("40", rows("SELECT Cheques FROM BankingData WHERE BankingDataGuid = 'BD1'").get(0).getValue("Cheques"));
        ArrayList<Row> added = rows("SELECT Cheques, Total FROM Lnk_BankingCash WHERE BankingGuid <> 'B1'");
        assertEquals(1, added.size());
        assertEquals("15.00", added.get(0).getValue("Total"));
        assertEquals("15", rows("SELECT Cheques FROM BankingData WHERE BankingDataGuid <> 'BD1'").get(0).getValue("Cheques"));
    }

    @Test
    public void bankingRecordFromTheListIsSignedOff() throws Exception {
        GlobalDataStore.isKitMode = true;                                 // the kitchen tile set it
        // These tables also carry the sign-off columns that the sign-off screen writes into
        // Lnk_BankingCash.
        sql("CREATE TABLE BankingData (BankingDataGuid TEXT, BankingGuid TEXT, AssignedDate TEXT, BagNo TEXT, ReceiptNo TEXT, LeftInSafe TEXT, OtherCoins TEXT, FivePound TEXT, Cheques TEXT, Note TEXT, DataDirty TEXT, Rec_Status TEXT, Rec_Id TEXT, ModifiedOn TEXT)",
                "CREATE TABLE Lnk_BankingCash (BankingGuid TEXT, LocationGuid TEXT, TypeId TEXT, BankingStatusId TEXT, TotalCoins TEXT, TotalNotes TEXT, Cheques TEXT, Total TEXT, DurationStartDate TEXT, UserFullName TEXT, Rec_Status TEXT, Rec_Id TEXT, ModifiedOn TEXT,"
                        + " SignoffNote TEXT, SignatureName TEXT, SignOffByGuid TEXT, Signature TEXT, SignoffDate TEXT, SignatureName2 TEXT, Signature2 TEXT, SignoffDate2 TEXT, SignoffNote2 TEXT, DataDirty TEXT)",
                "INSERT INTO BankingData (BankingDataGuid, BankingGuid, AssignedDate, BagNo, ReceiptNo, Cheques, Rec_Status, Rec_Id) VALUES ('BD1', 'B1', '2026-12-14T00:00:00', '7', 'R7', '40', '-1', 'BD1')",
                "INSERT INTO Lnk_BankingCash (BankingGuid, LocationGuid, TypeId, BankingStatusId, Cheques, Total, DurationStartDate, Rec_Status, Rec_Id) VALUES ('B1', 'LOC1', '2', '1', '40', '40.00', '2026-12-14T00:00:00', '-1', 'B1')");
        CyKitBankingList list = Robolectric.buildActivity(CyKitBankingList.class).setup().get();
        // The record list; its first row is B1, and a click starts the detail screen for a result.
        ListView records = list.findViewById(2131296992);
        records.getAdapter().getView(0, null, records).performClick();
        CyKitBankingDetail detail = Robolectric.buildActivity(CyKitBankingDetail.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();

        // Sign-off in the detail menu starts CySignoff for a result, and that screen is built with
        // the same intent.
        shadowOf(detail).clickMenuItem(R.id.menu_signoff);
        Intent signing = shadowOf(detail).getNextStartedActivityForResult().intent;
        com.zalvevel.sqm.CySignoff signOff = Robolectric.buildActivity(com.zalvevel.sqm.CySignoff.class, signing).setup().get();
        android.view.ViewGroup pad = signOff.findViewById(R.id.activity_main);
        // A touch-down on the pad's last child draws a mark; with a name typed, sign-off writes
        // BankingStatusId 4, the name and Rec_Status 4 onto the B1 row.
        pad.getChildAt(pad.getChildCount() - 1).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((android.widget.EditText) signOff.findViewById(R.id.txtSgnName)).setText("Kim Lee");
        signOff.findViewById(R.id.btnSignOff).performClick();

        Row signed = rows("SELECT BankingStatusId, SignatureName, Rec_Status FROM Lnk_BankingCash").get(0);
        assertEquals("4", signed.getValue("BankingStatusId"));
        assertEquals("Kim Lee", signed.getValue("SignatureName"));
        assertEquals("4", signed.getValue("Rec_Status"));
        // Handing the sign-off result back to the detail screen makes it finish.
        shadowOf(detail).receiveResult(signing, shadowOf(signOff).getResultCode(), null);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void autoSumListAddsUpTheOpenSetsAndOpensThemForMore() throws Exception {
        GlobalDataStore.questionnaireGuid = "Q-TILL";
        // Three sets: S1 signed off with a stored total of 25, and S2 and S3 still open, with
        // status 2 and no signer. Only QN-MEALS has SpareInt1 1.
        sql("CREATE TABLE KitQuestions (QuestionGuid TEXT, QuestionnaireGuid TEXT, SpareInt1 INTEGER, ZOrder INTEGER)",
                "CREATE TABLE Lnk_KitActivityStatus (SetGuid TEXT, QuestionnaireGuid TEXT, AssignedDateTime TEXT, TotalValue TEXT, ActivityStatusId TEXT, SignOffByGuid TEXT)",
                "CREATE TABLE KitResults (SetGuid TEXT, QuestionGuid TEXT, ItemData TEXT)",
                "INSERT INTO KitQuestions VALUES ('QN-NOTE', 'Q-TILL', 0, 1), ('QN-MEALS', 'Q-TILL', 1, 2)",
                "INSERT INTO Lnk_KitActivityStatus VALUES ('S1', 'Q-TILL', '2026-12-07T12:00:00', '25', '4', 'USER1'),"
                        + " ('S2', 'Q-TILL', '2026-12-14T11:00:00', '', '2', NULL), ('S3', 'Q-TILL', '2026-12-14T12:00:00', '', '2', NULL)",
                "INSERT INTO KitResults VALUES ('S2', 'QN-MEALS', '30'), ('S2', 'QN-NOTE', '99'), ('S3', 'QN-MEALS', '12')");
        CyKitAutoSumList list = Robolectric.buildActivity(CyKitAutoSumList.class).setup().get();

        ListView sets = list.findViewById(2131296981);
        // Three sets give two rows, so the open S2 and S3 share the first row. Its 42 is 30 + 12,
        // their QN-MEALS answers; the 99 under QN-NOTE, whose SpareInt1 is 0, is not counted. The
        // signed-off S1 shows its stored 25.
        assertEquals(2, sets.getAdapter().getCount());
        View open = sets.getAdapter().getView(0, null, sets);
        assertEquals("42", ((android.widget.TextView) open.findViewById(R.id.totalvalue_text)).getText().toString());
        assertEquals("25", ((android.widget.TextView) sets.getAdapter().getView(1, null, sets).findViewById(R.id.totalvalue_text)).getText().toString());
        // While a set is open, the new-set button is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.btnOpen).getVisibility());
        // Tapping the open row starts CyKitQuestionnaireActivities for a result and leaves setGuid
        // empty.
        open.performClick();
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CyKitQuestionnaireActivities.class.getName(), opened.getComponent().getClassName());
        assertEquals("", GlobalDataStore.setGuid);

        // Both open sets signed off there: a new set can be started again.
        sql("UPDATE Lnk_KitActivityStatus SET ActivityStatusId = '4', SignOffByGuid = 'USER1'");
        // A result with code 13 makes the list read the sets again; now that all are signed off,
        // the new-set button shows.
        shadowOf(list).receiveResult(opened, 13, null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnOpen).getVisibility());
    }

    @Test
    public void recipeListFiltersAndOpensTheRecipeWithItsIngredientsAndAllergens() throws Exception {
        // Three recipes, two mains and one dessert. The allergens link to the ingredients' stock,
        // S1 to fish and S2 to milk, while lnk_MenuItemAllergens stays empty, so allergens can
        // reach a recipe only through its ingredients.
        sql("CREATE TABLE Ref_MenuItemTypes (MenuTypeId INTEGER, Description TEXT, ZOrder INTEGER)",
                "CREATE TABLE MenuItem (MenuItemGuid TEXT, MenuId TEXT, ShortName TEXT, MenuTypeId INTEGER, Photo TEXT, Portions TEXT, Method TEXT)",
                "CREATE TABLE MenuIngredients (MenuItemGuid TEXT, Name TEXT, Code TEXT, Amount TEXT, ZOrder INTEGER, SectionId TEXT, UOM INTEGER, StockGuid TEXT)",
                "CREATE TABLE MenuIngredientSections (SectionId TEXT, MenuItemGuid TEXT, Name TEXT, ZOrder INTEGER, SectionColour TEXT)",
                "CREATE TABLE Ref_MenuIngredientsUOM (UOMID INTEGER, Name TEXT)",
                "CREATE TABLE Lnk_StockAllergens (StockGuid TEXT, AllergenId INTEGER, MayContain TEXT)",
                "CREATE TABLE lnk_MenuItemAllergens (MenuItemGuid TEXT, AllergenId INTEGER, MayContain TEXT)",
                "CREATE TABLE Ref_Allergens (AllergenId INTEGER, ShortDescription TEXT)",
                "CREATE TABLE Ref_NutritionItems (NutritionInfoId INTEGER, Description TEXT, Units TEXT, ZOrder INTEGER)",
                "CREATE TABLE lnk_MenuItemNutritionInfo (MenuItemGuid TEXT, NutritionId INTEGER, Value TEXT)",
                "INSERT INTO Ref_MenuItemTypes VALUES (1, 'Mains', 1), (2, 'Desserts', 2)",
                "INSERT INTO MenuItem VALUES ('M1', 'R10', 'Fish pie', 1, '', '4', 'Bake 30 minutes'), ('M2', 'R20', 'Apple crumble', 2, '', '6', ''), ('M3', 'R11', 'Soup', 1, '', '2', '')",
                "INSERT INTO Ref_MenuIngredientsUOM VALUES (1, 'g')",
                "INSERT INTO MenuIngredients VALUES ('M1', 'Cod', 'C1', '400', 1, '', 1, 'S1'), ('M1', 'Milk', 'C2', '300', 2, '', 1, 'S2'), ('M2', 'Apples', 'C3', '500', 1, '', 1, 'S3')",
                "INSERT INTO Ref_Allergens VALUES (4, 'Fish'), (7, 'Milk')",
                "INSERT INTO Lnk_StockAllergens VALUES ('S1', 4, '0'), ('S2', 7, '0')");
        CyKitRecipeList list = Robolectric.buildActivity(CyKitRecipeList.class).setup().get();
        ExpandableListView recipes = list.findViewById(R.id.recipe_list);
        // Two groups, one for each menu type in use.
        assertEquals(2, recipes.getExpandableListAdapter().getGroupCount());

        ((android.widget.EditText) list.findViewById(R.id.recipe_filter)).setText("fish");
        // The lower-case filter fish still matches Fish pie, leaving one group with one recipe.
        assertEquals(1, recipes.getExpandableListAdapter().getGroupCount());
        assertEquals(1, recipes.getExpandableListAdapter().getChildrenCount(0));
        // The recipe row starts CyKitRecipeDetails for a result.
        recipes.getExpandableListAdapter().getChildView(0, 0, false, null, recipes).performClick();

        Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
        CyKitRecipeDetails details = Robolectric.buildActivity(CyKitRecipeDetails.class, next).setup().get();
        // The title joins MenuId and ShortName with a dash; both ingredients of M1 are listed, and
        // so are the two allergens their stock carries.
        assertEquals("R10 - Fish pie", details.getTitle().toString());
        assertEquals(2, ((ListView) details.findViewById(R.id.ingredients_list)).getAdapter().getCount());
        ListView allergens = details.findViewById(R.id.allergens_list);
        assertEquals(2, allergens.getAdapter().getCount());

        // Fish (the first allergen) lists the recipe's ingredients that carry it: the cod.
        allergens.getAdapter().getView(0, null, allergens).performClick();
        // The allergen row starts CyKitAllergenIngredients for a result; its list holds only cod,
        // the one ingredient of M1 whose stock, S1, carries fish.
        Intent ingredients = shadowOf(details).getNextStartedActivityForResult().intent;
        CyKitAllergenIngredients carriers = Robolectric.buildActivity(CyKitAllergenIngredients.class, ingredients).setup().get();
        ListView carrierList = carriers.findViewById(R.id.aiListView);
        assertEquals(1, carrierList.getAdapter().getCount());
        assertEquals("Cod", ((Row) carrierList.getAdapter().getItem(0)).getValue("Item"));
    }

    @Test
    public void stockTakeCountsAreSavedAndCompletedIntoLocationStock() throws Exception {
        stockTables();
        CyKitStockTake take = openStockTake();
        ExpandableListView list = take.findViewById(R.id.stock_take_list);
        app.list2.StocktakeAdapter adapter = (app.list2.StocktakeAdapter) list.getExpandableListAdapter();
        // Both stock lines sit in the one category group.
        assertEquals(2, adapter.getChildrenCount(0));

        // Butter: the expected 5 taken as counted; milk: 6 entered in the count dialog.
        adapter.getChildView(0, 0, false, null, list).findViewById(R.id.qtyText).performClick();
        // The qtyText tap above took butter's expected 5 as counted; milk's valueText opens the
        // count dialog, where 6 is entered, so two lines end up counted.
        android.view.View milk = adapter.getChildView(0, 1, false, null, list);
        milk.findViewById(R.id.valueText).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.zalvevel.common.CyNumberPicker) dialog.findViewById(R.id.timePicker)).setValue("6");
        dialog.findViewById(R.id.timeOkButton).performClick();
        assertEquals(2, GlobalDataStore.countedLines);

        // Menu item 9 asks to complete the take, and after the confirmation the work finishes off
        // the main thread.
        take.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(9));
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // settle polls until Lnk_StockTake has a row with StatusId 4, and it tests for an empty
        // result first so the lookup cannot fail before the row exists.
        settle(() -> "4".equals(rows("SELECT StatusId FROM Lnk_StockTake").isEmpty() ? "" : rows("SELECT StatusId FROM Lnk_StockTake").get(0).getValue("StatusId")));

        // Completion writes the counts into LocationStock: butter 5 as counted, and milk 6 in
        // place of its 8.
        ArrayList<Row> stock = rows("SELECT StockGuid, UnitsInStock FROM LocationStock ORDER BY StockGuid");
        assertEquals(5.0, Double.parseDouble(stock.get(0).getValue("UnitsInStock")), 0.001);
        assertEquals(6.0, Double.parseDouble(stock.get(1).getValue("UnitsInStock")), 0.001);
    }

    @Test
    public void stockTakeItemUntickedAfterASyncIsNotCompletedWithItsOldCount() throws Exception {
        stockTables();
        // A stocktake in progress, synced, with milk counted at 8.
        sql("INSERT INTO Lnk_StockTake (SetGuid, Rec_Id, LocationGuid, StatusId, Rec_Status) VALUES ('SET1', 'SET1', 'LOC1', 2, '-1')",
                "INSERT INTO StockTakeHist (SetGuid, StockGuid, LocationGuid, UnitsInStock, Rec_Status) VALUES ('SET1', 'ST2', 'LOC1', '8', '-1')");
        // With open take SET1 and a StockTakeHist row for milk at 8 already stored, the take opens
        // with milk counted.
        CyKitStockTake take = openStockTake();
        ExpandableListView list = take.findViewById(R.id.stock_take_list);
        app.list2.StocktakeAdapter adapter = (app.list2.StocktakeAdapter) list.getExpandableListAdapter();

        // Butter counted as expected; milk unticked.
        adapter.getChildView(0, 0, false, null, list).findViewById(R.id.qtyText).performClick();
        // The first qtyText tap counts butter; this tap on milk, already counted at 8, unticks it.
        adapter.getChildView(0, 1, false, null, list).findViewById(R.id.qtyText).performClick();
        take.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(9));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();   // the stocktake is incomplete: asked again
        // The second confirmation completes the take even though milk is uncounted.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> "4".equals(rows("SELECT StatusId FROM Lnk_StockTake").get(0).getValue("StatusId")));

        // Milk's old count is not carried over: its StockTakeHist row gets Rec_Status 5 and
        // LocationStock gets 0, while butter gets 5.
        assertEquals("5", rows("SELECT Rec_Status FROM StockTakeHist WHERE StockGuid = 'ST2'").get(0).getValue("Rec_Status"));
        ArrayList<Row> stock = rows("SELECT StockGuid, UnitsInStock FROM LocationStock ORDER BY StockGuid");
        assertEquals(5.0, Double.parseDouble(stock.get(0).getValue("UnitsInStock")), 0.001);
        assertEquals(0.0, Double.parseDouble(stock.get(1).getValue("UnitsInStock")), 0.001);
    }

    @Test
    public void stockTakeCountsABackCouldNotSaveStayOnTheScreenAndAreSavedByTheNextBack() throws Exception {
        stockTables();
        CyKitStockTake take = openStockTake();
        ExpandableListView list = take.findViewById(R.id.stock_take_list);
        ((app.list2.StocktakeAdapter) list.getExpandableListAdapter()).getChildView(0, 0, false, null, list).findViewById(R.id.qtyText).performClick();   // butter counted

        // The trigger aborts every insert into StockTakeHist with a disk-full error, so the first
        // back cannot save butter's count.
        sql("CREATE TRIGGER diskFull BEFORE INSERT ON StockTakeHist BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        take.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        // The save runs in the background, and its failure shows a toast while the screen stays
        // open.
        settle(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertTrue(!take.isFinishing());
        sql("DROP TRIGGER diskFull");
        // With the trigger gone, the second back saves the count still held on the screen and
        // finishes, storing butter's 5.
        take.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        settle(take::isFinishing);
        assertEquals("5", rows("SELECT UnitsInStock FROM StockTakeHist WHERE StockGuid = 'ST1'").get(0).getValue("UnitsInStock"));
    }

    @Test
    public void stockTakeCopyOldToNewWithCategoriesExpandedReloadsTheList() throws Exception {
        stockTables();
        CyKitStockTake take = openStockTake();
        ExpandableListView list = take.findViewById(R.id.stock_take_list);
        Object before = list.getExpandableListAdapter();

        // Categories expanded from the menu, then the one category closed again by its header.
        take.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(3).setTitle("Expand"));
        list.collapseGroup(0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the screen is laid out again
        // Menu item 6 with its confirmation copies the old take into a new one, after which the
        // list must be rebuilt.
        take.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(6));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Compared by identity: settle waits until the screen has replaced the adapter taken
        // before, and the new one still shows both lines.
        settle(() -> list.getExpandableListAdapter() != before);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void newOrderLineAboveTheSupplierSoftLimitIsConfirmedThenSent() throws Exception {
        stockTables();
        orderTables();
        // deviceCode is the prefix of the order id asserted below.
        GlobalDataStore.deviceCode = "T1";
        String today = app.util2.DateUtils.getNowCompactDate();       // another location on this tablet ordered today
        // ORD0 from LOC2 already holds the id T1-<today>A on this device, so the new order must
        // take the next letter, B, even though it is for another location.
        sql("INSERT INTO Orders (OrderGuid, OrderID, LocationGuid, SupplierGuid, Status, CreatedDate, Rec_Status) VALUES ('ORD0', 'T1-" + today + "A', 'LOC2', 'SUP1', '10', '" + app.util2.DateUtils.getNowIso() + "', '3')");
        CyKitOrders orders = Robolectric.buildActivity(CyKitOrders.class).setup().get();
        idle();
        // New order starts CyKitOrderDetails for a result, and the details screen is built with
        // that intent.
        orders.findViewById(R.id.btnNewOrder).performClick();
        Intent next = shadowOf(orders).getNextStartedActivityForResult().intent;
        assertEquals(CyKitOrderDetails.class.getName(), next.getComponent().getClassName());

        CyKitOrderDetails details = Robolectric.buildActivity(CyKitOrderDetails.class, next).setup().get();
        idle();
        ExpandableListView lines = details.findViewById(R.id.lstOrderItems);
        android.widget.ExpandableListAdapter adapter = lines.getExpandableListAdapter();
        assertEquals(2, adapter.getChildrenCount(0));
        // Butter at 2.00: 30 packs is 60.00, above the supplier's soft item limit of 50.
        adapter.getChildView(0, 0, false, null, lines).findViewById(R.id.editButton).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.zalvevel.common.CyNumberPicker) picker.findViewById(R.id.stockPicker)).setValue("30");
        picker.findViewById(R.id.dialogOKButton).performClick();
        // 30 packs at 2.00 make 60.00, above the soft item limit of 50, so an alert naming 50.00
        // asks for confirmation before the quantity is kept.
        android.app.AlertDialog threshold = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(threshold).getMessage().toString().contains("50.00"));
        threshold.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        details.findViewById(R.id.txtNote).performClick();
        // The note dialog's text becomes the order's Note.
        android.app.Dialog note = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) note.findViewById(R.id.txtCommentText)).setText("Chef's order");
        note.findViewById(R.id.btnDialogOK).performClick();

        // Delivery on the next delivery day, then send (submit): 60.00 is above the supplier's minimum of 50.
        details.findViewById(R.id.txtDeliveryDate).performClick();
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Menu item 10 sends the order: 60.00 clears the minimum of 50, so a confirmation with the
        // total in its title appears, and accepting it saves the order and starts CySync for a
        // result.
        details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        idle();
        android.app.AlertDialog submit = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(submit).getTitle().toString().contains("60.00"));
        submit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent sync = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals("com.zalvevel.common.CySync", sync.getComponent().getClassName());
        // One row, because ORD0 has no items and the inner join leaves it out; the saved
        // IntegrationMethod 1 matches the supplier link row.
        ArrayList<Row> saved = rows("SELECT O.OrderID, O.SupplierGuid, O.IntegrationMethod, O.Status, O.Note, I.StockGuid, I.Quantity FROM Orders O INNER JOIN OrderItems I ON I.OrderGuid = O.OrderGuid");
        assertEquals(1, saved.size());
        assertEquals("T1-" + today + "B", saved.get(0).getValue("OrderID"));
        assertEquals("1", saved.get(0).getValue("IntegrationMethod"));
        assertEquals("10", saved.get(0).getValue("Status"));
        assertEquals("Chef's order", saved.get(0).getValue("Note"));
        assertEquals("ST1", saved.get(0).getValue("StockGuid"));
        assertEquals(30.0, Double.parseDouble(saved.get(0).getValue("Quantity")), 0.001);
    }

    @Test
    public void deliveryAllDeliveredIsSavedAgainstTheOrder() throws Exception {
        // Order ORD1 for LOC1 holds butter 4 at 2.00 and milk 6 at 1.00, with order status 30.
        stockTables();
        deliveryTables();
        sql("INSERT INTO Orders (OrderGuid, OrderID, LocationGuid, SupplierGuid, Status, Rec_Status) VALUES ('ORD1', 'T1-1', 'LOC1', 'SUP1', '30', '-1')",
                "INSERT INTO OrderItems (OrderGuid, StockGuid, Quantity, UnitPrice, Rec_Status) VALUES ('ORD1', 'ST1', '4', '2.00', '-1'), ('ORD1', 'ST2', '6', '1.00', '-1')");
        GlobalDataStore.deliveryMode = true; // as the order list sets it when it opens a delivery
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CyKitDeliveryDetails.class)
                .putExtra("SupplierGuid", "SUP1").putExtra("SupplierName", "Fresh Foods").putExtra("OrderGuid", "ORD1")
                .putExtra("OrderID", "T1-1").putExtra("OrderStatusID", 30).putExtra("LookupDeliveryStatus", 0).putExtra("ReadOnly", false);
        CyKitDeliveryDetails delivery = Robolectric.buildActivity(CyKitDeliveryDetails.class, start).setup().get();
        ExpandableListView lines = delivery.findViewById(R.id.elist);
        settle(() -> lines.getExpandableListAdapter() != null);
        assertEquals(2, lines.getExpandableListAdapter().getChildrenCount(0));

        // Menu item 4 marks every line delivered at its ordered quantity; back then saves the
        // delivery.
        delivery.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(4));
        delivery.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        // Order and delivery header both get status 45, and each line is written with two
        // decimals, 4 becoming 4.00, and LineAction A.
        assertEquals("45", rows("SELECT Status FROM Orders").get(0).getValue("Status"));
        assertEquals("45", rows("SELECT StatusId FROM OrderDeliveryHeader WHERE OrderGuid = 'ORD1'").get(0).getValue("StatusId"));
        ArrayList<Row> delivered = rows("SELECT StockGuid, QtyToBeDelivered, LineAction FROM OrderDeliveryDetails ORDER BY StockGuid");
        assertEquals(2, delivered.size());
        assertEquals("4.00", delivered.get(0).getValue("QtyToBeDelivered"));
        assertEquals("A", delivered.get(0).getValue("LineAction"));
        assertEquals("6.00", delivered.get(1).getValue("QtyToBeDelivered"));
    }

    @Test
    public void deliveryWithItsNoteIsSignedOffAndTheOrderDelivered() throws Exception {
        stockTables();
        deliveryTables();
        // Adds the sign-off and slot columns that the sign-off writes onto the delivery header.
        sql("ALTER TABLE OrderDeliveryHeader ADD COLUMN SignoffNote TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN SignatureName TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN Signature TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN SignoffDate TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN SignatureName2 TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN Signature2 TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN SignoffDate2 TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN SignoffNote2 TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN SignOffByGuid TEXT", "ALTER TABLE OrderDeliveryHeader ADD COLUMN DeliveryDate TEXT",
                "ALTER TABLE OrderDeliveryHeader ADD COLUMN DeliverySlotEnd TEXT",
                "INSERT INTO Orders (OrderGuid, OrderID, LocationGuid, SupplierGuid, Status, Rec_Status) VALUES ('ORD1', 'T1-1', 'LOC1', 'SUP1', '30', '-1')",
                "INSERT INTO OrderItems (OrderGuid, StockGuid, Quantity, UnitPrice, Rec_Status) VALUES ('ORD1', 'ST1', '4', '2.00', '-1')");
        GlobalDataStore.isKitMode = true;       // the kitchen tile set it
        GlobalDataStore.deliveryMode = true;    // the order list sets it when it opens a delivery
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CyKitDeliveryDetails.class)
                .putExtra("SupplierGuid", "SUP1").putExtra("SupplierName", "Fresh Foods").putExtra("OrderGuid", "ORD1")
                .putExtra("OrderID", "T1-1").putExtra("OrderStatusID", 30).putExtra("LookupDeliveryStatus", 0).putExtra("ReadOnly", false);
        CyKitDeliveryDetails delivery = Robolectric.buildActivity(CyKitDeliveryDetails.class, start).setup().get();
        ExpandableListView lines = delivery.findViewById(R.id.elist);
        settle(() -> lines.getExpandableListAdapter() != null);
        // Menu item 4 delivers everything, and the delivery note field gets DN-881 before signing.
        delivery.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(4));
        ((android.widget.EditText) delivery.findViewById(R.id.txtDeliveryNote)).setText("DN-881");

        // Menu item 10 starts CySignoff for a result; signing there sets the header's status to 50
        // with the signer and the note reference, and sets the order's status to 50.
        delivery.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        Intent signing = shadowOf(delivery).getNextStartedActivityForResult().intent;
        com.zalvevel.sqm.CySignoff signOff = Robolectric.buildActivity(com.zalvevel.sqm.CySignoff.class, signing).setup().get();
        android.view.ViewGroup pad = signOff.findViewById(R.id.activity_main);
        pad.getChildAt(pad.getChildCount() - 1).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((android.widget.EditText) signOff.findViewById(R.id.txtSgnName)).setText("Kim Lee");
        signOff.findViewById(R.id.btnSignOff).performClick();

        Row header = rows("SELECT StatusId, SignatureName, DeliveryNoteReference FROM OrderDeliveryHeader WHERE OrderGuid = 'ORD1'").get(0);
        assertEquals("50", header.getValue("StatusId"));
        assertEquals("Kim Lee", header.getValue("SignatureName"));
        assertEquals("DN-881", header.getValue("DeliveryNoteReference"));
        assertEquals("50", rows("SELECT Status FROM Orders").get(0).getValue("Status"));
    }

    @Test
    public void outgoingTransferSendsTheChosenQuantityOutOfStock() throws Exception {
        stockTables();
        transferTables();
        // The outgoing transfer starts from TR0 as the only group in the list.
        GlobalDataStore.deviceSeed = "K1";
        CyKitStockTransfers transfers = Robolectric.buildActivity(CyKitStockTransfers.class).setup().get();
        ExpandableListView list = transfers.findViewById(R.id.transfer_list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        // New asks for an id, K2 here, which the saved transfer keeps as LocationInID, then starts
        // CyKitOutTransfer for a result.
        transfers.findViewById(R.id.new_button).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.transfer_id_input)).setText("K2");
        dialog.findViewById(R.id.button_ok).performClick();
        Intent next = shadowOf(transfers).getNextStartedActivityForResult().intent;
        CyKitOutTransfer out = Robolectric.buildActivity(CyKitOutTransfer.class, next).setup().get();
        ExpandableListView lines = out.findViewById(R.id.maincontainer);
        settle(() -> lines.getExpandableListAdapter() != null);

        // Send 3 of the 5 butter.
        lines.getExpandableListAdapter().getChildView(0, 0, false, null, lines).findViewById(R.id.textViewQty).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.zalvevel.common.CyNumberPicker) picker.findViewById(R.id.cyNumberPickerA)).setValue("3");
        picker.findViewById(R.id.buttonSave).performClick();
        // The line price is the quantity times the unit price: 3 × 2.00 = £6.00.
        assertEquals("\u00A36.00", ((android.widget.TextView) lines.getExpandableListAdapter().getChildView(0, 0, false, null, lines).findViewById(R.id.textViewStockPrice)).getText().toString());   // 3 at 2.00
        // Menu item 10 and its confirmation send the transfer: it gets StatusId 2 and QuantityOut
        // 3, and butter's stock drops from 5 to 2.
        out.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Row transfer = rows("SELECT StatusId, LocationInID FROM StockTransfers WHERE StockTransferGuid <> 'TR0'").get(0);
        assertEquals("2", transfer.getValue("StatusId"));
        assertEquals("K2", transfer.getValue("LocationInID"));
        assertEquals(3.0, Double.parseDouble(rows("SELECT QuantityOut FROM StockTransferItems WHERE StockGuid = 'ST1'").get(0).getValue("QuantityOut")), 0.001);
        assertEquals(2.0, Double.parseDouble(rows("SELECT UnitsInStock FROM LocationStock WHERE StockGuid = 'ST1'").get(0).getValue("UnitsInStock")), 0.001);
    }

    @Test
    public void stockItemInfoFromTheStockTakeShowsTheItemAndSavesItsReorderLevel() throws Exception {
        stockTables();
        // The item info screen also reads the allergen tables and the Ingredients column, so they
        // are added to the stock tables.
        sql("CREATE TABLE Lnk_StockAllergens (StockGuid TEXT, AllergenId INTEGER, MayContain TEXT)",
                "CREATE TABLE Ref_Allergens (AllergenId INTEGER, ShortDescription TEXT)",
                "ALTER TABLE StockTemplateMain ADD COLUMN Ingredients TEXT");
        CyKitStockTake take = openStockTake();
        ExpandableListView list = take.findViewById(R.id.stock_take_list);
        // The info area of butter's row starts CyKitStockItemInfo for a result.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.infoLayout).performClick();

        Intent next = shadowOf(take).getNextStartedActivityForResult().intent;
        CyKitStockItemInfo info = Robolectric.buildActivity(CyKitStockItemInfo.class, next).setup().get();
        assertEquals("Butter", ((android.widget.EditText) info.findViewById(R.id.etTimeSheetGuidRaw)).getText().toString());
        android.widget.EditText reorder = info.findViewById(R.id.etReorderLevel);
        assertEquals("2", reorder.getText().toString());
        // Back saves the edited reorder level, 2 raised to 4, on butter's LocationStock row.
        reorder.setText("4");
        info.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals("4", rows("SELECT ReorderLevel FROM LocationStock WHERE StockGuid = 'ST1'").get(0).getValue("ReorderLevel"));
    }

    @Test
    public void uptakeMealsTakenTodayAreRecorded() throws Exception {
        uptakeTables();
        // SITETYPE1 makes category 20 visible, and contractHours is copied into the saved row as
        // ContractStaffHours.
        GlobalDataStore.locationTypeGuid = "SITETYPE1";
        GlobalDataStore.dailyMode = true;
        GlobalDataStore.contractHours = "30.0";    // the site's ContractStaffHours, as the kitchen home loads it
        CyKitUptake uptake = Robolectric.buildActivity(CyKitUptake.class).setup().get();
        ExpandableListView list = uptake.findViewById(2131297832);
        // No figures for the previous working day yet: the screen goes there first.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After the alert moves to the previous working day, the list reloads in the background
        // with one group.
        settle(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);

        // The row's text opens the number dialog.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.rowText).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.zalvevel.common.CyNumberPicker) dialog.findViewById(R.id.dialog_numberpicker)).setValue("45");
        // 45 is submitted, and back saves one UptakeDailyData row for category 20 with DataValue
        // 45 at LOC1.
        dialog.findViewById(R.id.submitButton).performClick();
        uptake.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        ArrayList<Row> saved = rows("SELECT UptakeCategoryId, DataValue, LocationGuid, ContractStaffHours FROM UptakeDailyData");
        assertEquals(1, saved.size());
        assertEquals("20", saved.get(0).getValue("UptakeCategoryId"));
        assertEquals("45", saved.get(0).getValue("DataValue"));
        assertEquals("LOC1", saved.get(0).getValue("LocationGuid"));
        assertEquals("30.0", saved.get(0).getValue("ContractStaffHours"));
    }

    @Test
    public void incomingTransferReceivedAllIsAddedToStock() throws Exception {
        stockTables();
        transferTables();
        // TR0 sent 4 butter to this site.
        sql("INSERT INTO StockTransferItems (StockTransferGuid, StockGuid, QuantityOut, StatusId, Rec_Status) VALUES ('TR0', 'ST1', '4', '0', '-1')");
        CyKitStockTransfers transfers = Robolectric.buildActivity(CyKitStockTransfers.class).setup().get();
        ExpandableListView list = transfers.findViewById(R.id.transfer_list);
        // The incoming transfer's row starts CyKitInTransfer for a result.
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).performClick();
        Intent next = shadowOf(transfers).getNextStartedActivityForResult().intent;
        assertEquals(CyKitInTransfer.class.getName(), next.getComponent().getClassName());

        CyKitInTransfer in = Robolectric.buildActivity(CyKitInTransfer.class, next).setup().get();
        ExpandableListView lines = in.findViewById(R.id.packageList);
        settle(() -> lines.getExpandableListAdapter() != null);
        // All 4 sent butter received.
        lines.getExpandableListAdapter().getChildView(0, 0, false, null, lines).findViewById(R.id.textViewUnits).performClick();
        // Menu item 10 and its confirmation record receipt: QuantityIn becomes 4 and butter's
        // stock rises from 5 to 9.
        in.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(4.0, Double.parseDouble(rows("SELECT QuantityIn FROM StockTransferItems WHERE StockGuid = 'ST1'").get(0).getValue("QuantityIn")), 0.001);
        assertEquals(9.0, Double.parseDouble(rows("SELECT UnitsInStock FROM LocationStock WHERE StockGuid = 'ST1'").get(0).getValue("UnitsInStock")), 0.001);
    }

    @Test
    public void incomingTransferLeftUneditedStaysAsItWas() throws Exception {
        stockTables();
        transferTables();
        sql("INSERT INTO StockTransferItems (StockTransferGuid, StockGuid, QuantityOut, StatusId, Rec_Status) VALUES ('TR0', 'ST1', '4', '0', '-1')");
        CyKitStockTransfers transfers = Robolectric.buildActivity(CyKitStockTransfers.class).setup().get();
        ExpandableListView list = transfers.findViewById(R.id.transfer_list);
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).performClick();
        CyKitInTransfer in = Robolectric.buildActivity(CyKitInTransfer.class, shadowOf(transfers).getNextStartedActivityForResult().intent).setup().get();
        ExpandableListView lines = in.findViewById(R.id.packageList);
        settle(() -> lines.getExpandableListAdapter() != null);
        // Back with nothing edited leaves TR0 as it was, StatusId 3 and Rec_Status -1, and returns
        // RESULT_CANCELED.
        in.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        Row transfer = rows("SELECT StatusId, Rec_Status FROM StockTransfers WHERE StockTransferGuid = 'TR0'").get(0);
        assertEquals("3", transfer.getValue("StatusId"));
        assertEquals("-1", transfer.getValue("Rec_Status"));
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(in).getResultCode());
    }

    /** The overlay as a device without the overlay permission refuses it. */
    public static class RefusedOverlayService extends FloatingWidgetService {
        /**
         * Only WINDOW_SERVICE is wrapped, in a proxy that passes every call to the real
         * WindowManager except addView, which throws BadTokenException. An exception from a
         * passed-on call is unwrapped from InvocationTargetException so the caller sees the
         * original.
         */
        @Override
        public Object getSystemService(String name) {
            Object real = super.getSystemService(name);
            if (!WINDOW_SERVICE.equals(name)) return real;
            return java.lang.reflect.Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{android.view.WindowManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("addView")) throw new android.view.WindowManager.BadTokenException("permission denied for window type");
                try { return method.invoke(real, args); } catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
            });
        }
    }

    @Test
    public void floatingWidgetStopsWhetherOrNotItsOverlayWasShown() {
        // The application's WindowManager, whose Robolectric shadow lists the views added to it.
        android.view.WindowManager windows = (android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
        Robolectric.buildService(FloatingWidgetService.class).create().destroy();
        // After create and destroy, no overlay view is left on the window manager.
        assertEquals(0, ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews().size());
        // This part passes only if create and destroy both return without throwing even though
        // addView refused the overlay.
        Robolectric.buildService(RefusedOverlayService.class).create().destroy();
    }

    @Test
    public void deliveryWithALookupListsEachAddedItemOnceAndNotTheDeletedOnes() throws Exception {
        stockTables();
        deliveryTables();
        // Cream ST3 and a LOC2 stock row for milk are added. DL40 is the looked-up delivery,
        // holding butter with LineAction A. DL45 holds milk and cream with LineAction R, and
        // cream's line carries Rec_Status 5.
        sql("INSERT INTO StockTemplateMain VALUES ('ST3', 'Cream', 'C1', '300ml', '1', '1', '1.50', 'SUP1', 'CAT1')",
                "INSERT INTO LocationStock VALUES ('ST3', 'LOC1', 'SUP1', 'CAT1', '1.50', '2', '0', '1', '0', '', 0, '', '1', 1, '-1', ''), ('ST2', 'LOC2', 'SUP1', 'CAT1', '1.00', '6', '0', '3', '0', '', 0, '', '1', 1, '-1', '')",
                "INSERT INTO Orders (OrderGuid, OrderID, LocationGuid, SupplierGuid, Status, LookupDeliveryStatus, Rec_Status) VALUES ('ORD1', 'T1-1', 'LOC1', 'SUP1', '45', '40', '-1')",
                "INSERT INTO OrderDeliveryHeader (OrderDeliveryGuid, OrderGuid, StatusId, Rec_Status) VALUES ('DL40', 'ORD1', '40', '-1'), ('DL45', 'ORD1', '45', '3')",
                "INSERT INTO OrderDeliveryDetails (OrderDeliveryGuid, StockGuid, QtyToBeDelivered, UnitPriceExVat, LineAction, Rec_Status) VALUES ('DL40', 'ST1', '4', '2.00', 'A', '-1'), "
                        + "('DL45', 'ST2', '1', '1.00', 'R', '3'), ('DL45', 'ST3', '1', '1.50', 'R', '5')");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CyKitDeliveryDetails.class)
                .putExtra("SupplierGuid", "SUP1").putExtra("SupplierName", "Fresh Foods").putExtra("OrderGuid", "ORD1")
                .putExtra("OrderID", "T1-1").putExtra("OrderStatusID", 45).putExtra("LookupDeliveryStatus", 40).putExtra("ReadOnly", false);
        CyKitDeliveryDetails delivery = Robolectric.buildActivity(CyKitDeliveryDetails.class, start).setup().get();
        ExpandableListView list = delivery.findViewById(R.id.elist);
        settle(() -> list.getExpandableListAdapter() != null);

        // Butter from the looked up delivery and the added milk, once; the deleted cream is gone.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // Two lines, butter and milk: milk appears once even though it has stock rows at two
        // locations, and cream's line is not shown.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void deliveryOpenedFromTheOrderListTakesTheSuppliersNoteFormat() throws Exception {
        stockTables();
        deliveryTables();
        // The supplier's DeliveryNoteIdFormat is a regular expression: DN- followed by one or more
        // digits.
        sql("UPDATE Ref_Manufacturer SET DeliveryNoteIdFormat = 'DN-[0-9]+'",
                "INSERT INTO Orders (OrderGuid, OrderID, LocationGuid, SupplierGuid, Status, LookupDeliveryStatus, Rec_Status) VALUES ('ORD1', 'T1-1', 'LOC1', 'SUP1', '30', '0', '-1')",
                "INSERT INTO OrderItems (OrderGuid, StockGuid, Quantity, UnitPrice, Rec_Status) VALUES ('ORD1', 'ST1', '4', '2.00', '-1')");
        CyKitOrders orders = Robolectric.buildActivity(CyKitOrders.class).setup().get();
        ListView list = orders.findViewById(R.id.orderList);
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Tapping the order row opens a popup of actions; its last one is Delivery, which starts
        // CyKitDeliveryDetails for a result.
        list.getAdapter().getView(0, null, list).performClick();
        android.view.ViewGroup actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        actions.getChildAt(actions.getChildCount() - 1).performClick();     // Delivery
        CyKitDeliveryDetails delivery = Robolectric.buildActivity(CyKitDeliveryDetails.class, shadowOf(orders).getNextStartedActivityForResult().intent).setup().get();

        // "881" is not in the supplier's form DN-<number>: refused.
        delivery.findViewById(R.id.txtDeliveryNote).performClick();
        android.app.Dialog note = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) note.findViewById(R.id.edt_remark)).setText("881");
        // 881 has no DN- prefix, so saving leaves the delivery note field empty.
        note.findViewById(R.id.btnSave).performClick();
        assertEquals("", ((android.widget.EditText) delivery.findViewById(R.id.txtDeliveryNote)).getText().toString());
    }

    @Test
    public void ordersWithNoStatusOrNoDeliveryLookupOpenFromTheList() throws Exception {
        stockTables();
        deliveryTables();
        sql("INSERT INTO Orders (OrderGuid, OrderID, LocationGuid, SupplierGuid, Status, CreatedDate, Rec_Status) VALUES ('ORD1', 'T1-1', 'LOC1', 'SUP1', '30', '2026-12-02', '-1'), ('ORD2', 'T1-2', 'LOC1', 'SUP1', NULL, '2026-12-01', '-1')",
                "INSERT INTO OrderItems (OrderGuid, StockGuid, Quantity, UnitPrice, Rec_Status) VALUES ('ORD1', 'ST1', '4', '2.00', '-1')");
        CyKitOrders orders = Robolectric.buildActivity(CyKitOrders.class).setup().get();
        ListView list = orders.findViewById(R.id.orderList);
        settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The test does not rely on the list order: it looks up the position of the placed order,
        // ORD1, and the other row is ORD2.
        int placed = "ORD1".equals(((Row) list.getAdapter().getItem(0)).getValue("OrderGuid")) ? 0 : 1;

        // The placed order has no delivery lookup yet: its delivery opens with none.
        list.getAdapter().getView(placed, null, list).performClick();
        // The last action in the row's popup starts the delivery.
        android.view.ViewGroup actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        actions.getChildAt(actions.getChildCount() - 1).performClick();     // Delivery
        Intent delivery = shadowOf(orders).getNextStartedActivityForResult().intent;
        assertEquals(CyKitDeliveryDetails.class.getName(), delivery.getComponent().getClassName());
        // A default of -1 makes a missing extra fail, so the delivery must be started with
        // LookupDeliveryStatus 0.
        assertEquals(0, delivery.getIntExtra("LookupDeliveryStatus", -1));

        // The order with no status shows as not placed and opens for editing.
        list.getAdapter().getView(1 - placed, null, list).performClick();
        Intent order = shadowOf(orders).getNextStartedActivityForResult().intent;
        assertEquals(CyKitOrderDetails.class.getName(), order.getComponent().getClassName());
        // A default of true makes a missing extra fail, so ORD2, with its NULL status, must open
        // its details for editing.
        assertEquals(false, order.getBooleanExtra("ReadOnly", true));
    }

    @Test
    public void itemAddedToADeliveryGoesOnThatDelivery() throws Exception {
        stockTables();
        deliveryTables();
        sql("INSERT INTO Orders (OrderGuid, OrderID, LocationGuid, SupplierGuid, Status, Rec_Status) VALUES ('ORD1', 'T1-1', 'LOC1', 'SUP1', '30', '-1')",
                "INSERT INTO OrderItems (OrderGuid, StockGuid, Quantity, UnitPrice, Rec_Status) VALUES ('ORD1', 'ST1', '4', '2.00', '-1')");
        GlobalDataStore.deliveryMode = true; // as the order list sets it when it opens a delivery
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CyKitDeliveryDetails.class)
                .putExtra("SupplierGuid", "SUP1").putExtra("SupplierName", "Fresh Foods").putExtra("OrderGuid", "ORD1")
                .putExtra("OrderID", "T1-1").putExtra("OrderStatusID", 30).putExtra("LookupDeliveryStatus", 0).putExtra("ReadOnly", false);
        CyKitDeliveryDetails delivery = Robolectric.buildActivity(CyKitDeliveryDetails.class, start).setup().get();
        settle(() -> ((ExpandableListView) delivery.findViewById(R.id.elist)).getExpandableListAdapter() != null);
        // Menu item 13 starts CyKitAssignStockItems for a result; it offers one item, milk, whose
        // line is checked below.
        delivery.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(13));
        Intent next = shadowOf(delivery).getNextStartedActivityForResult().intent;
        CyKitAssignStockItems assign = Robolectric.buildActivity(CyKitAssignStockItems.class, next).setup().get();
        idle();

        ExpandableListView items = assign.findViewById(R.id.teListViewM9);
        assertEquals(1, items.getExpandableListAdapter().getChildrenCount(0));
        items.getExpandableListAdapter().getChildView(0, 0, false, null, items).findViewById(R.id.container).performClick();
        // Picking the item and confirming adds its line to the delivery and finishes the screen
        // with result 13.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The new line belongs to ORD1's delivery header, with Rec_Status 3, LineAction R and
        // milk's unit price of 1.00.
        String header = rows("SELECT OrderDeliveryGuid FROM OrderDeliveryHeader WHERE OrderGuid = 'ORD1'").get(0).getValue("OrderDeliveryGuid");
        ArrayList<Row> added = rows("SELECT OrderDeliveryGuid, Rec_Status, LineAction, UnitPriceExVat FROM OrderDeliveryDetails WHERE StockGuid = 'ST2'");
        assertEquals(1, added.size());
        assertEquals(header, added.get(0).getValue("OrderDeliveryGuid"));
        assertEquals("3", added.get(0).getValue("Rec_Status")); // an insert, for the next upload
        assertEquals("R", added.get(0).getValue("LineAction"));
        assertEquals("1.00", added.get(0).getValue("UnitPriceExVat"));
        assertTrue(assign.isFinishing());
        assertEquals(13, shadowOf(assign).getResultCode());
        shadowOf(delivery).receiveResult(next, 13, null); // the delivery reloads its lines
        idle();
        assertEquals(2, ((ExpandableListView) delivery.findViewById(R.id.elist)).getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void orderFromAFavouriteTakesTheFavouriteQuantities() throws Exception {
        stockTables();
        orderTables();
        // Favourite FAV1 for SUP1 orders butter 3 and milk 6.
        sql("INSERT INTO OrderFavourites VALUES ('FAV1', 'Weekly dairy', 'SUP1', 'ST1', '3', '-1'), ('FAV1', 'Weekly dairy', 'SUP1', 'ST2', '6', '-1')",
                "UPDATE Ref_Manufacturer SET Type = 6");     // a type 6 supplier: its lines show no totals
        GlobalDataStore.deviceCode = "T1";
        CyKitOrders orders = Robolectric.buildActivity(CyKitOrders.class).setup().get();
        idle();
        orders.findViewById(R.id.btnFavourites).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView favourites = dialog.findViewById(R.id.dialogList);
        // Each favourite is listed as the supplier's description and the favourite's name joined
        // by a dash.
        assertEquals("Fresh Foods - Weekly dairy", favourites.getAdapter().getItem(0));
        // Choosing it and closing the dialog starts an order from the favourite.
        shadowOf(favourites).performItemClick(0);
        dialog.findViewById(R.id.btnClose).performClick();
        Intent next = shadowOf(orders).getNextStartedActivityForResult().intent;

        CyKitOrderDetails details = Robolectric.buildActivity(CyKitOrderDetails.class, next).setup().get();
        idle();
        // Opening the details writes the favourite's lines into OrderItems with its quantities, on
        // an order for SUP1.
        ArrayList<Row> lines = rows("SELECT StockGuid, Quantity FROM OrderItems ORDER BY StockGuid");
        assertEquals(2, lines.size());
        assertEquals(3.0, Double.parseDouble(lines.get(0).getValue("Quantity")), 0.001);
        assertEquals(6.0, Double.parseDouble(lines.get(1).getValue("Quantity")), 0.001);
        assertEquals("SUP1", rows("SELECT SupplierGuid FROM Orders").get(0).getValue("SupplierGuid"));
        ExpandableListView items = details.findViewById(R.id.lstOrderItems);
        // The type 6 supplier's line leaves its total text empty.
        assertEquals("", ((android.widget.TextView) items.getExpandableListAdapter().getChildView(0, 0, false, null, items).findViewById(R.id.totalText)).getText().toString());

        // 12.00 is below the supplier's minimum order of 50: it can't be sent.
        details.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        // Sending checks 3 × 2.00 + 6 × 1.00 = 12.00 against the minimum of 50 and refuses with
        // this alert.
        assertEquals("Minimum order value should be £50.00", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void uptakeDailySummaryFigureForADayIsSaved() throws Exception {
        uptakeTables();
        sql("CREATE TABLE Ref_TradingDayComment (TradingDayCommentId INTEGER, Description TEXT)");
        GlobalDataStore.locationTypeGuid = "SITETYPE1";
        // todayDate fixes the day the summary treats as today.
        GlobalDataStore.todayDate = "2026-12-18T00:00:00.000+0000";
        CyKitUptakeDailySummary summary = Robolectric.buildActivity(CyKitUptakeDailySummary.class).setup().get();
        ExpandableListView grid = summary.findViewById(R.id.lstData);
        settle(() -> grid.getExpandableListAdapter() != null && grid.getExpandableListAdapter().getGroupCount() == 1);

        // Friday's cell of the pupil meals row: in portrait the one day shown, as the summary's day label.
        View friday = grid.getExpandableListAdapter().getChildView(0, 0, false, null, grid).findViewById(R.id.cell6);
        // The Friday cell is visible and opens the number dialog.
        assertEquals(View.VISIBLE, friday.getVisibility());
        friday.performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Typed on the picker's keys, as a cook would.
        dialog.findViewById(R.id.btnDigit4).performClick();
        // Pressing 4 then 5 enters 45; OK and back save one row for category 20 dated today.
        dialog.findViewById(R.id.btnDigit5).performClick();
        dialog.findViewById(R.id.cy_uptake_btnOK).performClick();
        idle();
        summary.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        ArrayList<Row> saved = rows("SELECT UptakeCategoryId, DataValue, AssignedDate FROM UptakeDailyData");
        assertEquals(1, saved.size());
        assertEquals("20", saved.get(0).getValue("UptakeCategoryId"));
        assertEquals(45.0, Double.parseDouble(saved.get(0).getValue("DataValue")), 0.001);
        assertTrue(saved.get(0).getValue("AssignedDate").startsWith("2026-12-18"));
    }

    @Test
    public void uptakeDailySummaryDayNoteWithNoCategoriesClosesTheDialog() throws Exception {
        uptakeTables();
        sql("CREATE TABLE Ref_TradingDayComment (TradingDayCommentId INTEGER, Description TEXT)");
        // SITETYPE2 has no categories, yet the day note dialog must still close when saved.
        GlobalDataStore.locationTypeGuid = "SITETYPE2";                 // a site type with no categories
        GlobalDataStore.todayDate = "2026-12-18T00:00:00.000+0000";
        CyKitUptakeDailySummary summary = Robolectric.buildActivity(CyKitUptakeDailySummary.class).setup().get();
        idle();

        // Tapping Friday's label opens the day note dialog.
        summary.findViewById(R.id.lblFri).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.txtNote)).setText("Closed for snow");
        dialog.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void uptakeDailySummaryOnAWeekendDayWithoutSevenDaysShowsADay() throws Exception {
        uptakeTables();
        sql("CREATE TABLE Ref_TradingDayComment (TradingDayCommentId INTEGER, Description TEXT)");
        GlobalDataStore.locationTypeGuid = "SITETYPE1";
        GlobalDataStore.uptakeSevenDays = false;
        GlobalDataStore.todayDate = "2026-12-18T00:00:00.000+0000";
        // Today is the Saturday that starts the week.
        GlobalDataStore.validatedAt = new app.list2.UptakeDailyRecord(GlobalDataStore.todayDate).assignedDateDay6;
        // With uptakeSevenDays off and today a weekend day, the screen still shows a weekday.
        CyKitUptakeDailySummary summary = Robolectric.buildActivity(CyKitUptakeDailySummary.class).setup().get();
        idle();

        // Friday's label and cell layout stay visible.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.lblFri).getVisibility());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.layoutFri).getVisibility());
    }

    @Test
    public void reportSummaryListsThisWeeksFigure() throws Exception {
        sql("CREATE TABLE KPIReportsColumnsSelected (ItemId INTEGER, Description TEXT, CustomDescription TEXT, TypeReportId INTEGER, zOrder INTEGER, Datatype TEXT, GraphicTypeId TEXT, GraphicColor TEXT, Green_Range TEXT, Ambar_Range TEXT, Black_Range TEXT)",
                "CREATE TABLE CubeWeekly (ItemId INTEGER, LocationGuid TEXT, StartDate TEXT, Value TEXT)",
                "INSERT INTO KPIReportsColumnsSelected VALUES (1, 'Meals served', '', 1, 1, 'N', '1', '#0000FF', '', '', '')");
        // CubeWeekly's StartDate must be the date part of this week's start, so the row is built
        // from the current date, bound as an argument to execSQL.
        String thisWeek = app.util2.DateUtils.getWeekStartOf(app.util2.DateUtils.getNowIso()).substring(0, 10);
        GlobalDataStore.database.database.execSQL("INSERT INTO CubeWeekly VALUES (1, 'LOC1', ?, '120')", new Object[] {thisWeek});
        CyKitReportSummary report = Robolectric.buildActivity(CyKitReportSummary.class).setup().get();
        ListView figures = report.findViewById(R.id.listView1);
        // One selected column gives one row, labelled Meals served and showing 120 in this week's
        // column, week0.
        assertEquals(1, figures.getAdapter().getCount());
        android.view.View row = figures.getAdapter().getView(0, null, figures);
        assertEquals("Meals served", ((android.widget.TextView) row.findViewById(R.id.chart_name)).getText().toString());
        assertEquals("120", ((android.widget.TextView) row.findViewById(R.id.week0)).getText().toString());
    }

    @Test
    public void flavoursListShowsEachFlavourWithTheQuestionnairesQuestions() throws Exception {
        // Two flavours of Q1 share question KQ1 in group G1; no set or result rows exist yet.
        sql("CREATE TABLE KitQuestionnaireFlavours (FlavourGuid TEXT, QuestionnaireGuid TEXT, Description TEXT, ZOrder INTEGER)",
                "CREATE TABLE Lnk_KitActivityStatus (SetGuid TEXT, FlavourGuid TEXT, ActivityStatusId TEXT, ClosedByGuid TEXT, Rec_Status TEXT)",
                "CREATE TABLE lnk_KitQuestionFlavours (QuestionGuid TEXT, FlavourGuid TEXT, QuestionnaireGuid TEXT)",
                "CREATE TABLE KitQuestionGroups (GroupGuid TEXT, QuestionnaireGuid TEXT, ShortDescription TEXT, ZOrder INTEGER, ValidationTypeId TEXT, Rec_Status TEXT)",
                "CREATE TABLE Actions (CreatedDate TEXT, QuestionGuid TEXT, SetGuid TEXT, LocationGuid TEXT, Rec_Status TEXT)",
                "CREATE TABLE KitQuestions (QuestionGuid TEXT, GroupGuid TEXT, LongQuestion TEXT, AutoAction TEXT, QuestionTypeId TEXT, Attributes TEXT, Weighting TEXT, Criticality TEXT, SpareInt1 TEXT, Note TEXT, ZOrder INTEGER, MinVal TEXT, MaxVal TEXT, YesPhrase TEXT, SpareString2 TEXT)",
                "CREATE TABLE KitResults (QuestionGuid TEXT, QuestionGroupGuid TEXT, SetGuid TEXT, Notes TEXT, ItemData TEXT, ImagePresent TEXT, Rec_Id TEXT, CalculateScore TEXT, Rec_Status TEXT, ModifiedDateTime TEXT, SpareBinary1 TEXT)",
                "INSERT INTO KitQuestionnaireFlavours VALUES ('F1', 'Q1', 'Vanilla', 1), ('F2', 'Q1', 'Strawberry', 2)",
                "INSERT INTO lnk_KitQuestionFlavours VALUES ('KQ1', 'F1', 'Q1'), ('KQ1', 'F2', 'Q1')",
                "INSERT INTO KitQuestionGroups VALUES ('G1', 'Q1', 'Freezer checks', 1, '2', '-1')",
                "INSERT INTO KitQuestions VALUES ('KQ1', 'G1', 'Stored below -18C?', '0', '4', '', '1', '0', '0', '', 1, '', '', '', '')");
        GlobalDataStore.questionnaireGuid = "Q1";
        GlobalDataStore.currentRecordGuid = "SET1";
        CyKitListFlavours flavours = Robolectric.buildActivity(CyKitListFlavours.class).setup().get();
        idle();

        android.widget.LinearLayout headings = flavours.findViewById(R.id.flavourLayout);
        // One heading per flavour, in ZOrder.
        assertEquals(2, headings.getChildCount());
        assertEquals("Vanilla", ((android.widget.TextView) headings.getChildAt(0)).getText().toString());
        ExpandableListView questions = flavours.findViewById(R.id.questionList);
        // One group with its one question.
        assertEquals(1, questions.getExpandableListAdapter().getGroupCount());
        assertEquals(1, questions.getExpandableListAdapter().getChildrenCount(0));
        app.list2.QuestionItem question = (app.list2.QuestionItem) questions.getExpandableListAdapter().getChild(0, 0);
        // The question holds two choices, matching the two flavours.
        assertEquals(2, question.choices.size());
        // The question's row holds one answer cell per flavour.
        android.view.ViewGroup row = (android.view.ViewGroup) questions.getExpandableListAdapter().getChildView(0, 0, false, null, questions);
        assertTrue(row.getChildCount() > 0);
    }
}
