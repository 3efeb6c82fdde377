/*
 * Decodes the photo bytes left by the camera screen in a shared static field, masks them to a
 * circle, cuts a centred square turned 90 degrees, and shows it beside the item's existing photo.
 * When the user confirms the overwrite dialog, a background thread writes the bitmap as guId.png.
 * If that file is over 500 KB the thread shrinks it, and it then updates the MenuItem row. The UI
 * thread then reports the outcome and closes the screen. The bitmap field is the state shared by
 * onCreate, the save thread and saveImage, and saveImage recycles it once it is written.
 */
package com.zalvevel.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;

/**
 * Shows the captured photo cropped to a circle, cut to a centred square and turned 90 degrees,
 * next to the item's current photo. On confirmation it writes guId.png under ZalvevelImages/Menu and
 * points the MenuItem row at it.
 */
public class ImageCropActivity extends CyBaseActivity {

    /**
     * Raw image bytes taken from CustomCameraActivity.capturedPhoto, dropped from this field as
     * soon as they are decoded into bitmap.
     */
    private byte[] photoBytes;
    private TextView titleView, statusView;
    private ImageView bitmapView,photoView;
    private String guId,name,photo;
    /**
     * Holds the decoded photo at first, then the circle-masked copy, then the rotated square; that
     * last value is what saveImage writes and recycles.
     */
    private Bitmap bitmap;
    private Button saveButton,cancelButton;
    private ProgressDialog progressDialog;
    /**
     * Location of the item's existing photo, set only when the photo extra is longer than five
     * characters.
     */
    private File photoFile;

    /**
     * Called when cropping fails; hiding the preview and both buttons means no save can be started
     * with an unusable bitmap.
     */
    private void showErrorAndHideControls() {
        Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        bitmapView.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Runs on the background save thread. Returns true only when the PNG is written and the
     * database update succeeds; any exception or OutOfMemoryError yields false.
     */
    private boolean saveImage(){
        boolean imageSaved = false;
        Logger.log("ImageCropActivity save");
        try{
            File storageDir = new File(GlobalDataStore.getSdPath(), "/ZalvevelImages/Menu/");
            if (!storageDir.exists()) {
                // The result of mkdirs is not checked, so a directory that cannot be created
                // surfaces as a FileNotFoundException from the FileOutputStream below, which the
                // catch turns into false.
                storageDir.mkdirs();
            }

            File imageFile = new File(storageDir, guId + ".png");
            FileOutputStream output = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument 100 does not change the file size.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            output.close();
            // After recycle the bitmap's pixels are released, and it cannot be drawn or compressed
            // again.
            bitmap.recycle();

           Log.d("dddddddddd","save file size "+imageFile.length() / 1024);

            // Sizes are whole KB by integer division. A 600 KB file (614400 bytes) goes through
            // scaleImage first, while 500 KB or less goes straight to the database update. If
            // scaling returns null, imageSaved stays false and the row is left untouched.
            if(imageFile.length()/1024>500){
                if(scaleImage(imageFile)!=null){
                    imageSaved = updateMenuItemPhoto();
                }
            }else{
                imageSaved = updateMenuItemPhoto();
            }

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }catch (OutOfMemoryError error) {
            error.printStackTrace();
            return false;
        }

        return imageSaved;
    }

    /**
     * Re-encodes the file in place at a coarser sample size and returns the same File, or null on
     * an I/O failure or OutOfMemoryError.
     */
    private File scaleImage(File selectedImage) {
        Logger.log("ImageCropActivity scaleImage");
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into outWidth; no pixels are decoded.
        boundsOptions.inJustDecodeBounds = true;
        boundsOptions.inSampleSize = 6;
        File imageFile = null;

        try {
            FileInputStream inputStream = new FileInputStream(selectedImage);
            BitmapFactory.decodeStream(inputStream, null, boundsOptions);
            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE = 100;
            // Find the sample size that brings the width under the required size.
            int width_tmp = boundsOptions.outWidth;
            // scale grows by one each round and width_tmp is divided by the new scale, so the
            // divisors multiply. An outWidth of 1200 goes to 600 (scale 2), 200 (scale 3), then 50
            // (scale 4), giving inSampleSize 4. A width already under 100 keeps scale 1.
            int scale = 1;
            while (true) {
                if (width_tmp < REQUIRED_SIZE) {
                    break;
                }
                scale++;
                width_tmp /= scale;
            }

            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            scaledOptions.inSampleSize = scale;
            // The first stream was consumed and closed, so the real decode needs a fresh stream.
            inputStream = new FileInputStream(selectedImage);

            Bitmap selectedBitmap = null;
            // inSampleSize keeps about one pixel in every scale pixels in each direction, and the
            // decoder may round it down to a power of two. With scale 4, a 1200-pixel-wide image
            // decodes to about 300 pixels wide.
            selectedBitmap = BitmapFactory.decodeStream(inputStream, null, scaledOptions);
            inputStream.close();

            // here i override the original image file
            imageFile = selectedImage;
            // The file already exists here, so createNewFile has no effect; the FileOutputStream
            // below truncates it, and the new PNG replaces the original.
            imageFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(imageFile);

            try {
                selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

          Log.d("dddddddddd","scale file size "+imageFile.length() / 1024);

                outputStream.flush();
            } finally {
                // Closing in finally releases the file handle even when compress throws.
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }catch (OutOfMemoryError error) {
            error.printStackTrace();
            return null;
        }

        return imageFile;
    }

    /**
     * Sets the photo name to guId.png, stamps the modification time and user, and moves a row
     * whose Rec_Status is -1 to 4 while leaving other statuses as they are. Returns false only for
     * a DatabaseException; other exceptions reach the catch in saveImage.
     */
    private boolean updateMenuItemPhoto() {
        try {
            // Single quotes are doubled so the values cannot break out of the SQL literals
            String safeGuId = String.valueOf(guId).replace("'", "''");
            String safeUserGuid = String.valueOf(GlobalDataStore.userGuid).replace("'", "''");
            String query = "UPDATE MenuItem SET Photo = '" + safeGuId + ".png', ModifiedDateTime = '" + DateUtils.getNowIso() + "', " +
                    "UpdatedBy = '" + safeUserGuid + "', PhotoAddedBy = '" + safeUserGuid + "', " +
                    "Rec_Status = CASE WHEN Rec_Status = '-1' THEN '4' ELSE Rec_Status END " +
                    "WHERE MenuItemGuid = '" + safeGuId + "' ";
            GlobalDataStore.database.executeNonQuery(query);
            return true;
        } catch (CypDatabase.DatabaseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a same-sized ARGB_8888 copy in which only the pixels inside a centred circle remain
     * and the rest are transparent, or null on OutOfMemoryError. The radius comes from the height:
     * for a 1920x1080 input it is (1080-20)/2 = 530, leaving a 10-pixel clear band at the top and
     * bottom.
     */
    public Bitmap cropToCircle(Bitmap bitmap) {

        Logger.log("ImageCropActivity cropImage");
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Bitmap output = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int colorBack = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, width, height);

            paint.setAntiAlias(true);
            // Starting fully transparent keeps everything outside the circle clear in the result.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(colorBack);

            canvas.drawCircle(width/2, height/2, (height-20)/2, paint);
            // SRC_IN keeps the source pixels only where the destination already has alpha, which
            // is inside the circle just drawn; the circle's grey is replaced by the photo.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Both rectangles are width x height, so the whole source is copied.
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_cropper);
        Logger.log("ImageCropActivity onCreate");

        // The photo arrives through a static field of the camera screen rather than through the
        // intent.
        photoBytes = CustomCameraActivity.capturedPhoto;
        guId = getIntent().getStringExtra("guId");
        name = getIntent().getStringExtra("name");
        photo = getIntent().getStringExtra("photo");
        bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        // Only this field's reference is cleared here; CustomCameraActivity.capturedPhoto is not
        // touched.
        photoBytes = null;

        titleView = (TextView) findViewById(R.id.titleTextView);
        bitmapView = (ImageView) findViewById(R.id.imageView);
        statusView = (TextView)findViewById(R.id.statusTextView);
        photoView = (ImageView)findViewById(R.id.photoImageView);
        saveButton = (Button) findViewById(R.id.btn_save_image);
        cancelButton = (Button)findViewById(R.id.btn_cancel_image);
        titleView.setText(name);

        // A photo name of five characters or fewer is treated as having no photo.
        if (photo != null && photo.length() > 5) {

            photoFile = new File(GlobalDataStore.storagePath, "/ZalvevelImages/Menu/" + photo);
            // The signature built from lastModified makes Glide treat a rewritten file as a new
            // image instead of serving a cached copy.
            Glide.with(getApplicationContext()).load(photoFile)
                    .apply(new RequestOptions().signature(new MediaStoreSignature("", photoFile.lastModified(), 1))
                            .error(R.drawable.no_photo)
                            .placeholder(R.drawable.loading_photo))
                    .into(photoView);
        }else{
            statusView.setText(R.string.menu_item_no_photo);
            photoView.setImageResource(R.drawable.no_photo);
        }

        try {

            // If cropToCircle returns null, the getWidth call below throws a NullPointerException,
            // which the catch turns into the error toast.
            bitmap = cropToCircle(bitmap);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            // Cuts the largest centred square and rotates it 90 degrees with filtering in one
            // step. For a 1920x1080 bitmap the landscape branch starts at x = 960 - 540 = 420 and
            // takes 1080x1080; a portrait 1080x1920 bitmap starts at y = 420 instead.
            if (bitmap.getWidth() >= bitmap.getHeight()) {
                bitmap = Bitmap.createBitmap(
                        bitmap,
                        bitmap.getWidth()/2 - bitmap.getHeight()/2,
                        0,
                        bitmap.getHeight(),
                        bitmap.getHeight(), matrix,true
                );

            } else {

                bitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        bitmap.getHeight()/2 - bitmap.getWidth()/2,
                        bitmap.getWidth(),
                        bitmap.getWidth(),matrix,true
                );
            }
        }catch (Exception e){
            e.printStackTrace();
            showErrorAndHideControls();
        }catch (OutOfMemoryError error) {
            error.printStackTrace();
            showErrorAndHideControls();
        }

        // Also reached after a failure, when bitmap holds whatever value it had when the error was
        // raised.
        bitmapView.setImageBitmap(bitmap);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ImageCropActivity.this);
                alert.setTitle(R.string.overwrite_title);
                alert.setMessage(R.string.photo_overwrite);
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        progressDialog = new ProgressDialog(ImageCropActivity.this);
                        progressDialog.setMessage(getString(R.string.image_saving));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        // saveImage does file and database I/O, so it runs on its own thread while
                        // the spinner shows.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final boolean saved = saveImage();

                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                // Toasts, dialogs and finish must run on the UI thread, so the
                                // outcome is posted back there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(saved) {
                                            Toast.makeText(getApplicationContext(), R.string.image_saved, Toast.LENGTH_SHORT).show();
                                            // Result code 1 is set only after a successful save.
                                            setResult(1);
                                            finish();
                                        }else {
                                            // Both buttons of the failure dialog close the screen,
                                            // so a failed save always ends the activity.
                                            AlertDialog.Builder alert = new AlertDialog.Builder(ImageCropActivity.this);
                                            alert.setTitle("Image saving failed");
                                            alert.setMessage(R.string.unknown_error);
                                            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });
                                            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            });
                                            alert.show();
                                        }
                                    }
                                });
                            }
                        });
                        thread.setPriority(Thread.MAX_PRIORITY);
                        thread.start();
                    }
                });

                alert.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alert.show();
            }
        });
        // Cancel goes through the back-press path instead of calling finish directly.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Consumes the back key. When GlobalDataStore.pendingCount is 999, result code 999 is set
     * before closing; otherwise the screen closes with whatever result was already set. Other keys
     * go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.log("ImageCropActivity onKeyDown ");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (GlobalDataStore.pendingCount == 999) {
                setResult(999);
                finish();
            }else{
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("ImageCropActivity onResume");
        // Publishes this activity as the current one in the shared store each time it comes to the
        // foreground.
        GlobalDataStore.currentActivity2 = this;
    }
}
