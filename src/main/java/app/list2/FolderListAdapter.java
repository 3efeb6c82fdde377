/*
 * Shows a flat list of Row records, each drawn either as a folder or as a questionnaire depending
 * on its numeric viewType value. A folder row shows a decoded icon and its name; a tap stores the
 * folder selection in GlobalDataStore and opens the task list. A questionnaire row shows its
 * description and a confidential marker; a tap parses the row's settings into GlobalDataStore and
 * opens either the auto-sum list or the questionnaire activities screen. Building the adapter sets
 * GlobalDataStore.menuViewMode to 2.
 */
package app.list2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zalvevel.kit.CyKitTasksMain;

import app.util2.Row;

import java.util.ArrayList;

public class FolderListAdapter extends BaseAdapter {
	public ArrayList items = null;
	public Activity activity;
	private LayoutInflater inflater;
	
	public static class ViewHolder {
		public RelativeLayout container;
	    public TextView titleView;
	    public TextView subtitleView;
	    public ImageView iconView;
	    public ImageView confidentialIcon;
	}
	
	public FolderListAdapter(Activity a, ArrayList items) {
		// Constructing the adapter changes global state: menuViewMode becomes 2 as soon as the
		// adapter is created, before any row is drawn.
		GlobalDataStore.menuViewMode = 2;
		
		activity = a;
		this.items = items;
		inflater = LayoutInflater.from(a);
	}
	
	public Row getItem(int pos) {
		return (Row)items.get(pos);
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
	    
	    if (v == null) {
	        if (GlobalDataStore.usePlainLayout)
	        	v = inflater.inflate(R.layout.folder_list_row_plain, null, false);
	        else
	        	v = inflater.inflate(R.layout.folder_list_row, null, false);
	        
	        // The arrow is hidden once at inflation, so recycled rows keep it hidden.
	        v.findViewById(R.id.folder_arrow).setVisibility(View.GONE);

	         holder = new ViewHolder();
	         holder.container = (RelativeLayout)v.findViewById(R.id.folder_container);
	         holder.titleView = (TextView)v.findViewById(R.id.folder_title);
	         holder.subtitleView = (TextView)v.findViewById(R.id.folder_subtitle);
	         holder.iconView = (ImageView)v.findViewById(R.id.folder_icon);
	         holder.confidentialIcon = (ImageView)v.findViewById(R.id.folder_confidential_icon);
	         
	         v.setTag(holder);
	    }
	    else
	         holder = (ViewHolder) v.getTag();
	    
	    // viewType must hold a numeric string; Integer.parseInt throws NumberFormatException on
	    // null or non-numeric text, and that escapes getView.
	    final Row item = (Row)items.get(pos);
	    
	    // 1 = folder, anything else = questionnaire
	    int viewType = Integer.parseInt(item.getValue("viewType"));
	    
	    // The confidential icon is hidden first on every bind so a recycled row from a
	    // confidential questionnaire loses it; only the questionnaire branch shows it again.
	    holder.confidentialIcon.setVisibility(View.GONE);
	    if (viewType == 1) {
	    	// Made visible again because a recycled questionnaire row may have hidden it.
	    	holder.iconView.setVisibility(View.VISIBLE);
		    String s = item.getValue("Icon");
		    if ( (s != null) && (s.length() > 0) ) {
		    	try {
			        // The Icon value is Base64 text. decodeByteArray returns null for bytes that
			        // are not an image, and that case, an OutOfMemoryError or any other exception
			        // all fall back to the folder drawable. A decoded image is scaled to 50 by 50.
			        byte[] decodedByte = Base64.decode(s.getBytes(), Base64.DEFAULT);
			        Bitmap btmp = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
			        
			        if (btmp != null) {
			            Bitmap bm = Bitmap.createScaledBitmap(btmp, 50, 50, true);
			        	holder.iconView.setImageBitmap(bm);
			        }
			        else
			        	holder.iconView.setImageResource(R.drawable.ic_folder);
		    	} catch (OutOfMemoryError e) {
		    		holder.iconView.setImageResource(R.drawable.ic_folder);
		    	} catch (Exception err) {
		    		holder.iconView.setImageResource(R.drawable.ic_folder);
		    	}
		    }
		    else {
		    	holder.iconView.setImageResource(R.drawable.ic_folder);
		    }

	        // Folder rows get a coloured background, and questionnaire rows reset it to
	        // transparent, so a recycled row never keeps the wrong one.
	        holder.container.setBackgroundResource(R.color.folder_row_background);
	    	holder.titleView.setText(item.getValue("Name"));
	    	holder.subtitleView.setVisibility(View.GONE);
		    
		    v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	
					GlobalDataStore.selectedFolderGuid = item.getValue("FolderGuid");
					GlobalDataStore.folderName = item.getValue("Name");
					
					// The folder GUID goes both into GlobalDataStore and into the intent extra
					// folderGuid.
					Intent intent = new Intent(activity, CyKitTasksMain.class);
					intent.putExtra("folderGuid", GlobalDataStore.selectedFolderGuid);
					activity.startActivityForResult(intent, 1101);
				}
			});
	    } else {
	    	holder.iconView.setVisibility(View.GONE);

        	holder.container.setBackgroundResource(android.R.color.transparent);

	    	holder.titleView.setText(item.getValue("ShortDescription"));
	    	holder.subtitleView.setVisibility(View.GONE);
            // If the current item is marked as confidential
	    	if (item.getValue("confidential") != null && item.getValue("confidential").equals("true")) {
	    		holder.confidentialIcon.setVisibility(View.VISIBLE);
	    	}
		    
		    v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GlobalDataStore.questionnaireGuid = item.getValue("QuestionnaireGuid");
					GlobalDataStore.formTitle = item.getValue("ShortDescription");

					if (item.getValue("confidential") != null && !item.getValue("confidential").equals("")) {
						boolean isConf;
						isConf = Boolean.parseBoolean(item.getValue("confidential"));
						GlobalDataStore.questionnaireConfidential = isConf;
					} else {
						GlobalDataStore.questionnaireConfidential = false;
					}
							
					// Defaults are set before parsing. A parse failure keeps the values parsed
					// before it; for example, a non-numeric StyleId leaves TypeId and storeOnPdaDays
					// parsed but styleId 0. flavourSignoffOption defaults to 0 like the others.
					GlobalDataStore.signoffOption = 0;
					GlobalDataStore.flavourSignoffOption = 0;
					GlobalDataStore.storeOnPdaDays = 2;
					GlobalDataStore.styleId = 0;
					GlobalDataStore.formKind = 1;
					try {
						// Weeks become days: NoOfWeeksKeptOnPDA of 3 gives 21, and a null value
						// gives 2 times 7 = 14. If TypeId fails to parse first, storeOnPdaDays
						// keeps its default of 2.
						GlobalDataStore.formKind = Integer.parseInt(item.getValue("TypeId") == null ? "1" : item.getValue("TypeId"));
						GlobalDataStore.storeOnPdaDays = Integer.parseInt(item.getValue("NoOfWeeksKeptOnPDA") == null ? "2" : item.getValue("NoOfWeeksKeptOnPDA")) * 7;
				        GlobalDataStore.signoffOption = Integer.parseInt(item.getValue("SignoffOption") == null ? "0" : item.getValue("SignoffOption"));
				        GlobalDataStore.flavourSignoffOption = Integer.parseInt(item.getValue("FlavourSignoffOption") == null ? "0" : item.getValue("FlavourSignoffOption"));
						GlobalDataStore.styleId = Integer.parseInt(item.getValue("StyleId") == null ? "0" : item.getValue("StyleId"));
					} catch (Exception e) {
						//no treatment
					}
	            		
					Intent intent;
					// Form kind 101 opens the auto-sum list; every other kind, including the
					// default 1, opens the questionnaire activities screen.
					if (GlobalDataStore.formKind == 101) {
						intent = new Intent(activity, CyKitAutoSumList.class);
					} else {
						intent = new Intent(activity, CyKitQuestionnaireActivities.class);
					}
					activity.startActivityForResult(intent, 1111);
				}
			});
	    }
	    
	    
	    return v;
	}
}
