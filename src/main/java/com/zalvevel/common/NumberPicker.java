/*
 * Keeps an int that a tap on either button changes by one, and that a long press keeps changing
 * through a Runnable posted on the main-looper Handler. step holds the current repeat direction
 * and is shared by the long-press listener, the repeater and the release callbacks; 0 means idle.
 */
package com.zalvevel.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A number stepped by its two NumberPickerButtons (ids np__increment and np__decrement): a tap
 * steps once, a long press repeats the step every 200 ms until the button reports its release.
 */
public class NumberPicker extends LinearLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int value;
    private int step;

    private final Runnable repeater = new Runnable() {
        public void run() {
            // With step 0 the runnable returns without posting itself again, which ends the chain.
            if (step == 0) return;
            value += step;
            handler.postDelayed(this, 200);
        }
    };

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Wired here because the child buttons exist only once inflation has finished.
        wire(R.id.np__increment, 1);
        wire(R.id.np__decrement, -1);
    }

    private void wire(int id, final int direction) {
        View button = findViewById(id);
        if (button == null) return;
        // Only a NumberPickerButton gets the release callbacks that end a repeat.
        if (button instanceof NumberPickerButton) ((NumberPickerButton) button).setNumberPicker(this);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                value += direction;
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                step = direction;
                // Removing first keeps a second long press from running two chains; the immediate
                // post adds one step at once.
                handler.removeCallbacks(repeater);
                handler.post(repeater);
                return true;
            }
        });
    }

    public void onIncrementReleased() {
        // Releasing increment while decrement repeats leaves the repeat running.
        if (step > 0) stopRepeating();
    }

    public void onDecrementReleased() {
        if (step < 0) stopRepeating();
    }

    private void stopRepeating() {
        step = 0;
        handler.removeCallbacks(repeater);
    }
}
