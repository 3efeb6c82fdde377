/*
 * Checks the system information screen reached from the settings menu and the staff PIN change
 * screen, each started in Robolectric over the ScreensData database. The PIN tests start
 * CyChangePin with the old PIN and staff guid ST1 as extras. They type into its fields or its pin
 * pad dialog, then read the alerts and the Staff row that follow. The fingerprint test sets up
 * enrolled hardware and a secure keyguard, so turning the switch on opens the scan dialog.
 */
package com.zalvevel.common;

import static com.zalvevel.common.ScreensData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CompoundButton;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** System information (from the settings menu) and the staff PIN change. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the loaded database and the signed-in user that ScreensData sets.
        ScreensData.open();
    }

    @Test
    public void theSettingsMenuShowsTheSystemInformation() {
        android.app.Activity dashboard = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Any activity can host the menu click; handleMenuClick starts the settings screen from
        // it, and the intent it started is used to open CySystemInfo.
        GlobalDataStore.handleMenuClick(R.id.menu_settings, dashboard, 1000);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        CySystemInfo info = Robolectric.buildActivity(CySystemInfo.class, started).setup().get();

        assertEquals("ZalvevelDemo", ((TextView) info.findViewById(R.id.sql)).getText().toString());
        // dbInfo shows the signed-in user's full name that ScreensData.open set.
        assertEquals("Sam Reed", ((TextView) info.findViewById(R.id.dbInfo)).getText().toString());
    }

    @Test
    public void cancelClosesTheFingerprintScanDialog() {
        CySystemInfo info = Robolectric.buildActivity(CySystemInfo.class).setup().get();
        // The permission, detected hardware, one enrolled fingerprint and a secure keyguard are
        // all in place before the switch is turned on.
        shadowOf(info.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(info.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(info.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        ((CompoundButton) info.findViewById(R.id.fingerprintSwitch)).setChecked(true);
        // Checking the switch shows the scan dialog; its cancel button closes it, and it stays the
        // only dialog shown.
        Dialog scan = ShadowDialog.getLatestDialog();
        scan.findViewById(R.id.enableFingerPrintLoginCancel).performClick();
        assertFalse(scan.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static CyChangePin pinScreen() {
        // OldPin is what the screen checks the typed old PIN against; ST1's stored PinCode is also
        // 4821, as the first assert below shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyChangePin.class)
                .putExtra("OldPin", "4821").putExtra("Guid", "ST1");
        return Robolectric.buildActivity(CyChangePin.class, intent).setup().get();
    }

    private static String latestAlert() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void aWrongOldPinIsRefusedAndTheRightOneChangesIt() {
        CyChangePin screen = pinScreen();
        ((TextView) screen.findViewById(R.id.oldPin)).setText("1111");
        ((TextView) screen.findViewById(R.id.newPin)).setText("5937");
        ((TextView) screen.findViewById(R.id.confirmPin)).setText("5937");
        // The typed old PIN 1111 does not match 4821, so OK shows pin_old_incorrect and the stored
        // PIN is unchanged.
        screen.findViewById(R.id.btnOk).performClick();
        assertEquals(screen.getString(R.string.pin_old_incorrect), latestAlert());
        assertEquals("4821", ScreensData.row("SELECT PinCode FROM Staff WHERE StaffGuid = 'ST1'").getValue("PinCode"));

        ((TextView) screen.findViewById(R.id.oldPin)).setText("4821");
        // With the right old PIN, OK asks for confirmation.
        screen.findViewById(R.id.btnOk).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button and an idle, the screen has set result code 113 and stored
        // 5937.
        idle();
        assertEquals(113, shadowOf(screen).getResultCode());
        assertEquals("5937", ScreensData.row("SELECT PinCode FROM Staff WHERE StaffGuid = 'ST1'").getValue("PinCode"));
    }

    @Test
    public void thePinPadRefusesAnEasyPin() {
        CyChangePin screen = pinScreen();
        TextView newPin = screen.findViewById(R.id.newPin);
        newPin.performClick();
        // Clicking the new PIN field opens the pin pad dialog.
        Dialog pad = ShadowDialog.getLatestDialog();
        ((CyNumberPicker) pad.findViewById(R.id.keys)).setValue("1234");
        // 1234 entered on the pad is refused with pin_Easy, and the new PIN field stays empty.
        pad.findViewById(R.id.ok).performClick();
        assertEquals(screen.getString(R.string.pin_Easy), latestAlert());
        assertEquals("", newPin.getText().toString());
    }
}
