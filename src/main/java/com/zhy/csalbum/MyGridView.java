/*
 * A plain View that records whether the latest touch event it dispatched was a press-down;
 * checkPress reports that, and any later event clears it.
 */
package com.zhy.csalbum;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MyGridView  extends View {

    private boolean _pressed = false;

    public MyGridView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        _pressed = false;

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            _pressed = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean checkPress() {
        return _pressed;
    }
}
