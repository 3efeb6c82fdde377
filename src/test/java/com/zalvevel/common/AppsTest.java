/*
 * Checks that the general apps grid has a Media tile as its fourth entry, that the tile opens
 * CyMediaList with one cell per file in the ZalvevelMedia folder, and that tapping a file starts
 * an ACTION_VIEW activity.
 */
package com.zalvevel.common;

import static com.zalvevel.common.ScreensData.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** General apps with the media list. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Before
    public void setUp() throws Exception {
        ScreensData.open();
    }

    @Test
    public void theMediaTileOfTheGeneralAppsOpensTheMediaFiles() throws Exception {
        File media = new File(GlobalDataStore.storagePath, "ZalvevelMedia");
        media.mkdirs();
        // Two 16-byte files are written, since only the files' presence and names matter to the
        // list.
        Files.write(new File(media, "induction.mp4").toPath(), new byte[16]);
        Files.write(new File(media, "rota.pdf").toPath(), new byte[16]);

        CyGeneralApps apps = Robolectric.buildActivity(CyGeneralApps.class).setup().get();
        GridView grid = apps.findViewById(R.id.apps_grid);
        // There are four tiles in all, and Media is at index 3.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Media", ((TextView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.Label)).getText().toString());
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.Layout).performClick();

        CyMediaList list = next(apps, CyMediaList.class);
        GridView files = list.findViewById(R.id.idGrid);
        // Two files are in the folder, so the grid has two cells.
        assertEquals(2, files.getAdapter().getCount());
        files.getAdapter().getView(0, null, files).findViewById(R.id.secondary_media_row).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
    }
}
