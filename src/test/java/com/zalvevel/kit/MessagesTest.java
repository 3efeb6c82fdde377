/*
 * Robolectric tests of the messages screen and the screen that shows one message, run against a
 * small seeded database. Each test builds the list activity, taps a row, and builds the reader
 * activity from the intent the tap started. Pressing OK in the reader then either updates the
 * message's site and status rows or leaves them alone, depending on whether the message was
 * already read. The test then checks both the database rows and the reader's result code.
 */
package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util2.Row;

/** Messages: the site's messages are listed newest first; reading an unread one marks it read for upload. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Runs before each test. It sets the shared globals before any activity is built, so the
     * screens' queries see this database, user and location.
     */
    @Before
    public void setUp() {
        GlobalDataStore.database = new CypDatabase(RuntimeEnvironment.getApplication(), "ZalvevelSQM");
        GlobalDataStore.userGuid = "user-1";
        GlobalDataStore.currentLocationGuid = "loc-1";
        // Three documents are seeded for the location: d1 is already read; d2 is unread and has a
        // status row with Status 1 and Rec_Status -1; d3 is unread and has Category 5.
        KitTables.create(
                "CREATE TABLE Documents (DocumentGuid TEXT, Title TEXT, Note TEXT, Priority TEXT, AddedDate TEXT, Category INTEGER)",
                "CREATE TABLE DocumentsForSite (DocumentGuid TEXT, LocationGuid TEXT, LookedAt TEXT, LookedAtOnDateTime TEXT, Rec_Status TEXT)",
                "CREATE TABLE DocumentsForSiteStatus (DocumentGuid TEXT, LocationGuid TEXT, Status INTEGER, ModifiedDateTime TEXT, Rec_Status TEXT)",
                "INSERT INTO Documents VALUES ('d1', 'Fridge service on Monday', 'The engineer comes at 9.', '1', '2026-12-01T09:00:00.000+0000', 0)",
                "INSERT INTO Documents VALUES ('d2', 'New allergen sheet', 'Please read it.', '1', '2026-12-10T09:00:00.000+0000', 0)",
                "INSERT INTO Documents VALUES ('d3', 'Policy document', '', '1', '2026-12-11T09:00:00.000+0000', 5)",
                "INSERT INTO DocumentsForSite VALUES ('d1', 'loc-1', 'true', '2026-12-02', '0')",
                "INSERT INTO DocumentsForSite VALUES ('d2', 'loc-1', 'false', NULL, '0')",
                "INSERT INTO DocumentsForSite VALUES ('d3', 'loc-1', 'false', NULL, '0')",
                "INSERT INTO DocumentsForSiteStatus VALUES ('d2', 'loc-1', 1, NULL, '-1')");
    }

    @Test
    public void listAndReadAMessage() {
        ActivityController<CyKitMessages> controller = Robolectric.buildActivity(CyKitMessages.class).setup();
        CyKitMessages messages = controller.get();
        ListView list = messages.findViewById(R.id.lv_Messages);
        // Only two of the three seeded documents are listed, and d3 is not among them. d2 comes
        // first because its AddedDate is later than d1's.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New allergen sheet", ((Row) list.getAdapter().getItem(0)).getValue("Title"));

        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        // The tap records a started intent rather than launching anything, so the reader is built
        // by hand from that intent.
        Intent open = shadowOf(messages).getNextStartedActivity();
        CyKitReadMessage read = Robolectric.buildActivity(CyKitReadMessage.class, open).setup().get();
        assertEquals("Please read it.", ((TextView) read.findViewById(R.id.tv_Note)).getText().toString());
        read.findViewById(R.id.but_MessageOk).performClick();

        // After OK, d2 shows up in both tables: its site row is marked looked at with Rec_Status
        // 4, and its status row changes from 1 to 2 and also gets Rec_Status 4.
        Row site = (Row) GlobalDataStore.database.query("SELECT LookedAt, Rec_Status FROM DocumentsForSite WHERE DocumentGuid = 'd2'").get(0);
        assertEquals("true", site.getValue("LookedAt"));
        assertEquals("4", site.getValue("Rec_Status"));
        Row status = (Row) GlobalDataStore.database.query("SELECT Status, Rec_Status FROM DocumentsForSiteStatus WHERE DocumentGuid = 'd2'").get(0);
        assertEquals("2", status.getValue("Status"));
        assertEquals("4", status.getValue("Rec_Status"));
        // The reader hands result code 13 back to the list after a message is newly read.
        assertEquals(13, shadowOf(read).getResultCode());

        // a sync takes the site's messages away: the list empties
        KitTables.create("DELETE FROM DocumentsForSite");
        // refresh queries the table again. populateItems then lays out the list, so the child
        // count reflects the now-empty adapter.
        messages.refresh();
        shadowOf(list).populateItems();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aMessageAlreadyReadIsNotMarkedAgain() {
        CyKitMessages messages = Robolectric.buildActivity(CyKitMessages.class).setup().get();
        ListView list = messages.findViewById(R.id.lv_Messages);
        // Row 1 is d1, the older message, which is already read.
        list.getAdapter().getView(1, null, list).performClick();
        CyKitReadMessage read = Robolectric.buildActivity(CyKitReadMessage.class, shadowOf(messages).getNextStartedActivity()).setup().get();
        read.findViewById(R.id.but_MessageOk).performClick();

        // d1 keeps its seeded read time and Rec_Status 0, and the result is RESULT_CANCELED, so
        // nothing is marked for upload.
        Row site = (Row) GlobalDataStore.database.query("SELECT LookedAtOnDateTime, Rec_Status FROM DocumentsForSite WHERE DocumentGuid = 'd1'").get(0);
        assertEquals("2026-12-02", site.getValue("LookedAtOnDateTime"));
        assertEquals("0", site.getValue("Rec_Status"));
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(read).getResultCode());
    }
}
