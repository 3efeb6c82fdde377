/*
 * Shows an inflated layout as a small overlay window near the bottom-right corner of the screen
 * and lets the user drag it around. onCreate picks the overlay window type, builds the window
 * parameters, adds the view through the WindowManager and attaches a touch listener to the
 * layout's touch area. The listener records the start offset and raw touch point on ACTION_DOWN,
 * then recomputes the offset on each ACTION_MOVE and pushes it with updateViewLayout. Any
 * exception during setup is printed and swallowed, and onDestroy removes the view only if it is
 * attached.
 */
package com.zalvevel.kit;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class FloatingWidgetService extends Service {

    private WindowManager windowManager;
    private View floatingView;
    private RelativeLayout touchArea;

    @Override
    public void onCreate() {
        super.onCreate();

        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_widget, null);
        try {
        final WindowManager.LayoutParams params;
            int layout_parms;
            // Android O (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlay
            // windows; older versions use TYPE_PHONE.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                layout_parms = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layout_parms = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // WRAP_CONTENT sizes the window to the layout, FLAG_NOT_FOCUSABLE lets key input go to
            // the windows behind it, and TRANSLUCENT allows transparent pixels.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layout_parms,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // With bottom-right gravity, x and y are pixel distances in from the right and bottom
            // edges, so 16 and 16 place the widget 16 px from that corner.
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.x = 16;
            params.y = 16;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            windowManager.addView(floatingView, params);

            touchArea = (RelativeLayout) floatingView.findViewById(R.id.touchArea);
            touchArea.setOnTouchListener(new View.OnTouchListener() {
                private int startViewX, startViewY;
                private float startRawX, startRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The start offset and finger position are captured once per gesture,
                            // so each move is measured from the gesture's start rather than added
                            // to the previous move.
                            startViewX = params.x;
                            startViewY = params.y;
                            startRawX = event.getRawX();
                            startRawY = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_UP:
                            float endRawX = event.getRawX();
                            float endRawY = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // Gravity is bottom-right, so offsets grow towards the top-left
                            params.x = startViewX - (int) (event.getRawX() - startRawX);
                            // Example: startViewY 16 and the finger moves up 100 px, so raw Y
                            // drops by 100 and y = 16 - (-100) = 116, raising the widget.
                            params.y = startViewY - (int) (event.getRawY() - startRawY);
                            windowManager.updateViewLayout(floatingView, params);
                            return true;
                    }
                    // Other actions, such as ACTION_CANCEL, are not consumed.
                    return false;
                    }
            });

        } catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The parent check skips removal when addView never succeeded, for example when setup
        // threw.
        if (floatingView != null && floatingView.getParent() != null) windowManager.removeView(floatingView);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service works only as a started service.
        return null;
    }
}
