package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.chart.ChartView;
import app.util2.GraphView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CyTeeChartGraph;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import syncserver.SyncServer;

/**
 * The kitchen from the program's start: the kitchen user's login, first sync, the dashboard's one Kitchen module, its grid,
 * the orders, the report summary's figure drawn as a graph, and the stock take, stock, banking (by denomination), recipes,
 * uptake, tasks and forms (auto-sum and flavours) tiles showing the site's seeded data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitchenStartTest {
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
    }

    @After
    public void stop() {
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }

    /** The grid's tiles, laid out, and their labels. */
    private static List<String> labels(GridView grid) {
        shadowOf(grid).populateItems();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.Label)).getText().toString());
        return labels;
    }

    private static void tap(GridView grid, String label) {
        grid.getChildAt(labels(grid).indexOf(label)).findViewById(R.id.Layout).performClick();
    }

    /** Signs on the pad as Kim Lee and signs off; then a sync from the dashboard's menu. */
    private static void signOffAndSync(com.zalvevel.sqm.CySignoff signOff, android.app.Activity dashboard) throws Exception {
        android.view.ViewGroup pad = signOff.findViewById(R.id.activity_main);
        pad.getChildAt(pad.getChildCount() - 1).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((android.widget.EditText) signOff.findViewById(R.id.txtSgnName)).setText("Kim Lee");
        signOff.findViewById(R.id.btnSignOff).performClick();
        shadowOf(dashboard).clickMenuItem(R.id.menu_sync);
        StartFixture.runSync(StartFixture.next(dashboard, com.zalvevel.common.CySync.class));
    }

    /** Taps the form of that name in a folder's list. */
    private static void openForm(CyKitTasksMain forms, String name) {
        ListView list = forms.findViewById(R.id.list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((app.util2.Row) list.getAdapter().getItem(i)).getValue("ShortDescription"))) list.getChildAt(i).performClick();
        }
    }

    @Test
    public void theKitchenUsersDashboardOpensTheKitchenGridItsOrdersAndTheReportGraph() throws Exception {
        cyMain main = StartFixture.configure("demo");
        CyMainDashboard dashboard = StartFixture.firstLogin(main, "kim", "Secret1!");

        GridView modules = dashboard.findViewById(R.id.idGrid);
        assertEquals(List.of("Kitchen"), labels(modules));                 // the user's one module opens by itself
        CyKitMain kitchen = StartFixture.next(dashboard, CyKitMain.class);
        StartFixture.next(kitchen, CyKitActivityMain.class);                // with the Tasks tile, the day's first visit opens the task menu
        GridView apps = kitchen.findViewById(R.id.gridview2);
        assertTrue(labels(apps).containsAll(List.of("Orders", "Staff hours", "Attendance", "Temperatures", "Messages (1)")));

        tap(apps, "Orders");
        CyKitOrders orders = StartFixture.next(kitchen, CyKitOrders.class);
        ListView list = orders.findViewById(R.id.orderList);
        StartFixture.waitFor(() -> list.getAdapter() != null, 10000);
        assertEquals(1, list.getAdapter().getCount());
        View order = list.getAdapter().getView(0, null, list);
        assertEquals("Fresh Foods", ((TextView) order.findViewById(R.id.ordersuppliernameTextView)).getText().toString());
        assertEquals("NS1-0001", ((TextView) order.findViewById(R.id.orderidTextView)).getText().toString());

        // The order's delivery: a line's quantity and note are kept by Back; then, all delivered with its note and
        // signed off, it reaches the service with the next sync.
        order.performClick();
        android.view.ViewGroup actions = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
        actions.getChildAt(actions.getChildCount() - 1).performClick();     // Delivery
        CyKitDeliveryDetails delivery = StartFixture.next(orders, CyKitDeliveryDetails.class);
        android.widget.ExpandableListView deliveryLines = delivery.findViewById(R.id.elist);
        StartFixture.waitFor(() -> deliveryLines.getExpandableListAdapter() != null, 10000);
        View butter = deliveryLines.getExpandableListAdapter().getChildView(0, 0, false, null, deliveryLines);
        butter.findViewById(R.id.editButton).performClick();
        android.app.Dialog picked = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(!picked.findViewById(R.id.quarterButton).isShown() && !picked.findViewById(R.id.btnPresetButton1).isShown());   // a quantity pad: digits only
        ((com.zalvevel.common.CyNumberPicker) picked.findViewById(R.id.stockPicker)).setValue("10");
        picked.findViewById(R.id.dialogOKButton).performClick();
        butter.findViewById(R.id.actionsLayout).performClick();
        ((android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(0).performClick();
        android.app.Dialog lineNote = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) lineNote.findViewById(R.id.dialogText)).setText("Two short");
        lineNote.findViewById(R.id.dialogOKButton).performClick();
        delivery.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals("10.00 C Two short", ((app.util2.Row) com.zalvevel.common.GlobalDataStore.database.query("SELECT QtyToBeDelivered || ' ' || LineAction || ' ' || ReasonForChangeNote AS Line FROM OrderDeliveryDetails").get(0)).getValue("Line"));
        delivery.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(4));
        delivery.findViewById(R.id.txtDeliveryNote).performClick();
        android.app.Dialog deliveryNote = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) deliveryNote.findViewById(R.id.edt_remark)).setText("DN-881");
        deliveryNote.findViewById(R.id.btnSave).performClick();
        delivery.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(10));
        signOffAndSync(StartFixture.next(delivery, com.zalvevel.sqm.CySignoff.class), dashboard);
        assertEquals("DN-881 Kim Lee 50", SyncServer.value("SELECT DeliveryNoteReference || ' ' || SignatureName || ' ' || StatusId FROM OrderDeliveryHeader WHERE OrderGuid = 'ord-1'"));
        assertEquals("12.00 A", SyncServer.value("SELECT QtyToBeDelivered || ' ' || LineAction FROM OrderDeliveryDetails"));

        // A new order from the site's one supplier lists the supplier's stock at the site (seed: butter and milk).
        orders.findViewById(R.id.btnNewOrder).performClick();
        CyKitOrderDetails details = StartFixture.next(orders, CyKitOrderDetails.class);
        android.widget.ExpandableListView lines = details.findViewById(R.id.lstOrderItems);
        StartFixture.waitFor(() -> lines.getExpandableListAdapter() != null && lines.getExpandableListAdapter().getGroupCount() > 0, 10000);
        assertEquals(2, lines.getExpandableListAdapter().getChildrenCount(0));

        // With dining sites ordering through the kitchen (AppParameters DiningCentresOrder), Orders asks for the site first.
        com.zalvevel.common.GlobalDataStore.diningCentresOrder = true;
        tap(apps, "Orders");
        CyKitDiningSites sites = StartFixture.next(kitchen, CyKitDiningSites.class);
        ListView siteList = sites.findViewById(R.id.di_list);
        View site = siteList.getAdapter().getView(0, null, siteList);
        assertEquals("1 High Street", ((TextView) site.findViewById(R.id.txtAddress)).getText().toString());
        site.performClick();
        StartFixture.next(sites, CyKitOrders.class);
        com.zalvevel.common.GlobalDataStore.diningCentresOrder = false;

        // The report summary's figure, tapped: its seven weeks (seed, newest first) as a graph.
        tap(apps, "Reports");
        CyKitReportSummary report = StartFixture.next(kitchen, CyKitReportSummary.class);
        ListView figures = report.findViewById(R.id.listView1);
        View figure = figures.getAdapter().getView(0, null, figures);
        assertEquals("Meals served", ((TextView) figure.findViewById(R.id.chart_name)).getText().toString());
        figure.performClick();
        CyTeeChartGraph graph = StartFixture.next(report, CyTeeChartGraph.class);
        new GraphView(report, "Empty").show();                                  // no series: nothing opens
        assertNull(shadowOf(report).getNextStartedActivityForResult());

        ChartView chart = (ChartView) ((LinearLayout) graph.findViewById(R.id.chartLayout)).getChildAt(0);
        chart.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1024, 700);
        Bitmap shot = Bitmap.createBitmap(1024, 700, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(shot));
        assertEquals("Meals served at 1 High Street", chart.getHeader().getText());
        assertEquals(1, chart.getSeries().size());
        ChartView.Series drawn = chart.getSeries().get(0);
        assertEquals("Meals served", drawn.title);
        assertEquals(Color.rgb(255, 128, 0), drawn.color);
        double[] weeks = {412, 380, 455, 398, 430, 365, 420};
        assertEquals(weeks.length, drawn.points.size());
        assertEquals(365 - 19, chart.getLeftAxis().getMinimum(), 0);           // step (455 - 365) / 5 + 1, one beyond each end
        assertEquals(455 + 19, chart.getLeftAxis().getMaximum(), 0);
        List<Double> days = chart.getBottomAxis().labelValues();
        assertEquals(weeks.length, days.size());
        for (int i = 0; i < weeks.length; i++) {
            double[] point = drawn.points.get(i);
            assertEquals(weeks[i], point[1], 0);
            assertEquals(chart.getBottomAxis().format(days.get(weeks.length - 1 - i)), chart.getBottomAxis().format(point[0]));
            int pixel = shot.getPixel(Math.round(chart.getBottomAxis().valueToPixel(point[0], chart.getPlotRect().left, chart.getPlotRect().right)),
                    Math.round(chart.getLeftAxis().valueToPixel(point[1], chart.getPlotRect().bottom, chart.getPlotRect().top)));
            assertEquals("point " + i, 255, Color.red(pixel), 4);
            assertEquals("point " + i, 128, Color.green(pixel), 4);
        }

        // Stock take: the site's stock (seed: butter and milk, Dairy); an item's info; the menu's transfers (one incoming).
        tap(apps, "Stock take");
        CyKitStockTake take = StartFixture.next(kitchen, CyKitStockTake.class);
        android.widget.ExpandableListView counted = take.findViewById(R.id.stock_take_list);
        StartFixture.waitFor(() -> counted.getExpandableListAdapter() != null, 10000);
        assertEquals(2, counted.getExpandableListAdapter().getChildrenCount(0));
        counted.getExpandableListAdapter().getChildView(0, 0, false, null, counted).findViewById(R.id.infoLayout).performClick();
        CyKitStockItemInfo info = StartFixture.next(take, CyKitStockItemInfo.class);
        assertEquals("Butter", ((TextView) info.findViewById(R.id.etTimeSheetGuidRaw)).getText().toString());
        assertTrue(((android.widget.ImageView) info.findViewById(R.id.imageView1)).getDrawable() != null);   // its photo, downloaded after the first sync
        take.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(11));
        CyKitStockTransfers transfers = StartFixture.next(take, CyKitStockTransfers.class);
        assertEquals(1, ((android.widget.ExpandableListView) transfers.findViewById(R.id.transfer_list)).getExpandableListAdapter().getGroupCount());

        // Stock management: the same two items under their category.
        tap(apps, "Stock");
        CyKitStockManagement stock = StartFixture.next(kitchen, CyKitStockManagement.class);
        assertEquals(2, ((android.widget.ExpandableListView) stock.findViewById(R.id.listGroup)).getExpandableListAdapter().getChildrenCount(0));

        // Banking by denomination (AppParameters MixedBankCash): the tile opens the open mixed taking, a line a coin or note;
        // a count entered is kept in its own column.
        tap(apps, "Banking");
        CyKitBankingDetail taking = StartFixture.next(kitchen, CyKitBankingDetail.class);
        ListView amounts = taking.findViewById(R.id.banking_detail_list);
        List<String> denominations = new ArrayList<>();
        for (int i = 0; i < amounts.getAdapter().getCount(); i++) {
            app.list2.StockItem line = (app.list2.StockItem) amounts.getAdapter().getItem(i);
            denominations.add(line.name + "=" + line.code);
        }
        assertTrue(denominations.toString(), denominations.containsAll(List.of("£1=10.00", "10p=0.30", "Total Coins=12.30", "£5=40", "Total=52.30")));
        // £2 = 4.00 and £10 = 20.00 typed on their amounts: the totals follow on screen and are kept.
        for (String[] typed : new String[][] {{"£2=", "4"}, {"£10=", "20"}}) {
            amounts.getAdapter().getView(denominations.indexOf(typed[0]), null, amounts).findViewById(R.id.amount_text).performClick();
            android.app.Dialog amount = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((com.zalvevel.common.CyNumberPicker) amount.findViewById(R.id.picker)).setValue(typed[1]);
            amount.findViewById(R.id.save_btn).performClick();
        }
        assertEquals("76.30", ((TextView) amounts.getAdapter().getView(denominations.indexOf("Total=52.30"), null, amounts).findViewById(R.id.amount_text)).getText().toString());
        taking.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals("4.00 20.00 16.30 60.00 76.30", ((app.util2.Row) com.zalvevel.common.GlobalDataStore.database.query("SELECT TwoPound || ' ' || TenPound || ' ' || TotalCoins || ' ' || TotalNotes || ' ' || Total AS Cash FROM BankingData WHERE BankingGuid = 'bk-1'").get(0)).getValue("Cash"));

        // Recipes: the menu items by type; the fish pie opens with its ingredients and allergens (fish; milk from its stock).
        tap(apps, "Recipes");
        CyKitRecipeList recipes = StartFixture.next(kitchen, CyKitRecipeList.class);
        android.widget.ExpandableListView recipeList = recipes.findViewById(R.id.recipe_list);
        assertEquals(2, recipeList.getExpandableListAdapter().getGroupCount());
        recipeList.getExpandableListAdapter().getChildView(0, 0, false, null, recipeList).performClick();
        CyKitRecipeDetails recipe = StartFixture.next(recipes, CyKitRecipeDetails.class);
        assertEquals("R10 - Fish pie", recipe.getTitle().toString());
        assertTrue(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) recipe.findViewById(R.id.photo_view)).getDrawable()).getBitmap() != null);
        assertEquals(2, ((ListView) recipe.findViewById(R.id.ingredients_list)).getAdapter().getCount());
        assertEquals(2, ((ListView) recipe.findViewById(R.id.allergens_list)).getAdapter().getCount());

        // Uptake: the site type's category (seed: pupil meals), after going to the previous working day.
        tap(apps, "Uptake");
        CyKitUptake uptake = StartFixture.next(kitchen, CyKitUptake.class);
        android.widget.ExpandableListView meals = uptake.findViewById(2131297832);
        android.app.AlertDialog previousDay = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (previousDay != null && previousDay.isShowing()) previousDay.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartFixture.waitFor(() -> meals.getExpandableListAdapter() != null && meals.getExpandableListAdapter().getGroupCount() == 1, 10000);
        assertEquals(1, meals.getExpandableListAdapter().getChildrenCount(0));

        // With data collection on (AppParameters IsDataCollectionEnabled), Uptake opens the week's daily summary of the category.
        com.zalvevel.common.GlobalDataStore.isDataCollectionEnabled = true;
        tap(apps, "Uptake");
        CyKitUptakeDailySummary summary = StartFixture.next(kitchen, CyKitUptakeDailySummary.class);
        android.widget.ExpandableListView week = summary.findViewById(R.id.lstData);
        StartFixture.waitFor(() -> week.getExpandableListAdapter() != null && week.getExpandableListAdapter().getGroupCount() == 1, 10000);
        com.zalvevel.common.GlobalDataStore.isDataCollectionEnabled = false;
        // The day shown: 120 typed on the picker's keys shows in its cell and is kept by Back.
        int shown = 0;
        for (int id : new int[] {R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5, R.id.cell6}) {
            if (week.getExpandableListAdapter().getChildView(0, 0, false, null, week).findViewById(id).getVisibility() == View.VISIBLE) shown = id;
        }
        week.getExpandableListAdapter().getChildView(0, 0, false, null, week).findViewById(shown).performClick();
        android.app.Dialog mealsTaken = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int key : new int[] {R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit0}) mealsTaken.findViewById(key).performClick();
        mealsTaken.findViewById(R.id.cy_uptake_btnOK).performClick();
        assertEquals("120", ((TextView) week.getExpandableListAdapter().getChildView(0, 0, false, null, week).findViewById(shown)).getText().toString());
        summary.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(120.0, Double.parseDouble(((app.util2.Row) com.zalvevel.common.GlobalDataStore.database.query("SELECT DataValue FROM UptakeDailyData").get(0)).getValue("DataValue")), 0);

        // Temperatures: an item added for the day's checks is given the site's temperature checks (tables of the sync).
        tap(apps, "Temperatures");
        CyKitTemperatureCheck temperatures = StartFixture.next(kitchen, CyKitTemperatureCheck.class);
        shadowOf(temperatures).getNextStartedActivityForResult();                      // its ask to turn Bluetooth on for the probe
        temperatures.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
        android.app.Dialog addItem = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) addItem.findViewById(R.id.txtInsertText)).setText("Chicken curry");
        addItem.findViewById(R.id.btnInsert).performClick();
        ListView items = temperatures.findViewById(R.id.listView);
        items.getAdapter().getView(0, null, items).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        CyKitTemperatureTemplateAssign checks = StartFixture.next(temperatures, CyKitTemperatureTemplateAssign.class);
        assertEquals(2, ((ListView) checks.findViewById(R.id.questions)).getAdapter().getCount());
        // With a check ticked, the item's reading taken by hand ("Read manual", 82) goes up with the next sync (below).
        ListView ticks = checks.findViewById(R.id.questions);
        ticks.getAdapter().getView(0, null, ticks).findViewById(R.id.checkbox).performClick();
        checks.findViewById(R.id.save_button).performClick();
        items.getAdapter().getView(0, null, items).performClick();
        shadowOf((ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
        CyKitReadFoodTemperature reading = StartFixture.next(temperatures, CyKitReadFoodTemperature.class);
        reading.findViewById(R.id.but_ReadManual).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btnDigit8).performClick();
        picker.findViewById(R.id.btnDigit2).performClick();
        picker.findViewById(R.id.but_NumberOk).performClick();
        reading.findViewById(R.id.but_Ok).performClick();

        // Messages: the site's message from the service is listed; read, it goes back read with the next sync (below).
        tap(apps, "Messages (1)");                                          // one unread
        CyKitMessages inbox = StartFixture.next(kitchen, CyKitMessages.class);
        ListView messages = inbox.findViewById(R.id.lv_Messages);
        View message = messages.getAdapter().getView(0, null, messages);
        assertEquals("Menu change", ((TextView) message.findViewById(R.id.txtMessage)).getText().toString());
        message.performClick();
        StartFixture.next(inbox, CyKitReadMessage.class).findViewById(R.id.but_MessageOk).performClick();

        // Tasks: the task menu lists the daily form not done today.
        tap(apps, "Tasks");
        CyKitActivityMain tasks = StartFixture.next(kitchen, CyKitActivityMain.class);
        android.widget.ExpandableListAdapter todo = ((android.widget.ExpandableListView) tasks.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        List<String> toDo = new ArrayList<>();
        for (int g = 0; g < todo.getGroupCount(); g++) {
            for (int c = 0; c < todo.getChildrenCount(g); c++) toDo.add(((app.list2.ExpandableGroup2) todo.getGroup(g)).title + ": " + ((app.list2.ActivityItem) todo.getChild(g, c)).title);
        }
        assertTrue(toDo.toString(), toDo.contains("Do Today: Form: Opening checks"));

        // The form opened from there is saved as a new set; signed off with its signature (the form asks for one), the set and
        // its answer reach the service with the next sync.
        com.zalvevel.common.GlobalDataStore.deliveryMode = false;          // the delivery above leaves the orders' delivery mode on
        int day = 0;
        while (!((app.list2.ExpandableGroup2) todo.getGroup(day)).title.equals("Do Today")) day++;
        for (int c = 0; c < todo.getChildrenCount(day); c++) {
            if (((app.list2.ActivityItem) todo.getChild(day, c)).title.equals("Form: Opening checks")) todo.getChildView(day, c, false, null, null).performClick();
        }
        CyKitMonitor form = StartFixture.next(tasks, CyKitMonitor.class);
        StartFixture.waitFor(() -> com.zalvevel.common.GlobalDataStore.openQuestionnaire.listView != null, 10000);
        com.zalvevel.common.GlobalDataStore.openQuestionnaire.listView.getExpandableListAdapter().getChildView(0, 0, false, null, null).performClick();
        form.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(4));
        StartFixture.waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null && shadowOf(form).peekNextStartedActivityForResult().intent.getComponent() != null, 10000);
        signOffAndSync(StartFixture.next(form, com.zalvevel.sqm.CySignoff.class), dashboard);
        assertEquals("true", SyncServer.value("SELECT LookedAt FROM DocumentsForSite WHERE DocumentGuid = 'd1'"));
        assertEquals("82.0 2", SyncServer.value("SELECT Reading || ' ' || EntryMode FROM FoodTemperatureReadings"));
        assertEquals("Kim Lee 1", SyncServer.value("SELECT S.SignatureName || ' ' || COUNT(R.Rec_Id) FROM Lnk_KitActivityStatus S JOIN KitResults R ON R.SetGuid = S.SetGuid WHERE S.QuestionnaireGuid = 'kq-open'"));

        // Forms: the kitchen checks folder opens at once; its auto-sum form lists the open tally with its total.
        tap(apps, "Forms");
        CyKitTasksMain forms = StartFixture.next(StartFixture.next(kitchen, com.zalvevel.common.CyFolderView.class), CyKitTasksMain.class);
        openForm(forms, "Meals tally");
        CyKitAutoSumList tally = StartFixture.next(forms, CyKitAutoSumList.class);
        ListView tallies = tally.findViewById(2131296981);
        assertEquals("30", ((TextView) tallies.getAdapter().getView(0, null, tallies).findViewById(R.id.totalvalue_text)).getText().toString());

        // The flavours form: a new set lists the flavours over the questions; a flavour's answer is kept with its set,
        // and once it is signed off the next flavour is answered.
        openForm(forms, "Ice cream");
        CyKitQuestionnaireActivities iceSets = StartFixture.next(forms, CyKitQuestionnaireActivities.class);
        iceSets.findViewById(R.id.submit_report_button).performClick();
        CyKitListFlavours flavours = StartFixture.next(iceSets, CyKitListFlavours.class);
        LinearLayout headings = flavours.findViewById(R.id.flavourLayout);
        assertEquals(2, headings.getChildCount());
        assertEquals("Vanilla", ((TextView) headings.getChildAt(0)).getText().toString());
        android.widget.ExpandableListView questions = flavours.findViewById(R.id.questionList);
        android.view.ViewGroup cells = (android.view.ViewGroup) questions.getExpandableListAdapter().getChildView(0, 0, false, null, questions);
        cells.getChildAt(0).findViewById(R.id.question_row_relative).performClick();
        android.app.AlertDialog shownBefore = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        flavours.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(11));
        StartFixture.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != shownBefore && !(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartFixture.idle();
        ((android.view.ViewGroup) questions.getExpandableListAdapter().getChildView(0, 0, false, null, questions)).getChildAt(1).findViewById(R.id.question_row_relative).performClick();
        flavours.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        StartFixture.waitFor(flavours::isFinishing, 10000);
        assertEquals("Vanilla 4 1, Strawberry 2 1", ((app.util2.Row) com.zalvevel.common.GlobalDataStore.database.query("SELECT group_concat(Answer, ', ') AS Sets FROM (SELECT L.FlavourDesc || ' ' || L.ActivityStatusId || ' ' || R.ItemData AS Answer FROM Lnk_KitActivityStatus L JOIN KitResults R ON R.SetGuid = L.SetGuid WHERE L.QuestionnaireGuid = 'kq-ice' ORDER BY L.FlavourZOrder)").get(0)).getValue("Sets"));
    }
}
