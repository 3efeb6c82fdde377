/*
 * Captures or shows a second sign-off: a signature pad, signer name and note, all exchanged with
 * the caller through GlobalDataStore fields. onCreate decides whether the screen is read-only from
 * signatureType and actionStatusId, builds the pad, wires the buttons, then calls loadSecondSig
 * and setupCheckBox in that order. When a signature is required, the pad stays locked until the
 * declaration box is ticked. OK writes the bitmap, date, name and note back and returns 13, and
 * Cancel returns 15. Tapping the image or the full-screen button launches CySignature, whose
 * result 13 reloads the bitmap and stamps the date, and 999 is passed straight through.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvevel.common.CySignature;
import com.zalvevel.common.GlobalDataStore;

import java.text.ParseException;
import java.util.Date;

import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.SignatureView;

public class CySecondSignOff extends CyBaseActivity 
{
	/**
	 * The same object as this, used inside the listeners where this refers to the anonymous class.
	 */
	private Activity activity;
	private ImageView signatureImage = null;
	private TextView signedDateText = null;
	private EditText noteText = null;
	private EditText signerNameText = null;
	private Button fullScreenButton = null;
	private Button clearButton = null;
	private Button okButton = null;
	private Button cancelButton = null;
	/**
	 * Created in onCreate and added to layoutSignature. Its locked flag is set while the screen is
	 * read-only or while the required-signature box is unticked.
	 */
	private SignatureView signatureView;
	/**
	 * Set by a first stroke while the date text is empty, by result 13, or by a date restored in
	 * loadSecondSig, and emptied by Clear or unchecking. OK writes this value back to
	 * secondSignoffDate.
	 */
	private String signDate = "";
	private RelativeLayout overlayLayout = null;
	private CheckBox checkBox;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Decided once in onCreate, before any listener can run; loadSecondSig, setupCheckBox, the
     * touch and Clear handlers, the phrase list and result 13 all check it.
     */
    private boolean readOnly = false;
	
	private void loadSecondSig()
	{
        Logger.log("CySecondSignOff LoadSecondSig ");
		Date date = null;

		// All three fields are emptied first, so only values found in GlobalDataStore end up
		// shown.
		signedDateText.setText(""); 
    	signerNameText.setText("");
    	noteText.setText("");
	
		// Only with a saved bitmap: it is shown both in the image view and as the pad's
		// background, the box is ticked when a signature is required, and the stored date is
		// restored.
		if (GlobalDataStore.defaultImageBitmap != null)
		{
    		if (GlobalDataStore.signatureRequired)
    			checkBox.setChecked(true);

    		signatureImage.setImageBitmap(GlobalDataStore.defaultImageBitmap);
    		
    		BitmapDrawable bm = new BitmapDrawable(GlobalDataStore.defaultImageBitmap);

   		 	signatureView.setBackgroundDrawable(bm);
			String sessDate = GlobalDataStore.secondSignoffDate;
        		
			try 
			{
				// A null or empty date leaves signDate empty, so the next stroke stamps the
				// current time. A date that fails to parse is only printed as a stack trace and
				// likewise leaves both the text and signDate empty.
				if (sessDate != null && sessDate.length() > 0) 
				{
					date = DateUtils.parseDate(GlobalDataStore.secondSignoffDate);
					signedDateText.setText(DateUtils.formatDateShort(date, true));
					signDate = sessDate;
			    }	
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		signerNameText.setText(GlobalDataStore.secondSignatureName);
		noteText.setText(GlobalDataStore.secondSignoffNote);

		// TYPE_NULL stops keyboard entry into both fields, and setLines(5) gives the note a fixed
		// height of five lines.
		if (readOnly)
		{
			noteText.setInputType(InputType.TYPE_NULL);
			noteText.setLines(5);
			signerNameText.setInputType(InputType.TYPE_NULL);
			signatureView.locked = true;
		}
	}

	private void setupCheckBox()
	{
		// When no signature is required the box keeps its layout state and no listener is
		// attached.
		if (GlobalDataStore.signatureRequired)
		{
	    	// The box is shown, labelled and enabled (unless read-only) only when the declaration
	    	// text is non-empty. While unticked, the pad is locked and greyed and the full-screen
	    	// button and date are hidden. loadSecondSig runs first, so a saved signature arrives
	    	// here already ticked.
	    	if (GlobalDataStore.deliveryDecSignature1.length() > 0)
	    	{
	        	checkBox.setText(GlobalDataStore.deliveryDecSignature1);

	        	checkBox.setVisibility(View.VISIBLE);
	        	checkBox.setEnabled(!readOnly);

	        	if (!checkBox.isChecked())
	        	{
        			signatureView.locked = true;
	        		signatureView.setBackgroundColor(getResources().getColor(R.color.grey));
	        		fullScreenButton.setVisibility(View.GONE);
	        		signedDateText.setVisibility(View.GONE);
	        	}
	    	}

			// Attached after the initial state is set, so the setChecked call in loadSecondSig
			// does not fire it. Unticking wipes the strokes, the date text and signDate, which
			// makes OK drop the bitmap.
			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
		    {
				public void onCheckedChanged(CompoundButton b, boolean checked) 
				{
					if (checked) 
					{
						signatureView.locked = false;
		        		signatureView.setBackgroundColor(getResources().getColor(R.color.white));
		        		fullScreenButton.setVisibility(View.VISIBLE);
		        		signedDateText.setVisibility(View.VISIBLE);
					} 
					else 
					{
						signatureView.locked = true;
		        		signatureView.clear();
		        		signatureView.setBackgroundColor(getResources().getColor(R.color.grey));
		        		fullScreenButton.setVisibility(View.GONE);
		        		signedDateText.setVisibility(View.GONE);
		        		signedDateText.setText("");
		        		signDate = "";
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
        Logger.log("CySecondSignOff onActivityResult " + resultCode);
		
	    // Registered as currentActivity2 again on return from CySignature.
	    GlobalDataStore.currentActivity2 = this;

        // Result 13 from either CySignature launch (request code 5 or 51, which are not told
        // apart) means defaultImageBitmap holds the new signature. The strokes are wiped, the
        // bitmap becomes the pad's background and the image, and the date is stamped with the
        // current time. A read-only screen ignores this result.
        if (resultCode == 13 && !readOnly)
        {
        	signatureView.clear();

        	signatureView.setBackgroundDrawable(null);
    		signatureView.setBackgroundColor(getResources().getColor(R.color.white));

    		signatureImage.setImageBitmap(GlobalDataStore.defaultImageBitmap);
    		
    		BitmapDrawable bm = new BitmapDrawable(GlobalDataStore.defaultImageBitmap);

   		 	signatureView.setBackgroundDrawable(bm);
        	
            Date date;
			try 
			{
				date = DateUtils.parseDate(DateUtils.getNowIso());
				signedDateText.setText(DateUtils.formatDateShort(date, true));
				signDate = DateUtils.getNowIso();
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }

        // 999 is passed on to this screen's caller, and the screen closes.
        if (resultCode == 999)
        {
            activity.setResult(999);
        	activity.finish();
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);        
        Logger.log("CySecondSignOff onCreate ");

        // useAltLayout picks between two layouts, both of which must contain every view id looked
        // up below.
        if (GlobalDataStore.useAltLayout)
        	setContentView(R.layout.cysecondsignoff_alt);
        else
        	setContentView(R.layout.cysecondsignoff);

		activity = this;
		
		// Types 3, 4 and 50 or above start read-only. Status 120 makes them editable except type
		// 4, and status 115 frees type 3. For example, type 3 with status 120 is editable, type 4
		// with status 120 stays read-only, type 51 with status 115 stays read-only, and type 1 is
		// editable.
		if (GlobalDataStore.signatureType == 4 || 
			GlobalDataStore.signatureType == 3 ||
			GlobalDataStore.signatureType >= 50)
		{
			readOnly = true;

			if (GlobalDataStore.actionStatusId == 120)
			{
				readOnly = false;
				if (GlobalDataStore.signatureType == 4)
					readOnly = true;
			}

			if (GlobalDataStore.actionStatusId == 115 && GlobalDataStore.signatureType == 3)
				readOnly = false;
		}

		// Types 5 and -1 are read-only whatever the status.
		if (GlobalDataStore.signatureType == 5 || GlobalDataStore.signatureType == -1)
			readOnly = true;

		LinearLayout sigLayout = (LinearLayout)findViewById(R.id.layoutSignature);
		
		// The pad is built in code to fill layoutSignature and starts white.
		signatureView = new SignatureView(this, null);
		signatureView.setBackgroundColor(getResources().getColor(R.color.white));

		sigLayout.addView(signatureView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        checkBox = (CheckBox)findViewById(R.id.chkSWSSignReq);
		fullScreenButton = (Button)findViewById(R.id.btnFullscreen); 
		clearButton = (Button)findViewById(R.id.btnClear); 
		signatureImage = (ImageView)findViewById(R.id.imgSignature); 
		signedDateText = (TextView)findViewById(R.id.txtSignedDate); 
		overlayLayout = (RelativeLayout)findViewById(R.id.layoutOverlay);

		overlayLayout.setVisibility(View.GONE);

		((Button)findViewById(R.id.btnPrev)).setVisibility(View.GONE);
		((Button)findViewById(R.id.btnNext)).setVisibility(View.GONE);

		okButton = (Button)findViewById(R.id.btnOk);
		// The OK button is labelled with str_hold; Prev and Next above are hidden.
		okButton.setText(R.string.str_hold);

		cancelButton = (Button)findViewById(R.id.btnCancel);
		cancelButton.setText(R.string.str_cancel);

		noteText = (EditText)findViewById(R.id.txtNote); 
		
		noteText.setOnLongClickListener(new OnLongClickListener() 
		{
	        public boolean onLongClick(View v) 
	        {
	            Logger.log("CySecondSignOff onCreate txtNote ");
	            String[] phrases = GlobalDataStore.phrases; 

		            // The phrase list opens only when the screen is editable and
		            // GlobalDataStore.phrases is non-empty. The chosen phrase is appended directly
		            // to the note, with no separator, and the cursor moves to the end. Returning
		            // false leaves the long click unconsumed.
		            if (!readOnly && phrases != null && phrases.length > 0)
		            {
		                dialogBuilder = new AlertDialog.Builder(activity);

		                dialogBuilder.setTitle(R.string.str_quick_notes);
		                dialogBuilder.setItems(GlobalDataStore.phrases, new DialogInterface.OnClickListener() 
		                {
		                    public void onClick(DialogInterface dialog, int item) 
		                    {
		                        String finText = noteText.getText() + GlobalDataStore.phrases[item];
		                        noteText.setText(finText);
		                        noteText.setSelection(finText.length());
		                    }
		                });
		                
	                    AlertDialog alertDialog = dialogBuilder.create();
	                    alertDialog.show();
		            }

		        return false;
	        }
	    });
		
		signerNameText = (EditText)findViewById(R.id.txtSignByName); 
		        
		signatureView.setOnTouchListener(new OnTouchListener() 
	    {
	        public boolean onTouch(View v, MotionEvent me) 
	        {
	            // Only a touch while the date text is empty stamps the time, so later strokes keep
	            // the first time. Returning false leaves the event to the pad's own touch
	            // handling.
	            if (me.getAction() == MotionEvent.ACTION_DOWN && !readOnly)
	            {
	        		Date date = null;
	        		
	        		if (signedDateText.getText().toString().length() == 0)
	        		{
	        			try 
	        			{
							date = DateUtils.parseDate(DateUtils.getNowIso());
							signedDateText.setText(DateUtils.formatDateShort(date, true));
							signDate = DateUtils.getNowIso();
						} catch (ParseException e) {
							e.printStackTrace();
						}
	        		}
	            }
	            return false;
	        }
        });
		
		signatureImage.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
                Logger.log("CySecondSignOff onCreate imgSignature ");
            	// The image is the only way to sign when fullScreenSignature hides the pad.
            	// Request code 5, with the result handled in onActivityResult.
            	Bundle b = new Bundle();
            	
                b.putString("SignatureIndex", "2");
                Intent i = new Intent(activity, CySignature.class);
                i.putExtras(b);
                activity.startActivityForResult(i, 5);
            }
        });
        
		okButton.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Logger.log("CySecondSignOff onCreate btnOk ");
            	
            	// Everything is copied back before the result is set, so the caller reads the
            	// values from GlobalDataStore.
            	GlobalDataStore.defaultImageBitmap = signatureView.getBitmap();
            	GlobalDataStore.secondSignoffDate = signDate;
            	
            	GlobalDataStore.secondSignatureName = signerNameText.getText().toString().trim();
            	GlobalDataStore.secondSignoffNote = noteText.getText().toString().trim();
            	
        		// When a signature is required, an empty signDate drops the saved bitmap. Name and
        		// note are stored trimmed; the statements that save them escape them.
        		if (GlobalDataStore.signatureRequired)
        		{
                	if (signDate == null || signDate.length() == 0)
                    	GlobalDataStore.defaultImageBitmap = null;
        		}

            	setResult(13);
            	activity.finish();
            }
        });
        
		cancelButton.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
            	Logger.log("CySecondSignOff onCreate btnCancel ");
            	// Cancel returns 15 and writes nothing back, so GlobalDataStore keeps its earlier
            	// values.
            	setResult(15);
            	activity.finish();
            }
        });

		clearButton.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v) 
            {
                Logger.log("CySecondSignOff onCreate btnClear ");
                if (!readOnly)
                {
                	// Also drops any bitmap set as the background, and empties the date so the
                	// next stroke restamps it. signDate is emptied as well.
                	signDate = "";
                	signatureView.clear();
        		
                	signatureView.setBackgroundDrawable(null);
            		signatureView.setBackgroundColor(getResources().getColor(R.color.white));
            		signedDateText.setText("");
                }
            }
        });

		fullScreenButton.setOnClickListener(new OnClickListener() 
		{
            public void onClick(View v) 
            {
            	Logger.log("CySecondSignOff onCreate btnFullScreen ");
            	// The current strokes are copied into defaultImageBitmap, the same field
            	// onActivityResult reads back on result 13, before launching with request code 51.
            	GlobalDataStore.defaultImageBitmap = signatureView.getBitmap();

            	Bundle b = new Bundle();
            	
                b.putString("SignatureIndex", "2");
                Intent i = new Intent(activity, CySignature.class);
                i.putExtras(b);
                activity.startActivityForResult(i, 51);
            }
		});
				
		setTitle(GlobalDataStore.locationAddress + getString(R.string.str_signoff));

		// In full-screen mode the pad, full-screen and Clear buttons are hidden and the image
		// remains; otherwise the image is hidden.
		if (GlobalDataStore.fullScreenSignature)
		{
			 sigLayout.setVisibility(View.GONE);
			 fullScreenButton.setVisibility(View.GONE);
			 clearButton.setVisibility(View.GONE);
		} else
			 signatureImage.setVisibility(View.GONE);
			
		// This must come before setupCheckBox, which reads the checkbox state that loadSecondSig
		// may set.
		loadSecondSig();
		
		setupCheckBox();
	    GlobalDataStore.currentActivity2 = this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        Logger.log("CySecondSignOff onKeyDown ");
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// Both paths finish and consume the key; only pendingCount 999 also sets result 999.
        	if (GlobalDataStore.pendingCount == 999)
        	{
	            activity.setResult(999);
	        	activity.finish();
        	} else
        		activity.finish();
        	return true;
        }
        
        return super.onKeyDown(keyCode, event);
	} 
}
