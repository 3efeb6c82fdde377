/*
 * Screen for capturing, showing and saving one or two handwritten sign-off signatures, with signer
 * names and notes, for the record identified by GlobalDataStore.currentRecordGuid; package
 * locations also get a visit date and start and end times. onCreate reads shared GlobalDataStore
 * flags to pick the layout, decide read-only mode and wire the widgets, then loadSignoffData fills
 * the screen from the table that matches the mode, and initSignatureCheckBoxes applies any
 * delivery declarations. Pressing sign-off runs validateFields and then saveSignOff, which encodes
 * the bitmaps as Base64 PNG text and writes them with SQL statements chosen by mode. Values pass
 * to and from CySignature (request 5) and CySecondSignOff (request 51) through GlobalDataStore,
 * and their results come back through onActivityResult.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalvevel.common.CySignature;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.kit.CyKitListFlavours;
import com.zalvevel.kit.CyKitMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import app.util2.CommonUtils;
import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import app.util2.SignatureView;

/**
 * Takes its launch inputs from static fields of GlobalDataStore rather than from intent extras, so
 * the flags set before this screen opens decide its layout, its mode and the tables it reads and
 * writes.
 */
public class CySignoff extends CyBaseActivity
{
    /**
     * Both drawing pads are created in code and added to layout containers. signatureView2 is
     * created only when the chosen layout has the second container, and it stays null otherwise.
     */
    private SignatureView signatureView;
    private SignatureView signatureView2;

    /**
     * Delivery declaration boxes. One is made visible only in delivery mode and only when the
     * matching GlobalDataStore.deliveryDecSignature text is non-empty; while it is unticked, its
     * pad is greyed and marked skipped.
     */
    private CheckBox signatureCheckBox;
    private CheckBox signatureCheckBox2;

    /**
     * Preview of the first signature. It is visible only when GlobalDataStore.fullScreenSignature
     * is set, and tapping it opens CySignature for index 1.
     */
    private ImageView signatureImage = null;
    private TextView signatureDateText = null;
    private TextView messageText = null;
    private EditText noteEdit = null;
    private EditText signatureNameEdit = null;
    private Button signOffButton = null;
    private Button fullScreenButton = null;
    private Button clearButton = null;
    private Button cancelButton = null;
    private Button emailButton = null;
    private Button secondSignButton = null;
    /**
     * ISO stamp of the first signature. It is set on the pad's first touch, on a full-screen
     * result or from the stored SignoffDate on load, and saveSignOff writes it unchanged.
     * signatureDateText shows its short form and is the value the checks test.
     */
    private String signoffDate = "";

    /**
     * This screen's own copy of the second signature: bitmap, ISO date, name and note. A result 15
     * from CySecondSignOff copies these back into the GlobalDataStore fields that screen edits,
     * and a result 13 copies the edited globals in here.
     */
    private Bitmap signatureBitmap2 = null;
    private String signoffDate2 = "";
    private String signoffNote2 = "";
    private String signatureNameText2 = "";
    private TextView signatureDateText2 = null;
    private EditText noteEdit2 = null;
    private EditText signatureNameEdit2 = null;
    private Button hiddenSignButton = null;
    private Button clearButton2 = null;
    private ImageView signatureImage2 = null;
    /**
     * Fresh ISO stamp for the second pad, set on its first touch or when a full-screen result for
     * index 2 comes back. When non-empty it takes precedence over signoffDate2 in saveSignOff.
     */
    private String secondSignDate = "";

    private TextView titleText = null;

    /**
     * True only when the chosen layout contains the second-signature container. All second-pad
     * widgets are looked up only in that case and are null otherwise.
     */
    private boolean hasSecondSignature = false;

    private RelativeLayout timeLayout = null;
    private TextView visitDateText = null;
    /**
     * visitStartDate, visitStartTime and visitEndTime each hold a full ISO stamp. Only the day of
     * visitStartDate and the hour and minute of the other two are used when saveSignOff merges
     * them into VisitStart and VisitEnd.
     */
    private String visitStartDate = "";
    private DatePickerDialog datePickerDialog;
    private TextView visitStartTimeText = null;
    private String visitStartTime = "";
    private TextView visitEndTimeText = null;
    private String visitEndTime = "";
    private TimePickerDialog startTimePickerDialog;
    private TimePickerDialog endTimePickerDialog;

    private AlertDialog.Builder phrasesDialogBuilder;

    private CheckBox newManagerCheckBox = null;

    /**
     * Set once in onCreate from signatureStage and activityType. When true, the sign-off and clear
     * buttons are hidden, the pickers and first-touch date stamping do nothing, and
     * loadSignoffData locks the text fields.
     */
    private boolean readOnly = false;

    /**
     * Set to this at the start of onCreate, before any listener is created. The anonymous
     * listeners and dialogs use it as their Context.
     */
    private Activity activity;

    /**
     * Applies delivery declarations to the pads and does nothing outside delivery mode. It runs at
     * the end of onCreate, after loadSignoffData may already have ticked a box because a signature
     * was stored. A box still unticked here therefore starts with its pad greyed and its date
     * hidden.
     */
    private void initSignatureCheckBoxes() {
        if(GlobalDataStore.deliveryMode) {
            if(GlobalDataStore.deliveryDecSignature1.length() > 0) {
                signatureCheckBox.setText(GlobalDataStore.deliveryDecSignature1);
                signatureCheckBox.setVisibility(View.VISIBLE);
                signatureCheckBox.setEnabled(!readOnly);
                // Starting state for an unticked declaration. It matches the unticked branch of
                // the listener below, except that no drawing or date text is cleared.
                if(!signatureCheckBox.isChecked()) {
                    // Signature Disabled
                    signatureView.skipped = Boolean.TRUE;
                    // Set Background
                    signatureView.setBackgroundColor(getResources().getColor(R.color.SignatureDisabledBackground));
                    // Hide Date
                    signatureDateText.setVisibility(View.GONE);
                }
            }
            // The listener is attached even when there is no declaration text. Unticking clears
            // the drawing and the date text, so the sign-off handler's check for a first date and
            // name fails until the box is ticked and the pad is signed again.
            signatureCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked){
                        // Signature Enabled
                        signatureView.skipped = Boolean.FALSE;
                        // Set Background
                        signatureView.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                        // Show Date
                        signatureDateText.setVisibility(View.VISIBLE);
                    }
                    else{
                        // Disable Signature
                        signatureView.skipped = Boolean.TRUE;
                        signatureView.clear();
                        // Set Background
                        signatureView.setBackgroundColor(getResources().getColor(R.color.SignatureDisabledBackground));
                        // Hide Date
                        signatureDateText.setVisibility(View.GONE);
                        // An empty date text also lets the pad's first-touch handler stamp a new
                        // date once the box is ticked again.
                        signatureDateText.setText("");
                    }
                }
            });

            if(hasSecondSignature){
                if(GlobalDataStore.deliveryDecSignature2.length() > 0) {
                    signatureCheckBox2.setText(GlobalDataStore.deliveryDecSignature2);
                    signatureCheckBox2.setVisibility(View.VISIBLE);
                    signatureCheckBox2.setEnabled(!readOnly);
                    if(!signatureCheckBox2.isChecked()) {
                        // Signature Disabled
                        signatureView2.skipped = Boolean.TRUE;
                        // Set Background
                        signatureView2.setBackgroundColor(getResources().getColor(R.color.SignatureDisabledBackground));
                        // Hide Hidden Sign Button
                        hiddenSignButton.setVisibility(View.GONE);
                        // Hide Date
                        signatureDateText2.setVisibility(View.GONE);
                    }
                }
                // Same behaviour for the second pad. The unticked starting state above also hides
                // hiddenSignButton, which onCreate has already hidden.
                signatureCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if(isChecked){
                            // Signature Enabled
                            signatureView2.skipped = Boolean.FALSE;
                            // Set Background
                            signatureView2.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                            // Show Date
                            signatureDateText2.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Disable Signature
                            signatureView2.skipped = Boolean.TRUE;
                            signatureView2.clear();
                            // Set Background
                            signatureView2.setBackgroundColor(getResources().getColor(R.color.SignatureDisabledBackground));
                            // Hide Date
                            signatureDateText2.setVisibility(View.GONE);
                            // With the date text cleared, saveSignOff writes an empty
                            // SignoffDate2. The unticked box also makes saveSignOff drop the
                            // second image.
                            signatureDateText2.setText("");
                        }
                    }
                });
            }
        }
    }

    /**
     * Decides whether the signature rule allows saving. In banking mode the rule comes from the
     * AppParameters row TwoSignatureRequiredForBankingCash; otherwise it comes from the
     * questionnaire's SignaturesCompulsory column. If no row is found, the rule is off and the
     * method returns true. The sign-off handler still checks the first date and name on its own.
     */
    private boolean validateFields() {
        Logger.log("CySignoff validateFields ");
        boolean signatureRequired = false;

        if(GlobalDataStore.isBankingCash){
            String sql = "SELECT ParameterValue FROM AppParameters WHERE ParameterName = 'TwoSignatureRequiredForBankingCash' ";
            ArrayList<Row> results = GlobalDataStore.database.executeQuery(sql);
            if(!results.isEmpty()){
                // Boolean.parseBoolean gives true only for the text true in any letter case, so
                // null, an empty string or 1 all mean not required.
                signatureRequired = Boolean.parseBoolean(results.get(0).getValue("ParameterValue"));
            }
        }
        else{
            // With signoff mode 1 the second signature is not read from this screen (see
            // saveSignOff), so validation is skipped entirely. Banking mode never reaches this
            // shortcut.
            if (GlobalDataStore.isFlavourMode) {
                if(GlobalDataStore.flavourSignoffMode == 1) {
                    return true;
                }
            } else {
                if(GlobalDataStore.monitorSignoffMode == 1) {
                    return true;
                }
            }

            String sql = "SELECT SignaturesCompulsory FROM KitQuestionnaires WHERE QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "' ";
            ArrayList<Row> results = GlobalDataStore.database.executeQuery(sql);
            if(!results.isEmpty()){
                signatureRequired = Boolean.parseBoolean(results.get(0).getValue("SignaturesCompulsory"));
            }
        }

        if(signatureRequired){
            String signDate = signatureDateText.getText().toString();
            // A null value becomes empty, so a missing second date or name fails the check below
            // instead of throwing. Example: first date and name set but second name empty gives
            // false, and the handler shows the compulsory-signature dialog.
            String signDate2 = hasSecondSignature ? signatureDateText2.getText().toString()
                    : (signoffDate2 != null ? signoffDate2 : "");

            String signName = signatureNameEdit.getText().toString();
            String signName2 = hasSecondSignature ? signatureNameEdit2.getText().toString()
                    : (signatureNameText2 != null ? signatureNameText2 : "");

            // When required, both dates and both names must be non-empty. Each date is set only
            // when that signature is taken, so this means both people signed. Without a second
            // layout the second date and name are those held for the second sign-off screen.
            if(signDate.length()  > 0 && signDate2.length() > 0 && !signName.equals("") && !signName2.equals(""))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Resets both signature areas and the shared second-signature globals. If a current record
     * guid exists, it reads the matching row and fills the screen from the first row only, then
     * locks the inputs when read-only. onCreate calls it once: always outside delivery mode, and
     * in delivery mode only when read-only.
     */
    private void loadSignoffData()
    {
        Logger.log("CySignoff LoadSignoffData ");
        signatureDateText.setText("");
        signatureNameEdit.setText("");
        noteEdit.setText("");
        if(hasSecondSignature){
            signatureDateText2.setText("");
            signatureNameEdit2.setText("");
            noteEdit2.setText("");
        }

        // The shared bitmaps are cleared because saveSignOff and CySecondSignOff read them. An
        // image left over from another record would otherwise be shown or written for this one.
        GlobalDataStore.activeBitmap = null;
        GlobalDataStore.defaultImageBitmap = null;
        GlobalDataStore.secondSignatureName = "";
        GlobalDataStore.secondSignoffNote = "";

        signatureBitmap2 = null;
        signoffDate2 = "";
        signatureNameText2 = "";
        signoffNote2 = "";

        // With no current record guid there is nothing stored to show, so the screen keeps the
        // blank values set above.
        if (GlobalDataStore.currentRecordGuid == null
                || GlobalDataStore.currentRecordGuid.length() == 0)
        {
            Logger.log("CySignoff LoadSignoffData return");
            return;
        }

        // Default query, for package locations. The filter returns a row only when a first
        // signature is stored, so an unsigned record loads nothing and the fields stay blank.
        String query = "SELECT Signature, SignoffDate, SignatureName, SignoffNote,"
            + " Signature2, SignoffDate2, SignatureName2, SignoffNote2,"
            + " VisitStart, VisitEnd, NewManager"
            + " FROM lnk_packagelocations"
            + " WHERE PackageLocationGuid = '"
            + GlobalDataStore.currentRecordGuid + "'"
            + " AND Signature IS NOT NULL AND Signature != '' ";

        // Kit mode replaces the query, and the later blocks replace it again. Precedence is:
        // activity type 120 at stage 3 or 4, then banking, then delivery, then the plain kit
        // query. In flavour mode the key is the active flavour set, not the current record. Kit
        // queries select no VisitStart, VisitEnd or NewManager columns.
        if (GlobalDataStore.isKitMode)
        {
            query = "SELECT Signature, SignoffDate, SignatureName, SignoffNote,"
                + " Signature2, SignoffDate2, SignatureName2, SignoffNote2"
                + " FROM Lnk_KitActivityStatus"
                + " WHERE SetGuid = '"
                + (GlobalDataStore.isFlavourMode ? CyKitListFlavours.activeSetGuid
                    : GlobalDataStore.currentRecordGuid) + "'"
                + " AND Signature IS NOT NULL AND Signature != '' ";

            // FOR DELIVERY
            if(GlobalDataStore.deliveryMode) {
                query = "SELECT Signature, SignoffDate, SignatureName, SignoffNote,"
                    + " Signature2, SignoffDate2, SignatureName2, SignoffNote2"
                    + " FROM OrderDeliveryHeader"
                    + " WHERE OrderDeliveryGuid = '"
                    + GlobalDataStore.currentRecordGuid + "'"
                    + " AND Signature IS NOT NULL AND Signature != '' ";
            }

            // FOR BANKING
            if(GlobalDataStore.isBankingCash) {
                query = "SELECT Signature, SignoffDate, SignatureName, SignoffNote,"
                        + " Signature2, SignoffDate2, SignatureName2, SignoffNote2"
                        + " FROM Lnk_BankingCash"
                        + " WHERE BankingGuid = '"
                        + GlobalDataStore.currentRecordGuid + "'"
                        + " AND Signature IS NOT NULL AND Signature != '' ";
            }

            if (GlobalDataStore.activityType == 120)
            {
                if (GlobalDataStore.signatureStage == 3)
                {
                    // Stage 3 renames the second-signature columns to the first-signature names,
                    // so the code below shows the stored second signature in the first pad's
                    // widgets.
                    query = "SELECT Signature2 AS Signature, "
                        + "SignoffDate2 AS SignoffDate, SignatureName2 AS SignatureName, "
                        + "SignoffNote2 AS SignoffNote "
                        + "FROM Lnk_KitActivityStatus "
                        + "WHERE SetGuid = " + "'"
                        + (GlobalDataStore.isFlavourMode ? CyKitListFlavours.activeSetGuid
                            : GlobalDataStore.currentRecordGuid) + "'"
                            + " AND Signature2 IS NOT NULL AND Signature != '' "
                        ;
                }
                if (GlobalDataStore.signatureStage == 4)
                {
                    // Stage 4 has no non-empty filter, so the set's row loads even when no
                    // signature is stored.
                    query = "SELECT Signature, SignoffDate, SignatureName, SignoffNote,"
                        + " Signature2, SignoffDate2, SignatureName2, SignoffNote2"
                        + " FROM Lnk_KitActivityStatus"
                        + " WHERE SetGuid = '"
                        + (GlobalDataStore.isFlavourMode ? CyKitListFlavours.activeSetGuid
                            : GlobalDataStore.currentRecordGuid) + "' "
                        ;
                }
            }
        }

        ArrayList<Row> results = GlobalDataStore.database
            .executeQuery(query);

        try
        {
            if (!results.isEmpty())
            {
                Row selectedRow = results.get(0);

                // Signature 1
                String strTmp = selectedRow.getValue("Signature");
                if (strTmp != null && strTmp.length() > 0)
                {
                    // A stored first signature ticks its declaration box. initSignatureCheckBoxes
                    // later reads the tick and leaves the pad enabled.
                    if(GlobalDataStore.deliveryMode && GlobalDataStore.deliveryDecSignature1.length() > 0) {
                        signatureCheckBox.setChecked(true);
                    }

                    // Stored signatures are Base64 text of the PNG bytes that saveSignOff writes.
                    // The decoded bitmap goes both to the preview image and, as a drawable, to the
                    // pad's background, so it shows in whichever of the two is visible.
                    byte[] decodedString = Base64.decode(strTmp,
                            Base64.DEFAULT);
                    GlobalDataStore.activeBitmap = BitmapFactory.decodeByteArray(
                            decodedString, 0, decodedString.length);
                    signatureImage.setImageBitmap(GlobalDataStore.activeBitmap);
                    BitmapDrawable background = new BitmapDrawable(getResources(),
                            GlobalDataStore.activeBitmap);
                    signatureView.setBackground(background);

                    // signatureDateText gets the short display form, while signoffDate keeps the
                    // raw stored text. A save without re-signing therefore writes the stored stamp
                    // back unchanged.
                    Date currentDate = DateUtils.parseDate(selectedRow.getValue("SignoffDate"));
                    signatureDateText.setText(DateUtils.formatDateShort(currentDate, true));
                    signoffDate = selectedRow.getValue("SignoffDate");
                    strTmp = selectedRow.getValue("SignatureName");
                    signatureNameEdit.setText(strTmp);
                    strTmp = selectedRow.getValue("SignoffNote");
                    noteEdit.setText(strTmp);
                }

                // Signature 2
                strTmp = selectedRow.getValue("Signature2");
                if (strTmp != null && strTmp.length() > 0)
                {
                    if(GlobalDataStore.deliveryMode && hasSecondSignature) {
                        signatureCheckBox2.setChecked(true);
                    }

                    // The same bytes are decoded into two separate bitmaps. defaultImageBitmap is
                    // the shared one that CySecondSignOff may replace, and signatureBitmap2 is
                    // this screen's copy that a result 15 restores.
                    byte[] decodedString = Base64.decode(strTmp, Base64.DEFAULT);
                    GlobalDataStore.defaultImageBitmap = BitmapFactory
                        .decodeByteArray(decodedString, 0,
                            decodedString.length);
                    signatureBitmap2 = BitmapFactory.decodeByteArray(
                            decodedString, 0, decodedString.length);

                    // The second signature's date, name and note are carried in
                    // GlobalDataStore.secondSignoffDate, secondSignatureName and secondSignoffNote.
                    // CySecondSignOff exchanges values through the same globals.
                    GlobalDataStore.secondSignoffDate = selectedRow.getValue("SignoffDate2");
                    signoffDate2 = GlobalDataStore.secondSignoffDate;
                }

                // The second name and note are copied even when no second image is stored, so a
                // row that has only a second name still fills them.
                GlobalDataStore.secondSignatureName = selectedRow.getValue("SignatureName2");
                signatureNameText2 = GlobalDataStore.secondSignatureName;

                GlobalDataStore.secondSignoffNote = selectedRow.getValue("SignoffNote2");
                signoffNote2 = GlobalDataStore.secondSignoffNote;

                // Only the text true, in any letter case, ticks the box; any other value leaves it
                // unchanged.
                strTmp = selectedRow.getValue("NewManager");
                if (strTmp != null && strTmp.length() > 0)
                {
                    if(strTmp.equalsIgnoreCase("true"))
                    {
                        newManagerCheckBox.setChecked(true);
                    }
                }

                // Without the second layout, the loaded second signature is kept only in the
                // fields and globals, where CySecondSignOff and saveSignOff pick it up.
                if(hasSecondSignature)
                {
                    if (GlobalDataStore.defaultImageBitmap != null)
                    {
                        signatureImage2.setImageBitmap(GlobalDataStore.defaultImageBitmap);
                        BitmapDrawable background = new BitmapDrawable(getResources(),
                                GlobalDataStore.defaultImageBitmap);
                        signatureView2.setBackground(background);
                        Date currentDate = DateUtils.parseDate(GlobalDataStore.secondSignoffDate);
                        signatureDateText2.setText(DateUtils.formatDateShort(currentDate, true));
                    }
                    signatureNameEdit2.setText(GlobalDataStore.secondSignatureName);
                    noteEdit2.setText(GlobalDataStore.secondSignoffNote);
                }

                // Package-location rows also carry visit times. visitStartDate and visitStartTime
                // both take VisitStart, because the merge in saveSignOff uses the day from the
                // first and the hour and minute from the second.
                if(!GlobalDataStore.isKitMode) {
                    visitStartDate = selectedRow.getValue("VisitStart");
                    visitStartTime = selectedRow.getValue("VisitStart");
                    visitEndTime = selectedRow.getValue("VisitEnd");

                    if (visitStartDate != null && visitStartDate.length() > 0) {
                        try {
                            Date tmpDate = DateUtils.parseDate(visitStartDate);
                            visitDateText.setText(DateUtils.formatDayMonthYear(tmpDate));

                            Calendar cal = Calendar.getInstance();
                            cal.setTime(tmpDate);

                            // Times are shown as the hour, a colon and a two-digit minute, so 9
                            // hours and 5 minutes reads 9:05; the hour is not padded.
                            int hours = cal.get(Calendar.HOUR_OF_DAY);
                            int minutes = cal.get(Calendar.MINUTE);
                            visitStartTimeText.setText(hours
                                    + ":"
                                    + String.format("%02d",
                                    minutes));

                            // If this or the earlier parse fails, the empty catch below skips the
                            // remaining texts, which keep the values onCreate gave them; the raw
                            // strings assigned above are kept.
                            tmpDate = DateUtils.parseDate(visitEndTime);
                            cal.setTime(tmpDate);
                            hours = cal.get(Calendar.HOUR_OF_DAY);
                            minutes = cal.get(Calendar.MINUTE);
                            visitEndTimeText.setText(hours
                                    + ":"
                                    + String.format("%02d",
                                    minutes));
                        } catch (Exception e) {
                        }
                    }
                }
            }

        } catch (OutOfMemoryError oom)
        {
            // Let's stop this activity
            activity.finish();
            // Reached after an out-of-memory error while decoding a signature. finish() has only
            // scheduled the close, so the trace still prints and the read-only block below still
            // runs.
            oom.printStackTrace();
        }
        catch (Exception e)
        {
            String message = e.getMessage();
        }

        // Locks the loaded values for viewing: the text fields accept no input and both pads are
        // marked skipped.
        if (readOnly)
        {
            // Input type TYPE_NULL keeps the stored text visible but opens no keyboard.
            noteEdit.setInputType(InputType.TYPE_NULL);
            noteEdit.setLines(5); // Force Lines
            signatureNameEdit.setInputType(InputType.TYPE_NULL);
            signatureView.skipped = Boolean.TRUE;
            // Kit mode keeps five note lines. Outside kit mode with two pads, the note drops back
            // to the one-line compact form that onCreate set.
            if(hasSecondSignature && !GlobalDataStore.isKitMode) {
                noteEdit.setLines(1);
            }
            if(hasSecondSignature)
            {
                noteEdit2.setInputType(InputType.TYPE_NULL);
                noteEdit2.setLines(5); // Force Lines
                if(hasSecondSignature && !GlobalDataStore.isKitMode) {
                    noteEdit2.setLines(1);
                }
                signatureNameEdit2.setInputType(InputType.TYPE_NULL);
                signatureView2.skipped = Boolean.TRUE;
            }
        }

    }

    /**
     * Collects both signatures and their texts, encodes the images as Base64 PNG and merges the
     * visit date and times. It then writes one statement chosen by mode, with extra statements for
     * activity types 101 and 120 and for deliveries. Returns false only when a
     * CypDatabase.DatabaseException reaches the outer catch, which also shows a toast; the caller
     * then keeps the screen open.
     */
    private boolean saveSignOff() {
        Logger.log("CySignoff SaveSignOff ");
        try {
            // In full-screen mode the pad is hidden and GlobalDataStore.activeBitmap already holds
            // the image from CySignature or from loading, so the image is not taken from the pad.
            if (!GlobalDataStore.fullScreenSignature)
            {
                // Get Signature Bitmap
                GlobalDataStore.activeBitmap = signatureView.getSignatureBitmap();
            }

            // Get Signature Note (1)
            String strNote1 = noteEdit.getText().toString().trim();

            // Get Signature Name (1)
            String strName1 = signatureNameEdit.getText().toString().trim();

            // The second pad is read only when it exists and the signoff mode is not 1. Otherwise
            // the second name, note and image stay as loaded or as CySecondSignOff returned them.
            if (hasSecondSignature)
            {
                if (GlobalDataStore.isFlavourMode) {
                    if(GlobalDataStore.flavourSignoffMode != 1)
                    {
                        // Get Signature Note (2)
                        signoffNote2 = noteEdit2.getText().toString().trim();
                        // Get Signature Name (2)
                        signatureNameText2 = signatureNameEdit2.getText().toString().trim();
                        // Get Signature Bitmap
                        if (!GlobalDataStore.fullScreenSignature)
                            GlobalDataStore.defaultImageBitmap = signatureView2.getSignatureBitmap();
                        // signatureBitmap2 follows the shared bitmap, so the null test before
                        // encoding sees the new drawing.
                        signatureBitmap2 = GlobalDataStore.defaultImageBitmap;
                    }
                } else {
                    if(GlobalDataStore.monitorSignoffMode != 1)
                    {
                        // Get Signature Note (2)
                        signoffNote2 = noteEdit2.getText().toString().trim();
                        // Get Signature Name (2)
                        signatureNameText2 = signatureNameEdit2.getText().toString().trim();
                        // Get Signature Bitmap
                        if (!GlobalDataStore.fullScreenSignature)
                            GlobalDataStore.defaultImageBitmap = signatureView2.getSignatureBitmap();
                        signatureBitmap2 = GlobalDataStore.defaultImageBitmap;
                    }
                }
            }

            String strNote2 = signoffNote2;

            String strName2 = signatureNameText2;

            // Dates are the ISO stamps taken when each pad was first touched, or when a
            // full-screen signature came back; a loaded signature keeps its stored date. Without a
            // new stamp, the second keeps the date held for the second signature, unless its pad
            // was cleared or unticked.
            String strSignoffDate1 = signoffDate;
            // Worked cases. With two pads and an empty second date text, the result is empty. A
            // loaded second signature that was not redrawn has secondSignDate empty and
            // signoffDate2 holding the stored stamp, so the stored stamp is kept. A new touch sets
            // secondSignDate, which wins. The chosen value is also stored back into signoffDate2.
            String strSignoffDate2 = (hasSecondSignature && signatureDateText2.getText().length() == 0) ? ""
                    : (secondSignDate.length() > 0 || signoffDate2 == null) ? secondSignDate : signoffDate2;
            signoffDate2 = strSignoffDate2;

            // Get Signature Data (1)
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT output
            // contains line breaks, which Base64.decode in loadSignoffData accepts.
            GlobalDataStore.activeBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
            String encodedSignature1 = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
            try {
                byteArrayOS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String encodedSignature2 = "";

            // Remove (2nd) Signature Data For Deliveries Where Signature Is Not Required
            if(GlobalDataStore.deliveryMode && hasSecondSignature && GlobalDataStore.deliveryDecSignature2.length() > 0) {
                // An unticked second declaration blanks the second image, so Signature2 is saved
                // as empty text.
                if(!signatureCheckBox2.isChecked()) {
                    signatureBitmap2 = null;
                }
            }

            // Get Signature Data (2)
            if (signatureBitmap2 != null)
            {
                // signatureBitmap2 only decides whether a second image is written; the pixels
                // written come from GlobalDataStore.defaultImageBitmap.
                byteArrayOS = new ByteArrayOutputStream();
                GlobalDataStore.defaultImageBitmap.compress(
                    Bitmap.CompressFormat.PNG, 100, byteArrayOS);
                encodedSignature2 = Base64.encodeToString(
                        byteArrayOS.toByteArray(), Base64.DEFAULT);
                try {
                    byteArrayOS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            int nType = CommonUtils.normalizeType(GlobalDataStore.selectedRecStatus);
            String query = "";

            // Combine the visit date with the chosen start and end times
            try
            {
                // The stored stamps take the day from visitStartDate and the hour and minute from
                // each time value. Example: a chosen visit day with start 9:05 and end 10:30 gives
                // both stamps on that day, at 9:05 and at 10:30, with visitStartDate's seconds. If
                // a parse fails, the merge is skipped and the unmerged strings are saved.
                Date startTime = DateUtils.parseDate(visitStartDate);
                Date startTimeOnly = DateUtils.parseDate(visitStartTime);
                Date endTimeOnly = DateUtils.parseDate(visitEndTime);

                startTime.setHours(startTimeOnly.getHours());
                startTime.setMinutes(startTimeOnly.getMinutes());
                visitStartDate = DateUtils.formatIso(startTime);

                // The same Date object is reused for the end stamp. This works because the start
                // stamp has already been turned into text above.
                startTime.setHours(endTimeOnly.getHours());
                startTime.setMinutes(endTimeOnly.getMinutes());
                visitEndTime = DateUtils.formatIso(startTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Stored as the text true or false, which loadSignoffData reads back with a
            // case-insensitive match.
            String newManager = "false";
            if (newManagerCheckBox.isChecked())
            {
                newManager = "true";
            }

            int status;

            if (GlobalDataStore.signoffStatusPending)
            {
                status = 3;
            }
            else
                status = 4;

            // Default statement, for package locations. It also saves the merged visit stamps and
            // NewManager. The status is 3 when signoffStatusPending is set and 4 otherwise.
            // Rec_Status moves from -1 to 4 and keeps any other value, so 2 stays 2.
            query = "UPDATE lnk_packagelocations "
                + "SET PackageLocationStatusID" + " = '" + status + "',"
                + " SignoffNote = '"
                + CommonUtils.escapeSql(strNote1) + "'," + " UserGuid = '"
                + GlobalDataStore.userGuid + "'," + " SignatureName = '"
                + CommonUtils.escapeSql(strName1) + "',"
                + " SignOffByGuid = '"
                + GlobalDataStore.userGuid + "'," + " Signature = '"
                + encodedSignature1 + "'," + " SignoffDate = '"
                + strSignoffDate1 + "'," + " SignatureName2 = '"
                + CommonUtils.escapeSql(strName2) + "',"
                + " Signature2 = '" + encodedSignature2 + "',"
                + " SignoffDate2 = '" + strSignoffDate2 + "',"
                + " SignoffNote2 = '"
                + CommonUtils.escapeSql(strNote2) + "',"
                + " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END,"
                + " VisitStart = '" + visitStartDate + "', VisitEnd = '"
                + visitEndTime + "'," + " NewManager = '" + newManager
                + "'"
                + " WHERE PackageLocationGuid = " + "'"
                + GlobalDataStore.currentRecordGuid + "'";

            if(GlobalDataStore.isKitMode)
            {
                // Kit status mapping: kitStatusCode 1, 2 or 3 gives 3, code 4 gives 5, any other
                // code gives 4, and activity type 115 forces 4. Example: code 4 with activity type
                // 115 ends as 4.
                int nKitStatusId = 3;

                if ((GlobalDataStore.kitStatusCode == 1)
                    || (GlobalDataStore.kitStatusCode == 2)
                    || (GlobalDataStore.kitStatusCode == 3))
                    nKitStatusId = 3;
                else if (GlobalDataStore.kitStatusCode == 4)
                    nKitStatusId = 5;
                else
                    nKitStatusId = 4;

                if (GlobalDataStore.activityType == 115)
                {
                    nKitStatusId = 4;
                }

                // Plain kit update, keyed by the set guid (the flavour's set in flavour mode). It
                // does not touch visit times or NewManager.
                query = "UPDATE Lnk_KitActivityStatus SET"
                    + " ActivityStatusId = '" + nKitStatusId + "'," + " SignoffNote = '"
                    + CommonUtils.escapeSql(strNote1) + "',"
                    + " SignatureName = '"
                    + CommonUtils.escapeSql(strName1) + "',"
                    + " SignOffByGuid = '"
                    + GlobalDataStore.userGuid + "'," + " Signature = '"
                    + encodedSignature1 + "'," + " SignoffDate = '"
                    + strSignoffDate1 + "'," + " SignatureName2 = '"
                    + CommonUtils.escapeSql(strName2) + "',"
                    + " Signature2 = '" + encodedSignature2 + "',"
                    + " SignoffDate2 = '" + strSignoffDate2 + "',"
                    + " SignoffNote2 = '"
                    + CommonUtils.escapeSql(strNote2) + "',"
                    + " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
                    + " WHERE SetGuid = " + "'"
                    + (GlobalDataStore.isFlavourMode ? CyKitListFlavours.activeSetGuid
                        : GlobalDataStore.currentRecordGuid) + "'";

                // Delivery signoff
                if(GlobalDataStore.deliveryMode) {
                    // Delivery sign-off sets StatusId 50 and stamps both DeliveryDate and
                    // DeliverySlotEnd with the current time. This else-if chain checks delivery
                    // before banking and the activity types.
                    query = "UPDATE OrderDeliveryHeader SET StatusId = '50', SignoffNote = '"
                        + CommonUtils.escapeSql(strNote1) + "', SignatureName = '"
                        + CommonUtils.escapeSql(strName1) + "'," + " Signature = '" + encodedSignature1 + "'," + " SignoffDate = '"
                        + strSignoffDate1 + "'," + " SignatureName2 = '" + CommonUtils.escapeSql(strName2) + "',"
                        + " Signature2 = '" + encodedSignature2 + "', SignoffDate2 = '" + strSignoffDate2 + "', SignoffNote2 = '"
                        + CommonUtils.escapeSql(strNote2) + "',"
                        + " SignOffByGuid = '" + GlobalDataStore.userGuid + "',"
                        + " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END,"
                        + " DeliveryDate = '" + DateUtils.getNowIso() + "',"
                        + " DeliverySlotEnd = '" + DateUtils.getNowIso() + "'" // Signature captured -> Delivery end.
                        + " WHERE OrderDeliveryGuid = " + "'" + GlobalDataStore.currentRecordGuid + "'";
                }
                // Banking signoff
                else if(GlobalDataStore.isBankingCash) {
                    // Banking sign-off sets BankingStatusId 4 and keys on BankingGuid.
                    query = "UPDATE Lnk_BankingCash SET BankingStatusId = '4', SignoffNote = '"
                        + CommonUtils.escapeSql(strNote1) + "', SignatureName = '"
                        + CommonUtils.escapeSql(strName1) + "',"
                        + " SignOffByGuid = '" + GlobalDataStore.userGuid + "',"
                        + " Signature = '" + encodedSignature1 + "',"
                        + " SignoffDate = '" + strSignoffDate1 + "',"
                        + " SignatureName2 = '" + CommonUtils.escapeSql(strName2) + "',"
                        + " Signature2 = '" + encodedSignature2 + "',"
                        + " SignoffDate2 = '" + strSignoffDate2 + "',"
                        + " SignoffNote2 = '" + CommonUtils.escapeSql(strNote2) + "',"
                        + " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
                        + " WHERE BankingGuid = '" + GlobalDataStore.currentRecordGuid + "'";
                }
                else if (GlobalDataStore.activityType == 101)
                {
                    try
                    {
                        // Overwrites the shared GlobalDataStore.currentRecordGuid with a fresh
                        // guid. The new row uses it as SetGuid, Rec_Id and ClosedByGuid, and every
                        // later reader of that global sees the new value instead of the one this
                        // screen was opened with.
                        GlobalDataStore.currentRecordGuid = UUID.randomUUID().toString();

                        // Inserts a new row for the questionnaire at the current location, keyed
                        // by the new guid. ActivityStatusId is the mapped kit status, Rec_Status
                        // is 3, Heading is Total and TotalValue is GlobalDataStore.totalValueText.
                        // StoreOnPdaUntilDateTime is now plus storeOnPdaDays.
                        query =
                            "INSERT INTO Lnk_KitActivityStatus " +
                                "(SetGuid," +
                                "Rec_Id," +
                                "LocationGuid," +
                                "QuestionnaireGuid," +
                                "ActivityStatusId," +
                                "AssignedDateTime," +
                                "StoreOnPdaUntilDateTime," +
                                "UserGuid," +
                                "DurationStartDate," +
                                "UserFullName," +
                                "HideClosedOnPDA," +
                                "ModifiedOn," +
                                "Rec_Status," +
                                "ClosedByGuid," +

                                "Heading," +
                                "SignoffNote," +
                                "SignatureName," +
                                "SignOffByGuid," +
                                "Signature," +
                                "SignoffDate," +
                                "SignatureName2," +
                                "Signature2," +
                                "SignoffDate2," +
                                "SignoffNote2," +
                                "TotalValue)" +

                                " VALUES " + "(" + "'"
                                + GlobalDataStore.currentRecordGuid + "'," + "'"
                                + GlobalDataStore.currentRecordGuid + "'," + "'"
                                + GlobalDataStore.currentLocationGuid + "'," + "'"
                                + GlobalDataStore.questionnaireGuid + "'," + ""
                                + nKitStatusId + "," + "'"
                                + DateUtils.getNowIso() + "'," + "'"
                                + DateUtils.nowPlusDays(GlobalDataStore.storeOnPdaDays) + "'," + "'"
                                + GlobalDataStore.userGuid + "'," + "'"
                                + DateUtils.getNowIso() + "'," + "'"
                                + CommonUtils.escapeSql(GlobalDataStore.userFullName) + "'," + "'false',"
                                + " '" + DateUtils.getNowIso() + "',"
                                + " 3,"
                                + " '"
                                + GlobalDataStore.currentRecordGuid	+ "'," +
                                " 'Total', '"
                                + CommonUtils.escapeSql(strNote1) + "', '"
                                + CommonUtils.escapeSql(strName1) + "', '"
                                + GlobalDataStore.userGuid + "', '"
                                + encodedSignature1 + "', '"
                                + strSignoffDate1 + "', '"
                                + CommonUtils.escapeSql(strName2) + "', '"
                                + encodedSignature2 + "', '"
                                + strSignoffDate2 + "', '"
                                + CommonUtils.escapeSql(strNote2) + "', '"
                                + GlobalDataStore.totalValueText + "'"	+ "  )";

                        // Runs at once, ahead of the close-out update built next. A database error
                        // here is caught below and only logged.
                        GlobalDataStore.database.executeNonQuery(query);

                        // Built here but run by the shared executeNonQuery after the branches. It
                        // sets status 4 on every row of this questionnaire with ActivityStatusId 2
                        // and Rec_Status other than 5, and points their ClosedByGuid at the new
                        // row. The new row never matches, because its status is 3, 4 or 5.
                        query =
                                "UPDATE Lnk_KitActivityStatus " +
                                    "SET ClosedByGuid = '"	+ GlobalDataStore.currentRecordGuid + "', " +
                                    "ActivityStatusId = 4 , " +
                                    "Rec_Status = CASE Rec_status WHEN -1 THEN 4 ELSE Rec_status END , " +
                                    "StoreOnPdaUntilDateTime = '" + DateUtils.nowPlusDays(GlobalDataStore.storeOnPdaDays) + "', " +
                                    "HideClosedOnPDA = 'false' " +
                                    "WHERE Rec_Status <> 5 AND ActivityStatusId = 2 " +
                                    "AND QuestionnaireGuid = '" + GlobalDataStore.questionnaireGuid + "'";

                    }
                    catch(CypDatabase.DatabaseException db) { Log.v("ZalvevelSQM", "Signoff Carpet - " + db.getMessage()); }
                }
                else if (GlobalDataStore.activityType == 120)
                {
                    // For activity type 120, a non-empty activeLocationGuid selects the first
                    // branch: the set's KitResults are flagged with CalculateScore 1, and the
                    // first signature and the location are written with status 3. Otherwise the
                    // else branch runs.
                    if (GlobalDataStore.activeLocationGuid.length() > 0)
                    {
                        query =
                                "UPDATE KitResults "
                                        + "SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, CalculateScore = 1 "
                                        + "WHERE SetGuid = '"
                                        + GlobalDataStore.currentRecordGuid + "'";

                        GlobalDataStore.database.executeNonQuery(query);

                        // alternateUserFlag records alternateUserGuid as the signer instead of the
                        // logged-in user.
                        query = "UPDATE Lnk_KitActivityStatus SET"
                            + " ActivityStatusId = '3',"
                            + " SignoffNote = '"
                            + CommonUtils.escapeSql(strNote1) + "'," // Signoff Notes
                            + " SignatureName = '"
                            + CommonUtils.escapeSql(strName1) + "'," // Signature Name
                            + " SignOffByGuid = '"
                            + (GlobalDataStore.alternateUserFlag ? GlobalDataStore.alternateUserGuid
                            : GlobalDataStore.userGuid) + "',"
                            + " Signature = '" + encodedSignature1 + "'," // Base64 Encoded Signature
                            + " SignoffDate = '" + strSignoffDate1 + "'," // Signature Date
                            + " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END,"
                            + " LocationGuid = '" + GlobalDataStore.activeLocationGuid + "'"
                            + " WHERE SetGuid = " + "'" + GlobalDataStore.currentRecordGuid + "'"
                            ;
                    }
                    else
                    {
                        // The signature, name, note and date from this screen's first pad go into
                        // the Signature2 columns, with status 4 and ClosedByGuid set.
                        query = "UPDATE Lnk_KitActivityStatus SET"
                            + " ActivityStatusId = '4',"
                            + " SignoffNote2 = '"
                            + CommonUtils.escapeSql(strNote1) + "'," // SignoffNote2
                            + " ClosedByGuid = '"
                            + (GlobalDataStore.alternateUserFlag ? GlobalDataStore.alternateUserGuid
                            : GlobalDataStore.userGuid) + "',"
                            + " SignatureName2 = '"
                            + CommonUtils.escapeSql(strName1) + "'," // SignatureName2
                            + " Signature2 = '" + encodedSignature1 + "'," // Signature2
                            + " SignoffDate2 = '" + strSignoffDate1 + "'," // SignoffDate2
                            + " Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END"
                            + " WHERE SetGuid = " + "'" + GlobalDataStore.currentRecordGuid + "'"
                            ;
                    }
                }
            }

            // Runs whatever statement the branches left in query. For activity types 101 and 120
            // that is the second statement, the first one having already run.
            GlobalDataStore.database.executeNonQuery(query);

            // When A Delivery Is Signed Off Then Update The Orders Table To Set Status = Delivered
            // And Update The Updated Stock Table If Enabled
            if(GlobalDataStore.deliveryMode) {
                // Marks the order delivered, with Status 50 and DeliveredDate set to now. The key
                // is GlobalDataStore.orderGuid, not the delivery guid.
                query = "UPDATE Orders SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, Status = '50', DeliveredDate = '" + DateUtils.getNowIso() + "' WHERE OrderGuid = '" + GlobalDataStore.orderGuid + "'";
                GlobalDataStore.database.executeNonQuery(query);
            }

            if (GlobalDataStore.deliveryMode) {
                // Add delivered quantities to the location stock
                if (GlobalDataStore.addDeliveriesToStock) {
                    // Adds each delivered line's QtyToBeDelivered to the stock at location
                    // GlobalDataStore.currentLocationGuid. Example: 12 in stock with 5 delivered becomes
                    // 17. The EXISTS clause limits the update to stock lines in this delivery.
                    // Without it, other rows would get UnitsInStock plus a NULL subquery, which is
                    // NULL.
                    query = "UPDATE LocationStock SET Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END, UnitsInStock = UnitsInStock + (SELECT QtyToBeDelivered FROM OrderDeliveryDetails WHERE OrderDeliveryGuid = '" + GlobalDataStore.currentRecordGuid + "' AND OrderDeliveryDetails.StockGuid = LocationStock.StockGuid)" +
                            " WHERE LocationStock.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'" +
                            " AND EXISTS (SELECT 1 FROM OrderDeliveryDetails WHERE OrderDeliveryGuid = '" + GlobalDataStore.currentRecordGuid + "' AND OrderDeliveryDetails.StockGuid = LocationStock.StockGuid)";
                    GlobalDataStore.database.executeNonQuery(query);

                    if (GlobalDataStore.locationStockEventLogging) {
                        // Reads back the new stock levels of the delivered lines, limited to rows
                        // whose Rec_Status is 4. That includes rows the update above has just
                        // moved from -1 to 4.
                        query = "SELECT UnitsInStock, StockGuid FROM LocationStock WHERE Rec_Status = 4 AND LocationStock.LocationGuid = '" + GlobalDataStore.currentLocationGuid + "'"
                                + " AND EXISTS (SELECT 1 FROM OrderDeliveryDetails WHERE OrderDeliveryGuid = '" + GlobalDataStore.currentRecordGuid + "' AND OrderDeliveryDetails.StockGuid = LocationStock.StockGuid)";
                        ArrayList<Row> stockLevelResults = GlobalDataStore.database.executeQuery(query);
                        for (Row row : stockLevelResults) {
                            String stockGuid = row.getValue("StockGuid");
                            String qtyOnHand = row.getValue("UnitsInStock");

                            // Each level is logged through GlobalDataStore.logQuantityChange with
                            // code 4. parseDouble throws on text that is not a number, and this
                            // method catches only database exceptions.
                            double qtyDue = Double.parseDouble(qtyOnHand);

                            GlobalDataStore.logQuantityChange(GlobalDataStore.currentLocationGuid, stockGuid, qtyDue, 4);
                        }
                    }
                }
            }

        } catch (CypDatabase.DatabaseException e) {
            // A failed write shows a short error toast. Statements that ran before the failure are
            // not rolled back here.
            Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Handles returns from CySecondSignOff (request 51) and from CySignature or CyEmailRequest
     * (request 5). It also makes this screen GlobalDataStore.currentActivity2 again. A result 999
     * from any of them sets 999 on this screen and finishes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIn)
    {
        Logger.log("CySignoff onActivityResult " + requestCode + " / " + resultCode);

        super.onActivityResult(requestCode, resultCode, dataIn);

        GlobalDataStore.currentActivity2 = this;

        if(requestCode == 51)
        {
            // Result 15 puts this screen's saved copy back into the globals, discarding what
            // CySecondSignOff changed. Result 13 accepts the edits, so saveSignOff writes the new
            // values.
            if(resultCode == 15)
            {
                // Undo Second Signature
                GlobalDataStore.defaultImageBitmap = signatureBitmap2;
                GlobalDataStore.secondSignoffDate = signoffDate2;
                GlobalDataStore.secondSignatureName = signatureNameText2;
                GlobalDataStore.secondSignoffNote = signoffNote2;
            }
            else if(resultCode == 13)
            {
                // Update Second Signature
                signatureBitmap2 = GlobalDataStore.defaultImageBitmap;
                signoffDate2 = GlobalDataStore.secondSignoffDate;
                signatureNameText2 = GlobalDataStore.secondSignatureName;
                signoffNote2 = GlobalDataStore.secondSignoffNote;
            }
        }
        else{
            // For any other request, a result 13 counts as a full-screen signature return. The pad
            // index defaults to 1 when no intent comes back; otherwise nSignatureIndex must parse
            // as an integer.
            if(resultCode == 13)
            {
                // Signature index default to 1 if intent contains null data
                int nIndex = 1;
                if(dataIn != null) {
                    nIndex = Integer.parseInt(dataIn.getStringExtra("nSignatureIndex"));
                }
                if(!readOnly) {
                    if(nIndex == 1) {
                        // The pad is cleared and its background replaced by the returned image
                        // from GlobalDataStore.activeBitmap, so the pad and the preview both show
                        // it. The date is re-stamped to now even if one was already shown.
                        signatureView.clear();
                        signatureView.setBackgroundDrawable(null);
                        signatureView.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                        signatureImage.setImageBitmap(GlobalDataStore.activeBitmap);
                        BitmapDrawable background = new BitmapDrawable(GlobalDataStore.activeBitmap);
                        signatureView.setBackgroundDrawable(background);
                        try {
                            Date currentDate = DateUtils.parseDate(DateUtils.getNowIso());
                            signatureDateText.setText(DateUtils.formatDateShort(currentDate, true));
                            signoffDate = DateUtils.getNowIso();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(nIndex == 2){
                        // Same for the second pad, using GlobalDataStore.defaultImageBitmap. The
                        // new stamp goes to secondSignDate, which saveSignOff prefers over
                        // signoffDate2.
                        signatureView2.clear();
                        signatureView2.setBackgroundDrawable(null);
                        signatureView2.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                        signatureImage2.setImageBitmap(GlobalDataStore.defaultImageBitmap);
                        BitmapDrawable background = new BitmapDrawable(GlobalDataStore.defaultImageBitmap);
                        signatureView2.setBackgroundDrawable(background);

                        try
                        {
                            Date currentDate = DateUtils.parseDate(DateUtils.getNowIso());
                            signatureDateText2.setText(DateUtils.formatDateShort(currentDate, true));
                            secondSignDate = DateUtils.getNowIso();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if(resultCode == 999)
        {
            activity.setResult(999);
            activity.finish();
        }
    }

    /**
     * Builds the screen in a fixed order: layout and read-only mode first, then the pads and
     * listeners, the visit pickers, the full-screen and kit adjustments, the data load, read-only
     * button hiding and finally the delivery checkboxes. loadSignoffData needs every widget
     * already found, and initSignatureCheckBoxes needs the ticks that loadSignoffData sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.log("CySignoff onCreate ");
        if(GlobalDataStore.useAltLayout)
            setContentView(R.layout.activity_sm_signoff);
        else
            setContentView(R.layout.activity_signoff);

        activity = this;

        // Stages 3, 4, and 50 and above are read-only, with exceptions. Activity type 120 is
        // editable at all of these stages except stage 4, and activity type 115 is editable at
        // stage 3. Example: stage 60 with activity type 120 is editable, while stage 4 with type
        // 120 is read-only.
        if (GlobalDataStore.signatureStage == 4 ||
            GlobalDataStore.signatureStage == 3 ||
            GlobalDataStore.signatureStage >= 50)
        {
            readOnly = true;

            if (GlobalDataStore.activityType == 120)
            {
                // Read Only On Second Signoff
                readOnly = false;
                if (GlobalDataStore.signatureStage == 4)
                {
                    readOnly = true;
                }
            }
            if (GlobalDataStore.activityType == 115 &&
                GlobalDataStore.signatureStage == 3)
            {
                readOnly = false;
            }
        }

        // Stage 5 or -1 is read-only whatever the rules above decided, because this assignment
        // comes last.
        if (GlobalDataStore.signatureStage == 5 ||
            GlobalDataStore.signatureStage == -1)
        {
            readOnly = true;
        }

        // Get Layout From Scope
        LinearLayout signatureLayout = (LinearLayout) findViewById(R.id.activity_main);

        // Init Signature View (1)
        signatureView = new SignatureView(this, null);
        signatureView.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
        // The pad fills the activity_main container. The SignatureBackground colour is its enabled
        // look, and the declaration logic swaps in SignatureDisabledBackground.
        signatureLayout.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Signature Checkbox Scope Init
        signatureCheckBox = (CheckBox)findViewById(R.id.activity_main_checkbox_signature);

        // UI Controls Init
        noteEdit = (EditText)findViewById(R.id.txtNote);
        messageText = (TextView)findViewById(R.id.activity_main_textview_message);
        newManagerCheckBox = (CheckBox)findViewById(R.id.activity_main_checkbox1);
        newManagerCheckBox.setVisibility(View.GONE);
        if (GlobalDataStore.newManagerEnabled)
            newManagerCheckBox.setVisibility(View.VISIBLE);
        newManagerCheckBox.setEnabled(!readOnly);

        // Phrases picker on long press of the note
        if (!GlobalDataStore.isKitMode)
        {
            // Long-pressing the note offers GlobalDataStore.phrases, and nothing happens when that
            // list is null or empty. A picked phrase is appended to the note with no separator and
            // the cursor moves to the end. Returning false leaves the long press unconsumed, so
            // the field's own long-press handling still runs.
            noteEdit.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    Logger.log("CySignoff onCreate txtNote");
                    if (null != GlobalDataStore.phrases&& GlobalDataStore.phrases.length > 0)
                    {
                        phrasesDialogBuilder = new AlertDialog.Builder(activity);
                        phrasesDialogBuilder.setTitle("Phrases");
                        phrasesDialogBuilder.setItems(
                            GlobalDataStore.phrases,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                    int which)
                                {
                                    String note =
                                        noteEdit.getText().toString() + GlobalDataStore.phrases[which];
                                    noteEdit.setText(note);
                                    noteEdit.setSelection(note.length());
                                }
                            });
                        phrasesDialogBuilder.create().show();
                    }
                    return false;
                }
            });
        }

        signOffButton = (Button)findViewById(R.id.btnSignOff);
        secondSignButton = (Button)findViewById(R.id.btnSecondSign);

        cancelButton = (Button)findViewById(R.id.btnCancel);
        emailButton = (Button)findViewById(R.id.btnEmail);

        // SECOND SIGNATURE ADDITION
        LinearLayout signatureLayout2 = (LinearLayout)findViewById(R.id.activity_main_linearlayout2);

        // The second container in the chosen layout is what turns on the second signature. A
        // layout without it shows the single-signature message instead.
        if (signatureLayout2 != null)
        {
            // Init Signature View (2)
            signatureView2 = new SignatureView(this, null);
            signatureView2.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
            signatureLayout2.addView(signatureView2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Signature Checkbox Scope Init
            signatureCheckBox2 = (CheckBox)findViewById(R.id.activity_main_checkbox_signature2);

            // UI Controls Init (2)
            hiddenSignButton = (Button)findViewById(R.id.btnHSignOff);
            hiddenSignButton.setVisibility(View.GONE);

            clearButton2 = (Button)findViewById(R.id.btnClear2);
            signatureImage2 = (ImageView)findViewById(R.id.imgSignature2);
            signatureDateText2 = (TextView)findViewById(R.id.txtSgnDate2);
            noteEdit2 = (EditText)findViewById(R.id.txtNote2);
            signatureNameEdit2 = (EditText)findViewById(R.id.txtSgnName2);
            hasSecondSignature = true;

            titleText = (TextView) findViewById(R.id.activity_main_textview_title);

            // Kit titles are the form title plus CyKitMonitor.heading. The title is hidden when
            // there is no form title or in delivery mode, and flavour mode replaces its text with
            // the active flavour description.
            if(GlobalDataStore.isKitMode)
            {
                // Set Title Text
                if(GlobalDataStore.formTitle == null
                        || GlobalDataStore.formTitle.length() == 0)
                {
                    titleText.setVisibility(View.GONE);
                }
                else
                {
                    titleText.setText(GlobalDataStore.formTitle
                            + " " + CyKitMonitor.heading);
                }

                if(GlobalDataStore.deliveryMode)
                {
                    titleText.setVisibility(View.GONE);
                }

                if(GlobalDataStore.isFlavourMode)
                {
                    titleText.setText(GlobalDataStore.formTitle + " - " + CyKitListFlavours.activeFlavourDesc);
                    // Signoff mode 1 hides activity_main_linearlayout1 and shows the
                    // single-signature message. validateFields and saveSignOff also skip the
                    // second signature in this mode.
                    if(GlobalDataStore.flavourSignoffMode == 1)
                    {
                        LinearLayout leftLayout = (LinearLayout)findViewById(R.id.activity_main_linearlayout1);
                        if(leftLayout != null)
                        {
                            leftLayout.setVisibility(View.GONE);
                        }
                        messageText.setText(R.string.str_signoff_msg6);
                    }
                }
                else{
                    if(GlobalDataStore.monitorSignoffMode == 1)
                    {
                        LinearLayout leftLayout = (LinearLayout)findViewById(R.id.activity_main_linearlayout1);
                        if(leftLayout != null)
                        {
                            leftLayout.setVisibility(View.GONE);
                        }
                        messageText.setText(R.string.str_signoff_msg6);
                    }
                }
            }
            else
            {
                // Hide Title Text
                titleText.setVisibility(View.GONE);

                // Adjust UI Controls
                noteEdit2.setLines(1);
                // Outside kit mode the two-pad layout is compacted: one-line notes, 15 sp button
                // text and a height of 150 pixels for both pad containers. packageTypeId 10 later
                // widens the first note to 3 lines.
                noteEdit.setLines(1);

                signOffButton.setTextSize(15);
                secondSignButton.setTextSize(15);
                cancelButton.setTextSize(15);
                emailButton.setTextSize(15);

                LinearLayout.LayoutParams paramLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
                signatureLayout2.setLayoutParams(paramLayout);
                signatureLayout.setLayoutParams(paramLayout);
            }

            // Opens full-screen capture for pad 2; the result returns through onActivityResult as
            // request 5.
            signatureImage2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Logger.log("CySignoff onCreate imgSignature2");
                    Bundle mBundle = new Bundle();
                    mBundle.putString("SignatureIndex","2");
                    Intent intent = new Intent(activity, CySignature.class);
                    intent.putExtras(mBundle);
                    activity.startActivityForResult(intent, 5);
                }
            });

            // The first touch while the second date is empty stamps it. Returning false passes the
            // event on, so the pad still draws.
            signatureView2.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (!readOnly
                                && 0 == signatureDateText2.getText().toString().length())
                        {
                            try
                            {
                                Date currentDate = DateUtils.parseDate(DateUtils.getNowIso());
                                signatureDateText2.setText(DateUtils.formatDateShort(currentDate, true));
                                secondSignDate = DateUtils.getNowIso();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return false;
                }
            });

            // In delivery mode, pad 2 can be cleared only when there is no second declaration or
            // its box is ticked. Emptying the date text means the next touch stamps a new date.
            clearButton2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Logger.log("CySignoff onCreate btnClear2");
                    if(GlobalDataStore.deliveryMode) {
                        if(GlobalDataStore.deliveryDecSignature2.length() == 0
                                || (GlobalDataStore.deliveryDecSignature2.length() > 0 && signatureCheckBox2.isChecked())) {
                            signatureView2.clear();
                            signatureView2.setBackgroundDrawable(null);
                            signatureView2.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                            signatureDateText2.setText("");
                        }
                    } else {
                        signatureView2.clear();
                        signatureView2.setBackgroundDrawable(null);
                        signatureView2.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                        signatureDateText2.setText("");
                    }
                }
            });
        }
        else
        {
            messageText.setText(R.string.str_signoff_msg6);
        }

        fullScreenButton = (Button)findViewById(R.id.btnFullScreen);
        clearButton = (Button)findViewById(R.id.btnClear);
        signatureImage = (ImageView)findViewById(R.id.imgSignature);
        signatureDateText = (TextView)findViewById(R.id.txtSgnDate);
        signatureNameEdit = (EditText)findViewById(R.id.txtSgnName);
        timeLayout = (RelativeLayout)findViewById(R.id.activity_main_relativelayout0);
        visitDateText = (TextView)findViewById(R.id.txtSgnVDate);
        visitStartTimeText = (TextView)findViewById(R.id.txtSgnVStart);
        visitEndTimeText = (TextView)findViewById(R.id.txtSgnVEnd);

        // With two pads, the second sign-off button is made invisible but keeps its space, and the
        // full-screen button is removed.
        if(hasSecondSignature) {
            secondSignButton.setVisibility(View.INVISIBLE);
            fullScreenButton.setVisibility(View.GONE);
        }

        // The visit date and both times start at the current moment; loadSignoffData overwrites
        // them when a stored package-location row is found.
        visitStartDate = DateUtils.getNowIso();

        try
        {
            Date currentDate = DateUtils.parseDate(visitStartDate);
            visitDateText.setText(DateUtils.formatDayMonthYear(currentDate));

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The date picker opens on today's date from Calendar, and the click handler below
            // moves it to visitStartDate before each show.
            datePickerDialog = new DatePickerDialog(activity, mDateSetListener,
                year, month, day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        visitDateText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Logger.log("CySignoff onCreate txtSgnVDate");
                if (readOnly)
                {
                    return;
                }

                try
                {
                    Date currentDate = DateUtils.parseDate(visitStartDate);

                    // Date.getYear counts years from 1900 and getMonth is zero-based, like
                    // DatePicker's month; getDate is the day of the month.
                    datePickerDialog.updateDate(
                            currentDate.getYear() + 1900,
                            currentDate.getMonth(),
                            currentDate.getDate());
                } catch (ParseException exc) {
                    exc.printStackTrace();
                }

                datePickerDialog.show();
            }
        });


        try
        {
            // All three visit strings start as the same stamp. Both time pickers open at the
            // current hour and minute in 24-hour form, which is the final true.
            visitStartTime = visitEndTime = visitStartDate;
            Date currentDate = DateUtils.parseDate(visitStartDate);
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            visitStartTimeText.setText(hour + ":" + String.format("%02d", minute));
            visitEndTimeText.setText(hour + ":" + String.format("%02d", minute));

            endTimePickerDialog = new TimePickerDialog(activity, endTimeSetListener, hour, minute, true);
            startTimePickerDialog = new TimePickerDialog(activity, startTimeSetListener, hour, minute, true);
        } catch (ParseException exc) {
            exc.printStackTrace();
        }

        visitStartTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                Logger.log("CySignoff onCreate txtSgnVStart");
                if(readOnly) {
                    return;
                }
                try
                {
                    // Each time picker reopens on the last chosen time. If the parse fails, the
                    // picker keeps its previous time and still opens.
                    Date currentDate = DateUtils.parseDate(visitStartTime);
                    startTimePickerDialog.updateTime(
                            currentDate.getHours(),
                            currentDate.getMinutes());
                } catch (ParseException exc) {
                    exc.printStackTrace();
                }
                startTimePickerDialog.show();
            }
        });

        visitEndTimeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                Logger.log("CySignoff onCreate txtSgnVEnd");
                if(readOnly) {
                    return;
                }

                try
                {
                    Date currentDate = DateUtils.parseDate(visitEndTime);
                    endTimePickerDialog.updateTime(
                            currentDate.getHours(),
                            currentDate.getMinutes());

                } catch (ParseException exc) {
                    exc.printStackTrace();
                }
                endTimePickerDialog.show();
            }
        });

        // The visit time block and the time check on sign-off apply only when packageTypeId is 10.
        // The merged visit times are saved for package locations either way.
        timeLayout.setVisibility(View.GONE);
        if (GlobalDataStore.packageTypeId == 10)
        {
            timeLayout.setVisibility(View.VISIBLE);
            // With two pads outside kit mode, the first note grows from the single line set
            // earlier to 3 lines.
            if(hasSecondSignature && !GlobalDataStore.isKitMode) {
                noteEdit.setLines(3);
            }
        }

        // Stamp the signoff date on the first touch of signature (1)
        signatureView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Stamps signoffDate only while the date text is empty: on the first touch after a
                // blank load, a clear or an untick. A loaded signature keeps its stored stamp.
                // Returning false lets SignatureView still receive the touch and draw.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (!readOnly
                            && 0 == signatureDateText.getText().toString().length())
                    {
                        try
                        {
                            Date currentDate = DateUtils.parseDate(DateUtils.getNowIso());
                            signatureDateText.setText(DateUtils.formatDateShort(currentDate, true));
                            signoffDate = DateUtils.getNowIso();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return false;
            }
        });

        signatureImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Logger.log("CySignoff onCreate imgSignature");
                Bundle mBundle = new Bundle();
                mBundle.putString("SignatureIndex","1");
                Intent intent = new Intent(activity, CySignature.class);
                intent.putExtras(mBundle);
                activity.startActivityForResult(intent, 5);
            }
        });

        signOffButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                Logger.log("CySignoff onCreate btnSignOff " + readOnly);
                // Does nothing in read-only mode, when the button is also hidden. Otherwise it
                // runs validateFields, then requires a first date and name, then for packageTypeId
                // 10 checks the visit times before saving. A failed check shows a dialog and keeps
                // the screen open.
                if (!readOnly)
                {
                    boolean bOkToSave = validateFields();

                    if (bOkToSave)
                    {
                        String tmpDate = signatureDateText.getText().toString();
                        String tmpName = signatureNameEdit.getText().toString();
                        if ((tmpDate.length() > 0) && !tmpName.equals(""))
                        {
                            if (GlobalDataStore.packageTypeId == 10)
                            {
                                try
                                {
                                    Date startTime = DateUtils.parseDate(visitStartTime);
                                    Date endTime = DateUtils.parseDate(visitEndTime);
                                    // Saving goes ahead only when DateUtils.millisBetween(start,
                                    // end) is zero or less; a positive result shows
                                    // str_signoff_msg3. A parse failure does neither and only
                                    // prints the trace.
                                    if ((DateUtils.millisBetween(
                                            startTime,
                                            endTime) <= 0))
                                    {
                                        // A failed save keeps the screen open with the toast from
                                        // saveSignOff. A successful save returns result 14 to the
                                        // caller and closes.
                                        if (!saveSignOff()) return;

                                        setResult(14);
                                        activity.finish();
                                    }
                                    else
                                    {
                                        AlertDialog.Builder alertDateTime =
                                            new AlertDialog.Builder(
                                                activity);
                                        alertDateTime
                                            .setTitle(R.string.str_error);
                                        alertDateTime
                                            .setMessage(R.string.str_signoff_msg3);
                                        alertDateTime
                                            .setPositiveButton(
                                                R.string.str_ok,
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(
                                                        DialogInterface dialog,
                                                        int which)
                                                    {
                                                    }
                                                });
                                        alertDateTime.show();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                if (!saveSignOff()) return;
                                setResult(14);
                                activity.finish();
                            }
                        }
                        else
                        {
                            AlertDialog.Builder alertBuilder =
                                new AlertDialog.Builder(activity);
                            alertBuilder.setTitle(R.string.str_signoff_msg1);
                            // Shown when the first date or name is empty, for example a drawn
                            // signature with no name typed.
                            alertBuilder.setMessage(R.string.str_signoff_msg2);
                            alertBuilder.setPositiveButton(R.string.str_ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                        DialogInterface dialog, int which)
                                    {
                                    }
                                });
                            alertBuilder.show();
                        }
                    } // bOkToSave
                    else
                    {
                        // Signature Compulsory
                        AlertDialog.Builder alertBuilder =
                            new AlertDialog.Builder(activity);
                        alertBuilder.setTitle(R.string.str_signoff_msg1);
                        // Shown when validateFields refuses, meaning the compulsory rule found one
                        // of the two dates or names empty.
                        alertBuilder.setMessage(R.string.str_signoff_msg7);
                        alertBuilder.setPositiveButton(R.string.str_ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        alertBuilder.show();
                    }


                }
            }
        });

        // Second Signature Button Handler
        secondSignButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.log("CySignoff onCreate btnSecondSig ");
                // Opens CySecondSignOff as request 51. Its values come back through the
                // GlobalDataStore second-signature fields, which onActivityResult handles.
                Intent intent = new Intent(activity, CySecondSignOff.class);
                activity.startActivityForResult(intent, 51);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.log("CySignoff onCreate btnCancel ");
                // Cancelling clears the shared second name and note, turns off flavour mode and
                // closes without saving or setting a result code.
                GlobalDataStore.secondSignatureName = "";
                GlobalDataStore.secondSignoffNote = "";

                GlobalDataStore.isFlavourMode = false;
                activity.finish();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Logger.log("CySignoff onCreate btnEmail ");
                // The email screen opens only when GlobalDataStore.areaEmailAddresses joins with ;
                // into non-empty text. Null, an empty collection or a single empty entry shows
                // str_emailRequest_msg2 instead.
                String mailList = GlobalDataStore.areaEmailAddresses == null ? null : String.join(";", GlobalDataStore.areaEmailAddresses);
                if (mailList != null && mailList.length() > 0)
                {
                    Intent intent =
                        new Intent(activity, CyEmailRequest.class);
                    activity.startActivityForResult(intent, 5);
                }
                else
                {
                    AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(activity);
                    alertBuilder.setTitle(R.string.str_emailRequest_msg1);
                    alertBuilder.setMessage(R.string.str_emailRequest_msg2);
                    alertBuilder.setPositiveButton(R.string.str_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                int which)
                            {
                            }
                        });
                    alertBuilder.show();
                }
            }

        });

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger.log("CySignoff onCreate btnClear " + readOnly);
                if (!readOnly)
                {
                    // In delivery mode, a declared first signature can be cleared only while its
                    // box is ticked. Without a declaration, clearing is always allowed.
                    if(GlobalDataStore.deliveryMode) {
                        if(GlobalDataStore.deliveryDecSignature1.length() == 0
                                || (GlobalDataStore.deliveryDecSignature1.length() > 0 && signatureCheckBox.isChecked())) {
                            signatureView.clear();
                            signatureView.setBackgroundDrawable(null);
                            signatureView.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                            signatureDateText.setText("");
                        }
                    } else {
                        signatureView.clear();
                        signatureView.setBackgroundDrawable(null);
                        signatureView.setBackgroundColor(getResources().getColor(R.color.SignatureBackground));
                        signatureDateText.setText("");
                    }
                }
            }
        });

        fullScreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current pad drawing is put in GlobalDataStore.activeBitmap before
                // CySignature opens; the result is handled in onActivityResult as request 5.
                Logger.log("CySignoff onCreate btnFullScreen ");
                // Begin Full Screen Signoff
                GlobalDataStore.activeBitmap =
                    signatureView.getSignatureBitmap();

                Bundle mBundle = new Bundle();
                mBundle.putString("SignatureIndex","1");
                Intent intent = new Intent(activity, CySignature.class);
                intent.putExtras(mBundle);
                activity.startActivityForResult(intent, 5);
            }
        });

        setTitle(GlobalDataStore.locationAddress + " : Signoff");

        // Full-screen mode hides the pads and their clear buttons and shows the preview images, so
        // signatures can only be taken through CySignature.
        if (GlobalDataStore.fullScreenSignature)
        {
            signatureLayout.setVisibility(View.GONE);
            fullScreenButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            signatureImage.setVisibility(View.VISIBLE);

            if(hasSecondSignature) {
                signatureLayout2.setVisibility(View.GONE);
                clearButton2.setVisibility(View.GONE);
                hiddenSignButton.setVisibility(View.GONE);
                signatureImage2.setVisibility(View.VISIBLE);
            }

        }
        else
        {
            signatureImage.setVisibility(View.GONE);
        }

        // Kit mode removes the email button, and signoff mode 1 also makes the second sign-off
        // button invisible.
        if (GlobalDataStore.isKitMode)
        {
            emailButton.setVisibility(View.GONE);
            if (GlobalDataStore.isFlavourMode) {
                if(GlobalDataStore.flavourSignoffMode == 1) {
                    secondSignButton.setVisibility(View.INVISIBLE);
                }
            } else {
                if(GlobalDataStore.monitorSignoffMode == 1) {
                    secondSignButton.setVisibility(View.INVISIBLE);
                }
            }
        }

        // An editable delivery starts blank instead of loading a stored sign-off. This reset
        // repeats the opening of loadSignoffData, clearing both the widgets and the shared
        // second-signature globals.
        if(GlobalDataStore.deliveryMode) {
            if(readOnly) {
                loadSignoffData();
            } else {
                signatureDateText.setText("");
                signatureNameEdit.setText("");
                noteEdit.setText("");
                if(hasSecondSignature){
                    signatureDateText2.setText("");
                    signatureNameEdit2.setText("");
                    noteEdit2.setText("");
                }

                GlobalDataStore.activeBitmap = null;
                GlobalDataStore.defaultImageBitmap = null;
                GlobalDataStore.secondSignatureName = "";
                GlobalDataStore.secondSignoffNote = "";

                signatureBitmap2 = null;
                signoffDate2 = "";
                signatureNameText2 = "";
                signoffNote2 = "";
            }
        } else {
            loadSignoffData();
        }

        // With two pads, the buttons are removed entirely; with one pad they become invisible but
        // keep their space in the layout.
        if (readOnly)
        {
            if (null != clearButton2)
            {
                clearButton2.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
                signOffButton.setVisibility(View.GONE);
            }
            else
            {
                clearButton.setVisibility(View.INVISIBLE);
                signOffButton.setVisibility(View.INVISIBLE);
            }
        }

        initSignatureCheckBoxes();
        GlobalDataStore.currentActivity2 = this;
    }

    /**
     * Field initializers run when the activity object is built, so this listener exists before
     * onCreate passes it to the date picker. It replaces only the day of visitStartDate and keeps
     * the current clock time from Calendar.getInstance. saveSignOff later takes the hour and
     * minute from the time values instead.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    try
                    {
                        Logger.log("CySignoff mDateSetListener ");
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        Date tmpDate = c.getTime();

                        visitStartDate = DateUtils.formatIso(tmpDate);
                        visitDateText.setText(DateUtils.formatDayMonthYear(tmpDate));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            };

    /**
     * Stores the chosen hour and minute on today's date, and saveSignOff ignores that date part
     * when it merges. Example: 14 hours and 7 minutes shows 14:07.
     */
    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try
            {
                Logger.log("CySignoff mTimeStartSetListener ");
                Date tmpDate = DateUtils.parseDate(DateUtils.getNowIso());
                tmpDate.setHours(hourOfDay);
                tmpDate.setMinutes(minute);
                visitStartTime = DateUtils.formatIso(tmpDate);
                visitStartTimeText.setText(hourOfDay + ":" + String.format("%02d",minute));

            } catch (ParseException exc) {
                exc.printStackTrace();
            }
        }
    };

    /**
     * Same for the end time. The sign-off check compares it with visitStartTime, and when both
     * were picked in this session they share today's date.
     */
    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try
            {
                Logger.log("CySignoff mTimeEndSetListener ");

                Date tmpDate = DateUtils.parseDate(DateUtils.getNowIso());
                tmpDate.setHours(hourOfDay);
                tmpDate.setMinutes(minute);
                visitEndTime = DateUtils.formatIso(tmpDate);
                visitEndTimeText.setText(hourOfDay + ":" + String.format("%02d", minute));
            } catch (ParseException exc) {
                exc.printStackTrace();
            }
        }
    };

    // Capture back key event
    @Override
    public boolean onKeyDown(int key, final KeyEvent event)
    {
        Logger.log("CySignoff onKeyDown ");
        // Back clears the flavour and banking flags, so the next screen does not inherit them, and
        // passes on a pending 999 from GlobalDataStore.resultCode. The key is consumed either way.
        if (key == KeyEvent.KEYCODE_BACK)
        {
            GlobalDataStore.isFlavourMode = false;
            GlobalDataStore.isBankingCash = false;

            if (GlobalDataStore.resultCode == 999)
            {
                activity.setResult(999);
                activity.finish();
            }
            else
            {
                activity.finish();
            }

            return true;
        }
        return super.onKeyDown(key, event);
    }
}
