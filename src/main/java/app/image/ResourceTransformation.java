package app.image;

import Z.v_2;

import android.content.Context;

/**
 * Because it is Digestible, each transformation must also feed a MessageDigest through
 * updateDigest.
 */
public interface ResourceTransformation extends Digestible
{ v_2 transform(Context context, v_2 resource, int outWidth, int outHeight);
}
