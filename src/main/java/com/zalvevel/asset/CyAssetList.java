/*
 * Shows the assets stored for the current location, loaded by a background query and shown through
 * an adapter that the search box filters. loadAssets shows a progress dialog, runs the query on a
 * new thread and posts to uiHandler. uiHandler installs a new adapter, applies the search text and
 * saved scroll position again, syncs the relocation panel and dismisses the dialog. Relocation
 * state lives in GlobalDataStore: the relocate button copies rows marked ReLocating into
 * selectedAssets and opens the location picker, and cancel clears the marks. While resumed, NFC
 * tags are routed here, and a matching tag fills the search box.
 */
package com.zalvevel.asset;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Iterator;

import app.util2.CyBaseActivity;
import app.util2.Logger;
import app.util2.NfcTimesheetHelper;
import app.util2.Refreshable;
import app.util2.Row;
import app.util2.SelectedAsset;

import asset.ui.AssetArrayAdapter;

/**
 * Lists the assets whose LocationGuid equals GlobalDataStore.currentLocationGuid. Supports relocation mode
 * and searching by NFC tag.
 */
public class CyAssetList extends CyBaseActivity implements Refreshable {
    private ListView listView;
    public ArrayList<Row> assets = null;
    public AssetArrayAdapter adapter = null;
    private ProgressDialog progressDialog = null;
    private EditText searchBox = null;
    /**
     * Set when a child screen returns result 12 or 13 and never cleared; once set, back press
     * reports result 13 and onActivityResult skips the plain row redraw.
     */
    public boolean hasChanges = false;
    private RelativeLayout relocatingPanel = null;
    private Button cancelButton = null;
    private Button relocateButton = null;
    /**
     * Scroll state of the list, saved in onSaveInstanceState or restored from the bundle;
     * uiHandler applies it once after the next non-empty load and then clears it.
     */
    private Parcelable listState = null;
    private PendingIntent nfcPendingIntent = null;
    private NfcAdapter nfcAdapter = null;
    private IntentFilter[] nfcFilters = null;
    private String[][] nfcTechLists = null;
    /**
     * Set to this instance in onCreate so the anonymous listeners, handler and thread can refer to
     * the screen.
     */
    private CyAssetList activity = null;
    /**
     * Each edit filters the current adapter again; edits made before the first load finishes hit
     * the null check and are skipped, which is why uiHandler replays the search text.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (CyAssetList.this.adapter != null) {
                CyAssetList.this.adapter.getFilter().filter(charSequence);
            }
        }

        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable editable) {
        }
    };
    /**
     * Bound to the main looper, so the result of the loading thread is applied on the UI thread;
     * the message content is ignored.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            Logger.log("CyAssetList hideProgress " + CyAssetList.this.assets.isEmpty());
            if (!CyAssetList.this.assets.isEmpty()) {
                CyAssetList.this.adapter = new AssetArrayAdapter(CyAssetList.this.activity, CyAssetList.this.assets);
                CyAssetList.this.listView.setAdapter(CyAssetList.this.adapter);
                String string = CyAssetList.this.searchBox.getText().toString();
                // Setting the same text again fires searchWatcher, so the new adapter is filtered
                // with the search already typed; an empty box is skipped since there is nothing to
                // filter.
                if (string.length() > 0) {
                    CyAssetList.this.searchBox.setText(string);
                }
                if (CyAssetList.this.listState != null) {
                    CyAssetList.this.listView.onRestoreInstanceState(CyAssetList.this.listState);
                }
                CyAssetList.this.listState = null;
            } else if (CyAssetList.this.adapter != null) {
                CyAssetList.this.adapter = new AssetArrayAdapter(CyAssetList.this.activity, CyAssetList.this.assets);
                CyAssetList.this.listView.setAdapter(CyAssetList.this.adapter);
            }
            GlobalDataStore.isAutoSync = Boolean.FALSE;
            CyAssetList.this.updateRelocatingState();
            CyAssetList.this.progressDialog.dismiss();
        }
    };

    /**
     * Must run on the main thread because it shows the dialog, which is why refresh goes through
     * runOnUiThread. The dialog cannot be cancelled, so the screen stays blocked until uiHandler
     * dismisses it.
     */
    private void loadAssets() {
        Logger.log("CyAssetList LoadAssets ");
        this.progressDialog.setMessage(getString(R.string.FETCHING_ASSETS));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GlobalDataStore.isAutoSync = Boolean.TRUE;
                // Single quotes in currentLocationGuid are doubled so the value stays inside the SQL
                // string literal. ReLocating starts at '0' and ReLocatingQty starts equal to
                // Quantity for every row. Rows with Rec_Status '5' are excluded.
                CyAssetList.this.assets = GlobalDataStore.database.query("SELECT Assets.AssetGuid, Assets.Description, Assets.Quantity, '0' AS ReLocating, Assets.Quantity AS ReLocatingQty, Ref_AssetType.Description AS AssetType, Assets.AssetCode, Assets.Rec_Status FROM Assets INNER JOIN Ref_AssetType ON Assets.AssetTypeGuid = Ref_AssetType.AssetTypeGuid WHERE (Assets.LocationGuid = '" + String.valueOf(GlobalDataStore.currentLocationGuid).replace("'", "''") + "') AND Assets.Rec_Status <> '5' ORDER BY LOWER(Assets.Description)");
                // The empty message only signals that the query is done; uiHandler reads the rows
                // from the assets field, which is assigned before the message is sent.
                CyAssetList.this.uiHandler.sendEmptyMessage(0);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    @Override // app.util2.Refreshable
    public void refresh() {
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                CyAssetList.this.loadAssets();
            }
        });
    }

    /**
     * When not relocating, clears the ReLocating mark on each visible row, the chosen asset and
     * the count, so no selection survives a cancel or a finished relocation. Only rows in
     * visibleAssets are reset, so rows hidden by the filter keep their marks.
     */
    public void updateRelocatingState() {
        Logger.log("CyAssetList AssetRelocating " + GlobalDataStore.isRelocating);
        if (GlobalDataStore.isRelocating) {
            this.relocatingPanel.setVisibility(View.VISIBLE);
            return;
        }
        this.relocatingPanel.setVisibility(View.GONE);
        GlobalDataStore.relocatingAsset = null;
        if (this.adapter != null) {
            Iterator<Row> it = this.adapter.visibleAssets.iterator();
            while (it.hasNext()) {
                it.next().setValue("ReLocating", "0");
            }
            this.adapter.notifyDataSetChanged();
        }
        GlobalDataStore.relocatingCount = 0;
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Registers this screen as current again after a child returns, and clears the repairs
        // flag that the add-repair menu item sets.
        GlobalDataStore.currentActivity2 = this;
        GlobalDataStore.isForRepairs = Boolean.FALSE;
        Logger.log("CyAssetList onActivityResult " + resultCode);
        if (resultCode == 999) {
            this.activity.setResult(999);
            this.activity.finish();
        } else {
            if (resultCode == 12 || resultCode == 13) {
                this.hasChanges = true;
                loadAssets();
            }
            if (!this.hasChanges && this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override // android.app.Activity
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Logger.log("CyAssetList onConfigurationChanged ");
        GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(this.activity);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.log("CyAssetList onCreate ");
        setContentView(R.layout.asset_list);
        this.listView = (ListView) findViewById(R.id.assetList);
        this.searchBox = (EditText) findViewById(R.id.assetSearch);
        this.searchBox.addTextChangedListener(this.searchWatcher);
        this.relocatingPanel = (RelativeLayout) findViewById(R.id.reLocatingPanel);
        this.relocateButton = (Button) findViewById(R.id.relocateBtn);
        this.relocateButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Rebuilds selectedAssets from scratch from the visible rows marked 1; Quantity,
                // ReLocatingQty and Rec_Status must hold integer text for parseInt.
                GlobalDataStore.selectedAssets.clear();
                Iterator<Row> it = CyAssetList.this.adapter.visibleAssets.iterator();
                while (it.hasNext()) {
                    Row next = it.next();
                    if (next.getValue("ReLocating").equalsIgnoreCase("1")) {
                        SelectedAsset selectedAsset = new SelectedAsset();
                        selectedAsset.guid = next.getValue("AssetGuid");
                        selectedAsset.quantity = Integer.parseInt(next.getValue("Quantity"));
                        selectedAsset.relocatingQty = Integer.parseInt(next.getValue("ReLocatingQty"));
                        selectedAsset.recStatus = Integer.parseInt(next.getValue("Rec_Status"));
                        GlobalDataStore.selectedAssets.add(selectedAsset);
                    }
                }
                // Records where the assets come from before the location picker opens with request
                // code 222.
                GlobalDataStore.relocateSourceGuid = GlobalDataStore.currentLocationGuid;
                Intent intent = new Intent(CyAssetList.this.activity, CyAssetLocationList.class);
                CyAssetList.this.activity.startActivityForResult(intent, 222);
            }
        });
        this.cancelButton = (Button) findViewById(R.id.cancelRelocateBtn);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                GlobalDataStore.isRelocating = Boolean.FALSE;
                CyAssetList.this.updateRelocatingState();
            }
        });
        this.progressDialog = new ProgressDialog(this);
        this.activity = this;
        // The service name string is the value of Context.INPUT_METHOD_SERVICE.
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
        ((ImageView) findViewById(R.id.clearTextBtn)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                CyAssetList.this.searchBox.setText("");
                inputMethodManager.hideSoftInputFromWindow(CyAssetList.this.searchBox.getWindowToken(), 0);
            }
        });
        // Focus in touch mode stays off until the first touch, so the box does not take focus when
        // the screen opens; the listener returns false so the touch is still handled normally.
        this.searchBox.setFocusableInTouchMode(false);
        this.searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.setFocusableInTouchMode(true);
                return false;
            }
        });
        GlobalDataStore.isLandscape = GlobalDataStore.isLandscapeOrientation(this.activity);
        loadAssets();
        GlobalDataStore.currentActivity2 = this;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP makes tag intents reach onNewIntent on this
        // instance. From API 31 a mutability flag is required, and FLAG_MUTABLE
        // lets the system fill in the tag extras.
        if (Build.VERSION.SDK_INT >= 31) {
            this.nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            this.nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        IntentFilter intentFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            intentFilter.addDataType("*/*");
        } catch (Exception e) {
        }
        this.nfcFilters = new IntentFilter[]{intentFilter};
        // Each inner array is one alternative, so tags offering either Ndef or NdefFormatable
        // match.
        this.nfcTechLists = new String[][]{new String[]{Ndef.class.getName()}, new String[]{NdefFormatable.class.getName()}};
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("CyAssetList onCreateOptionsMenu ");
        getMenuInflater().inflate(R.menu.asset_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("CyAssetList onDestroy ");
        this.searchBox.removeTextChangedListener(this.searchWatcher);
    }

    @Override // android.app.Activity, android.view.KeyEvent.Callback
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        Logger.log("CyAssetList onKeyDown ");
        // 4 is KeyEvent.KEYCODE_BACK. Back is swallowed while relocating, so the user must
        // relocate or cancel first; otherwise a pendingCount of 999 takes priority over result 13
        // for changes.
        if (i == 4) {
            if (GlobalDataStore.isRelocating) {
                return false;
            }
            if (GlobalDataStore.pendingCount == 999) {
                this.activity.setResult(999);
            } else if (this.hasChanges) {
                setResult(13);
            }
            this.activity.finish();
            return super.onKeyDown(i, keyEvent);
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("CyAssetList onNewIntent ");
        // Only NDEF intents are handled. The tag text is split on ':' and used only when field 1
        // equals 2 and there are at least four fields; if the split gives x, 2, y, ABC, the search
        // box gets ABC and the list is filtered by it.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            String strReadNdefText = NfcTimesheetHelper.readNdefText(intent);
            if (NfcTimesheetHelper.isNfcRecord(strReadNdefText)) {
                Log.v("AcmeApp", strReadNdefText);
                String[] strArrSplit = strReadNdefText.split(":");
                boolean tagTypeIs2 = false;
                try {
                    // A text with no ':' has no field 1; the exception is caught and the tag is
                    // ignored.
                    tagTypeIs2 = strArrSplit[1].equals("2");
                } catch (Exception e) {
                }
                if (tagTypeIs2 && strArrSplit.length > 3) {
                    String str = strArrSplit[3];
                    if (str != null && str.length() > 0) {
                        this.searchBox.setText(strArrSplit[3]);
                        return;
                    }
                    return;
                }
                return;
            }
            Log.v("AcmeApp", "Not a valid Acme Asset NFC Tag");
        }
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.log("CyAssetList onOptionsItemSelected " + menuItem.getItemId());
        switch (menuItem.getItemId()) {
            // Opens the info screen with an empty AssetGuid and the current LocationGuid under
            // request code 222, the same code the other child screens use.
            case R.id.itemAddAsset /* R.id.itemAddAsset */:
                Bundle bundle = new Bundle();
                bundle.putString("AssetGuid", "");
                bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                Intent intent = new Intent(this.activity, CyAssetInfo.class);
                intent.putExtras(bundle);
                this.activity.startActivityForResult(intent, 222);
                break;
            case R.id.itemAddRepair /* R.id.itemAddRepair */:
                // The flag stays set until onActivityResult clears it when the action list
                // returns.
                GlobalDataStore.isForRepairs = Boolean.TRUE;
                Bundle repairBundle = new Bundle();
                repairBundle.putString("QuestionGuid", "");
                repairBundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                repairBundle.putBoolean("ThisIsForRepairs", true);
                Intent repairIntent = new Intent(this.activity, CyActionList.class);
                repairIntent.putExtras(repairBundle);
                this.activity.startActivityForResult(repairIntent, 222);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        Logger.log("CyAssetList onPause ");
        // Foreground dispatch is turned off in onPause and back on in onResume, so tags reach this
        // screen only while it is resumed.
        if (this.nfcAdapter != null) {
            this.nfcAdapter.disableForegroundDispatch(this.activity);
        }
    }

    @Override // android.app.Activity
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Logger.log("CyAssetList onPrepareOptionsMenu ");
        // Returning false hides the options menu while relocating, so adding an asset or repair
        // cannot start mid-relocation.
        return !GlobalDataStore.isRelocating;
    }

    @Override // android.app.Activity
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        Logger.log("CyAssetList onRestoreInstanceState ");
        // Kept in the field rather than applied now, because the list gets its adapter only when
        // the next load finishes.
        this.listState = bundle.getParcelable("listState");
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        Logger.log("CyAssetList onResume ");
        if (this.nfcAdapter != null) {
            // Uses the single-top pending intent, so matching tags arrive in onNewIntent on this
            // instance.
            this.nfcAdapter.enableForegroundDispatch(this.activity, this.nfcPendingIntent, this.nfcFilters, this.nfcTechLists);
        }
    }

    @Override // android.app.Activity
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Logger.log("CyAssetList onSaveInstanceState ");
        // Also kept in the field, so a load that finishes later in this same instance restores
        // this position.
        this.listState = this.listView.onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
    }
}
