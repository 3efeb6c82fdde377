/*
 * Feeds an expandable list with menu groups and their MenuItem2 children. Each group is an
 * ExpandableGroup, and its key, turned into a string, finds that group's child list in the
 * children map; getChild and getChildrenCount both do this lookup. A child row shows the item's
 * name, a photo loaded from device storage with Glide, thumbnails decoded from Base64 and a colour
 * swatch. Tapping the photo starts CustomCameraActivity for a result. Rows are inflated fresh on
 * every call and convertView is never reused.
 */
package adapter.student;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.signature.MediaStoreSignature;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.zalvevel.common.CustomCameraActivity;
import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoExpandableAdapter extends BaseExpandableListAdapter{

    private Activity activity;
    private ArrayList groups;
    private HashMap children;
    /**
     * Scratch fields reused by every getChildView call; they hold only the last item's values, not
     * state for each row.
     */
    private byte[] imageBytes;
    private Bitmap bitmap;
    private ImageView imageView;
    private File photoFile;
    /**
     * One shared square LayoutParams, with its side passed through
     * GlobalDataStore.scaleForDensity, is applied to every thumbnail.
     */
    private LinearLayout.LayoutParams itemParams;

    public PhotoExpandableAdapter(Activity activity, ArrayList groups, HashMap children) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
        itemParams = new LinearLayout.LayoutParams(GlobalDataStore.scaleForDensity(activity, 35), GlobalDataStore.scaleForDensity(activity, 35));
    }

    public Object getChild(int groupPosition, int childPosition) {

        // String.valueOf makes the key match the map's String keys; a key that is not in the map
        // gives null, and the get on it then throws NullPointerException.
        String key = String.valueOf(((ExpandableGroup) groups.get(groupPosition)).getKey());
        ArrayList childList = (ArrayList) children.get(key);
        return childList.get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within a group, so they repeat across groups; hasStableIds reports
        // false.
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View row = inflater.inflate(R.layout.photo_expandable_children_layout, null);
        final MenuItem2 item = (MenuItem2) getChild(groupPosition, childPosition);

        TextView tv = (TextView) row.findViewById(R.id.child_textview);
        tv.setText(item.getName());

        ImageView photoView = (ImageView) row.findViewById(R.id.image_regie);

        // A photo name of five characters or fewer counts as absent and shows the default
        // drawable.
        if (item.getPhoto() != null && item.getPhoto().length() > 5) {
            photoFile = new File(GlobalDataStore.storagePath , "/AppImages/Menu/" + item.getPhoto());
            // The signature includes the file's last-modified time, so Glide's cache key changes
            // whenever the file is rewritten and a replaced photo is reloaded.
            RequestOptions options = new RequestOptions().signature(new MediaStoreSignature("", photoFile.lastModified(), 1))
                                                                    .error(R.drawable.inkpadbmp).placeholder(R.drawable.image_loading);
            Glide.with(activity).load(photoFile).apply(options).into(photoView);
            
        } else {
            photoView.setImageResource(R.drawable.inkpadbmp);
        }

        // Sends the item's guId, name and photo name to the camera screen with request code 0; the
        // result comes back to the hosting activity's onActivityResult.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, CustomCameraActivity.class);
                i.putExtra("guId", item.getGuId());
                i.putExtra("name", item.getName());
                i.putExtra("photo", item.getPhoto());
                activity.startActivityForResult(i, 0);
            }
        });

        LinearLayout frameImage = (LinearLayout) row.findViewById(R.id.frameImage);

        // Images are stored as comma-separated Base64 strings
        String appendedImages = item.getImages();
        // For example, "A,B" gives two thumbnails; an empty string still gives one element, which
        // decodes to no bitmap.
        String[] images = appendedImages.split(",");
        frameImage.removeAllViewsInLayout();

        for (int tcount = 0; tcount < images.length; tcount++) {
            imageBytes = Base64.decode(images[tcount], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            imageView = new ImageView(activity);
            imageView.setImageBitmap(bitmap);
            // This changes the shared params object, so every thumbnail gets the same 10-pixel
            // right margin.
            itemParams.setMargins(0, 0, 10, 0);
            imageView.setLayoutParams(itemParams);
            frameImage.addView(imageView);
        }

        LinearLayout checkBox = (LinearLayout) row.findViewById(R.id.colourBox);
        String color = item.getColor();
        // A null or empty colour leaves the swatch transparent; any other value must be parseable,
        // or parseColor throws IllegalArgumentException.
        if (color != null && !color.equals("")) {
            checkBox.setBackgroundColor(Color.parseColor(color));
        } else {
            checkBox.setBackgroundResource(android.R.color.transparent);
        }

        return row;
    }

    public int getChildrenCount(int groupPosition) {
        String key = String.valueOf(((ExpandableGroup) groups.get(groupPosition)).getKey());
        ArrayList childList = (ArrayList) children.get(key);
        return childList.size();
    }

    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Group rows show only the group's title and are inflated without a parent.
        View row = inflater.inflate(R.layout.photo_expandable_group_layout, null);
        String title = ((ExpandableGroup) groups.get(groupPosition)).getTitle();
        TextView tv = (TextView) row.findViewById(R.id.groupText);
        tv.setText(title);
        return row;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * All children report selectable, so the list delivers taps on the whole row as well as on the
     * photo's own listener.
     */
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }
}
