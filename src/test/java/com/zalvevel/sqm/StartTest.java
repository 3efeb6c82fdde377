/*
 * Checks the app's first start under Robolectric. Without configuration cyMain opens CyAutoConfig;
 * a known code stores WebServiceURL and DBName in AppData and leads to the login screen. An empty
 * or unknown code leaves CyAutoConfig open and stores nothing, and a configuration file already in
 * the external files folder skips the code screen. A last case answers a permission request in two
 * steps.
 */
package com.zalvevel.sqm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;


import com.zalvevel.common.CyAutoConfig;
import com.zalvevel.common.GlobalDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.util2.Row;

/** Foundation jobs: the app starts at its login screen; first-time configuration by code and by config file. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Returns the ConfigValue stored under name, or null when AppData has no such row; assertNull
     * relies on that null.
     */
    private static String appData(String name) {
        ArrayList<Row> rows = GlobalDataStore.database.executeQuery("SELECT ConfigValue FROM AppData WHERE ConfigName = '" + name + "'");
        return rows.isEmpty() ? null : rows.get(0).getValue("ConfigValue");
    }

    @Test
    public void knownOrganisationCodeConfiguresAndShowsLoginScreen() throws Exception {
        // Starts the app, types the code in CyAutoConfig, presses OK and passes the result back to
        // cyMain.
        cyMain main = StartFixture.configure("demo");

        assertEquals("https://sync.vendorsoft.example/demo/service.asmx", appData("WebServiceURL"));
        assertEquals("Demo", appData("DBName"));
        EditText user = main.findViewById(R.id.userName);
        EditText password = main.findViewById(R.id.password);
        Button login = main.findViewById(R.id.btnLogin2);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals("Login", login.getText().toString());
    }

    @Test
    public void unknownOrEmptyCodeIsRefusedWithTheCodesMessage() throws Exception {
        cyMain main = StartFixture.startApp();
        CyAutoConfig config = StartFixture.next(main, CyAutoConfig.class);

        ((Button) config.findViewById(R.id.btnOK)).performClick();
        StartFixture.idle();
        assertFalse(config.isFinishing());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()) != null);

        ((EditText) config.findViewById(R.id.etAccessCode)).setText("nosuch");
        ((Button) config.findViewById(R.id.btnOK)).performClick();
        StartFixture.idle();
        assertFalse(config.isFinishing());
        // A refused code must not write a service URL.
        assertNull(appData("WebServiceURL"));
    }

    @Test
    public void configFileConfiguresWithoutAskingForACode() throws Exception {
        // Written before startApp so that cyMain finds the file as it starts.
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), GlobalDataStore.configFileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"WebServiceURL\":\"https://sync.vendorsoft.example/demo/service.asmx\",\"DBName\":\"Demo\"}"
                .getBytes(StandardCharsets.UTF_8));

        cyMain main = StartFixture.startApp();

        // No activity was started, so CyAutoConfig never opened.
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertEquals("https://sync.vendorsoft.example/demo/service.asmx", appData("WebServiceURL"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnLogin2).getVisibility());
    }

    @Test
    public void aCancelledPermissionRequestWaitsForTheAnswerToTheOneUnderWay() throws Exception {
        StartFixture.startServers();
        // Built directly instead of through startApp, which would grant the permissions first;
        // this way cyMain has to ask.
        cyMain main = org.robolectric.Robolectric.buildActivity(cyMain.class).setup().get();   // the permissions not yet granted: cyMain asks
        StartFixture.idle();
        main.onRequestPermissionsResult(101, new String[0], new int[0]);   // a second request while the first is asked is cancelled
        StartFixture.idle();
        StartFixture.grantPermissions();
        // Answers with exactly the permissions cyMain asked for. A new int array is all zeros,
        // which equals PackageManager.PERMISSION_GRANTED.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(101, asked, new int[asked.length]);   // the user's answer: all granted
        StartFixture.idle();

        // After the cancelled result, no refusal dialog may appear and cyMain must stay open,
        // going on to CyAutoConfig because nothing is configured.
        assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
        StartFixture.next(main, CyAutoConfig.class);
    }
}
