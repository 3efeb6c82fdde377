/*
 * Lists the File objects in files as rows showing an icon chosen from the file's MIME type and the
 * file name, and opens a file in another app when its row is tapped. getView inflates one of two
 * row layouts depending on GlobalDataStore.alternateLayout and caches the row's views in a
 * ViewHolder stored as the view's tag for reuse.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.util.ArrayList;

public class MediaArrayAdapter extends BaseAdapter {

    /**
     * The caller's own list, not a copy; each element must be a File, since getItem and getView
     * cast it.
     */
    public ArrayList files = null;
    private LayoutInflater inflater;
    public Activity activity;

    public MediaArrayAdapter(Activity a, ArrayList files) {
        Logger.log("MediaArrayAdapter MediaArrayAdapter");
        activity = a;
        this.files = files;
        inflater = LayoutInflater.from(a);
    }

    public File getItem(int i) {
        return (File) files.get(i);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int i) {
        return 0;
    }

    public int getCount() {
        return files.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // alternateLayout is read only when a new row is inflated, so recycled rows keep the
        // layout they were built with.
        if (convertView == null) {
            if (GlobalDataStore.alternateLayout==true)
                convertView = inflater.inflate(R.layout.listview_secondary_media_item_a1, parent, false);
            else
                convertView = inflater.inflate(R.layout.listview_secondary_media_item, parent, false);

            holder = new ViewHolder();

            holder.row = convertView.findViewById(R.id.secondary_media_row);
            holder.icon = convertView.findViewById(R.id.secondary_media_image_icon);
            holder.name = convertView.findViewById(R.id.secondary_media_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final File file = (File) files.get(position);

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath()));

        // Resetting to the generic icon first matters for recycled rows; a null MIME type keeps
        // it, and a type containing both words ends with the audio icon.
        holder.icon.setImageResource(R.drawable.other_file_icon);
        if (type!=null) {
            if (type.contains("video"))
                holder.icon.setImageResource(R.drawable.video_file_icon);

            if (type.contains("audio"))
                holder.icon.setImageResource(R.drawable.audio_file_icon);
        }
        holder.name.setText(file.getName());

        // A new listener is attached on every bind so a recycled row opens its current file, not
        // the one it showed before.
        holder.row.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try {

                    Uri fileUri = Uri.fromFile(file);

                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath()));

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // From API 24 on the file is shared through a FileProvider with authority
                    // packageName + ".provider" and a read grant; earlier versions pass a file
                    // URI. Any failure, such as no app handling the type, is only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri fileContentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                        intent.setDataAndType(fileContentUri, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    else
                        intent.setDataAndType(fileUri, mimeType);

                    activity.startActivity(intent);

                } catch (Exception error) {
                    Log.v("AppLog", "Loading Media - " + error.getMessage());
                }
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        public TextView name;
        public ImageView icon;
        public RelativeLayout row;
    }
}
