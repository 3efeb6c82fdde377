/*
 * Binds location Row objects to the site list of a CyLocationList screen, with a text filter that
 * swaps the shown list and updates the title count. getView turns each row's status, dates, score,
 * badge and type icon into text and visibility. A tap copies the row's values into GlobalDataStore
 * and opens a quick-action popup, whose items start the Actions, Details, Monitor or Score
 * screens. The item handlers and openMonitor read those GlobalDataStore fields, so they rely on a
 * row click having set them first. The row highlight and the popup are both cleared on 5-second
 * delays.
 */
package app.list;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CyActionList;
import com.zalvevel.common.CyLocationDetails;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.common.LocationDetailStore;
import com.zalvevel.sqm.CyLocationList;
import com.zalvevel.sqm.CyMonitor;
import com.zalvevel.sqm.CyScoreBreakDown;
import com.zalvevel.sqm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.UUID;

import app.util2.ActionItem;
import app.util2.ActionPopup;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;

public class LocationArrayAdapter extends BaseAdapter implements Filterable {

    /**
     * Created once in the constructor and reused by every popup. Each click sets their listeners
     * again. monitorItem's title and icon are changed on click and never reset, so they keep the
     * last value set.
     */
    private ActionItem actionItem;
    private ActionItem detailsItem;
    private ActionItem monitorItem;
    private ActionItem scoreItem;
    /**
     * Replaced on each row click. The item handlers and hidePopupTask dismiss whichever popup is
     * current.
     */
    private ActionPopup quickActionPopup;
    /**
     * A single shared instance, so removeCallbacks can find and cancel a hide that is still
     * pending before a new one is posted.
     */
    private HidePopupTask hidePopupTask = new HidePopupTask();
    /**
     * Container of the last highlighted row. A later click and the timed clear both set its
     * background back to transparent.
     */
    private RelativeLayout selectedRow = null;

    /**
     * Both lists start as the same object passed to the constructor. The filter later points
     * visibleLocations at a new match list, or back at allLocations.
     */
    public ArrayList visibleLocations;
    public ArrayList allLocations;

    private LayoutInflater inflater;
    private CyLocationList activity;
    private LocationFilter filter;

    public LocationArrayAdapter(CyLocationList context, ArrayList mainList) {
        Logger.log("LocationArrayAdapter LocationArrayAdapter");

        activity = context;
        visibleLocations = mainList;
        allLocations = mainList;

        inflater = LayoutInflater.from(context);

        // The title first shows the total. publishResults rewrites it as visible/total while a
        // filter narrows the list.
        activity.setTitle(GlobalDataStore.packageDescription + ": Sites (" + mainList.size() + ")");

        actionItem = new ActionItem();
        actionItem.setTitle("Actions");
        actionItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_menu_action));

        detailsItem = new ActionItem();
        detailsItem.setTitle("Details");
        detailsItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_menu_details));

        monitorItem = new ActionItem();
        monitorItem.setTitle("Monitor");
        monitorItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_menu_monitor));

        scoreItem = new ActionItem();
        scoreItem.setTitle("Score");
        scoreItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_menu_score));

    }

    public final long getItemId(int position) {
        return position;
    }

    /**
     * Row count follows visibleLocations, so filtering changes how many rows the list asks for.
     */
    public final int getCount() {
        return visibleLocations.size();
    }

    public final Row getItem(int position) {
        return (Row) visibleLocations.get(position);
    }

    /**
     * Created lazily and then reused for every later filter request.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new LocationFilter();
        }

        return filter;
    }

    @Override
    public boolean areAllItemsEnabled() {

        return true;
    }

    @Override
    public boolean isEnabled(int i) {

        if (i >= 0 && i <= visibleLocations.size()) {
            return true;
        }

        return false;
    }

    private class LocationFilter extends Filter {

        /**
         * Matching is a case-insensitive substring test against Address1 with Identifier appended
         * when present. For example, "main" matches Address1 "12 Main St".
         */
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            ArrayList newList = new ArrayList();

            // An empty or null constraint returns allLocations itself, so publishing it restores
            // the full list and the plain title.
            if (constraint != null && constraint.toString().length() > 0) {

                Row item;
                String textToCheck;

                for (int i = 0; i < allLocations.size(); i++) {

                    item = (Row) allLocations.get(i);

                    textToCheck = item.getValue("Address1").toLowerCase();

                    if (item.getValue("Identifier") != null) {
                        textToCheck = textToCheck + item.getValue("Identifier").toLowerCase();
                    }

                    if (textToCheck.contains(constraint.toString().toLowerCase())) {
                        newList.add(item);
                    }
                }

                results.values = newList;
                results.count = newList.size();

            } else {

                synchronized (allLocations) {
                    results.values = allLocations;
                    results.count = allLocations.size();
                }
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list replaces visibleLocations. allLocations is left untouched as the
            // source for the next filter.
            visibleLocations = (ArrayList<Row>) results.values;

            // With 12 of 40 sites matching, the title ends in "Sites (12/40)". If every site
            // matches, only the total is shown.
            if (visibleLocations.size() == allLocations.size()) {
                activity.setTitle(GlobalDataStore.packageDescription + ": Sites (" + allLocations.size() + ")");
            } else {
                activity.setTitle(GlobalDataStore.packageDescription + ": Sites (" + visibleLocations.size() + "/" + allLocations.size() + ")");
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's child views in the view tag, so recycled rows skip findViewById.
     */
    public static class LocationViewHolder {
        public TextView statusText;
        public TextView dateText;
        public TextView addressText;
        public TextView scoreText;
        public TextView typeText;
        public TextView areaText;
        public TextView identifierText;
        public ImageView typeIcon;
        public LinearLayout optionsBar;
        public RelativeLayout optionsRow;
        public TextView selectedBadge;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        LocationViewHolder holder;
        View view = convertView;

        if (view == null) {

            // The layout is chosen only when a view is first inflated. Recycled views keep
            // whichever layout they were created with.
            if (GlobalDataStore.useAlternateRowLayout) {
                view = inflater.inflate(R.layout.location_list_row_alt, null, false);
            } else {
                view = inflater.inflate(R.layout.location_list_row, null, false);
            }

            holder = new LocationViewHolder();

            holder.addressText = (TextView) view.findViewById(R.id.location_address);
            holder.dateText = (TextView) view.findViewById(R.id.location_date);
            holder.statusText = (TextView) view.findViewById(R.id.location_status);
            holder.scoreText = (TextView) view.findViewById(R.id.location_score);
            holder.areaText = (TextView) view.findViewById(R.id.location_area);
            holder.typeText = (TextView) view.findViewById(R.id.location_type);
            holder.typeIcon = (ImageView) view.findViewById(R.id.location_type_icon);
            holder.identifierText = (TextView) view.findViewById(R.id.location_identifier);
            holder.optionsRow = (RelativeLayout) view.findViewById(R.id.location_generalLayout);
            holder.optionsBar = (LinearLayout) view.findViewById(R.id.location_options);
            holder.selectedBadge = (TextView) view.findViewById(R.id.location_position_badge);

            view.setTag(holder);

        } else {

            holder = (LocationViewHolder) view.getTag();
        }

        // Positions past the end of visibleLocations return the view without binding any data.
        if (visibleLocations.size() > 0 && visibleLocations.size() > position) {

            final Row row = (Row) visibleLocations.get(position);

            String addressString = row.getValue("Address1");
            final String locationGuid = row.getValue("LocationGuid");
            String addidtionalInfo = row.getValue("Identifier");

            // A missing Identifier becomes an empty string, so a recycled row never shows the
            // previous row's identifier.
            if (addidtionalInfo == null) {
                addidtionalInfo = "";
            }
            holder.identifierText.setText(addidtionalInfo);

            // The parsed status id drives the switch below, which sets the status text, its
            // colour, the date source and readiness.
            int statusInt = Integer.parseInt(row.getValue("PackageLocationStatusId"));
            Boolean is_ready = true;

            String statusString = "";
            String scoreString = null;
            String dateString = row.getValue("NextDate");

            // The score is hidden by default and shown only by the packageTypeId branches below.
            holder.scoreText.setVisibility(View.INVISIBLE);
            scoreString = row.getValue("TotalWeight");

            // The options row, options bar and badge are reset on every bind because views are
            // recycled.
            holder.optionsRow.setVisibility(View.GONE);
            holder.optionsBar.setVisibility(View.GONE);
            holder.selectedBadge.setVisibility(View.INVISIBLE);

            // The badge appears when this row's LocationGuid matches any entry in badgedLocations,
            // ignoring case.
            if (null != GlobalDataStore.badgedLocations && !GlobalDataStore.badgedLocations.isEmpty()) {

                for (Row locationsToBadge : GlobalDataStore.badgedLocations) {
                    if (locationGuid.equalsIgnoreCase(locationsToBadge.getValue("LocationGuid"))) {
                        holder.selectedBadge.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            RelativeLayout mainView = (RelativeLayout) view.findViewById(R.id.location_rl_rowcontainer);
            // The background is reset first, so only the current record's row stays highlighted
            // after recycling.
            mainView.setBackgroundResource(android.R.color.transparent);

            // The row whose PackageLocationGuid equals GlobalDataStore.currentRecordGuid, which the
            // click handler sets, is highlighted. A timer clears it after 5 s. Every bind of that
            // row schedules another clear, and selectedRow holds only the latest view, which
            // recycling may have moved to a different row by then.
            if (null != GlobalDataStore.currentRecordGuid && GlobalDataStore.currentRecordGuid.equalsIgnoreCase(row.getValue("PackageLocationGuid"))) {

                selectedRow = (RelativeLayout) view.findViewById(R.id.location_rl_rowcontainer);
                selectedRow.setBackgroundResource(R.color.row_highlight);

                // GlobalDataStore.timer runs its task off the UI thread, so clearSelection hands
                // the work to the UI thread.
                GlobalDataStore.timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        clearSelection();
                    }
                }, 5000);

            }

            // packageTypeId 4 shows a visit count from surveyCounts and defaults to 0. packageTypeId 10
            // shows no score. packageTypeId 8 computes the score but leaves it INVISIBLE.
            if (GlobalDataStore.packageTypeId == 4) {

                holder.scoreText.setVisibility(View.VISIBLE);
                // Shown when surveyCounts is empty or has no entry for this PackageLocationGuid.
                holder.scoreText.setText("Visits: " + 0);

                String inspectionGuid = row.getValue("PackageLocationGuid");

                if (GlobalDataStore.surveyCounts != null && !GlobalDataStore.surveyCounts.isEmpty()) {

                    for (Row visitItem : GlobalDataStore.surveyCounts) {
                        if (inspectionGuid.equalsIgnoreCase(visitItem.getValue("PackageLocationGuid"))) {
                            holder.scoreText.setText("Visits: " + visitItem.getValue("Surveys"));
                            break;
                        }
                    }
                }

            } else if (scoreString != null && scoreString.length() != 0 && GlobalDataStore.packageTypeId != 10) {

                // Percentage is TotalScore*100/TotalWeight. For example, 45 and 60 give 75, shown
                // as "Score: 75%". A weight of 0 or less leaves 0, shown as "00%" because "%02.0f"
                // rounds to a whole number and pads to two digits.
                double score = Double.parseDouble(row.getValue("TotalScore"));
                double weight = Double.parseDouble(scoreString);
                double percentage = 0;

                if (weight > 0) {
                    percentage = score * 100 / weight;
                }

                holder.scoreText.setText("Score: " + String.format("%02.0f", percentage) + "%");

                if (GlobalDataStore.packageTypeId != 8) {
                    holder.scoreText.setVisibility(View.VISIBLE);
                }
            }

            holder.areaText.setText(row.getValue("Area"));
            holder.typeText.setText(row.getValue("Type"));
            holder.typeIcon.setVisibility(View.GONE);

            // The type icon is decoded from the Base64 Icon field of the first location type with
            // a matching LocationTypeGuid, again on every bind.
            if (GlobalDataStore.showLocationTypeIcons) {

                String locationType = row.getValue("LocationTypeGuid");

                if (GlobalDataStore.locationTypes != null && !GlobalDataStore.locationTypes.isEmpty()) {

                    for (Row types : GlobalDataStore.locationTypes) {

                        if (locationType.equalsIgnoreCase(types.getValue("LocationTypeGuid"))) {

                            final byte[] decodedString = Base64.decode(types.getValue("Icon"), Base64.DEFAULT);
                            // decodeByteArray builds a new Bitmap each time the row is bound.
                            // Nothing is cached between binds.
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString,  0, decodedString.length);

                            holder.typeIcon.setImageBitmap(decodedByte);

                            holder.typeIcon.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                }
            }

            // Both branches give the address the same top and left margin. Without the options
            // bar, a bottom padding of the same size is added instead.
            if (GlobalDataStore.showLocationOptions) {

                holder.optionsRow.setVisibility(View.VISIBLE);
                holder.optionsBar.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpView.setMargins((int) activity.getResources().getDimension(R.dimen.row_margin), (int) activity.getResources().getDimension(R.dimen.row_margin), 0, 0);

                holder.addressText.setLayoutParams(lpView);
                holder.addressText.setPadding(0, 0, 0, 0);

            } else {

                RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpView.setMargins((int) activity.getResources().getDimension(R.dimen.row_margin), (int) activity.getResources().getDimension(R.dimen.row_margin), 0, 0);

                holder.addressText.setLayoutParams(lpView);
                holder.addressText.setPadding(0, 0, 0, (int) activity.getResources().getDimension(R.dimen.row_margin));

                // When options are off, the type icon is hidden even if the block above decoded
                // and showed it.
                holder.typeIcon.setVisibility(View.GONE);

            }

            // Status 1 (Open) falls back to SignoffDate when NextDate is null. Status 2 uses
            // DurationStartDate. Statuses 3 and 4 use SignoffDate and count as ready unless
            // modifyClosedInspection is "1". Any other id leaves the date and status text empty.
            switch (statusInt) {

                case 1:
                    holder.statusText.setTextColor(Color.BLACK);
                    // Open and In Progress rows are not ready. The value later goes into
                    // GlobalDataStore.activityReady, and while that is false
                    // ListAnswerArrayAdapter lets answers be changed.
                    is_ready = false;
                    statusString = "Open";

                    if (dateString == null) {
                        dateString = row.getValue("SignoffDate");
                    }

                    break;

                case 2:

                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.status_in_progress_text));
                    dateString = row.getValue("DurationStartDate");
                    is_ready = false;
                    statusString = "In Progress";

                    break;

                case 3:
                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.status_closed_text));
                    dateString = row.getValue("SignoffDate");
                    // Closed rows count as ready unless modifyClosedInspection is "1", in which
                    // case they stay editable like open ones.
                    is_ready = (!GlobalDataStore.modifyClosedInspection.equalsIgnoreCase("1"));
                    statusString = "Check";

                    break;

                case 4:
                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.status_closed_text));
                    dateString = row.getValue("SignoffDate");
                    is_ready = (!GlobalDataStore.modifyClosedInspection.equalsIgnoreCase("1"));
                    statusString = "Closed";

                    break;

                default:
                    dateString = "";
                    break;
            }

            // The date is shown as day without a leading zero, short month name and four-digit
            // year, then the NumberOfClosedInspections count in parentheses when present.
            String displayDate = "";

            if (dateString != null && dateString.length() > 0) {
                try {

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy");
                    displayDate = simpleDateFormat.format(DateUtils.parseDate(dateString));

                    String totalCount = row.getValue("NumberOfClosedInspections");

                    if (totalCount != null && totalCount.length() > 0) {
                        displayDate = displayDate + " (" + totalCount + ")";
                    }

                } catch (ParseException e) {

                    // parseDate throws before anything is formatted, so an unparsable date leaves
                    // displayDate empty.
                    e.printStackTrace();
                }
            }

            holder.addressText.setText(addressString);
            holder.dateText.setText(displayDate);

            holder.statusText.setText(statusString);

            // The readiness is copied into a final local so the click listener can read it later.
            final Boolean ready = is_ready;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps are ignored while an automatic sync is running.
                    if (GlobalDataStore.isAutoSync) {
                        return;
                    }

                    if (selectedRow != null) {
                        // Clears the previous highlight at once rather than waiting for its timer.
                        selectedRow.setBackgroundResource(android.R.color.transparent);
                    }

                    // The clicked row's values go into GlobalDataStore, where the popup handlers
                    // and openMonitor read them. Both status ids must parse as integers.
                    GlobalDataStore.currentLocationGuid = row.getValue("LocationGuid");
                    GlobalDataStore.currentRecordGuid = row.getValue("PackageLocationGuid");
                    GlobalDataStore.locationUserFullName = row.getValue("UserFullName");
                    GlobalDataStore.locationAddress = row.getValue("Address1");
                    GlobalDataStore.locationTypeGuid = row.getValue("LocationTypeGuid");
                    GlobalDataStore.packageLocationStatusId = Integer.parseInt(row.getValue("PackageLocationStatusId"));
                    GlobalDataStore.selectedRecStatus = Integer.parseInt(row.getValue("Rec_Status"));
                    GlobalDataStore.activityReady = ready;

                    // A new popup is anchored to the clicked row on each tap.
                    quickActionPopup = new ActionPopup(v);

                    actionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            quickActionPopup.dismiss();

                            Bundle bundle = new Bundle();
                            bundle.putString("QuestionGuid", "");
                            bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
                            bundle.putBoolean("ThisIsForRepairs", false);

                            // Opens the action list for the current location with an empty
                            // QuestionGuid. Every screen started here uses request code 3.
                            Intent lastIntent = new Intent(activity, CyActionList.class);
                            lastIntent.putExtras(bundle);

                            activity.startActivityForResult(lastIntent, 3);
                        }
                    });

                    detailsItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            quickActionPopup.dismiss();

                            // Details replaces currentRecordGuid with a fixed value and clears
                            // activityReady before loading the location.
                            GlobalDataStore.currentRecordGuid = "00000000-0000-0000-0000-000000000000";
                            GlobalDataStore.activityReady = false;

                            GlobalDataStore.currentLocation = new LocationDetailStore();
                            // The location details are loaded into GlobalDataStore.currentLocation
                            // before CyLocationDetails starts.
                            GlobalDataStore.currentLocation.loadLocation(GlobalDataStore.currentLocationGuid);

                            Intent lastIntent = new Intent(activity, CyLocationDetails.class);
                            activity.startActivityForResult(lastIntent, 3);
                        }
                    });

                    // Titles are changed only for these package types and are not put back, so a
                    // later click on another type keeps the last title.
                    if (GlobalDataStore.packageTypeId == 4) {
                        monitorItem.setTitle("Survey");
                    }

                    if (GlobalDataStore.packageTypeId == 10) {
                        monitorItem.setTitle("Visit");
                    }

                    if (GlobalDataStore.packageTypeId == 8) {
                        monitorItem.setTitle("Risk");
                        monitorItem.setIcon(activity.getResources().getDrawable(R.drawable.ic_menu_risk));
                    }

                    monitorItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            quickActionPopup.dismiss();

                            // when flavours are in use and the location is open, ask for a flavour
                            // unless one is already selected and kept

                            if (GlobalDataStore.useFlavours) {

                                if (GlobalDataStore.packageLocationStatusId == 1) {

                                    // The picker is shown when no flavour has been chosen yet
                                    // (-1), or when the chosen one is not meant to be kept.
                                    if (GlobalDataStore.selectedFlavour == -1 || (GlobalDataStore.keepSelectedFlavour == false)) {

                                        CharSequence[] flavourSelectArray;

                                        // A fourth option is offered only when flag4Value is
                                        // non-empty.
                                        if (GlobalDataStore.flag4Value.length() == 0) {
                                            flavourSelectArray = new CharSequence[]{GlobalDataStore.flag1Value, GlobalDataStore.flag2Value, GlobalDataStore.flag3Value};
                                        } else {
                                            flavourSelectArray = new CharSequence[]{GlobalDataStore.flag1Value, GlobalDataStore.flag2Value, GlobalDataStore.flag3Value, GlobalDataStore.flag4Value};
                                        }

                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                                        dialogBuilder.setTitle(GlobalDataStore.flavourDisplayName);
                                        dialogBuilder.setItems(flavourSelectArray, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                GlobalDataStore.selectedFlavour = which;
                                                // The chosen index is stored in GlobalDataStore and
                                                // in the CySyncPref preferences under
                                                // SelectedFlavour. commit writes it before
                                                // openMonitor runs.
                                                GlobalDataStore.selectedFlavourName = GlobalDataStore.getActiveFlagFilter(which);

                                                SharedPreferences dbPreferences = activity.getSharedPreferences("CySyncPref", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = dbPreferences.edit();
                                                editor.putInt("SelectedFlavour", which);
                                                editor.commit();

                                                openMonitor();
                                            }
                                        });
                                        dialogBuilder.show();

                                    } else {
                                        openMonitor();
                                    }

                                } else {
                                    openMonitor();
                                }

                            } else {
                                openMonitor();
                            }

                        }
                    });

                    // The Actions item is left out for packageTypeId 8.
                    if (GlobalDataStore.packageTypeId != 8) {
                        quickActionPopup.addActionItem(actionItem);
                    }

                    quickActionPopup.addActionItem(detailsItem);
                    quickActionPopup.addActionItem(monitorItem);

                    // Score is offered only when the score text is visible, so it is not offered
                    // for packageTypeId 8 or 10.
                    if (holder.scoreText.getVisibility() == View.VISIBLE) {

                        scoreItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                quickActionPopup.dismiss();

                                double score = 0;
                                double weight = 0;
                                double percentage = 0;

                                // Unlike the score text in getView, a missing TotalScore or
                                // TotalWeight counts as 0 here.
                                if (row.getValue("TotalScore") != null) {
                                    score = Double.parseDouble(row.getValue("TotalScore"));
                                }

                                if (row.getValue("TotalWeight") != null) {
                                    weight = Double.parseDouble(row.getValue("TotalWeight"));
                                }

                                if (weight > 0) {
                                    percentage = score * 100.0 / weight;
                                }

                                // The values reach CyScoreBreakDown through GlobalDataStore, not
                                // intent extras. For example, score 7 and weight 10 give "07",
                                // "10" and "70".
                                GlobalDataStore.scoreText = String.format("%02.0f", score);
                                GlobalDataStore.weightText = String.format("%02.0f", weight);
                                GlobalDataStore.percentageText = String.format("%02.0f", percentage);

                                Intent lastIntent = new Intent(activity, CyScoreBreakDown.class);
                                activity.startActivityForResult(lastIntent, 3);
                            }
                        });

                        quickActionPopup.addActionItem(scoreItem);
                    }

                    quickActionPopup.setDisplayStyle(4);
                    quickActionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                        @Override
                        public void onDismiss() {
                        }
                    });

                    // The popup shows actionItem (unless packageTypeId is 8), then details, then
                    // monitor, then score when it was added.
                    quickActionPopup.show();

                    // hide the popup again after five seconds
                    v.removeCallbacks(hidePopupTask);
                    // removeCallbacks drops a hide still pending on this view from an earlier tap,
                    // so the 5-second wait restarts from this tap.
                    v.postDelayed(hidePopupTask, 5000);
                }
            });
        }

        return view;
    }

    /**
     * Uses GlobalDataStore.currentLocationGuid and currentRecordGuid as the last row click left them.
     */
    private void openMonitor() {

        // For an Open location in packageTypeId 2, 10, 15 or 8, a fresh UUID replaces
        // currentRecordGuid, and the clicked row's value is kept in lastSyncTime3.
        if (GlobalDataStore.packageLocationStatusId == 1) {

            // keep the previous package location guid and start a new one
            if (GlobalDataStore.packageTypeId == 2 || GlobalDataStore.packageTypeId == 10
                    || GlobalDataStore.packageTypeId == 15 || GlobalDataStore.packageTypeId == 8) {

                // The clicked row's PackageLocationGuid moves to sourcePackageLocationGuid, and
                // the new UUID becomes currentRecordGuid for the monitor screen.
                String nextRecord = UUID.randomUUID().toString();
                GlobalDataStore.sourcePackageLocationGuid = GlobalDataStore.currentRecordGuid;
                GlobalDataStore.currentRecordGuid = nextRecord;
            }
        }

        // packageTypeId 4 is not in the set above, so the query runs against the clicked row's
        // PackageLocationGuid. A fresh spot check guid is used unless an open one (status 1,
        // Rec_Status not '5') already exists.
        if (GlobalDataStore.packageTypeId == 4) {

            // A fresh guid is the default. The query below swaps it for an existing open spot
            // check on this record when one is found.
            GlobalDataStore.spotCheckGuid = UUID.randomUUID().toString();

            String query = "SELECT SpotChkGUID FROM SpotCheckResults"
                    + " WHERE PackageLocationGuid = '"
                    + GlobalDataStore.currentRecordGuid + "'"
                    + " AND SpotChkStatusId = 1"
                    + " AND Rec_Status <> '5'" + " LIMIT 1";

            // LIMIT 1 means at most one row comes back, and its SpotChkGUID is the one reused.
            ArrayList<Row> checkinCheck = GlobalDataStore.database.runQuery(query);

            if (!checkinCheck.isEmpty()) {

                GlobalDataStore.spotCheckGuid = checkinCheck.get(0).getValue("SpotChkGUID");
            }
        }

        // CyMonitor starts only after GlobalDataStore.currentLocation has been loaded for
        // currentLocationGuid.
        GlobalDataStore.currentLocation = new LocationDetailStore();
        GlobalDataStore.currentLocation.loadLocation(GlobalDataStore.currentLocationGuid);

        Intent lastIntent = new Intent(activity, CyMonitor.class);
        activity.startActivityForResult(lastIntent, 3);
    }

    /**
     * Posted 5 seconds after each tap. The null check covers a run before any popup exists.
     */
    class HidePopupTask implements Runnable {

        @Override
        public void run() {
            if (quickActionPopup != null) {
                quickActionPopup.dismiss();
            }

        }
    }

    /**
     * Runs on the UI thread through clearSelection. It clears only whichever row selectedRow
     * points to when it runs.
     */
    private Runnable clearSelectionTask = new Runnable() {

        @Override
        public void run() {
            if (selectedRow != null) {
                selectedRow.setBackgroundResource(android.R.color.transparent);
            }
        }
    };

    private void clearSelection() {

        // The timer thread must not touch views, so the background change is handed to the
        // activity's UI thread.
        activity.runOnUiThread(clearSelectionTask);

    }
}
