/*
 * Follows a menu item's photo from the camera screen through the crop screen and into storage. The
 * camera screen asks for an image capture as soon as it starts, and after a recreate it must not
 * ask again. The result for the first request is then delivered to the recreated screen. The crop
 * screen's save and its confirmation write a square PNG named after the item and update the
 * MenuItem row.
 */
package com.zalvevel.common;

import static com.zalvevel.common.ScreensData.idle;
import static com.zalvevel.common.ScreensData.next;
import static com.zalvevel.common.ScreensData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.util2.Row;

/** A menu item's photo: taken with the camera, cropped to a square turned upright, saved and linked to the item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuPhotoTest {

    @Test
    public void aTakenPhotoIsCroppedSavedAndLinkedToTheMenuItem() throws Exception {
        ScreensData.open();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomCameraActivity.class)
                .putExtra("guId", "M1").putExtra("name", "Veg lasagne").putExtra("photo", "");
        ActivityController<CustomCameraActivity> screen = Robolectric.buildActivity(CustomCameraActivity.class, intent).setup();

        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // recreate rebuilds the activity as after a configuration change, and the rebuilt screen
        // must not start a second capture.
        CustomCameraActivity camera = screen.recreate().get();
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
        // Native graphics mode, set on the class, lets this bitmap really be filled, compressed to
        // JPEG and decoded again below.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(new File(GlobalDataStore.storagePath, "ZalvevelImages/camera.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the picture reaches the screen only through the
        // JPEG written to ZalvevelImages/camera.jpg just before.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        ImageCropActivity crop = next(camera, ImageCropActivity.class);
        crop.findViewById(R.id.btn_save_image).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving runs off the main thread, so waitFor idles the main looper every 50 ms for up to
        // 10 seconds until the crop screen finishes.
        waitFor(crop::isFinishing, 10000);

        assertEquals(1, shadowOf(crop).getResultCode());
        File saved = new File(GlobalDataStore.storagePath, "ZalvevelImages/Menu/M1.png");
        assertTrue(saved.exists());
        byte[] png = java.nio.file.Files.readAllBytes(saved.toPath());
        Bitmap stored = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        // Width equals height: the 400 by 300 picture was cropped to a square before it was saved.
        assertEquals(stored.getWidth(), stored.getHeight());
        Row item = ScreensData.row("SELECT Photo, Rec_Status FROM MenuItem WHERE MenuItemGuid = 'M1'");
        assertEquals("M1.png", item.getValue("Photo"));
        assertEquals("4", item.getValue("Rec_Status"));
    }
}
