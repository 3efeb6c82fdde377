/*
 * Shows and edits one banking record as a list of amount rows, saves it to the BankingData and
 * Lnk_BankingCash tables, and hands off to CySignoff. onCreate chooses a mode from
 * GlobalDataStore.mixedBankCash. In one mode the first open type-3 link row is loaded with
 * detailed denominations. In the other, the record named by GlobalDataStore.currentRecordGuid is
 * loaded with summary rows. Both loaders fill the shared GlobalDataStore guids and statuses, build
 * the rows with buildItems and bind them to a BankingDetailAdapter. Saving writes BankingData
 * first through saveBankingData, which also derives the totals that saveDetails then copies into
 * the link row.
 */
package com.zalvevel.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CySignoff;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Row;

import app.list2.BankingDetailAdapter;
import app.list2.StockItem;
import app.list2.BaseActivity;

/**
 * State is split between these fields and static GlobalDataStore members. The loaders and saves
 * read and write currentRecordGuid, bankingDataGuid, bankingRecStatus, bankingStatusId,
 * priorityLevel, bankingType and detailedDenominations there, so anything else that changes them
 * between load and save changes what is written.
 */
public class CyKitBankingDetail extends BaseActivity {
    private ListView listView;
    private TextView messageView;
    private Activity activity;
    /**
     * Holds the StockItem rows from buildItems. The same list instance is given to the adapter and
     * later read by saveBankingData, so a save writes whatever these objects hold at that moment.
     */
    private ArrayList items = null;
    private BankingDetailAdapter adapter = null;
    /**
     * Only the back key checks this: when it is true, the record is saved before the screen
     * closes. onCreate resets it to false after loading, and no method in this class sets it to
     * true.
     */
    public Boolean dirty = false;
    /**
     * Set when the loaded BankingStatusId is 3 or 4 and never cleared here. It turns saveDetails
     * into a no-op, bypasses the sign-off checks and hides the delete item.
     */
    public Boolean readOnly = false;
    public Boolean newRecord = false;
    /**
     * These hold the values last captured by saveBankingData. Each one is overwritten only when
     * items holds a row with the matching guid, so a value with no row stays empty. For example,
     * totalCoins stays "" when only cheques are shown.
     */
    private String totalCoins = "";
    private String totalNotes = "";
    private String cheques = "";
    private String total = "";
    private String leftInSafe = "";
    private String bagNo = "";
    private String receiptNo = "";
    /**
     * Copied from GlobalDataStore.mixedBankCash in onCreate and used only to pick the load mode.
     */
    private Boolean prefilled = false;

    /**
     * Builds the rows for the current GlobalDataStore.bankingType and detailedDenominations. Each
     * StockItem guid is both the column read from aRow and the column saveBankingData writes back.
     * code holds the stored amount as text and unit holds a derived piece count. Types 0 and 3 add
     * coins, 1 and 3 add notes, 2 and 3 add cheques, 4 adds left in safe and only 3 adds the grand
     * total.
     */
    private ArrayList buildItems(Row aRow) {
        ArrayList menuItems = new ArrayList();
        StockItem coins = new StockItem("OtherCoins");
        if (GlobalDataStore.bankingType == 0 || GlobalDataStore.bankingType == 3) {
            // In detailed mode this OtherCoins item is only renamed and never added to the list,
            // so its amount is not shown or saved. In summary mode it becomes the single "Coins"
            // row.
            if (GlobalDataStore.detailedDenominations) {
                coins.name = "Other Coins";
            } else {
                coins.name = "Coins";
                coins.count = 2;
                coins.sortOrder = 1;
                // A null aRow means a blank record. A column missing from the row gives null,
                // which is replaced by "" so the later length checks and parsing never see null.
                coins.code = (aRow == null ? "" : aRow.getValue(coins.guid));
                if (coins.code == null)
                    coins.code = "";
                // The summary coin row has no piece count, so unit simply mirrors the amount.
                coins.unit = (coins.code == null ? "" : coins.code);
                menuItems.add(coins);
            }
            StockItem onePenny = new StockItem("OnePenny");
            onePenny.count = 2;
            onePenny.sortOrder = 1;
            onePenny.name = "1p";
            onePenny.increment = 0.01;
            onePenny.code = (aRow == null ? "" : aRow.getValue(onePenny.guid));
            if (onePenny.code == null)
                onePenny.code = "";
            // unit is the number of coins: the stored amount divided by the face value, rounded to
            // the nearest whole number. Rounding absorbs binary error: "0.30" / 0.10 evaluates to
            // 2.9999999999999996, which rounds to 3, where a plain cast would give 2. A stored
            // amount that isn't numeric throws NumberFormatException out of buildItems.
            onePenny.unit = (onePenny.code.length() == 0 ? "" : String.valueOf((int) Math.round(Double.parseDouble(onePenny.code) / onePenny.increment)));
            // Each pence row is built in both modes but added only when detailed denominations are
            // on.
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(onePenny);
            StockItem twoPence = new StockItem("TwoPence");
            twoPence.count = 2;
            twoPence.sortOrder = 1;
            twoPence.name = "2p";
            twoPence.increment = 0.02;
            twoPence.code = (aRow == null ? "" : aRow.getValue(twoPence.guid));
            if (twoPence.code == null)
                twoPence.code = "";
            twoPence.unit = (twoPence.code.length() == 0 ? "" : String.valueOf((int) Math.round(Double.parseDouble(twoPence.code) / twoPence.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(twoPence);
            StockItem fivePence = new StockItem("FivePence");
            fivePence.count = 2;
            fivePence.sortOrder = 1;
            fivePence.name = "5p";
            fivePence.increment = 0.05;
            fivePence.code = (aRow == null ? "" : aRow.getValue(fivePence.guid));
            if (fivePence.code == null)
                fivePence.code = "";
            fivePence.unit = (fivePence.code.length() == 0 ? "" : String.valueOf((int) Math.round(Double.parseDouble(fivePence.code) / fivePence.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(fivePence);
            StockItem tenPence = new StockItem("TenPence");
            tenPence.count = 2;
            tenPence.sortOrder = 1;
            tenPence.name = "10p";
            tenPence.increment = 0.10;
            tenPence.code = (aRow == null ? "" : aRow.getValue(tenPence.guid));
            if (tenPence.code == null)
                tenPence.code = "";
            tenPence.unit = (tenPence.code.length() == 0 ? "" : String.valueOf((int) Math.round(Double.parseDouble(tenPence.code) / tenPence.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(tenPence);
            StockItem twentyPence = new StockItem("TwentyPence");
            twentyPence.count = 2;
            twentyPence.sortOrder = 1;
            twentyPence.name = "20p";
            twentyPence.increment = 0.20;
            twentyPence.code = (aRow == null ? "" : aRow.getValue(twentyPence.guid));
            if (twentyPence.code == null)
                twentyPence.code = "";
            twentyPence.unit = (twentyPence.code.length() == 0 ? "" : String.valueOf((int) Math.round(Double.parseDouble(twentyPence.code) / twentyPence.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(twentyPence);
            StockItem fiftyPence = new StockItem("FiftyPence");
            fiftyPence.count = 2;
            fiftyPence.sortOrder = 1;
            fiftyPence.name = "50p";
            fiftyPence.increment = 0.50;
            fiftyPence.code = (aRow == null ? "" : aRow.getValue(fiftyPence.guid));
            if (fiftyPence.code == null)
                fiftyPence.code = "";
            fiftyPence.unit = (fiftyPence.code.length() == 0 ? "" : String.valueOf((int) Math.round(Double.parseDouble(fiftyPence.code) / fiftyPence.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(fiftyPence);
            StockItem onePound = new StockItem("OnePound");
            onePound.count = 1;
            onePound.sortOrder = 1;
            onePound.name = "£1";
            onePound.increment = 1.0;
            onePound.code = (aRow == null ? "" : aRow.getValue(onePound.guid));
            if (onePound.code == null)
                onePound.code = "";
            // Pound rows cast instead of rounding, which truncates. Whole-pound amounts divide
            // exactly, such as "3.00" / 1.0 = 3.
            onePound.unit = (onePound.code.length() == 0 ? "" : String.valueOf((int) (Double.parseDouble(onePound.code) / onePound.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(onePound);
            StockItem twoPound = new StockItem("TwoPound");
            twoPound.name = "£2";
            twoPound.sortOrder = 1;
            twoPound.count = 1;
            twoPound.increment = 2.0;
            twoPound.code = (aRow == null ? "" : aRow.getValue(twoPound.guid));
            if (twoPound.code == null)
                twoPound.code = "";
            // An amount that isn't a multiple of the face value is cut down, for example "5.00" /
            // 2.0 = 2.5, giving 2.
            twoPound.unit = (twoPound.code.length() == 0 ? "" : String.valueOf((int) (Double.parseDouble(twoPound.code) / twoPound.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(twoPound);
            // This total row has no increment or unit. Its amount comes straight from the
            // TotalCoins column, and in detailed mode saveBankingData takes totalCoins from this
            // row rather than summing the pieces.
            StockItem coinTotal = new StockItem("TotalCoins");
            coinTotal.name = "Total Coins";
            coinTotal.selected = true;
            coinTotal.sortOrder = 0;
            coinTotal.type = 10;
            coinTotal.code = (aRow == null ? "" : aRow.getValue(coinTotal.guid));
            if (coinTotal.code == null)
                coinTotal.code = "";
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(coinTotal);
        }
        if (GlobalDataStore.bankingType == 1 || GlobalDataStore.bankingType == 3) {
            StockItem fivePound = new StockItem("FivePound");
            // FivePound is added in both modes. In summary mode it is relabelled "Bank Notes" and
            // holds the whole notes amount, which saveBankingData copies into totalNotes. Its unit
            // is still computed as amount / 5.
            if (GlobalDataStore.detailedDenominations) {
                fivePound.name = "£5";
            } else {
                fivePound.name = "Bank Notes";
            }
            fivePound.count = 1;
            fivePound.sortOrder = 2;
            fivePound.increment = 5.0;
            fivePound.code = (aRow == null ? "" : aRow.getValue(fivePound.guid));
            if (fivePound.code == null)
                fivePound.code = "";
            fivePound.unit = (fivePound.code.length() == 0 ? "" : String.valueOf((int) (Double.parseDouble(fivePound.code) / fivePound.increment)));
            menuItems.add(fivePound);
            StockItem tenPound = new StockItem("TenPound");
            tenPound.name = "£10";
            tenPound.count = 1;
            tenPound.sortOrder = 2;
            tenPound.increment = 10.0;
            tenPound.code = (aRow == null ? "" : aRow.getValue(tenPound.guid));
            if (tenPound.code == null)
                tenPound.code = "";
            tenPound.unit = (tenPound.code.length() == 0 ? "" : String.valueOf((int) (Double.parseDouble(tenPound.code) / tenPound.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(tenPound);
            StockItem twentyPound = new StockItem("TwentyPound");
            twentyPound.name = "£20";
            twentyPound.count = 1;
            twentyPound.sortOrder = 2;
            twentyPound.increment = 20.0;
            twentyPound.code = (aRow == null ? "" : aRow.getValue(twentyPound.guid));
            if (twentyPound.code == null)
                twentyPound.code = "";
            twentyPound.unit = (twentyPound.code.length() == 0 ? "" : String.valueOf((int) (Double.parseDouble(twentyPound.code) / twentyPound.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(twentyPound);
            StockItem fiftyPound = new StockItem("FiftyPound");
            fiftyPound.name = "£50";
            fiftyPound.count = 1;
            fiftyPound.sortOrder = 2;
            fiftyPound.increment = 50.0;
            fiftyPound.code = (aRow == null ? "" : aRow.getValue(fiftyPound.guid));
            if (fiftyPound.code == null)
                fiftyPound.code = "";
            fiftyPound.unit = (fiftyPound.code.length() == 0 ? "" : String.valueOf((int) (Double.parseDouble(fiftyPound.code) / fiftyPound.increment)));
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(fiftyPound);
            // Like the coin total, this row is added only in detailed mode and feeds totalNotes in
            // saveBankingData.
            StockItem noteTotal = new StockItem("TotalNotes");
            noteTotal.name = "Total Notes";
            noteTotal.selected = true;
            noteTotal.sortOrder = 0;
            noteTotal.type = 20;
            noteTotal.code = (aRow == null ? "" : aRow.getValue(noteTotal.guid));
            if (noteTotal.code == null)
                noteTotal.code = "";
            if (GlobalDataStore.detailedDenominations)
                menuItems.add(noteTotal);
        }
        // Cheques are entered as one amount, so unit mirrors code as for summary coins.
        if (GlobalDataStore.bankingType == 2 || GlobalDataStore.bankingType == 3) {
            StockItem cheques = new StockItem("Cheques");
            cheques.name = "Cheques";
            cheques.count = 2;
            cheques.sortOrder = 3;
            cheques.code = (aRow == null ? "" : aRow.getValue(cheques.guid));
            if (cheques.code == null)
                cheques.code = "";
            cheques.unit = (cheques.code == null ? "" : cheques.code);
            menuItems.add(cheques);
        }
        // This row appears only for type 4. Its amount is what lets sign-off go ahead with a zero
        // total.
        if (GlobalDataStore.bankingType == 4) {
            StockItem leftInSafe = new StockItem("LeftInSafe");
            leftInSafe.name = "Left in Safe";
            leftInSafe.count = 2;
            leftInSafe.code = (aRow == null ? "" : aRow.getValue(leftInSafe.guid));
            if (leftInSafe.code == null)
                leftInSafe.code = "";
            leftInSafe.unit = (leftInSafe.code == null ? "" : leftInSafe.code);
            menuItems.add(leftInSafe);
        }
        // Only type 3 gets this row. In detailed mode saveBankingData reads total only from it, so
        // with any other type total keeps its previous value.
        if (GlobalDataStore.bankingType == 3) {
            StockItem bankTotal = new StockItem("Total");
            bankTotal.name = "Total";
            bankTotal.selected = true;
            bankTotal.sortOrder = 0;
            bankTotal.type = 30;
            bankTotal.code = (aRow == null ? "" : aRow.getValue(bankTotal.guid));
            if (bankTotal.code == null)
                bankTotal.code = "";
            menuItems.add(bankTotal);
        }
        // Bag and receipt numbers are added for every type and carry text only, with no unit.
        // Sign-off requires both unless the left-in-safe path applies.
        StockItem bagNo = new StockItem("BagNo");
        bagNo.name = "Bag No.";
        bagNo.count = 3;
        bagNo.code = (aRow == null ? "" : aRow.getValue(bagNo.guid));
        if (bagNo.code == null)
            bagNo.code = "";
        bagNo.code = (bagNo.code == null ? "" : bagNo.code);
        menuItems.add(bagNo);
        StockItem receiptNo = new StockItem("ReceiptNo");
        receiptNo.name = "Receipt No.";
        receiptNo.count = 3;
        receiptNo.code = (aRow == null ? "" : aRow.getValue(receiptNo.guid));
        if (receiptNo.code == null)
            receiptNo.code = "";
        receiptNo.code = (receiptNo.code == null ? "" : receiptNo.code);
        menuItems.add(receiptNo);
        // This uses the same "LeftInSafe" guid as the type-4 row. If both were present, they would
        // write the same ContentValues key, and saveBankingData would keep the code of the later
        // one in the list.
        StockItem detailedLeftInSafe = new StockItem("LeftInSafe");
        detailedLeftInSafe.name = "Left in Safe";
        detailedLeftInSafe.count = 2;
        detailedLeftInSafe.code = (aRow == null ? "" : aRow.getValue(detailedLeftInSafe.guid));
        if (detailedLeftInSafe.code == null)
            detailedLeftInSafe.code = "";
        detailedLeftInSafe.unit = (detailedLeftInSafe.code == null ? "" : detailedLeftInSafe.code);
        if (GlobalDataStore.detailedDenominations)
            menuItems.add(detailedLeftInSafe);
        // The free-text note row is always added last and is saved like any other column.
        StockItem noteData = new StockItem("Note");
        noteData.name = "Notes";
        noteData.count = 4;
        noteData.code = (aRow == null ? "" : aRow.getValue(noteData.guid));
        if (noteData.code == null)
            noteData.code = "";
        noteData.code = (noteData.code == null ? "" : noteData.code);
        menuItems.add(noteData);
        return menuItems;
    }

    /**
     * Loads the record whose BankingGuid is in currentRecordGuid. An empty name sets up blank
     * defaults, so the next save creates new rows.
     */
    private void loadExistingBanking() {
        String query = "";
        Row aRow;
        aRow = null;
        // The recursive call below clears currentRecordGuid first, so it always lands in this
        // branch and recursion stops after one level. The defaults give status 1, an empty data
        // guid and record status "3", which saveDetails and saveBankingData treat as a new record.
        if (GlobalDataStore.currentRecordGuid == null || GlobalDataStore.currentRecordGuid.length() == 0) {
            GlobalDataStore.currentRecordGuid = "";
            GlobalDataStore.bankingStatusId = 1;
            GlobalDataStore.bankingDataGuid = "";
            GlobalDataStore.bankingRecStatus = "3";
            GlobalDataStore.priorityLevel = 3;
            aRow = null;
            items = buildItems(aRow);
        } else {
            // The link table's Rec_Status is aliased to lnk_Rec_Status so it doesn't clash with
            // BankingData.Rec_Status, which arrives through BankingData.*.
            query = "SELECT " +
                    "Lnk_BankingCash.Rec_Status AS lnk_Rec_Status, " +
                    "Lnk_BankingCash.BankingStatusId, " +
                    "BankingData.* " +
                    "FROM BankingData " +
                    "INNER JOIN Lnk_BankingCash ON BankingData.BankingGuid = Lnk_BankingCash.BankingGuid " +
                    "WHERE Lnk_BankingCash.BankingGuid = '" + GlobalDataStore.currentRecordGuid + "' ";
            ArrayList rows = GlobalDataStore.database.query(query);
            aRow = null;
            // When no row is found the blank defaults are set up, as for an empty guid
            if (!rows.isEmpty()) {
                // Only the first joined row is used. Integer.parseInt throws if BankingStatusId or
                // lnk_Rec_Status is null or empty.
                aRow = (Row) rows.get(0);
                GlobalDataStore.bankingDataGuid = aRow.getValue("BankingDataGuid");
                GlobalDataStore.bankingRecStatus = aRow.getValue("Rec_Status");
                GlobalDataStore.bankingStatusId = Integer.parseInt(aRow.getValue("BankingStatusId"));
                GlobalDataStore.priorityLevel = Integer.parseInt(aRow.getValue("lnk_Rec_Status"));
                items = buildItems(aRow);
            } else {
                GlobalDataStore.currentRecordGuid = "";
                loadExistingBanking();
                return;
            }
        }
        // Statuses 3 and 4 lock the record. readOnly is only ever set to true, never back to
        // false.
        if (GlobalDataStore.bankingStatusId == 4 || GlobalDataStore.bankingStatusId == 3) {
            readOnly = true;
        }
        // The adapter is created only after items is filled, and it shares that list.
        BankingDetailAdapter bankingDetailAdapter = new BankingDetailAdapter(CyKitBankingDetail.this, items);
        adapter = bankingDetailAdapter;
        listView.setAdapter(bankingDetailAdapter);
    }

    private void loadOpenBanking() {
        // This picks one link row with status 2 and TypeId 3. Without an ORDER BY, which row comes
        // back when several match is up to SQLite.
        String query = "SELECT " +
                "Lnk_BankingCash.Rec_Status AS lnk_Rec_Status, " +
                "Lnk_BankingCash.BankingStatusId, " +
                "BankingData.* " +
                "FROM BankingData " +
                "INNER JOIN Lnk_BankingCash ON BankingData.BankingGuid = Lnk_BankingCash.BankingGuid " +
                "WHERE Lnk_BankingCash.BankingStatusId = 2 " +
                "AND Lnk_BankingCash.TypeId = 3 " +
                "LIMIT 1";
        ArrayList rows = GlobalDataStore.database.query(query);
        Row aRow = null;
        if (!rows.isEmpty()) {
            aRow = (Row) rows.get(0);
            // Unlike loadExistingBanking, this takes currentRecordGuid from the found row, so
            // later saves update that record instead of creating one.
            GlobalDataStore.currentRecordGuid = aRow.getValue("BankingGuid");
            GlobalDataStore.bankingDataGuid = aRow.getValue("BankingDataGuid");
            GlobalDataStore.bankingRecStatus = aRow.getValue("Rec_Status");
            GlobalDataStore.bankingStatusId = Integer.parseInt(aRow.getValue("BankingStatusId"));
            GlobalDataStore.priorityLevel = Integer.parseInt(aRow.getValue("lnk_Rec_Status"));
            items = buildItems(aRow);
        } else {
            // These are the same blank defaults as the empty-guid path in loadExistingBanking, so
            // a save inserts new rows.
            GlobalDataStore.bankingStatusId = 1;
            GlobalDataStore.currentRecordGuid = "";
            GlobalDataStore.bankingDataGuid = "";
            GlobalDataStore.bankingRecStatus = "3";
            GlobalDataStore.priorityLevel = 3;
            items = buildItems(aRow);
        }
        if (GlobalDataStore.bankingStatusId == 4 || GlobalDataStore.bankingStatusId == 3) {
            readOnly = true;
        }
        BankingDetailAdapter bankingDetailAdapter = new BankingDetailAdapter(CyKitBankingDetail.this, items);
        adapter = bankingDetailAdapter;
        listView.setAdapter(bankingDetailAdapter);
    }

    /**
     * Returns at once when readOnly is set, so neither table is touched and the total, bag and
     * receipt fields keep their old values. Otherwise result 13 is set before any write.
     */
    private void saveDetails() {
        if (readOnly)
            return;
        activity.setResult(13);
        // An empty guid marks a record never saved, and a new random guid is made for it here.
        if (GlobalDataStore.currentRecordGuid.length() > 0) {
            newRecord = false;
        } else {
            GlobalDataStore.currentRecordGuid = UUID.randomUUID().toString();
            newRecord = true;
        }
        // This must come after the guid is assigned, because a new BankingData row stores
        // currentRecordGuid as its BankingGuid. It must also come before the ContentValues below,
        // because it is what fills totalCoins, totalNotes, cheques and total from the list.
        saveBankingData();
        // These values are written only in the insert branch. The update branch binds the same
        // amounts through execSQL arguments instead.
        ContentValues contentValues = new ContentValues();
        contentValues.put("TotalCoins", totalCoins);
        contentValues.put("TotalNotes", CommonUtils.escapeSql(totalNotes));
        contentValues.put("Cheques", cheques);
        contentValues.put("Total", total);
        // priorityLevel is normalised and stored back into GlobalDataStore before use, so the link
        // row and later reads see the same value.
        GlobalDataStore.priorityLevel = CommonUtils.normalizeType(GlobalDataStore.priorityLevel);
        contentValues.put("Rec_Status", GlobalDataStore.priorityLevel);
        contentValues.put("TypeId", String.valueOf(GlobalDataStore.bankingType));
        if (!newRecord) {
            try {
                // The placeholders are bound in the order of the array below. Rec_Status changes
                // only from '-1' to '4' and every other status is kept. Any exception is
                // swallowed, so a failed update still leaves the screen as if saved.
                String sql = "UPDATE Lnk_BankingCash SET " +
                        "TotalCoins = ?, " +
                        "TotalNotes = ?, " +
                        "Cheques = ?, " +
                        "Total = ?, " +
                        "TypeId = ?, " +
                        "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                        "WHERE BankingGuid = ?";
                GlobalDataStore.database.database.execSQL(sql, new Object[]{
                        totalCoins,
                        totalNotes,
                        cheques,
                        total,
                        String.valueOf(GlobalDataStore.bankingType),
                        GlobalDataStore.currentRecordGuid});
            } catch (Exception exception) {
            }
            GlobalDataStore.debugEnabled = true;
        } else {
            // A new link row starts at BankingStatusId 2. When its TypeId is 3, that status is
            // what lets loadOpenBanking find it again.
            contentValues.put("BankingGuid", GlobalDataStore.currentRecordGuid);
            contentValues.put("LocationGuid", GlobalDataStore.currentLocationGuid);
            contentValues.put("BankingStatusId", 2);
            contentValues.put("DurationStartDate", DateUtils.getNowIso());
            contentValues.put("UserFullName", GlobalDataStore.userFullName);
            contentValues.put("Rec_Id", GlobalDataStore.currentRecordGuid);
            contentValues.put("ModifiedOn", DateUtils.getNowIso());
            // insertOrThrow lets a failed insert propagate out of saveDetails after BankingData
            // was already written.
            GlobalDataStore.database.database.insertOrThrow("Lnk_BankingCash", null, contentValues);
            GlobalDataStore.debugEnabled = true;
        }
    }

    /**
     * Writes every row's code into a column named by its guid and captures the derived totals into
     * the fields for saveDetails.
     */
    private void saveBankingData() {
        ContentValues contentValues = new ContentValues();
        for (StockItem stockItem : (ArrayList<StockItem>) items) {
            contentValues.put(stockItem.guid, stockItem.code);
            // In detailed mode the totals come from the dedicated total rows. In summary mode
            // coins come from OtherCoins and notes from FivePound, and total is computed below.
            if (GlobalDataStore.detailedDenominations) {
                if (stockItem.guid.equalsIgnoreCase("TotalCoins"))
                    totalCoins = stockItem.code;
                if (stockItem.guid.equalsIgnoreCase("TotalNotes"))
                    totalNotes = stockItem.code;
                if (stockItem.guid.equalsIgnoreCase("Total"))
                    total = stockItem.code;
            } else {
                if (stockItem.guid.equalsIgnoreCase("OtherCoins"))
                    totalCoins = stockItem.code;
                if (stockItem.guid.equalsIgnoreCase("FivePound"))
                    totalNotes = stockItem.code;
            }
            if (stockItem.guid.equalsIgnoreCase("Cheques"))
                cheques = stockItem.code;
            if (stockItem.guid.equalsIgnoreCase("LeftInSafe"))
                leftInSafe = stockItem.code;
            if (stockItem.guid.equalsIgnoreCase("BagNo"))
                bagNo = stockItem.code;
            if (stockItem.guid.equalsIgnoreCase("ReceiptNo"))
                receiptNo = stockItem.code;
        }
        // The summary total sums coins, notes and cheques, skipping empty ones. For example,
        // "1.5", "20" and "" give 21.5, which is stored as "21.50". If a value doesn't parse, the
        // exception ends the summing and keeps the partial sum.
        if (!GlobalDataStore.detailedDenominations) {
            Double num = 0.0;
            try {
                if (totalCoins.length() > 0)
                    num = Double.parseDouble(totalCoins);
                if (totalNotes.length() > 0)
                    num += Double.parseDouble(totalNotes);
                if (cheques.length() > 0)
                    num += Double.parseDouble(cheques);
            } catch (Exception exception) {
            }
            // Locale.US keeps a dot as the decimal separator, so the sign-off check can parse the
            // string back with Double.parseDouble.
            total = String.format(Locale.US, "%1.2f", new Object[]{num});
        }
        // Throws NumberFormatException if bankingRecStatus isn't a whole number. The normalised
        // value is written back to GlobalDataStore.
        GlobalDataStore.bankingRecStatus = String.valueOf(CommonUtils.normalizeType(Integer.parseInt(GlobalDataStore.bankingRecStatus)));
        // An empty bankingDataGuid means no BankingData row exists yet. A fresh guid is made and the
        // row is inserted with Rec_Status "3".
        if (GlobalDataStore.bankingDataGuid.length() == 0) {
            contentValues.put("Rec_Status", "3");
            GlobalDataStore.bankingDataGuid = UUID.randomUUID().toString();
            contentValues.put("BankingDataGuid", GlobalDataStore.bankingDataGuid);
            contentValues.put("BankingGuid", GlobalDataStore.currentRecordGuid);
            contentValues.put("AssignedDate", DateUtils.getNowIso());
            contentValues.put("Rec_Id", GlobalDataStore.bankingDataGuid);
            contentValues.put("ModifiedOn", DateUtils.getNowIso());
            GlobalDataStore.database.database.insertOrThrow("BankingData", null, contentValues);
            GlobalDataStore.debugEnabled = true;
        } else {
            // The update sets DataDirty and rewrites every row column by BankingDataGuid. The
            // separate statement below then lifts only Rec_Status '-1' to '4', and its failure is
            // ignored.
            contentValues.put("DataDirty", "1");
            GlobalDataStore.database.database.update("BankingData", contentValues, "BankingDataGuid = '" + GlobalDataStore.bankingDataGuid + "'", null);
            String str = "UPDATE BankingData " +
                    "SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                    "WHERE BankingDataGuid = '" + GlobalDataStore.bankingDataGuid + "'";
            try {
                GlobalDataStore.database.execute(str);
            } catch (Exception exception) {
            }
            GlobalDataStore.debugEnabled = true;
        }
    }

    /**
     * This receives the result of CySignoff, started with request code 4. Result 10 closes this
     * screen and passes 10 on. Result 14 closes it with no result of its own. Result 999 is passed
     * on. isBankingCash is cleared in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        GlobalDataStore.isBankingCash = false;
        if (resultCode == 10) {
            setResult(10);
            finish();
        } else if (resultCode == 14) {
            finish();
        } else if (resultCode == 999) {
            activity.setResult(999);
            activity.finish();
        }
    }

    /**
     * The load mode fixes bankingType and detailedDenominations before buildItems reads them, so
     * these assignments must stay ahead of the load calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cy_kit_banking_detail);
        listView = findViewById(R.id.banking_detail_list);
        messageView = findViewById(R.id.messageBox);
        activity = this;
        GlobalDataStore.currentActivity2 = this;
        getIntent().getExtras();
        prefilled = GlobalDataStore.mixedBankCash;
        if (prefilled) {
            GlobalDataStore.bankingType = 3;
            GlobalDataStore.detailedDenominations = true;
            loadOpenBanking();
        } else {
            GlobalDataStore.detailedDenominations = false;
            messageView.setText("");
            loadExistingBanking();
        }
        // Cleared after loading so that building the list doesn't count as an edit.
        dirty = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_banking, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A save only happens when dirty is set. pendingCount 999 then overrides the result
            // with 999 before the screen closes.
            if (dirty)
                saveDetails();
            if (GlobalDataStore.pendingCount == 999)
                activity.setResult(999);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Saves first so that total, leftInSafe, bagNo and receiptNo reflect the list. For a
        // read-only record the save does nothing, and both checks are bypassed.
        if (menuItem.getItemId() == R.id.menu_signoff) {
            saveDetails();
            int i = 0;
            // A missing or zero total is accepted only when a left-in-safe amount exists. That
            // sets i to 1, which also bypasses the bag and receipt check. Otherwise a dialog is
            // shown and handling stops.
            if ((total.length() == 0 || Double.parseDouble(total) == 0.0D) && !readOnly)
                if (leftInSafe.length() > 0) {
                    i = 1;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setTitle(R.string.invalid_banking_title);
                    builder.setMessage(R.string.invalid_banking_message);
                    builder.setPositiveButton(R.string.menu_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    return true;
                }
            // Both the bag and the receipt number must be non-empty unless the left-in-safe path
            // set i.
            if ((bagNo.length() == 0 || receiptNo.length() == 0) && !readOnly && i == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle(R.string.invalid_receipt_title);
                builder.setMessage(R.string.invalid_receipt_message);
                builder.setPositiveButton(R.string.menu_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else if (GlobalDataStore.currentRecordGuid.length() > 0) {
                GlobalDataStore.isBankingCash = true;
                GlobalDataStore.formTitle = "";
                GlobalDataStore.signoffType = 2;
                GlobalDataStore.signoffLocked = false;
                Intent intent = new Intent(this.activity, CySignoff.class);
                this.activity.startActivityForResult(intent, 4);
            }
        }

        // After confirmation, rows with Rec_Status '3' are deleted outright, and any row left is
        // marked '5', first in the link table and then in BankingData.
        if (menuItem.getItemId() == R.id.delete_banking) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.delete_banking_title);
            builder.setMessage(R.string.delete_banking_message);
            builder.setPositiveButton(R.string.menu_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The delete runs before the update, so the update only marks rows that
                        // were not removed. An exception skips the remaining statements, but the
                        // screen still finishes with result 13.
                        String str = "DELETE FROM Lnk_BankingCash WHERE BankingGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
                        GlobalDataStore.database.execute(str);
                        str = "UPDATE Lnk_BankingCash SET Rec_Status = '5' WHERE BankingGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                        GlobalDataStore.database.execute(str);
                        str = "DELETE FROM BankingData WHERE BankingGuid = '" + GlobalDataStore.currentRecordGuid + "' AND Rec_Status = '3'";
                        GlobalDataStore.database.execute(str);
                        str = "UPDATE BankingData SET Rec_Status = '5' WHERE BankingGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                        GlobalDataStore.database.execute(str);
                    } catch (Exception exception) {
                    }
                    activity.setResult(13);
                    activity.finish();
                }
            });
            builder.setNegativeButton(R.string.menu_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.delete_banking);
        // The delete item is hidden for read-only records and for the detailed type-3 mode.
        // onPrepareOptionsMenu runs when the menu is shown, so it picks up readOnly as set by
        // loading.
        if (readOnly || GlobalDataStore.bankingType == 3)
            menuItem.setVisible(false);
        return true;
    }
}
