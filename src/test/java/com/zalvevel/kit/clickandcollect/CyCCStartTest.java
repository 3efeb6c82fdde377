package com.zalvevel.kit.clickandcollect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.common.CySync;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Click and collect from the program's start: configuration, login, first sync, dashboard tile 181. */
@RunWith(RobolectricTestRunner.class)
public class CyCCStartTest {

    @Test
    public void theClickAndCollectTileSignsInToTheOrdersService() throws Exception {
        cyMain main = StartFixture.configure("demo");
        StartFixture.login(main, "anna", "Secret1!");
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 60000);
        CySync sync = StartFixture.next(main, CySync.class);
        ((Button) sync.findViewById(R.id.btnOK)).performClick();
        StartFixture.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Sync time"), 120000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartFixture.idle();
        StartFixture.returnResult(main, sync, 1);
        StartFixture.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        CyMainDashboard dashboard = StartFixture.next(main, CyMainDashboard.class);
        assertEquals("http://orders.vendorsoft.example", GlobalDataStore.clickAndCollectURL);

        GridView tiles = dashboard.findViewById(R.id.idGrid);
        int tile = -1;
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            TextView label = tiles.getAdapter().getView(i, null, tiles).findViewById(R.id.Label);
            if (label.getText().toString().startsWith("Click & Collect")) tile = i;
        }
        tiles.getAdapter().getView(tile, null, tiles).findViewById(R.id.Layout).performClick();
        CyCCMainForm form = StartFixture.next(dashboard, CyCCMainForm.class);
        StartFixture.waitFor(() -> ((TextView) form.findViewById(R.id.btnPending)).getText().toString().equals("Pending (2)"), 30000);
    }
}
