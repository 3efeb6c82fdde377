/*
 * Handles the Photo item of a question's action menu. Unanswered questions get a toast unless
 * activityReady is set. Active questions open CyImageViewer with the record's guids and an image
 * limit. Inactive questions launch the camera, but only while activityReady is false. Every path
 * ends by dismissing the action menu.
 */
package app.list;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.CyImageViewer;
import com.zalvevel.sqm.CyMonitor;

import java.io.File;
import java.util.UUID;

class PhotoClickListener implements View.OnClickListener {
    final QuestionClickListener questionListener;

    PhotoClickListener(QuestionClickListener listener) {
        this.questionListener = listener;
    }

    public void onClick(View view) {
        // When editable, saves through the CyMonitor activity before leaving the list, the same as
        // the note action.
        if (this.questionListener.adapter.editable) {
            ((CyMonitor) this.questionListener.adapter.activity).saveData("");
        }
        // Set before the checks, so it is true even when no photo activity is started.
        GlobalDataStore.photoRequested = true;
        if (this.questionListener.adapter.selectedQuestion.groupName.length() <= 0) {
            if (!GlobalDataStore.activityReady) {
                Toast toast = Toast.makeText(this.questionListener.adapter.activity, "You have to answer this question to add phots", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, this.questionListener.holder.label.getTop());
                toast.show();
            }
        } else if (this.questionListener.adapter.selectedQuestion.isActive) {
            Bundle bundle = new Bundle();
            // selectedQuestionGuid holds the selected question's guid, set by QuestionClickListener before
            // this menu was shown.
            bundle.putString("QuestionGuid", GlobalDataStore.selectedQuestionGuid);
            bundle.putString("PackageLocationGuid", GlobalDataStore.currentRecordGuid);
            bundle.putString("PackageGuid", GlobalDataStore.packageGuid);
            bundle.putString("ActionGuid", "00000000-0000-0000-0000-000000000000");
            bundle.putString("AssetGuid", "00000000-0000-0000-0000-000000000000");
            bundle.putString("LocationGuid", GlobalDataStore.currentLocationGuid);
            // Editable lists allow 3 images, others allow 20.
            if (this.questionListener.adapter.editable) {
                bundle.putInt("ImageLimit", 3);
            } else {
                bundle.putInt("ImageLimit", 20);
            }
            Intent intent = new Intent(this.questionListener.adapter.activity, CyImageViewer.class);
            intent.putExtras(bundle);
            // Request code 8 separates the image viewer's result from the camera's code 7.
            this.questionListener.adapter.activity.startActivityForResult(intent, 8);
        } else if (!GlobalDataStore.activityReady) {
            // The random name is kept in photoGuid so the result handler can find the file, e.g.
            // <sdPath>/ZalvevelImages/<uuid>.png.
            GlobalDataStore.photoGuid = UUID.randomUUID().toString();
            Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                captureIntent.putExtra("output", FileProvider.getUriForFile(this.questionListener.adapter.activity, new StringBuilder(String.valueOf(this.questionListener.adapter.activity.getApplicationContext().getPackageName())).append(".provider").toString(), new File(new StringBuilder(String.valueOf(GlobalDataStore.getSdPath())).append("/ZalvevelImages/").append(GlobalDataStore.photoGuid).append(".png").toString())));
            } else {
                captureIntent.putExtra("output", Uri.fromFile(new File(new StringBuilder(String.valueOf(GlobalDataStore.getSdPath())).append("/ZalvevelImages/").append(GlobalDataStore.photoGuid).append(".png").toString())));
            }
            // The camera writes to the URI in the "output" extra (MediaStore.EXTRA_OUTPUT) instead
            // of returning the image in the result.
            this.questionListener.adapter.activity.startActivityForResult(captureIntent, 7);
        }
        this.questionListener.adapter.actionMenu.dismiss();
    }
}
