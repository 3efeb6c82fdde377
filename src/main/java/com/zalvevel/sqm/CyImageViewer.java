/*
 * Shows the images linked to an inspection record or to an asset, and lets the user add camera
 * photos up to a limit, rotate them and delete them. onCreate reads the GUIDs, the limit and
 * imageType from the intent extras, then loadImages queries the shared database for file names.
 * Those names go into imagePaths, which backs both the gallery thumbnails and the full-size
 * ImageSwitcher. When imageType is 1, every file path uses the Asset subfolder and every statement
 * uses Lnk_AssetPhotos; otherwise LinkImages is used. A capture writes to a file named from
 * GlobalDataStore.photoGuid, and onActivityResult needs that global unchanged to resize the file,
 * insert the row and append the name.
 */
package com.zalvevel.sqm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import com.bumptech.glide.Glide;
import app.util2.CyBaseActivity;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.Row;
import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

/**
 * Registers itself as the gallery's selection listener and as the ImageSwitcher's view factory, so
 * selection and display both go through this class.
 */
public class CyImageViewer extends CyBaseActivity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	private ImageSwitcher imageSwitcher;
	private Activity activity;
	/**
	 * Each value is overwritten from the intent extras in onCreate; the empty defaults are never
	 * used after that.
	 */
	private String packageLocationGuid = "", locationGuid = "", questionGuid = "", packageGuid = "", actionGuid = "",
			assetGuid = "";
	/**
	 * Holds file names relative to the image folder, for example "<guid>.png". A gallery position
	 * is an index into this list and into queryResults for the rows loaded at start.
	 */
	private ArrayList imagePaths = new ArrayList();
	private ImageAdapter imageAdapter = null;
	/**
	 * selectedIndex is the position that rotate and delete act on. imageLimit is replaced by
	 * extras.getInt, which yields 0 when the extra is absent, and then every camera press shows
	 * the limit dialog.
	 */
	private int selectedIndex = 0, imageLimit = 3, imageType = 0;
	/**
	 * Kept so onPrepareOptionsMenu can read Rec_Status per position. Photos added by the camera go
	 * into imagePaths only, so this list can be shorter.
	 */
	private ArrayList queryResults;

	/**
	 * Reads the outer imagePaths directly, so any change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Shadows the outer field and is fixed when the adapter is built in loadImages.
		 */
		private int imageType;

		public ImageAdapter(Context c, int iType) {
			this.context = c;
			this.imageType = iType;

			Logger.log("CyImageViewer ImageAdapter ");
		}

		public int getCount() {
			return imagePaths.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the file name.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (convertView == null) {
				imageView = new ImageView(context);
			}

			File imgFile = new File(
					GlobalDataStore.getSdPath() + "/ZalvevelImages/" + imagePaths.get(position));
			if (imageType == 1) {
				imgFile = new File(
						GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/" + imagePaths.get(position));
			}

			// Get CacheKey
			MediaStoreSignature cacheKey = new MediaStoreSignature("", imgFile.lastModified(), 1);

			// Loads through the application context. If the file is missing or can't be decoded,
			// the error drawable is shown instead.
			Glide.with(getApplicationContext()).load(imgFile)
					.apply(new RequestOptions().signature(cacheKey)
							.error(R.drawable.ic_status_neutral).placeholder(R.drawable.ic_image_placeholder))
					.into(imageView);

			imageView.setAdjustViewBounds(true);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setBackgroundResource(R.drawable.border);

			return imageView;
		}
	}

	/**
	 * Doubles each single quote so the value stays inside a SQL string literal, for example a'b
	 * becomes a''b. String.valueOf turns null into the text "null".
	 */
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Builds one of several queries, runs it and appends each ImageURL to imagePaths. Since it
	 * only appends, it is called once, from onCreate.
	 */
	private void loadImages() {
		String query = "";
		// Asset photos are ordered newest first by ModifiedOn; LinkImages queries use ZOrder
		// instead.
		if (imageType == 1) {
			query = "SELECT Photo AS ImageURL, Rec_Status FROM Lnk_AssetPhotos WHERE AssetGuid = '" + escapeSql(assetGuid)
					+ "' AND Rec_Status <> '5' ORDER BY ModifiedOn DESC";
		} else {
			// With no current asset and no action GUID, a row must match all six GUIDs held by
			// this screen.
			if ((GlobalDataStore.currentAssetGuid == null
					|| GlobalDataStore.currentAssetGuid.equals("00000000-0000-0000-0000-000000000000"))
					&& (actionGuid == null || actionGuid.equals("")
					|| actionGuid.equals("00000000-0000-0000-0000-000000000000"))) {
				query = "SELECT Data AS ImageURL, Rec_Status FROM LinkImages WHERE ImageGuid IS NOT NULL "
						+ "AND LocationGuid = '" + escapeSql(locationGuid) + "' AND PackageLocationGuid = '" + escapeSql(packageLocationGuid)
						+ "' AND QuestionGuid = '" + escapeSql(questionGuid) + "' AND PackageGuid = '" + escapeSql(packageGuid)
						+ "' AND ActionGuid = '" + escapeSql(actionGuid) + "' AND AssetGuid = '" + escapeSql(assetGuid)
						+ "' AND Rec_Status <> '5' ORDER BY ZOrder";
			} else {
				// With a current asset but no action, only the question and the global current
				// asset GUID are matched.
				if (GlobalDataStore.currentAssetGuid != null
						&& (actionGuid == null || actionGuid.equals("") || actionGuid.equals("00000000-0000-0000-0000-000000000000"))) { // Plain Asset
					query = "SELECT Data AS ImageURL, Rec_Status FROM LinkImages WHERE ImageGuid IS NOT NULL "
							+ "AND QuestionGuid = '" + escapeSql(questionGuid) + "' AND AssetGuid = '"
							+ escapeSql(GlobalDataStore.currentAssetGuid) + "' AND Rec_Status <> '5' ORDER BY ZOrder";
				} else {
					// Any other case has an action GUID, so the package GUIDs are left out of the
					// filter.
					query = "SELECT Data AS ImageURL, Rec_Status FROM LinkImages WHERE ImageGuid IS NOT NULL "
							+ "AND LocationGuid = '" + escapeSql(locationGuid) + "' AND QuestionGuid = '" + escapeSql(questionGuid)
							+ "' AND ActionGuid = '" + escapeSql(actionGuid) + "' AND AssetGuid = '" + escapeSql(assetGuid)
							+ "' AND Rec_Status <> '5' ORDER BY ZOrder";
				}
			}
		}

		// Every query skips Rec_Status '5', the value the delete handler writes, so rows marked
		// that way never reappear.
		queryResults = GlobalDataStore.database.executeQuery(query);
		Logger.log("CyImageViewer LoadImages " + queryResults.isEmpty());
		if (!queryResults.isEmpty()) {
			for (Iterator iterator = queryResults.iterator(); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				imagePaths.add(row.getValue("ImageURL"));
			}
		}

		// The adapter is attached only after imagePaths is filled, so the first layout already has
		// the full count.
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		imageAdapter = new ImageAdapter(this, imageType);
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(this);
	}

	private void showImage(int pos) {
		Logger.log("CyImageViewer ShowImage ");
		// Builds the full path the same way as the adapter, with the Asset subfolder when
		// imageType is 1.
		String imgURL = GlobalDataStore.getSdPath() + "/ZalvevelImages/" + imagePaths.get(pos);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 halves both sides, so a 4000x3000 photo is decoded at 2000x1500, a
		// quarter of the pixels.
		options.inSampleSize = 2;

		if (imageType == 1) {
			imgURL = GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/"
					+ imagePaths.get(pos);
		}
		Bitmap bm = BitmapFactory.decodeFile(imgURL, options);
		BitmapDrawable bmD = new BitmapDrawable(getResources(), bm);
		imageSwitcher.setImageDrawable(bmD);
	}

	@Override
	public View makeView() {
		Logger.log("CyImageViewer makeView ");
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return i;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("CyImageViewer onActivityResult " + requestCode + " / " + resultCode);
		// Marks this screen as the current one again after returning from the camera or another
		// activity.
		GlobalDataStore.currentActivity2 = this;
		// On Image added
		if (requestCode == 7 && resultCode == RESULT_OK) {
			// Request code 7 is the one the camera button passes to startActivityForResult.
			if (imageType == 1) {
				// Resizes the captured file in place, at the same path the camera wrote to.
				GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath()
						+ "/ZalvevelImages/Asset/" + GlobalDataStore.photoGuid + ".png");
				try {
					// New rows get Rec_Status '3'. Delete removes such rows outright, and the
					// options menu offers rotate only for that value.
					String sQuery = "INSERT INTO Lnk_AssetPhotos (AssetGuid, Photo, Rec_Id, Rec_Status, ModifiedOn) "
							+ "VALUES('" + escapeSql(assetGuid) + "', '" + GlobalDataStore.photoGuid + ".png', '" + GlobalDataStore.photoGuid
							+ "', '3', '" + DateUtils.getNowIso() + "')";
					GlobalDataStore.database.executeNonQuery(sQuery);
				} catch (CypDatabase.DatabaseException dbe) {
					Logger.log("CyImageViewer onActivityResult Lnk_AssetPhotos insert error " + dbe);
					Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
					// Returning here leaves imagePaths unchanged, so the gallery doesn't list a
					// photo that has no row.
					return;
				}
			} else {
				GlobalDataStore.resizeCameraImage(GlobalDataStore.getSdPath()
						+ "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
				try {
					// Save the image to LinkImages
					String sQuery = "INSERT INTO LinkImages "
							+ "(PackageLocationGuid, LocationGuid, QuestionGuid, UserGuid, Data, MediaFileName, PackageGuid, ActionGuid, "
							+ "AssetGuid, ZOrder, Rec_Id, Rec_Status, DownloadToPDA, ModifiedOn, CreatedDateTime, ImageGuid) " + "VALUES('"
							+ escapeSql(packageLocationGuid) + "', '" + escapeSql(locationGuid) + "', '" + escapeSql(questionGuid) + "', '"
							+ GlobalDataStore.userGuid + "', '" + GlobalDataStore.photoGuid + ".png', '"
							+ GlobalDataStore.photoGuid + ".png', '" + escapeSql(packageGuid) + "', '" + escapeSql(actionGuid) + "', '"
							+ escapeSql(GlobalDataStore.currentAssetGuid) + "', " + imagePaths.size() + ", '"
							+ GlobalDataStore.photoGuid + "', '3', 1, " + "'" + DateUtils.getNowIso() + "', '"
							+ DateUtils.getNowIso() + "', '" + GlobalDataStore.photoGuid + "')";
					// ZOrder is the count before the new name is appended, so with two images the
					// new one gets ZOrder 2 and sorts last.
					GlobalDataStore.database.executeNonQuery(sQuery);
				} catch (CypDatabase.DatabaseException dbe) {
					Logger.log("CyImageViewer onActivityResult LinkImages insert error " + dbe);
					Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			try {
				// Pauses 500 ms on the UI thread before the new name is shown in the gallery.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The name must match the camera output file built from the same photoGuid in the
			// camera button handler.
			imagePaths.add(GlobalDataStore.photoGuid + ".png");
			// Needed because the adapter reads imagePaths live; without it the gallery keeps the
			// old count.
			imageAdapter.notifyDataSetChanged();
		}

		// Passes result 999 back to the caller, whatever the request code was, and closes this
		// screen.
		if (resultCode == 999) {
			activity.setResult(999);
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("CyImageViewer onCreate");
		setContentView(R.layout.cyimageviewer);

		imageSwitcher = (ImageSwitcher) findViewById(R.id.flipper);
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		Bundle extras = getIntent().getExtras();
		// getString gives null for a missing key.
		packageLocationGuid = extras.getString("PackageLocationGuid");
		packageGuid = extras.getString("PackageGuid");
		questionGuid = extras.getString("QuestionGuid");
		actionGuid = extras.getString("ActionGuid");
		assetGuid = extras.getString("AssetGuid");
		locationGuid = extras.getString("LocationGuid");
		imageLimit = extras.getInt("ImageLimit");
		// Defaults to 0, which selects the LinkImages table and the base image folder.
		imageType = extras.getInt("imageType", 0);

		if (packageLocationGuid.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
			packageGuid = "00000000-0000-0000-0000-000000000000";
		}

		loadImages();

		// Kept for the anonymous listeners and for the toasts in the result and menu handlers.
		activity = this;

		// Listener for the Camera Button
		ImageButton imgBtn = (ImageButton) findViewById(R.id.btnCamera);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.log("CyImageViewer onCreate btnCamera " + imagePaths.size());
				// The limit counts every entry in imagePaths, including photos added during this
				// visit.
				if (imagePaths.size() < imageLimit) {
					// Stored globally because onActivityResult reads it back to find the file and
					// to fill the inserted row.
					GlobalDataStore.photoGuid = UUID.randomUUID().toString();
					// Intent to start the camera.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					File file = new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + GlobalDataStore.photoGuid + ".png");
					if (imageType == 1) {
						file = new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/" + GlobalDataStore.photoGuid + ".png");
					}
					Uri outputFileUri = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						outputFileUri = FileProvider.getUriForFile(activity,
								activity.getApplicationContext().getPackageName() + ".provider",
								file);
					} else {
						outputFileUri = Uri.fromFile(file);
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					activity.startActivityForResult(intent, 7);
				} else {
					// Alert user that image selection limit has been reached.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.dlg_image_limit_title);
					// Builds the message as the first string, the limit and the second string;
					// with a limit of 3 it reads "<message> 3 <message2>".
					builder.setMessage(getString(R.string.dlg_image_limit_message) + " " + String.valueOf(imageLimit)
							+ " " + getString(R.string.dlg_image_limit_message2));
					builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						// Left empty; the button only dismisses the dialog.
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
			}
		});

		GlobalDataStore.currentActivity2 = this;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.log("CyImageViewer onCreateOptionsMenu ");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ctxmenu, menu);
		// Item id 3 is the rotate entry; onOptionsItemSelected and onPrepareOptionsMenu both look
		// it up by that id.
		menu.add(0, 3, 0, R.string.mnu_rotate);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		Logger.log("CyImageViewer onItemSelected ");
		showImage(position);
		// Stored so that rotate and delete act on the image now shown.
		selectedIndex = position;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.log("CyImageViewer onKeyDown ");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// If pendingCount is 999 the result is 999, otherwise 1. Returning true consumes the
			// back key after finish.
			if (GlobalDataStore.pendingCount == 999)
				activity.setResult(999);
			else {
				setResult(1);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.log("CyImageViewer onOptionsItemSelected " + item.getItemId());
		switch (item.getItemId()) {
		case 3:
			if (imageType == 1) {
				// Rotates the selected file on disk, in place.
				GlobalDataStore.rotateCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/" + imagePaths.get(selectedIndex));
			} else {
				GlobalDataStore.rotateCameraImage(GlobalDataStore.getSdPath() + "/ZalvevelImages/" + imagePaths.get(selectedIndex));
			}
			try {
				// Waits three seconds on the UI thread before decoding the rotated file again.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}

			showImage(selectedIndex);
			break;

		case R.id.img_delete:
			if (imagePaths.size() > 0) {
				try {
					String sQuery = "";
					// Keeps the text before the first dot, so "abc.png" gives "abc". Swapping dots
					// for semicolons first avoids split's regex treatment of ".".
					String imageID = imagePaths.get(selectedIndex).toString().replace(".", ";");
					imageID = imageID.split(";")[0];

					// Deletion has two steps: rows with Rec_Status '3' are removed, then any
					// remaining row for the image is set to '5'. Asset photos are matched on the
					// Photo column with ".png" added, and LinkImages rows on ImageGuid.
					if (imageType == 1) {
						File file = new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/Asset/"
								+ imagePaths.get(selectedIndex));

						// Delete any new images and not affect original images
						sQuery = "DELETE FROM Lnk_AssetPhotos " + "WHERE Photo = '" + escapeSql(imageID) + ".png' AND Rec_Status = '3'";
						GlobalDataStore.database.executeNonQuery(sQuery);

						// Mark remaining images as deleted
						sQuery = "UPDATE Lnk_AssetPhotos SET Rec_Status = '5', DataDirty = '1' "
								+ "WHERE Photo = '" + escapeSql(imageID) + ".png' ";
						GlobalDataStore.database.executeNonQuery(sQuery);
						// The file is deleted only after both statements succeed; a database
						// exception skips it and shows the error toast.
						file.delete();
					} else {
						File file = new File(GlobalDataStore.getSdPath() + "/ZalvevelImages/"
								+ imagePaths.get(selectedIndex));

						// Delete any new images and not affect original images
						sQuery = "DELETE FROM LinkImages " + "WHERE ImageGuid = '" + escapeSql(imageID) + "' AND Rec_Status = '3'";
						GlobalDataStore.database.executeNonQuery(sQuery);

						// Mark remaining images as deleted
						sQuery = "UPDATE LinkImages SET Rec_Status = '5'"
								+ "WHERE ImageGuid = '" + escapeSql(imageID) + "'";
						GlobalDataStore.database.executeNonQuery(sQuery);
						file.delete();
					}

					// Deleting the only image closes the screen with result 15, without updating
					// the lists.
					if (imagePaths.size() == 1) {
						setResult(15);
						finish();
					} else {
						imagePaths.remove(selectedIndex);
						// Camera-added images have no entry in queryResults, so the removal
						// happens only when that index exists.
						if (queryResults.size() > selectedIndex) {
							queryResults.remove(selectedIndex);
						}
						imageAdapter.notifyDataSetChanged();

						// Shows the previous image after removal, or the new first image when
						// index 0 was deleted; deleting index 2 of 3 shows index 1.
						if (selectedIndex == 0) {
							showImage(selectedIndex);
						} else {
							showImage(selectedIndex - 1);
						}
					}
				} catch (Exception e) {
					Logger.log("CyImageViewer onOptionsItemSelected delete error " + e);
					Toast.makeText(activity, R.string.there_was_an_error, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		// Every branch falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Logger.log("CyImageViewer onPrepareOptionsMenu ");
		// Rotate is only offered for newly added images
		MenuItem rotateMenuItem = menu.findItem(3);
		// Rotate starts visible and is hidden only when a loaded row exists for the position and
		// its Rec_Status isn't '3'. Camera-added images have no such row, so they keep it.
		rotateMenuItem.setVisible(true);
		if (queryResults.size() > selectedIndex) {
			String recStatus = ((Row) queryResults.get(selectedIndex)).getValue("Rec_Status");
			if (!recStatus.equalsIgnoreCase("3")) {
				rotateMenuItem.setVisible(false);
			}
		}
		// Returning true keeps the menu displayed.
		return true;

	}

	/**
	 * Nothing happens here, so selectedIndex keeps its last value.
	 */
	@Override
	public void onNothingSelected(AdapterView arg0) {
	}

}
