/*
 * List adapter for downloadable apps, held as DownloadItem objects in apps. getView reuses row
 * views through an AppViewHolder kept in the view tag. It also binds the row's ProgressBar to the
 * item, so a running AppDownloadTask can update it, and turns the item's downloadedBytes code into
 * status text. Each bind installs an ActionClickListener, which reaches back to this adapter's
 * activity and notifyDataSetChanged.
 */
package app.util2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ExternalAppAdapter extends BaseAdapter {

    @SuppressWarnings("rawtypes")
    public ArrayList apps;
    /**
     * Created once from the activity and reused for every row.
     */
    private LayoutInflater inflater;
    /**
     * Package-private so the listeners in this package can build dialogs and start intents from
     * it.
     */
    Activity activity;

    @SuppressWarnings("rawtypes")
    public ExternalAppAdapter(Activity act, ArrayList a) {
        Logger.log("ExternalAppArrayAdapter ExternalAppArrayAdapter");
        activity = act;
        apps = a;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public DownloadItem getItem(int i) {
        return (DownloadItem) apps.get(i);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Caches the row's subviews, so findViewById runs only when a row is first inflated.
     */
    public static class AppViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public TextView status;
        public ProgressBar progressBar;

    }

    @SuppressWarnings("unused")
    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        final int position = pos;
        AppViewHolder holder = null;

        // A recycled view already carries its holder in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.cp_external_app_row, null, false);
            holder = new AppViewHolder();
            holder.icon = view.findViewById(R.id.appRow_Icon);
            holder.title = view.findViewById(R.id.appRow_Title);
            holder.subtitle = view.findViewById(R.id.appRow_Subtitle);
            holder.status = view.findViewById(R.id.appRow_Status);
            holder.progressBar = view.findViewById(R.id.appRow_ProgressBar);
            view.setTag(holder);
        } else {
            holder = (AppViewHolder) view.getTag();
        }

        final DownloadItem item = (DownloadItem) apps.get(position);

        // The bar starts hidden, because a recycled view may still show the previous item's bar.
        holder.progressBar.setVisibility(View.GONE);
        // The item keeps a reference to this row's bar, which AppDownloadTask's progress updates
        // then use.
        item.setProgressBar(holder.progressBar);

        // While a download runs, the bar shows the item's saved progress, so a rebound row resumes
        // where it was.
        if (item.getStatus() == DownloadItem.DownloadStatus.DOWNLOADING) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(item.getProgress());
        }


        holder.title.setText(item.fileName);

        if (item.statusIcon != null) {
            holder.icon.setImageDrawable(item.statusIcon.getDrawable());
        } else {
            holder.icon.setImageDrawable(null);
        }
        holder.subtitle.setText(item.title);

        // For code 1 the subtitle shows mimeType in place of title.
        if (item.downloadedBytes == 1) { //pending update
            holder.subtitle.setText(item.mimeType);
        }

        // The codes are 0 not installed, 1 update available, 2 installed and 3 after confirmation
        // by ConfirmClickListener. Any other value leaves the status text from the view's previous
        // bind.
        switch (item.downloadedBytes) {
            case 0:
                holder.status.setText("Not Installed");
                break;
            case 1:
                holder.status.setText("Update (" + item.title + ")");
                break;
            case 2:
                holder.status.setText("Installed");
                break;
            case 3:
                holder.status.setText("Refresh");
                break;
            default:
                break;
        }

        // A new listener on each bind captures the current item and holder, so a recycled view
        // never acts on its old item.
        view.setOnClickListener(new ActionClickListener(this, item, holder));

        return view;
    }
}
