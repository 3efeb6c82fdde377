package com.zalvevel.common;

import static com.zalvevel.common.ScreensData.next;
import static com.zalvevel.common.ScreensData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.util2.DownloadItem;
import syncserver.SyncServer;

/** General apps with the media list, and the company's external apps listed from the sync service. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Before
    public void setUp() throws Exception {
        ScreensData.open();
    }

    @After
    public void tearDown() {
        SyncServer.stop();
    }

    @Test
    public void theMediaTileOfTheGeneralAppsOpensTheMediaFiles() throws Exception {
        File media = new File(GlobalDataStore.storagePath, "ZalvevelMedia");
        media.mkdirs();
        Files.write(new File(media, "induction.mp4").toPath(), new byte[16]);
        Files.write(new File(media, "rota.pdf").toPath(), new byte[16]);

        CyGeneralApps apps = Robolectric.buildActivity(CyGeneralApps.class).setup().get();
        GridView grid = apps.findViewById(R.id.apps_grid);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Media", ((TextView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.Label)).getText().toString());
        grid.getAdapter().getView(3, null, grid).findViewById(R.id.Layout).performClick();

        CyMediaList list = next(apps, CyMediaList.class);
        GridView files = list.findViewById(R.id.idGrid);
        assertEquals(2, files.getAdapter().getCount());
        files.getAdapter().getView(0, null, files).findViewById(R.id.secondary_media_row).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void externalAppsComeFromTheServerWithTheirInstalledState() throws Exception {
        SyncServer.start(0);
        SyncServer.trustAndResolve();
        PackageInfo kitchen = new PackageInfo();
        kitchen.packageName = "com.zalvevel.kitchen";
        kitchen.versionName = "1.4";
        kitchen.applicationInfo = new android.content.pm.ApplicationInfo();
        kitchen.applicationInfo.packageName = kitchen.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kitchen);

        CyExternalApps screen = Robolectric.buildActivity(CyExternalApps.class).setup().get();
        ListView list = screen.findViewById(R.id.listExternalApps);
        waitFor(() -> list.getAdapter() != null, 10000);

        assertEquals(2, list.getAdapter().getCount());
        DownloadItem kitchenApp = (DownloadItem) list.getAdapter().getItem(0);
        assertEquals("Zalvevel Kitchen", kitchenApp.fileName);
        assertEquals(2, kitchenApp.downloadedBytes);
        DownloadItem launcher = (DownloadItem) list.getAdapter().getItem(1);
        assertEquals("Zalvevel Launcher", launcher.fileName);
        assertEquals(0, launcher.downloadedBytes);
        assertEquals(2, screen.getSharedPreferences("ZalvevelDEVICE", Context.MODE_PRIVATE).getInt("Ex_App_Count", 0));
    }
}
