/*
 * Tests the meal register's screens one at a time. Before each test, MealRegSeed.load rebuilds the
 * database from the seed's meal-register tables and sets the global store for a logged-in user.
 * Each screen is built with Robolectric from the intent the previous one started, followed by
 * MealRegSeed.settle so worker threads and posted callbacks finish. Assertions read
 * MealsAndPayments, PDAMealsAndPayments, CashCollectSessions and Lnk_StudentFSMAllowance through
 * the app's own database, or the views' text flattened by text(). Tests change seeded rows or
 * GlobalDataStore flags before opening the register, because it reads them when it opens.
 */
package com.zalvevel.mealreg;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.util2.Row;
import app.util2.WebService;
import com.zalvevel.common.CyWebView;
import com.zalvevel.common.GlobalDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import syncserver.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meal register's jobs, screen by screen, on the school the sync stand-in's data describes. */
@RunWith(RobolectricTestRunner.class)
public class MealRegisterTest {

    @Before
    public void setUp() throws Exception {
        // GlobalDataStore is static and shared between tests, so every test starts from a freshly
        // opened database and reset flags.
        MealRegSeed.load();
    }

    private static CyMRegStdYear openRegister() throws Exception {
        // The register is built without an intent. It takes its mode from the GlobalDataStore
        // flags set before this call.
        CyMRegStdYear register = Robolectric.buildActivity(CyMRegStdYear.class).setup().get();
        MealRegSeed.settle();
        return register;
    }

    /**
     * Same flattening as in the start test. A TextView gives its text, a group gives its
     * children's texts each followed by a space, and other views give "".
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return out.toString();
    }

    private static View group(CyMRegStdYear register, int position) {
        ExpandableListView list = register.findViewById(R.id.yearList);
        // A new group view with no convertView, so it shows the adapter's data as it is at call
        // time.
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    /** Taps a group of the register and starts the screen it opens. */
    private static <T extends Activity> T openGroup(CyMRegStdYear register, int position, Class<T> screen) throws Exception {
        group(register, position).findViewById(R.id.row).performClick();
        Intent next = shadowOf(register).getNextStartedActivity();
        // Only the next started intent is checked. If it targets any other class, the assert fails
        // before anything is built.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        MealRegSeed.settle();
        return activity;
    }

    private static View studentRow(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // A fresh row view from the adapter rather than a laid-out child. Clicks on it run the
        // listeners the adapter set.
        return list.getAdapter().getView(position, null, list);
    }

    private static ArrayList rows(String sql) {
        // Returns the raw list from the app's query, and callers cast each element to Row.
        return GlobalDataStore.database.executeQuery(sql);
    }

    @Test
    public void sessionIsChosenThenYearsAndClassesShowDoneOverTotal() throws Exception {
        // This week also has a breakfast menu: the register asks which session to take.
        GlobalDataStore.database.database.execSQL("INSERT INTO Ref_MenuCategories VALUES ('c2', 2, 'Breakfast', -1)");
        // Copies every WeekMenu row as WM2 under category 2 with the same days, so the second
        // session is served on the same days.
        GlobalDataStore.database.database.execSQL("INSERT INTO WeekMenu SELECT 'w2', 'WM2', 2, Mo, Tu, We, Th, Fr, Sa, Su, -1 FROM WeekMenu");
        // Links WM2 to the same templates and week-commencing dates as the existing week menu.
        GlobalDataStore.database.database.execSQL("INSERT INTO lnk_WeekMenuWC SELECT 'wc2', 'WM2', MenuTemplateGuid, WeekCommencingDate, -1 FROM lnk_WeekMenuWC");
        CyMRegStdYear register = openRegister();
        // With more than one session on the day, the register shows a choice dialog as it opens.
        Dialog sessions = ShadowDialog.getLatestDialog();
        ListView choices = sessions.findViewById(R.id.dialog_list);
        assertEquals(2, choices.getAdapter().getCount());
        // Item 1 picks the second session, which the asserts below expect to be category 2 with
        // week menu WM2.
        shadowOf(choices).performItemClick(1);
        sessions.findViewById(R.id.btn_dialog_ok).performClick();
        MealRegSeed.settle();

        assertEquals(2, GlobalDataStore.menuCategoryId);
        assertEquals("WM2", GlobalDataStore.weekMenuGuid);
        // The title counts 0 registered out of 3 pupils: 1 in Year 1 and 2 in Year 5.
        assertTrue(register.getTitle().toString().endsWith("1 High Street: Years  (0/3)"));
        assertTrue(text(group(register, 0)).contains("Year 1 (0/1)"));
        assertTrue(text(group(register, 1)).contains("Year 5 (0/2)"));
        ExpandableListView list = register.findViewById(R.id.yearList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Child 0 of group 1 is class 5B, which holds both Year 5 pupils.
        assertTrue(text(adapter.getChildView(1, 0, true, null, list)).contains("5B (0/2)"));
    }

    @Test
    public void tappingAPupilRegistersTheDaysOnlyMeal() throws Exception {
        // Today only pasta is served: a tap registers it.
        GlobalDataStore.database.database.execSQL("DELETE FROM lnk_dayMenuItems WHERE MenuItemGuid <> 'MI2'");
        // The large font is chosen on one register instance and the list is opened from another.
        // The setting must outlive the instance, and the row text must measure 33 pixels.
        shadowOf(openRegister()).clickMenuItem(R.id.mnFontLarge);      // the register's large font reaches the pupils' list
        CyMRegStudentListFA list = openGroup(openRegister(), 1, CyMRegStudentListFA.class);
        assertEquals("Meal Register - Year 5 (0/2)", list.getTitle().toString());
        assertEquals(33f, ((TextView) studentRow(list, R.id.student_list_list, 0).findViewById(R.id.listTitle)).getTextSize(), 0.01f);

        // Row 0 is S2. With a single item on the day's menu, the tap registers it without a
        // selection screen.
        studentRow(list, R.id.student_list_list, 0).performClick();
        MealRegSeed.settle();

        assertEquals("Meal Register - Year 5 (1/2)", list.getTitle().toString());
        ArrayList meals = rows("SELECT StudentGuid, MenuItemGuid, Void FROM MealsAndPayments WHERE TransactionTypeId = 10");
        // Exactly one meal row is expected: S2 with MI2, not voided.
        assertEquals(1, meals.size());
        Row meal = (Row) meals.get(0);
        assertEquals("S2/MI2/false", meal.getValue("StudentGuid") + "/" + meal.getValue("MenuItemGuid") + "/" + meal.getValue("Void"));
        // The back key closes the list. A register opened afterwards reads the new count from the
        // database.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MealRegSeed.settle();
        assertTrue(list.isFinishing());
        assertTrue(text(group(openRegister(), 1)).contains("Year 5 (1/2)"));
    }

    @Test
    public void theRegistersSearchListsEveryPupilOfTheSchool() throws Exception {
        CyMRegStdYear register = openRegister();
        shadowOf(register).clickMenuItem(R.id.mnSearch);
        CyMRegStudentListFA all = Robolectric.buildActivity(CyMRegStudentListFA.class, shadowOf(register).getNextStartedActivity()).setup().get();
        MealRegSeed.settle();
        // Search opens the same list screen but with all three pupils of the school rather than
        // one year group.
        assertEquals(3, ((ListView) all.findViewById(R.id.student_list_list)).getAdapter().getCount());
    }

    @Test
    public void aFreeMealPupilsMealIsPaidFromTheDaysAllowance() throws Exception {
        GlobalDataStore.database.database.execSQL("DELETE FROM lnk_dayMenuItems WHERE MenuItemGuid <> 'MI2'");
        CyMRegStudentListFA list = openGroup(openRegister(), 1, CyMRegStudentListFA.class);
        // Row 1 is S3, whose meal is charged to the free-meal allowance.
        studentRow(list, R.id.student_list_list, 1).performClick();       // Cleo, entitled to free meals
        MealRegSeed.settle();

        Row meal = (Row) rows("SELECT StudentGuid, MealPrice, FreePortion, EntitledtoFreeSchoolLunch FROM MealsAndPayments").get(0);
        assertEquals("S3/2.30/true", meal.getValue("StudentGuid") + "/" + meal.getValue("MealPrice") + "/" + meal.getValue("EntitledtoFreeSchoolLunch"));
        // The whole 2.30 price is the free portion, leaving 2.50 − 2.30 = 0.20 of the allowance.
        assertEquals(2.30, Double.parseDouble(meal.getValue("FreePortion")), 0.001);
        Row allowance = (Row) rows("SELECT InitialAllowance, RemainingAllowance FROM Lnk_StudentFSMAllowance WHERE StudentGuid = 'S3'").get(0);
        assertEquals(2.50, Double.parseDouble(allowance.getValue("InitialAllowance")), 0.001);
        assertEquals(0.20, Double.parseDouble(allowance.getValue("RemainingAllowance")), 0.001);
    }

    @Test
    public void aVegetarianPupilsTapRegistersTheDaysVegetarianMain() throws Exception {
        // Group 0 is Year 1, with the single pupil S1. The day's menu is left whole here.
        CyMRegStudentListFA list = openGroup(openRegister(), 0, CyMRegStudentListFA.class);
        studentRow(list, R.id.student_list_list, 0).performClick();
        MealRegSeed.settle();

        Row meal = (Row) rows("SELECT StudentGuid, MenuItemGuid FROM MealsAndPayments WHERE Void = 'false'").get(0);
        // The first non-void row must be S1's, with item MI2.
        assertEquals("S1/MI2", meal.getValue("StudentGuid") + "/" + meal.getValue("MenuItemGuid"));
    }

    @Test
    public void mealSelectionLeavesOutWhatThePupilIsAllergicToAndSavesTheChoice() throws Exception {
        // Turns off fast selection in the list's preference file, so a tap opens the meal
        // selection instead of registering at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("CyStudentListPrefsFile", 0).edit().putBoolean("IsFastSelection", false).commit();
        CyMRegStudentListFA list = openGroup(openRegister(), 1, CyMRegStudentListFA.class);
        studentRow(list, R.id.student_list_list, 0).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        CyMRegMealSelection selection = Robolectric.buildActivity(CyMRegMealSelection.class, next).setup().get();
        MealRegSeed.settle();

        // Ben is allergic to fish: the fish pie is not offered.
        ExpandableListView meals = selection.findViewById(R.id.mealList);
        ExpandableListAdapter menu = meals.getExpandableListAdapter();
        StringBuilder offered = new StringBuilder();
        // Collects the text of every child in every group, so the offered meals can be searched as
        // one string.
        for (int g = 0; g < menu.getGroupCount(); g++) {
            for (int c = 0; c < menu.getChildrenCount(g); c++) offered.append(text(menu.getChildView(g, c, false, null, meals)));
        }
        assertTrue(offered.toString().contains("Pasta") && offered.toString().contains("Apple crumble"));
        assertTrue(!offered.toString().contains("Fish pie"));
        // Chooses child 0 of group 0, then presses dashboardButton to save the choice and finish
        // the screen.
        meals.getExpandableListAdapter().getChildView(0, 0, false, null, meals).performClick();
        selection.findViewById(R.id.dashboardButton).performClick();
        MealRegSeed.settle();

        assertTrue(selection.isFinishing());
        Row meal = (Row) rows("SELECT StudentGuid, MenuItemGuid, MealPrice, Void, YearGuid || '/' || Class AS Pupil FROM MealsAndPayments").get(0);
        // The saved row must carry S2, MI2 at 2.30, not void, in year Y5 and class 5B.
        assertEquals("S2/MI2/2.30/false/Y5/5B", meal.getValue("StudentGuid") + "/" + meal.getValue("MenuItemGuid") + "/" + meal.getValue("MealPrice") + "/" + meal.getValue("Void") + "/" + meal.getValue("Pupil"));
    }

    @Test
    public void studentInfoAndDetailsShowThePupil() throws Exception {
        // With showAllergens on, the info screen must include the pupil's allergen code.
        GlobalDataStore.showAllergens = true;
        CyMRegStudentListFA list = openGroup(openRegister(), 1, CyMRegStudentListFA.class);
        // The list icon opens the info screen, passing the pupil's guid as the StudentGuid extra.
        // The arrow, used below, opens the details screen.
        studentRow(list, R.id.student_list_list, 0).findViewById(R.id.listIcon).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("S2", next.getStringExtra("StudentGuid"));

        CyMRegStudentInfo info = Robolectric.buildActivity(CyMRegStudentInfo.class, next).setup().get();
        MealRegSeed.settle();
        assertTrue(text(info.findViewById(android.R.id.content)).contains("FSH"));

        studentRow(list, R.id.student_list_list, 0).findViewById(R.id.listArrow).performClick();
        CyMRegStudentDetails details = Robolectric.buildActivity(CyMRegStudentDetails.class, shadowOf(list).getNextStartedActivity()).setup().get();
        MealRegSeed.settle();
        String shown = text(details.findViewById(android.R.id.content));
        // The details screen must show the name, the dietary note and a £10.00 balance.
        assertTrue(shown.contains("Ben Bell") && shown.contains("No fish") && shown.contains("Balance £10.00"));
    }

    @Test
    public void aPhotoTakenForAPupilIsShownOnTheDetails() throws Exception {
        CyMRegStudentListFA list = openGroup(openRegister(), 1, CyMRegStudentListFA.class);
        studentRow(list, R.id.student_list_list, 0).findViewById(R.id.listArrow).performClick();
        CyMRegStudentDetails details = Robolectric.buildActivity(CyMRegStudentDetails.class, shadowOf(list).getNextStartedActivity()).setup().get();
        MealRegSeed.settle();
        // the camera has written the photo where the screen asked for it
        GlobalDataStore.photoGuid = "photo-1";
        // photoGuid names the file the details screen reads, found under ZalvevelImages on the SD
        // path. The PNG is written there first.
        java.io.File photo = new java.io.File(GlobalDataStore.getSdPath() + "/ZalvevelImages/photo-1.png");
        photo.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered by hand with request code 7 and RESULT_OK, as the camera would
        // return it.
        details.onActivityResult(7, Activity.RESULT_OK, null);
        MealRegSeed.settle();
        android.widget.ImageView shown = details.findViewById(R.id.photo);
        // A 40×30 size shows that the bitmap written above is what was loaded.
        assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());   // laid out at the photo's size
    }

    @Test
    public void cashIsRecordedRevertedAndTheSessionFinishedThenSynced() throws Exception {
        GlobalDataStore.cashCollectionMode = true;
        CyMRegStdYear register = openRegister();
        CyMRegCshStudentList cashList = openGroup(register, 1, CyMRegCshStudentList.class);

        // Round 0 records a payment and then reverts it. Round 1 records it again and keeps it for
        // Finish meal.
        for (int round = 0; round < 2; round++) {
            studentRow(cashList, R.id.listview, 0).performClick();
            CyMRegStudentCashCollection payment = Robolectric.buildActivity(CyMRegStudentCashCollection.class,
                    shadowOf(cashList).getNextStartedActivity()).setup().get();
            ((EditText) payment.findViewById(R.id.cyAmount)).setText("5.00");
            // Back on the payment screen saves the typed amount as a pending row.
            payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            MealRegSeed.settle();
            // The amount may be stored as "5.0" or "5.00", so the two counts together must come to
            // exactly one.
            assertEquals(1, rows("SELECT 1 FROM PDAMealsAndPayments WHERE StudentGuid = 'S2' AND Amount = '5.0'").size()
                    + rows("SELECT 1 FROM PDAMealsAndPayments WHERE StudentGuid = 'S2' AND Amount = '5.00'").size());
            if (round == 0) {
                // Another school's pending payment is not the list's to revert.
                GlobalDataStore.database.database.execSQL("INSERT INTO PDAMealsAndPayments (TransactionGuid, LocationGuid, StudentGuid, Amount) VALUES ('t-other', 'other-school', 'S2', '3.00')");
                // Revert removes only this location's pending payments, so the other school's row
                // must remain.
                shadowOf(cashList).clickMenuItem(R.id.menu_revert_saved);
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                MealRegSeed.settle();
                ArrayList left = rows("SELECT TransactionGuid FROM PDAMealsAndPayments");
                assertEquals(1, left.size());
                assertEquals("t-other", ((Row) left.get(0)).getValue("TransactionGuid"));
                // Clears the remaining row so round 1 starts with an empty table.
                GlobalDataStore.database.database.execSQL("DELETE FROM PDAMealsAndPayments");
            }
        }

        // Finish meal moves the pending payments into MealsAndPayments, writes the session's
        // totals and starts a sync.
        shadowOf(register).clickMenuItem(R.id.mnFinishMeal);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MealRegSeed.settle();

        assertEquals(0, rows("SELECT 1 FROM PDAMealsAndPayments").size());
        assertEquals(1, rows("SELECT 1 FROM MealsAndPayments WHERE StudentGuid = 'S2' AND PaymentTypeId = 1").size());
        Row session = (Row) rows("SELECT TransactionCount, CashTotal FROM CashCollectSessions").get(0);
        assertEquals("1", session.getValue("TransactionCount"));
        // The session holds one transaction with a 5.00 cash total.
        assertEquals(5.0, Double.parseDouble(session.getValue("CashTotal")), 0.001);
        Intent sync = shadowOf(register).getNextStartedActivity();
        assertEquals("com.zalvevel.common.CySync", sync.getComponent().getClassName());
        // The sync is requested with the AutoSync extra set to true.
        assertTrue(sync.getBooleanExtra("AutoSync", false));
    }

    @Test
    public void aRecycledYearRowShowsItsOwnCashAndCheques() throws Exception {
        // Seeds one cheque payment for S1 in Year 1 and one cash payment for S2 in Year 5.
        GlobalDataStore.database.database.execSQL("INSERT INTO PDAMealsAndPayments (TransactionGuid, StudentGuid, PaymentTypeId, Amount, ChequeTotal) VALUES ('p1', 'S1', 2, '4.00', '4.00'), ('p2', 'S2', 1, '5.00', NULL)");
        GlobalDataStore.cashCollectionMode = true;
        ExpandableListView list = openRegister().findViewById(R.id.yearList);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);     // Year 1: cheques only
        // The Year 1 view is passed back as convertView for Year 5. The adapter must set row2
        // visible again rather than keep what Year 1 left.
        row = list.getExpandableListAdapter().getGroupView(1, false, row, list);           // Year 5, in the same view: cash only
        assertEquals(View.VISIBLE, row.findViewById(R.id.row2).getVisibility());
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only among the fields declared by the object's own class, so an inherited field is
        // not found. setAccessible allows reading private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theTabletLinkCarriesRegistrationsBothWays() throws Exception {
        // Grants both Bluetooth permissions and enables the adapter before the register opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        CyMRegStdYear register = openRegister();

        // This tablet becomes the master: Bluetooth is switched off and on again, then it listens.
        shadowOf(register).clickMenuItem(R.id.mnAddStudents);
        // Re-enables the radio after the menu's off-and-on cycle, then returns RESULT_OK for the
        // request the register started.
        shadowOf(radio).setEnabled(true);
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_OK, null);
        MealRegSeed.settle();
        // Reaches the listening socket through acceptThread by reflection, so that a peer device
        // can be connected to it.
        BluetoothServerSocket server = (BluetoothServerSocket) field(field(CyMRegStdYear.btConnection, "acceptThread"), "serverSocket");
        BluetoothSocket peer = shadowOf(server).deviceConnected(radio.getRemoteDevice("00:11:22:33:44:55"));
        MealRegSeed.settle();
        assertTrue(CyMRegStdYear.btConnected);
        // After the peer connects, the static flag must be set and the connection's state must
        // read 3.
        assertEquals(3, CyMRegStdYear.btConnection.getState());

        // The other tablet registered Ben: he leaves this tablet's list.
        OutputStream toTablet = shadowOf(peer).getInputStreamFeeder();
        // Bytes written here reach the app as if sent by the peer. "3:S2" must put S2 into
        // StudentsSelected.
        toTablet.write("3:S2".getBytes());
        toTablet.flush();
        MealRegSeed.settle();
        assertEquals(1, rows("SELECT 1 FROM StudentsSelected WHERE StudentGuid = 'S2'").size());

        // Opening Year 5 here opens it on the other tablet too.
        group(register, 1).findViewById(R.id.row).performClick();
        InputStream fromTablet = shadowOf(peer).getOutputStreamSink();
        // Reads every byte the app has written to the peer so far. Opening group 1 must have sent
        // exactly "11:1,0".
        byte[] sent = new byte[fromTablet.available()];
        fromTablet.read(sent);
        assertEquals("11:1,0", new String(sent));
        // Stops the connection and clears the static flag so later tests in the same JVM do not
        // see a live link.
        CyMRegStdYear.btConnection.stop();
        CyMRegStdYear.btConnected = false;
    }

    @Test
    public void webPagesOpenAtTheAddressesTheServiceNames() throws Exception {
        // The Web menu item gets its address from the service, so the sync server runs for this
        // test. It is stopped in finally even when an assert fails.
        SyncServer.start(0);
        SyncServer.trustAndResolve();
        try {
            GlobalDataStore.webService = new WebService();
            GlobalDataStore.webService.url = "https://sync.vendorsoft.example/demo/service.asmx";
            CyMRegStdYear register = openRegister();
            shadowOf(register).clickMenuItem(R.id.mnWeb);
            MealRegSeed.settle();

            Intent page = shadowOf(register).getNextStartedActivity();
            assertEquals(CyWebView.class.getName(), page.getComponent().getClassName());
            // The page address is built from the service's base address and the school's location
            // guid.
            assertEquals("https://sync.vendorsoft.example/demo/meals/select.aspx?LocationGuid=" + MealRegSeed.SCHOOL, page.getStringExtra("URL"));

            // The transactions tile: a pupil's row opens his account page.
            GlobalDataStore.cashCollectionMode = true;
            GlobalDataStore.transactionsMode = true;
            // With both cash and transactions flags set, group 1 opens the cash pupil list. A row
            // tap there starts a web page for that pupil's account.
            CyMRegCshStudentList pupils = openGroup(openRegister(), 1, CyMRegCshStudentList.class);
            studentRow(pupils, R.id.listview, 0).performClick();
            MealRegSeed.settle();
            Intent account = shadowOf(pupils).getNextStartedActivity();
            assertEquals("https://sync.vendorsoft.example/demo/meals/transactions.aspx?StudentGuid=S2", account.getStringExtra("URL"));
        } finally {
            SyncServer.stop();
        }
    }

    /** Taps an amount field of the payment screen and enters the value on the number pad it opens. */
    private static void pickAmount(View field, String value) {
        // Opens the number pad dialog for the field, types the value into its display and confirms
        // it with OK.
        field.performClick();
        Dialog pad = ShadowDialog.getLatestDialog();
        ((EditText) pad.findViewById(R.id.display)).setText(value);
        pad.findViewById(R.id.cyButtonOK).performClick();
    }

    @Test
    public void aFamilyPaymentPickedOnACommaLocaleTabletIsSplitAndSaved() throws Exception {
        GlobalDataStore.database.database.execSQL("UPDATE Students SET ParentGuid = 'P2' WHERE StudentGuid = 'S3'");     // Cleo is Ben's sister
        GlobalDataStore.cashCollectionMode = true;
        CyMRegCshStudentList cashList = openGroup(openRegister(), 1, CyMRegCshStudentList.class);
        java.util.Locale locale = java.util.Locale.getDefault();
        // The German locale uses a decimal comma, yet the "2.5" entered on the pad must be saved
        // as 2.5.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            studentRow(cashList, R.id.listview, 0).performClick();
            CyMRegStudentCashCollection payment = Robolectric.buildActivity(CyMRegStudentCashCollection.class,
                    shadowOf(cashList).getNextStartedActivity()).setup().get();
            pickAmount(payment.findViewById(R.id.cyAmount), "5");
            ViewGroup family = payment.findViewById(R.id.cySiblingsContainer);
            // Each sibling row's first child is its amount field. The 5 paid is split 2.5 and 2.5
            // between S2 and S3.
            pickAmount(((ViewGroup) family.getChildAt(0)).getChildAt(0), "2.5");
            pickAmount(((ViewGroup) family.getChildAt(1)).getChildAt(0), "2.5");
            payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            MealRegSeed.settle();
        } finally {
            // The default locale is restored before the assertions, even if the payment steps
            // throw.
            java.util.Locale.setDefault(locale);
        }
        // Two pending rows at 2.5 are expected, one for each sibling.
        assertEquals(2, rows("SELECT 1 FROM PDAMealsAndPayments WHERE StudentGuid IN ('S2', 'S3') AND Amount = '2.5'").size());
    }

    @Test
    public void aPaymentTheDatabaseRefusesIsReportedAndNotTakenAsSaved() throws Exception {
        GlobalDataStore.cashCollectionMode = true;
        CyMRegCshStudentList cashList = openGroup(openRegister(), 1, CyMRegCshStudentList.class);
        // The trigger makes every insert into PDAMealsAndPayments fail with the disk-full error,
        // so saving the payment raises an SQLite error.
        GlobalDataStore.database.database.execSQL("CREATE TRIGGER disk_full BEFORE INSERT ON PDAMealsAndPayments BEGIN SELECT RAISE(ABORT, 'database or disk is full'); END");
        studentRow(cashList, R.id.listview, 0).performClick();
        CyMRegStudentCashCollection payment = Robolectric.buildActivity(CyMRegStudentCashCollection.class,
                shadowOf(cashList).getNextStartedActivity()).setup().get();
        ((EditText) payment.findViewById(R.id.cyAmount)).setText("5.00");
        payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The failure must be reported in a toast.
        assertEquals("Transaction could not be saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(13, shadowOf(payment).getResultCode());     // the list reads again what is stored
    }

    @Test
    public void aFreeMealPupilWithAPreOrderedBreakfastGetsTheAllowanceOnACommaLocaleTablet() throws Exception {
        GlobalDataStore.database.database.execSQL("DELETE FROM lnk_dayMenuItems WHERE MenuItemGuid <> 'MI2'");
        // The list is opened first, so the pre-order inserted next is already in the table when
        // Cleo's row is tapped.
        CyMRegStudentListFA list = openGroup(openRegister(), 1, CyMRegStudentListFA.class);
        GlobalDataStore.database.database.execSQL("INSERT INTO MealsAndPayments (TransactionGuid, StudentGuid, TransactionDate, TransactionTypeId, MenuItemCategoryId, MealOrderGuid, Quantity, MealPrice, Void) VALUES ('o1', 'S3', ?, 10, 2, 'order1', 1, '1.00', 'false')",
                new Object[]{GlobalDataStore.currentDate + "T08:00:00"});
        java.util.Locale locale = java.util.Locale.getDefault();
        // Only the tap runs under the comma locale, and the original default is restored in
        // finally.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            studentRow(list, R.id.student_list_list, 1).performClick();       // Cleo, entitled to free meals
            MealRegSeed.settle();
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // Despite the earlier 1.00 pre-order, the new meal's free portion is the full 2.30 price,
        // leaving 0.20 of the allowance.
        assertEquals(2.30, Double.parseDouble(((Row) rows("SELECT FreePortion FROM MealsAndPayments WHERE MenuItemGuid = 'MI2'").get(0)).getValue("FreePortion")), 0.001);
        assertEquals(0.20, Double.parseDouble(((Row) rows("SELECT RemainingAllowance FROM Lnk_StudentFSMAllowance WHERE StudentGuid = 'S3'").get(0)).getValue("RemainingAllowance")), 0.001);
    }
}
