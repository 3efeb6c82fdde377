/*
 * A Key that also turns a Resource into another, given a Context and an output width and height.
 */
package app.image;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

import android.content.Context;

public interface ResourceTransformation extends Key
{ Resource transform(Context context, Resource resource, int outWidth, int outHeight);
}
