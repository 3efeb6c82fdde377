/*
 * Image button that acts as the increment or decrement arrow of a NumberPicker, chosen by whether
 * its view id is np__increment or np__decrement. When a touch or trackball gesture ends, or the
 * centre or enter key is released, it calls the picker's matching Released method. It still passes
 * each event to the base class, so normal button handling continues. Nothing is forwarded until
 * setNumberPicker has linked a picker.
 */
package com.zalvevel.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

public class NumberPickerButton extends AppCompatImageButton {

    private NumberPicker numberPicker = null;

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A button with any other id, or with no linked picker, does nothing.
     */
    private void stepPicker() {
        if (R.id.np__increment == getId() && null != numberPicker) {
            numberPicker.onIncrementReleased();
        } else if (R.id.np__decrement == getId() && null != numberPicker) {
            numberPicker.onDecrementReleased();
        }
    }

    private void handleReleaseEvent(MotionEvent event){
        // Cancel counts as a release too, so the picker is notified even when the gesture is
        // aborted.
        if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            stepPicker();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) {
            stepPicker();
        }
        return super.onKeyUp(keyCode, event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleReleaseEvent(event);

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event){
        handleReleaseEvent(event);
        return super.onTrackballEvent(event);
    }

    public void setNumberPicker(NumberPicker numberPicker) {
        this.numberPicker = numberPicker;
    }
}
