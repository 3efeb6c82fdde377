package com.zalvevel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import app.util2.CyBaseActivity;
import app.util2.Logger;

/**
 * Takes a menu-item photo: the device's camera writes it to a file, its bytes are kept in
 * capturedPhoto, and ImageCropActivity (with the same guId/name/photo extras) crops and saves it.
 * The crop screen's result goes back to this screen's caller.
 */
public class CustomCameraActivity extends CyBaseActivity {

    /** The last photo taken, read by ImageCropActivity. */
    public static byte[] capturedPhoto;

    private static final int TAKE_PHOTO = 1;
    private static final int CROP_PHOTO = 2;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("CustomCameraActivity onCreate");
        photoFile = new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/camera.jpg");
        photoFile.getParentFile().mkdirs();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile));
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (savedInstanceState == null) {
            startActivityForResult(camera, TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlobalDataStore.currentActivity2 = this;
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK && photoFile.exists()) {
            try {
                capturedPhoto = Files.readAllBytes(photoFile.toPath());
                photoFile.delete();
                Intent crop = new Intent(this, ImageCropActivity.class);
                crop.putExtras(getIntent());
                startActivityForResult(crop, CROP_PHOTO);
                return;
            } catch (Exception ex) {
                Logger.log("CustomCameraActivity photo - " + ex.getMessage());
            }
        }
        setResult(requestCode == CROP_PHOTO ? resultCode : Activity.RESULT_CANCELED);
        finish();
    }
}
