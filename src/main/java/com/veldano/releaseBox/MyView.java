/*
 * Records whether the latest touch event it received was a press-down, which checkPress reports
 * until the next event resets it.
 */
package com.veldano.releaseBox;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MyView extends View {
	private boolean _pressed = false;

	public MyView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent( MotionEvent event ){
		_pressed = false;
		if( event.getAction() == MotionEvent.ACTION_DOWN ){
			_pressed = true;
		}
		return super.dispatchTouchEvent( event );
	}

	public boolean checkPress(){
		return _pressed;
	}

}
