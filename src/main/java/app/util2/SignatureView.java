/*
 * Collects finger strokes into a single Path drawn in black with 5-pixel round-capped lines. Each
 * down event starts a new subpath, and each move or lift extends it with a straight segment.
 * clear() drops every stroke.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad on which a finger draws a signature. It takes no strokes while locked, readOnly or
 * skipped; getBitmap()/getSignatureBitmap() give what it shows, background included.
 */
public class SignatureView extends View {
    /**
     * All three flags are read on every touch. Setting one stops new strokes but keeps the ones
     * already drawn. skipped blocks only when it is Boolean.TRUE, so null counts as not skipped.
     */
    public boolean locked = false;
    public boolean readOnly = false;
    public Boolean skipped = Boolean.FALSE;

    /**
     * Every stroke since the last clear(); onDraw paints it whole each time.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public Bitmap getBitmap() {
        // createBitmap throws on a zero width or height, so a view that has not been laid out yet
        // (getWidth() 0) yields a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        // draw() renders the background and then onDraw, so the strokes land on whatever the view
        // shows behind them.
        draw(new Canvas(bitmap));
        return bitmap;
    }

    public Bitmap getSignatureBitmap() {
        return getBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means the view receives no further events of that
        // gesture.
        if (locked || readOnly || Boolean.TRUE.equals(skipped)) return false;
        // getAction() is not masked, so secondary-pointer events carry the pointer index in their
        // value and fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            // The lift point is added too, so each stroke ends where the finger left the screen.
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                break;
            default:
                return false;
        }
        // Requests a repaint, which runs onDraw with the grown path.
        invalidate();
        return true;
    }
}
