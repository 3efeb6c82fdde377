package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalvevel.common.CyDocuments;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitTasksMain;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
    private int folderType = 1;
    @SuppressWarnings("rawtypes")
    public ArrayList folders = null;
    private LayoutInflater inflater;
    public Activity activity;

    @SuppressWarnings("rawtypes")
    public FolderAdapter(Activity act, ArrayList a, int type) {
        Logger.log("FolderArrayAdapter FolderArrayAdapter");

        GlobalDataStore.packageTypeId = 2;
        activity = act;
        folderType = type;
        folders = a;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public Row getItem(int i) {
        return (Row) folders.get(i);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public static class FolderViewHolder {
        public ImageView icon;
        public TextView label;
        public RelativeLayout container;
    }

    @SuppressWarnings("unused")
    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        final int position = pos;
        FolderViewHolder holder = null;

        if (view == null) {
            if (GlobalDataStore.specialScreen == true) {
                view = inflater.inflate(R.layout.cp_folder_item_new_sp, parent, false);
                Log.v("ZalvevelSQM", "SpeciallScreen");
            } else {
                view = inflater.inflate(R.layout.cp_folder_item_new, parent, false);
            }

            holder = new FolderViewHolder();
            holder.container = view.findViewById(R.id.row_foldercontainer);
            holder.icon = view.findViewById(R.id.row_folderIcon);
            holder.label = view.findViewById(R.id.row_folderLabel);
            view.setTag(holder);
        } else {
            holder = (FolderViewHolder) view.getTag();
        }

        final Row row = (Row) folders.get(position);

        int unReadCount = Integer.parseInt(row.getValue("UnReadCount"));

        if (unReadCount > 0) {
            holder.label.setTextColor(ContextCompat.getColor(activity, R.color.theme1));
            holder.label.setText(row.getValue("Name") + "\n( " + unReadCount + " )");
        } else {
            holder.label.setTextColor(ContextCompat.getColor(activity, R.color.grey));
            holder.label.setText(row.getValue("Name"));
        }

        String imgdata = row.getValue("Icon");

        if (imgdata != null && imgdata.length() > 0) {
            try {
                Bitmap bitmap;

                byte[] decodedString = Base64.decode(imgdata.getBytes(), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                float fontSize = holder.label.getTextSize();
                Drawable drawable;
                if (bitmap != null) {
                    if (fontSize == 22) {
                        drawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, 60, 60, true));
                    } else if (fontSize == 21) {
                        drawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, 150, 150, true));
                    } else {
                        drawable = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, 250, 250, true));
                    }
                    holder.icon.setImageDrawable(drawable);
                    if (((BitmapDrawable) drawable).getBitmap() != bitmap) bitmap.recycle();

                } else {
                    holder.icon.setImageResource(R.drawable.cyinbox);
                }

            } catch (/*Out of memory*/OutOfMemoryError | /*Other errors */Exception e) {
                holder.icon.setImageResource(R.drawable.cyinbox);
            }
        } else {
            holder.icon.setImageResource(R.drawable.cyinbox);
        }

        holder.container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GlobalDataStore.selectedFolderGuid = row.getValue("FolderGuid");
                GlobalDataStore.currentFolderName = row.getValue("Name");
                GlobalDataStore.selectedFolderType = folderType;

                switch (folderType) {
                    case 1: {
                        Intent intent = new Intent(activity, CyDocuments.class);
                        intent.putExtra("folderGuid", GlobalDataStore.selectedFolderGuid);
                        intent.putExtra("folderName", GlobalDataStore.currentFolderName);
                        activity.startActivityForResult(intent, 2101);
                    }
                    break;
                    case 2:
                    case 3:
                    case 4: {
                        Intent intent = new Intent(activity, CyKitTasksMain.class);
                        intent.putExtra("folderGuid", GlobalDataStore.selectedFolderGuid);
                        activity.startActivityForResult(intent, 1101);
                    }
                    break;
                    default:
                }
            }
        });

        return view;
    }
}
