/*
 * Keeps the asset's columns in public fields, with stored telling whether its row exists, which
 * decides between UPDATE and INSERT. load and refresh fill the fields from one query that also
 * counts the asset's photo links; save writes them back with a timestamp.
 */
package model;

import com.zalvevel.common.GlobalDataStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import app.util2.Row;
import app.util2.TextPair;

/**
 * One asset of the Assets table as CyAssetInfo edits it: load reads it, save writes it back (a new asset
 * is inserted with Rec_Status 3, a changed one marked 4 for the upload), refresh reads it again, discard
 * drops the question photos taken for it that were not kept. The serial number is the AssetCode that the
 * asset list shows and searches (an NFC tag carries it), the number picker's value is AssetNumber.
 */
public class AssetRecord {
    /**
     * A new asset gets a fresh random guid; load replaces it with the loaded one.
     */
    public String assetGuid = UUID.randomUUID().toString();
    public String locationGuid = "";
    public String setGuid = "";
    public String assetTypeGuid = "";
    public String fuelId = "";
    public String description = "";
    public String serialNumber = "";
    public String conditionGuid = "";
    public int assetNumber = 0;
    public String manufacturerGuid = "";
    public String supplierGuid = "";
    public String owner = "";
    public String location = "";
    public String purchaseDate = "";
    public String cost = "";
    public String barcode = "";
    public String replaceDate = "";
    public String expiryDate = "";
    public ArrayList questions = new ArrayList();
    public int hasPhoto = 0;
    public boolean nfcWritten = false;
    /**
     * True once the row is known to exist, after a load that found it or an insert; save then
     * updates instead of inserting again.
     */
    private boolean stored = false;

    /**
     * Maps a missing column or SQL NULL to "", so the text fields load fills are never null.
     */
    private static String text(Row row, String column) {
        String value = row.getValue(column);
        return value == null ? "" : value;
    }

    public void load(String guid) {
        ArrayList<Row> rows = read(guid);
        // When no row matches, every field, stored included, keeps its previous value.
        if (rows.isEmpty()) return;
        Row row = rows.get(0);
        assetGuid = guid;
        locationGuid = text(row, "LocationGuid");
        setGuid = text(row, "SetGuid");
        assetTypeGuid = text(row, "AssetTypeGuid");
        fuelId = text(row, "FuelId");
        description = text(row, "Description");
        serialNumber = text(row, "AssetCode");
        conditionGuid = text(row, "ConditionGuid");
        try {
            // Text that is not an integer, such as "" from a NULL column, gives 0.
            assetNumber = Integer.parseInt(text(row, "AssetNumber"));
        } catch (NumberFormatException ex) {
            assetNumber = 0;
        }
        manufacturerGuid = text(row, "ManufacturerGuid");
        supplierGuid = text(row, "SupplierGuid");
        owner = text(row, "Owner");
        location = text(row, "Location");
        purchaseDate = text(row, "PurchaseDate");
        cost = text(row, "Cost");
        barcode = text(row, "Barcode");
        replaceDate = text(row, "ReplaceDate");
        expiryDate = text(row, "ExpiryDate");
        // Photos is the link count, so "3" gives 1 and "0" gives 0.
        hasPhoto = "0".equals(text(row, "Photos")) ? 0 : 1;
        stored = true;
    }

    private static ArrayList<Row> read(String guid) {
        ArrayList<Row> rows = new ArrayList<Row>();
        android.database.Cursor cursor = GlobalDataStore.database.database.rawQuery(
                "SELECT Assets.*, (SELECT COUNT(1) FROM Lnk_AssetPhotos WHERE Lnk_AssetPhotos.AssetGuid = Assets.AssetGuid) AS Photos FROM Assets WHERE AssetGuid = ?",
                new String[] {guid});
        while (cursor.moveToNext()) {
            Row row = new Row();
            // Every column is read as text by name, so numbers arrive in their string form and
            // NULL as null.
            for (String column : cursor.getColumnNames()) {
                TextPair pair = new TextPair();
                pair.label = column;
                pair.value = cursor.getString(cursor.getColumnIndex(column));
                row.addField(pair);
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    public void save() {
        // Local time to the second with no zone, formatted with Locale.US so the digits stay ASCII
        // whatever the device locale.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        if (locationGuid.isEmpty()) locationGuid = String.valueOf(GlobalDataStore.currentLocationGuid);
        // Order matches the placeholders: the first 17 fill the SET list or the first 17 insert
        // columns, and assetGuid, last, fills WHERE AssetGuid or the AssetGuid column.
        Object[] values = {setGuid, assetTypeGuid, fuelId, description, serialNumber, conditionGuid, String.valueOf(assetNumber),
                manufacturerGuid, supplierGuid, owner, location, purchaseDate, cost, barcode, replaceDate, expiryDate, now, assetGuid};
        if (stored) {
            // Rec_Status '-1' becomes '4'; any other status, such as '3' on an inserted row, is
            // kept.
            GlobalDataStore.database.database.execSQL("UPDATE Assets SET SetGuid = ?, AssetTypeGuid = ?, FuelId = ?, Description = ?, AssetCode = ?, "
                    + "ConditionGuid = ?, AssetNumber = ?, ManufacturerGuid = ?, SupplierGuid = ?, Owner = ?, Location = ?, PurchaseDate = ?, Cost = ?, "
                    + "Barcode = ?, ReplaceDate = ?, ExpiryDate = ?, ModifiedOn = ?, Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END "
                    + "WHERE AssetGuid = ?", values);
        } else {
            // append adds assetGuid and locationGuid, so the guid fills both AssetGuid and Rec_Id:
            // 20 placeholders plus the literals '1' and '3' make the 22 columns.
            GlobalDataStore.database.database.execSQL("INSERT INTO Assets (SetGuid, AssetTypeGuid, FuelId, Description, AssetCode, ConditionGuid, "
                    + "AssetNumber, ManufacturerGuid, SupplierGuid, Owner, Location, PurchaseDate, Cost, Barcode, ReplaceDate, ExpiryDate, ModifiedOn, "
                    + "AssetGuid, Rec_Id, LocationGuid, Quantity, Rec_Status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '1', '3')",
                    append(values, assetGuid, locationGuid));
            stored = true;
        }
    }

    /**
     * Returns a new array holding values then more, leaving values unchanged.
     */
    private static Object[] append(Object[] values, Object... more) {
        Object[] all = new Object[values.length + more.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return all;
    }

    public void refresh() {
        // An asset never stored has no row to read, so its fields are kept as they are.
        if (stored) load(assetGuid);
    }

    public void discard() {
        GlobalDataStore.database.database.execSQL("DELETE FROM LinkImages WHERE AssetGuid = ? AND Rec_Status = '3'", new Object[] {assetGuid});
    }
}
