/*
 * Horizontal bar with maximum 100 that, after the standard drawing, paints the progress as text
 * like "42%", with the text size set to the view height.
 */
package com.dorrobex.moduleDemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar from 0 to 100 that draws its current value as a number on the bar.
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HorizontalProgressBarWithNumber(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
		paint.setColor(Color.BLACK);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = getProgress() + "%";
		paint.setTextSize(getHeight());
		// The text ends at the filled edge: at width 400 and progress 50 it ends at 200, so x is
		// 200 minus the text width. Small values make x negative, and the drawText call clamps it
		// to 0.
		float x = getWidth() * getProgress() / 100f - paint.measureText(text);
		canvas.drawText(text, Math.max(0, x), getHeight() - paint.descent(), paint);
	}
}
