/*
 * Drives click and collect end to end under Robolectric. StartFixture configures the app and
 * performs a first login, then the dashboard grid is scanned for the tile whose label starts with
 * "Click & Collect". Clicking that tile leads to the main form. The test waits for two pending
 * orders, opens the fulfilled orders, rejects the last child of group 0, enters "9999" on the PIN
 * pad and expects an "Invalid Pin Code" alert. Each step that depends on loaded data polls through
 * StartFixture.waitFor with a 30-second limit instead of asserting at once.
 */
package com.zalvevel.kit.clickandcollect;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Click and collect from the program's start: configuration, login, first sync, dashboard tile 181. */
@RunWith(RobolectricTestRunner.class)
public class CyCCStartTest {

    @Test
    public void theClickAndCollectTileSignsInToTheOrdersService() throws Exception {
        cyMain main = StartFixture.configure("demo");
        CyMainDashboard dashboard = StartFixture.firstLogin(main, "anna", "Secret1!");
        // The first login's sync must already have put the orders service address into the shared
        // global store.
        assertEquals("http://orders.vendorsoft.example", GlobalDataStore.clickAndCollectURL);

        GridView tiles = dashboard.findViewById(R.id.idGrid);
        int tile = -1;
        // Every adapter position is inflated and its Label checked. If several tiles match, the
        // last one wins.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            TextView label = tiles.getAdapter().getView(i, null, tiles).findViewById(R.id.Label);
            if (label.getText().toString().startsWith("Click & Collect")) tile = i;
        }
        // The click goes to a fresh view from the adapter, not to a laid-out child of the grid.
        tiles.getAdapter().getView(tile, null, tiles).findViewById(R.id.Layout).performClick();
        CyCCMainForm form = StartFixture.next(dashboard, CyCCMainForm.class);
        StartFixture.waitFor(() -> ((TextView) form.findViewById(R.id.btnPending)).getText().toString().equals("Pending (2)"), 30000);

        CyCCOrders orders = CyCCJobsTest.open(form, R.id.btnFulfilled, CyCCOrders.class);   // a refund with a PIN no user has
        android.widget.ExpandableListView list = orders.findViewById(R.id.ordersListView);
        StartFixture.waitFor(() -> list.getExpandableListAdapter() != null, 30000);
        CyCCJobsTest.lastChild((app.menu.OrderListAdapter) list.getExpandableListAdapter(), 0).findViewById(R.id.rejectButton).performClick();
        // The reject tap opens the PIN dialog, taken here as the most recently shown dialog.
        android.app.Dialog pin = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.zalvevel.common.CyNumberPicker) pin.findViewById(R.id.pinPadView)).setValue("9999");
        pin.findViewById(R.id.okButton).performClick();
        StartFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Invalid Pin Code".equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 30000);
    }
}
