/*
 * Shows QuestionnaireItem entries as thumbnails with a label and a Base64-decoded icon, or a
 * default drawable when there is no icon. A tap copies the item's settings into GlobalDataStore
 * and opens the auto-sum list for kind 101 or the questionnaire activities screen otherwise.
 * Building the adapter sets GlobalDataStore.menuViewMode to 2.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitAutoSumList;
import com.zalvevel.kit.CyKitQuestionnaireActivities;

import java.util.ArrayList;

public class QuestionnaireThumbnailAdapter extends BaseAdapter {
	public ArrayList items = null;
	public Activity activity;
	private LayoutInflater inflater;
	
	public static class ViewHolder {
	    public RelativeLayout container;
	    public ImageView thumbnailView;
	    public TextView labelView;
	}
	
	public QuestionnaireThumbnailAdapter(Activity a, ArrayList items) {
		// Creating the adapter changes global state: menuViewMode is set to 2 before any row is
		// drawn.
		GlobalDataStore.menuViewMode = 2;
		
		activity = a;
		this.items = items;
		inflater = LayoutInflater.from(a);
	}
	
	public QuestionnaireItem getItem(int pos) {
		return (QuestionnaireItem)items.get(pos);
	}
	public int getCount() {
		return items.size();
	}
	public long getItemId(int pos) {
		return 0;
	}
	
	public View getView(int pos, View cv, ViewGroup parent) {
	    View v = cv;
	    ViewHolder holder;
	    
	    // The parent is passed without attaching, so the inflated view takes the parent's layout
	    // parameters while the adapter still returns it itself.
	    if (v == null) {
	         if (GlobalDataStore.usePlainLayout)
	        	 v = inflater.inflate(R.layout.questionnaire_thumbnail_item_plain, parent, false);
	         else
	        	 v = inflater.inflate(R.layout.questionnaire_thumbnail_item, parent, false);
	         
	         holder = new ViewHolder();
	         holder.container = (RelativeLayout)v.findViewById(R.id.thumbnail_container);
	         holder.thumbnailView = (ImageView)v.findViewById(R.id.thumbnail_image);
	         holder.labelView = (TextView)v.findViewById(R.id.thumbnail_label);
	         v.setTag(holder);       
	    }
	    else
	         holder = (ViewHolder) v.getTag();
	    
	    final QuestionnaireItem item = (QuestionnaireItem)items.get(pos);

	    holder.labelView.setText(item.description);
	    
	    if ((item.icon != null) && (item.icon.length() > 0)) {
		    byte[] decodedByte = Base64.decode(item.icon.getBytes(), Base64.DEFAULT);
		    Bitmap btmp = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		    BitmapDrawable drawable;
		    // icon size follows the label's text size
		    float f = holder.labelView.getTextSize();
		    // getTextSize returns pixels and is compared exactly. A label of 22 pixels gives a 60
		    // by 60 icon, 21 gives 150 by 150, and any other size gives 250 by 250.
		    if (f == 22)
		    	drawable = new BitmapDrawable(Bitmap.createScaledBitmap(btmp, 60, 60, true));
		    else if (f == 21)
		    	drawable = new BitmapDrawable(Bitmap.createScaledBitmap(btmp, 150, 150, true));
		    else
		    	drawable = new BitmapDrawable(Bitmap.createScaledBitmap(btmp, 250, 250, true));
		    	
		    holder.thumbnailView.setImageDrawable(drawable);
		}
	    else {
	    	// The default drawable replaces any icon left from the view's previous item.
	    	holder.thumbnailView.setImageResource(R.drawable.ic_questionnaire_default);
	    }
	    
	    // The listener sits on the container rather than the whole view, so only taps inside the
	    // container open the questionnaire.
	    holder.container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalDataStore.questionnaireGuid = item.questionnaireGuid;
				GlobalDataStore.formTitle = item.description;
				GlobalDataStore.formKind = item.typeId;
				
				// weeksKeptOnPda is copied unchanged, so the default of 10 stores 10.
				GlobalDataStore.storeOnPdaDays = item.weeksKeptOnPda;
				// The global signoff, flavour signoff and style settings come from the item's
				// sortOrder, priority and displayStyle fields, not from its signoffOption or
				// styleId fields.
				GlobalDataStore.signoffOption = item.sortOrder;
				GlobalDataStore.flavourSignoffOption = item.priority;
				GlobalDataStore.styleId = item.displayStyle;
				
				Intent intent;
				// Kind 101 opens the auto-sum list, and every other kind opens the questionnaire
				// activities screen; both use request code 1111.
				if (GlobalDataStore.formKind == 101)
					intent = new Intent(activity, CyKitAutoSumList.class);
				else
					intent = new Intent(activity, CyKitQuestionnaireActivities.class);
				activity.startActivityForResult(intent, 1111);
			}
		});
	    
	    return v;
	}
}
