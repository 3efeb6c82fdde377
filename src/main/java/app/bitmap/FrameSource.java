/*
 * Declares a source of bitmap frames: a caller sets the pixel config, steps through frames with
 * advance and rewind, and reads the current frame as a Bitmap or a raw ByteBuffer, along with its
 * size, frame count and current index.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import java.nio.ByteBuffer;

public interface  FrameSource 
{

    public abstract void setConfig(Config config);

    public abstract void advance();

    public abstract ByteBuffer getPixelBuffer();

    public abstract Bitmap getBitmap();

    public abstract void rewind();

    public abstract void clear();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getFrameCount();

    public abstract int getCurrentFrameIndex();

    /**
     * Nested pool contract that pairs each obtain method for bitmaps, byte arrays and int arrays
     * with a matching release method.
     */
    public interface BitmapPool
    {

        public abstract Bitmap obtainBitmap(int width, int height, Config config);

        public abstract byte[] obtainByteArray(int size);

        public abstract int[] obtainIntArray(int size);

        public abstract void releaseBitmap(Bitmap bitmap);

        public abstract void releaseByteArray(byte bytes[]);

        public abstract void releaseIntArray(int ints[]);
    }
}
