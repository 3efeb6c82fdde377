/*
 * Checks that the staff photo screen, started with a staff name and a bare image file name as
 * extras, always shows the name and shows the image view only when a file of that name exists in
 * the Staff folder of the app's private images directory.
 */
package com.zalvevel.kit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Staff photo: the staff member's name with the photo kept in the app's Staff images, hidden when there is none. */
@RunWith(RobolectricTestRunner.class)
public class StaffPhotoTest {
    /**
     * Builds the launch intent with both extras and drives the activity through create, start and
     * resume via setup(), so its views exist before the caller reads them.
     */
    private CyKitStaffPhoto open(String image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyKitStaffPhoto.class)
                .putExtra("StaffName", "Ann Cook").putExtra("StaffImage", image);
        return Robolectric.buildActivity(CyKitStaffPhoto.class, intent).setup().get();
    }

    @Test
    public void showsTheStaffPhotoOrHidesItWhenThereIsNone() throws Exception {
        File staff = new File(RuntimeEnvironment.getApplication().getDir("images", Context.MODE_PRIVATE), "Staff");
        // FileOutputStream does not create missing parent folders, so the Staff folder must exist
        // first or the write below throws.
        staff.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(staff, "s-1.png"))) {
            // A 4×4 bitmap is enough to give a decodable PNG under the name the first screen is
            // opened with.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CyKitStaffPhoto withPhoto = open("s-1.png");
        assertEquals("Ann Cook", ((TextView) withPhoto.findViewById(R.id.tDescription)).getText().toString());
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.imageView1).getVisibility());

        // Nothing was written as s-2.png, so this screen must take the image view out of the
        // layout (GONE, not INVISIBLE).
        assertEquals(View.GONE, open("s-2.png").findViewById(R.id.imageView1).getVisibility());
    }
}
