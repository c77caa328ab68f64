/*
 * Tracks whether the latest touch event dispatched to this view was a press. Each dispatch clears
 * the flag, sets it only for ACTION_DOWN, then hands the event on as usual, so checkPress stays
 * true only until the next event arrives.
 */
package com.evvalio.csalbum;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MyGridView extends View {
    private boolean _pressed = false;

    public MyGridView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {


        _pressed = false;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                _pressed = true;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean checkPress() {
        return _pressed;
    }
}
