/*
 * View that records whether the most recent dispatched touch event was ACTION_DOWN, readable
 * through checkPress.
 */
package com.veldano.csalbum;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class MyGridView extends View {

	public MyGridView(Context context) {
		super(context);
	}
	 private boolean _pressed=false;

     @Override 
     public boolean dispatchTouchEvent(MotionEvent event) { 
   
             // Cleared on every event, so only a down event leaves it true until the next one.
             _pressed=false; 
   
             if(event.getAction()==MotionEvent.ACTION_DOWN){ 
                     _pressed=true; 
             } 
             return super.dispatchTouchEvent(event); 
     } 
   
     public boolean checkPress(){ 
             return _pressed; 
     } 

}
