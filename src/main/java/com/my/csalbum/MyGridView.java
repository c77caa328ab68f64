/*
 * A view that records whether the last touch event dispatched to it was ACTION_DOWN, which
 * checkPress reports.
 */
package com.my.csalbum;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MyGridView extends View
{

	private boolean _pressed = false;

	public MyGridView(Context context)
	{
		super(context);
		
	}

	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Reset on every event, so any later move or up event clears the flag.
		_pressed = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			_pressed = true;
		return super.dispatchTouchEvent(event);
	}

	public boolean checkPress()
	{
		return this._pressed;
	}
}
