/*
 * Shows one dashboard tile per entry in items and turns a tap on a tile into the screen or
 * external app that matches the item's module id. getView inflates one of two row layouts
 * depending on GlobalDataStore.largeDashboardLayout, reuses rows through a ViewHolder stored in
 * the row's tag, sets the label and icon, and attaches a click listener. That listener checks
 * access through GlobalDataStore and then switches on the id. Most branches start an activity with
 * request code 1000 or 1101. Two branches instead fetch a URL on a worker thread while the shared
 * progressDialog is shown, and the main-looper handler dismisses the dialog once that thread posts
 * an empty message. Several branches also write mode flags into GlobalDataStore before starting
 * their screen.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.asset.CyAssetList;
import com.zalvevel.asset.CyAssetLocationList;
import com.zalvevel.chat.ChatService;
import com.zalvevel.chat.CyChatUsers;
import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CyFolderView;
import com.zalvevel.common.CyGeneralApps;
import com.zalvevel.common.CyMediaList;
import com.zalvevel.common.CySync;
import com.zalvevel.common.CyWebURLs;
import com.zalvevel.common.CyWebView;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitActivityMain;
import com.zalvevel.kit.CyKitAttendanceList;
import com.zalvevel.kit.CyKitBankingDetail;
import com.zalvevel.kit.CyKitBankingList;
import com.zalvevel.kit.CyKitDiningSites;
import com.zalvevel.kit.CyKitMain;
import com.zalvevel.kit.CyKitMessages;
import com.zalvevel.kit.CyKitOrders;
import com.zalvevel.kit.CyKitRecipeList;
import com.zalvevel.kit.CyKitReportSummary;
import com.zalvevel.kit.CyKitStaffMain;
import com.zalvevel.kit.CyKitStockManagement;
import com.zalvevel.kit.CyKitStockTake;
import com.zalvevel.kit.CyKitTemperatureCheck;
import com.zalvevel.kit.CyKitUptake;
import com.zalvevel.kit.CyKitUptakeDailySummary;
import com.zalvevel.kit.clickandcollect.CyCCMainForm;
import com.zalvevel.mealreg.CyMRegMain;
import com.zalvevel.mealreg.CyMRegStdYear;
import com.zalvevel.sqm.CyPackageList;
import com.zalvevel.staff.CyStaffLocationList;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a raw list whose elements are cast to DownloadItem on every access, so the list
 * must hold only DownloadItem instances or getItem and getView throw ClassCastException.
 */
public class DashboardAdapter extends BaseAdapter {
    /**
     * Public and untyped; getCount reads its size on each call, so a caller that changes the list
     * after construction must call notifyDataSetChanged for the view to show the change.
     */
    public ArrayList items;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Created once in the constructor against the activity and reused by the 810 and 910 branches;
     * handler is the only code that dismisses it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The activity must be non-null: it supplies the inflater, the dialog, the resources for
     * colors and bitmaps, and the context for every intent started from a tile.
     */
    public DashboardAdapter(Activity activity, ArrayList items) {
        Logger.log("DashboardArrayAdapter DashboardArrayAdapter");
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);
        progressDialog = new ProgressDialog(this.activity);
    }

    /**
     * The tile count equals the list size, so an empty list shows no tiles; items must not be
     * null.
     */
    public int getCount() {
        return items.size();
    }

    /**
     * Casts the element at position; an index outside 0 to getCount() minus 1 throws from the
     * list.
     */
    public DownloadItem getItem(int position) {
        return (DownloadItem) items.get(position);
    }

    /**
     * Positions double as ids, so an id names a slot rather than a particular item and changes
     * when the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or recycles one tile. A recycled rowView keeps the layout chosen when it was first
     * inflated, so toggling largeDashboardLayout only affects rows inflated afterwards.
     */
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if (rowView == null) {
            // Both layouts must contain the Layout, Icon and Label ids, because the holder looks
            // them up by id whichever layout was inflated.
            if (GlobalDataStore.largeDashboardLayout) {
                rowView = inflater.inflate(R.layout.cyapphome_row_large, parent, false);
            } else {
                rowView = inflater.inflate(R.layout.cyapphome_row, parent, false);
            }

            // Caches the three child views in the row's tag so that later binds of a recycled row
            // skip findViewById.
            holder = new ViewHolder();
            holder.layout = rowView.findViewById(R.id.Layout);
            holder.icon = rowView.findViewById(R.id.Icon);
            holder.label = rowView.findViewById(R.id.Label);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // totalBytes is read as the module id that drives the click switch. It is captured as
        // final for the listener below, and each bind installs a fresh listener, so a recycled row
        // always opens the module of the item it currently shows.
        final DownloadItem si = (DownloadItem) items.get(position);
        final int moduleId = si.totalBytes;

        // The color is reset on every bind because a recycled row may still carry the red color
        // set for a previous item.
        holder.label.setText(si.fileName);
        holder.label.setTextColor(activity.getResources().getColor(R.color.cy_darkblue));

        // A retryCount of exactly 1 turns the label red and appends localPath to fileName; any
        // other value leaves the plain name in dark blue.
        if (si.retryCount == 1) {
            holder.label.setTextColor(activity.getResources().getColor(R.color.cy_red));
            holder.label.setText(si.fileName + si.localPath);
        }

        // A non-empty guid is treated as Base64 image data. Otherwise the icon comes from
        // statusIcon or, when that is null, from fileSize used as a drawable resource id.
        if (si.guid != null && si.guid.length() > 0) {
            try {
                // Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException,
                // which is caught below, and bytes that are not an image make decodeByteArray
                // return null; both cases end with the cyimage placeholder.
                byte[] imageBytes = Base64.decode(si.guid.getBytes(), 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                // The label's text size in pixels picks the icon size: exactly 22 gives a 60x60
                // bitmap, exactly 21 gives 150x150, and any other size, such as 18 or 30, gives
                // 250x250. The test is exact float equality, so a size of 21.5 also falls to
                // 250x250.
                float size = holder.label.getTextSize();
                if (bitmap != null) {
                    BitmapDrawable bmpDrawable;
                    if (size == 22) {
                        bmpDrawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, 60, 60, true));
                    } else if (size == 21) {
                        bmpDrawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, 150, 150, true));
                    } else {
                        bmpDrawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, 250, 250, true));
                    }

                    holder.icon.setImageDrawable(bmpDrawable);
                } else {
                    holder.icon.setImageResource(R.drawable.cyimage);
                }
            } catch (OutOfMemoryError | Exception e) {
                holder.icon.setImageResource(R.drawable.cyimage);
            }
        } else {
            if (si.statusIcon != null) {
                // Takes whatever drawable statusIcon holds at bind time.
                holder.icon.setImageDrawable(si.statusIcon.getDrawable());
            } else {
                holder.icon.setImageResource(si.fileSize);
            }
        }

        // The listener sits on the row's layout. Every tap first stops the auto-logout executor
        // and clears dashboardStateFlag, even when the access check then refuses the module.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GlobalDataStore.shutdownAutoLogoutExecutor();
                GlobalDataStore.dashboardStateFlag = false;

                // When access is refused nothing else happens. Ids that match no case and fall
                // outside 820 to 849 also do nothing.
                if (GlobalDataStore.checkUserAccess(moduleId, false)) {
                    Intent intent = null;
                    // Used only by the shared dining-site branch: the first says whether the
                    // module can involve dining sites, the second whether the dining site picker
                    // must be shown instead of the module's screen.
                    boolean diningCentresSites = false;
                    boolean btnClickedIsDiningSite = false;
                    String sql;

                    // Stays empty unless the Ref_KitchenType lookup below finds a row; while it is
                    // empty, any non-empty deviceName passes the inequality check.
                    String diningKitchenTypeGuid = "";
                    switch (moduleId) {
                        case 9:
                            // Only module 21 sets isKitMode to true; modules 9, 2, 3 and 11
                            // clear it, and every other module leaves it as it was.
                            GlobalDataStore.isKitMode = false;
                            intent = new Intent(activity, CyPackageList.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 2:
                            GlobalDataStore.isKitMode = false;
                            intent = new Intent(activity, CyAssetLocationList.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 3:
                            GlobalDataStore.isKitMode = false;
                            intent = new Intent(activity, CyStaffLocationList.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 21:
                            GlobalDataStore.isKitMode = true;
                            intent = new Intent(activity, CyKitMain.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 11:
                            GlobalDataStore.isKitMode = false;
                            intent = new Intent(activity, CyMRegMain.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 1000:
                            if (ChatService.connected) {
                                // Only 1000, 107, 203, 810 and 910 record module usage through
                                // checkInModuleUsage; for chat the call happens only after the
                                // connection check passes.
                                GlobalDataStore.checkInModuleUsage(1000);
                                intent = new Intent(activity, CyChatUsers.class);
                                activity.startActivityForResult(intent, 1101);
                            }
                            break;
                        case 107:
                            GlobalDataStore.checkInModuleUsage(107);
                            try {
                                // Default package name, kept when no installed package matches any
                                // of the substrings below.
                                String appName = "com.nitrodesk.honey.nitroid1121212";

                                PackageManager pack = activity.getPackageManager();
                                // Scans installed packages in the order PackageManager returns
                                // them and takes the first name that contains any listed
                                // substring, so when several apps match, that order decides which
                                // one opens.
                                List packs = pack.getInstalledPackages(0);
                                for (int i = 0; i < packs.size(); i++) {
                                    PackageInfo p = (PackageInfo) packs.get(i);

                                    if (p.packageName.contains("com.nitrodesk") || p.packageName.contains("com.mobileiron")
                                            || p.packageName.contains("dk.excitor.dmemail") || p.packageName.contains("email.ui")
                                            || p.packageName.contains("com.microsoft.office.outlook") || p.packageName.contains("com.easilydo.mail")) {
                                        appName = p.packageName;
                                        break;
                                    }
                                }

                                // getLaunchIntentForPackage returns null when the package is
                                // absent or has no launcher entry; startActivity then throws,
                                // which moves control into the fallback chain.
                                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(appName);
                                activity.startActivity(launch);
                            } catch (Exception e) {
                                // Each fallback runs only when the previous launch threw. The last
                                // one asks for any app in the email category, and when that also
                                // throws the tap does nothing.
                                try {
                                    intent = new Intent("android.intent.action.MAIN");
                                    intent.setComponent(ComponentName.unflattenFromString("com.google.android.email/com.android.email.activity.Welcome"));
                                    intent.addCategory("android.intent.category.LAUNCHER");
                                    activity.startActivity(intent);
                                } catch (Exception e1) {
                                    try {
                                        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.android.email");
                                        activity.startActivity(launch);
                                    } catch (Exception e4) {
                                        try {
                                            intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setClassName("com.google.android.gm", "com.google.android.gm.MailboxSelectionActivity");
                                            activity.startActivity(intent);
                                        } catch (Exception e3) {
                                            try {
                                                Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.asus.email");
                                                activity.startActivity(launch);
                                            } catch (Exception e7) {
                                                try {
                                                    Log.v("AppLog", "Load Email - Default ");
                                                    intent = new Intent(Intent.ACTION_MAIN);
                                                    intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                                                    activity.startActivity(intent);
                                                } catch (Exception e47) {
                                                    // no e-mail app could be started
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 999:
                            intent = new Intent(activity, CySync.class);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        case 888:
                            intent = new Intent(activity, CyWebURLs.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        // The folder-view modules differ only in FolderViewType: 115 passes 3, 103
                        // passes 2 and 104 passes 1, while 120 further down passes 4.
                        case 115: {
                            Bundle b = new Bundle();
                            b.putInt("FolderViewType", 3);
                            intent = new Intent(activity, CyFolderView.class);
                            intent.putExtras(b);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        }
                        case 103: {
                            Bundle b = new Bundle();
                            b.putInt("FolderViewType", 2);
                            intent = new Intent(activity, CyFolderView.class);
                            intent.putExtras(b);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        }
                        case 104: {
                            Bundle b = new Bundle();
                            b.putInt("FolderViewType", 1);
                            intent = new Intent(activity, CyFolderView.class);
                            intent.putExtras(b);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        }
                        case 105:
                            intent = new Intent(activity, CyKitMessages.class);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        case 160: {
                            Bundle b = new Bundle();
                            b.putString("QuestionGuid", "");
                            // currentLocationGuid is passed as the location guid here, as it is in the
                            // site count query and both web service requests.
                            b.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                            b.putString("Question", "");
                            b.putBoolean("ThisIsForRepairs", false);
                            intent = new Intent(activity, CyActionList.class);
                            intent.putExtras(b);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        }
                        case 170:
                            intent = new Intent(activity, CyAssetList.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 860:
                            intent = new Intent(activity, CyKitStockManagement.class);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        case 150: {
                            Bundle b = new Bundle();
                            b.putString("SupplierGuid", "");
                            intent = new Intent(activity, CyKitStockTake.class);
                            intent.putExtras(b);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        }
                        // Six module ids share one path: first decide whether the dining site
                        // picker is needed, then fall back to the module's own screen.
                        case 151:
                        case 801:
                        case 106:
                        case 108:
                        case 102:
                        case 120:
                            // The GlobalDataStore flag that enables dining sites depends on the
                            // id: 102 and 108 read diningCentresAttendance, 106 and 801 read
                            // diningCentresCollect, 151 reads diningCentresOrder, and 120 always
                            // qualifies.
                            if (moduleId == 102 || moduleId == 108) {
                                diningCentresSites = GlobalDataStore.diningCentresAttendance;
                            } else if (moduleId == 106 || moduleId == 801) {
                                diningCentresSites = GlobalDataStore.diningCentresCollect;
                            } else if (moduleId == 151) {
                                diningCentresSites = GlobalDataStore.diningCentresOrder;
                            } else if (moduleId == 120) {
                                diningCentresSites = true;
                            } else {
                                diningCentresSites = false;
                            }

                            // a production site that supplies dining sites opens the dining site picker first
                            if (diningCentresSites) {
                                // Takes the first matching KitchenTypeGuid; with several matching
                                // rows, the row order returned by the query decides which one is
                                // used.
                                sql = "SELECT KitchenTypeGuid FROM Ref_KitchenType WHERE Description LIKE '%Dining%'";
                                ArrayList<Row> rst = GlobalDataStore.database.query(sql);
                                if (!rst.isEmpty()) {
                                    Row row = rst.get(0);
                                    diningKitchenTypeGuid = row.getValue("KitchenTypeGuid");
                                }

                                // The site count runs only when deviceName is non-empty and
                                // differs from the dining kitchen type guid. For example,
                                // deviceName 'X', dining guid 'Y' and three rows whose
                                // ProductionSiteGuid equals currentLocationGuid give noOfRecs 3,
                                // so the picker opens; zero rows open the module's own screen.
                                if (GlobalDataStore.deviceName.length() != 0 && !GlobalDataStore.deviceName.equals(diningKitchenTypeGuid)) {
                                    // Single quotes in currentLocationGuid are doubled so that the
                                    // value stays inside the SQL string literal.
                                    sql = "SELECT COUNT(LocationGuid) AS Sites from Ref_UptakeLocationDetails where ProductionSiteGuid = '" + GlobalDataStore.currentLocationGuid.replace("'", "''") + "'";
                                    rst = GlobalDataStore.database.query(sql);
                                    int noOfRecs = 0;

                                    if (!rst.isEmpty()) {
                                        Row row = rst.get(0);
                                        // The Sites value comes back as text and is parsed to an
                                        // int.
                                        noOfRecs = Integer.parseInt(row.getValue("Sites"));
                                    }

                                    if (noOfRecs > 0) {
                                        btnClickedIsDiningSite = true;
                                    }
                                }
                            }

                            if (btnClickedIsDiningSite) {
                                Bundle b = new Bundle();
                                b.putInt("SelectedModuleID", moduleId);
                                intent = new Intent(activity, CyKitDiningSites.class);
                                intent.putExtras(b);
                            } else {
                                switch (moduleId) {
                                    case 108:
                                        intent = new Intent(activity, CyKitAttendanceList.class);
                                        break;
                                    case 102:
                                        intent = new Intent(activity, CyKitStaffMain.class);
                                        break;
                                    case 120:
                                        Bundle b = new Bundle();
                                        b.putInt("FolderViewType", 4);
                                        intent = new Intent(activity, CyFolderView.class);
                                        intent.putExtras(b);
                                        break;
                                    case 106:
                                        // With data collection enabled, validateDataCollection
                                        // runs before the daily summary opens; without it, the
                                        // plain uptake screen opens.
                                        if (GlobalDataStore.isDataCollectionEnabled) {
                                            GlobalDataStore.validateDataCollection();
                                            intent = new Intent(activity, CyKitUptakeDailySummary.class);
                                        } else {
                                            intent = new Intent(activity, CyKitUptake.class);
                                        }
                                        break;
                                    case 151:
                                        // Without a deviceCode, orders show an alert naming
                                        // locationAddress instead, and intent stays null so nothing
                                        // starts.
                                        if (GlobalDataStore.deviceCode.length() != 0) {
                                            intent = new Intent(activity, CyKitOrders.class);
                                        } else {
                                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                                            dlgAlert.setTitle("Orders");
                                            dlgAlert.setMessage("Site '" + GlobalDataStore.locationAddress + "' does not have a site identifier");
                                            dlgAlert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    return;
                                                }
                                            });
                                            dlgAlert.show();

                                            intent = null;
                                        }
                                        break;
                                    case 801:
                                        intent = new Intent(activity, CyKitReportSummary.class);
                                        break;
                                }
                            }

                            // Every screen reached through this shared branch, the dining site
                            // picker included, is started with request code 1101.
                            if (intent != null) {
                                activity.startActivityForResult(intent, 1101);
                            }
                            break;
                        case 181:
                            intent = new Intent(activity, CyCCMainForm.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 200:
                            // 200 clears both flags, 201 sets only cashCollectionMode, and 202 sets
                            // both; all three open the same screen.
                            GlobalDataStore.cashCollectionMode = false;
                            GlobalDataStore.transactionsMode = false;
                            intent = new Intent(activity, CyMRegStdYear.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 201:
                            GlobalDataStore.cashCollectionMode = true;
                            GlobalDataStore.transactionsMode = false;
                            intent = new Intent(activity, CyMRegStdYear.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 202:
                            GlobalDataStore.cashCollectionMode = true;
                            GlobalDataStore.transactionsMode = true;
                            intent = new Intent(activity, CyMRegStdYear.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 808:
                            intent = new Intent(activity, CyMediaList.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 100:
                            intent = new Intent(activity, CyKitActivityMain.class);
                            intent.putExtra("CalledFromKitMain", false);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        case 180:
                            intent = new Intent(activity, CyKitTemperatureCheck.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 203:
                            GlobalDataStore.checkInModuleUsage(203);
                            // The banking list intent is built first and is replaced by the
                            // banking detail screen, with OnlyMixed true, when mixedBankCash is
                            // set.
                            intent = new Intent(activity, CyKitBankingList.class);
                            if (GlobalDataStore.mixedBankCash) {
                                Bundle b = new Bundle();
                                b.putBoolean("OnlyMixed", true);
                                intent = new Intent(activity, CyKitBankingDetail.class);
                                intent.putExtras(b);
                            }
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 152:
                            intent = new Intent(activity, CyKitRecipeList.class);
                            activity.startActivityForResult(intent, 1101);
                            break;
                        case 899:
                            intent = new Intent(activity, CyGeneralApps.class);
                            activity.startActivityForResult(intent, 1000);
                            break;
                        case 810:
                            GlobalDataStore.checkInModuleUsage(810);
                            // The dialog is shown on the main thread before the worker starts, and
                            // it cannot be cancelled, so it stays up until handler receives the
                            // worker's message.
                            progressDialog.setMessage(activity.getString(R.string.get_week_menu_msg));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // Sends currentLocationGuid as LocationGuid to the
                                    // GetWeekMenuURL web method on the worker thread.
                                    RequestParams request = new RequestParams();
                                    request.add("LocationGuid", GlobalDataStore.currentLocationGuid);

                                    String rtnString = GlobalDataStore.webService.callMethod("GetWeekMenuURL", request);
                                    // A null or empty reply is mapped to "Fail", so one
                                    // case-insensitive check covers every failure; on failure no
                                    // screen opens and only the dialog is dismissed.
                                    if (rtnString == null || rtnString.length() == 0) {
                                        rtnString = "Fail";
                                    }

                                    if (!rtnString.equalsIgnoreCase("Fail")) {
                                        Bundle b = new Bundle();
                                        b.putString("URL", rtnString);
                                        Intent intent = new Intent(activity, CyWebView.class);
                                        intent.putExtras(b);
                                        // The reply is passed as the URL extra to CyWebView and
                                        // started with request code 4123, unlike the 1000 and 1101
                                        // used elsewhere.
                                        activity.startActivityForResult(intent, 4123);

                                    }

                                    // Posted on both the success path and the failure path, so the
                                    // dialog is always dismissed on the main thread once the call
                                    // returns.
                                    handler.sendEmptyMessage(0);
                                }
                            });
                            thread.setPriority(Thread.MAX_PRIORITY);
                            thread.start();
                            break;
                        case 910:
                            GlobalDataStore.checkInModuleUsage(910);
                            // Same flow as 810, but with a different progress message and the
                            // GetMealSelectionURL web method; both branches share progressDialog
                            // and handler.
                            progressDialog.setMessage(activity.getString(R.string.get_meal_selection_msg));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            Thread thread1 = new Thread(new Runnable() {
                                public void run() {
                                    RequestParams request = new RequestParams();
                                    request.add("LocationGuid", GlobalDataStore.currentLocationGuid);

                                    String rtnString = GlobalDataStore.webService.callMethod("GetMealSelectionURL", request);
                                    if (rtnString == null || rtnString.length() == 0) {
                                        rtnString = "Fail";
                                    }

                                    if (!rtnString.equalsIgnoreCase("Fail")) {
                                        Bundle b = new Bundle();
                                        b.putString("URL", rtnString);
                                        Intent intent = new Intent(activity, CyWebView.class);
                                        intent.putExtras(b);
                                        activity.startActivityForResult(intent, 4123);

                                    }

                                    handler.sendEmptyMessage(0);
                                }
                            });
                            thread1.setPriority(Thread.MAX_PRIORITY);
                            thread1.start();
                            break;
                        case 811:
                        case 812:
                        case 813:
                            try {
                                // 811 to 813 launch the package named by the item's url field; a
                                // package that is missing or not launchable throws, and the tap is
                                // ignored.
                                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(si.url);
                                activity.startActivityForResult(launch, 1101);
                            } catch (Exception e) {
                                // app not installed or not launchable
                            }
                            break;
                        case 900:
                            // Tries two fixed calculator components, then one launch package, then
                            // any app in the calculator category, each only after the previous
                            // attempt threw; the first three failures are logged.
                            try {
                                intent = new Intent();
                                intent.setClassName("com.android.calculator2", "com.android.calculator2.Calculator");
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Log.v("AppLog", "Load Calculator(1) - " + e.getMessage());
                                try {
                                    intent = new Intent();
                                    intent.setClassName("com.sec.android.app.popupcalculator", "com.sec.android.app.popupcalculator.Calculator");
                                    activity.startActivity(intent);
                                } catch (Exception e1) {
                                    Log.v("AppLog", "Load Calculator(2) - " + e1.getMessage());
                                    try {
                                        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.asus.calculator");
                                        activity.startActivity(launch);
                                    } catch (Exception e2) {
                                        Log.v("AppLog", "Load Calculator(3) - " + e2.getMessage());
                                        try {
                                            intent = new Intent(Intent.ACTION_MAIN);
                                            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
                                            activity.startActivity(intent);
                                        } catch (Exception e3) {
                                            // no calculator app could be started
                                        }
                                    }
                                }
                            }
                            break;
                        case 902:
                            try {
                                // Asks for any app in the calendar category; when none can be
                                // started the exception is swallowed.
                                intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_APP_CALENDAR);
                                activity.startActivity(intent);
                            } catch (Exception e1) {
                                // no calendar app could be started
                            }
                            break;
                        case 901:
                            try {
                                String goog = "com.sec.android.app.camera";
                                // The first package is started with request code 1101, while the
                                // fallback package uses plain startActivity and so returns no
                                // result.
                                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(goog);
                                activity.startActivityForResult(launch, 1101);
                            } catch (Exception e1) {
                                try {
                                    Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.asus.camera");
                                    activity.startActivity(launch);
                                } catch (Exception e2) {
                                    Log.v("AppLog", "Load Calculator(1) - " + e2.getMessage());
                                }
                            }
                            break;
                        default:
                            // further installed apps use module ids 820 to 849
                            if (moduleId >= 820 && moduleId < 850) {
                                try {
                                    // Same launch-by-package as 811 to 813, using the item's url
                                    // field as the package name.
                                    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(si.url);
                                    activity.startActivityForResult(launch, 1101);
                                } catch (Exception e) {
                                    // app not installed or not launchable
                                }
                            }
                            break;
                    }
                }
            }
        });

        return rowView;
    }

    // closes the progress dialog once a background URL request has finished
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            // Runs on the main looper and ignores the message contents; the isShowing check makes
            // a message that arrives after the dialog is already gone do nothing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Holds the three views found once per inflated row; getView stores it as the row's tag and
     * reads it back when the row is recycled.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView label;
        public RelativeLayout layout;
    }
}
