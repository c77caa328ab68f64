/*
 * SeekBar whose thumb is a GradientDrawable rebuilt by updateThumb whenever the text size, padding
 * or image padding changes. onDraw prints the progress over that thumb once setIshide(true) has
 * been called. Text color and text offset only trigger a redraw because they do not change the
 * thumb size.
 */
package com.veldano.releaseBox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * 在拇指上以文字画出当前进度的 SeekBar。拇指是一块色块，大小为最大值文字的宽高加上图片内边距。
 */
public class ProgressSeekBar extends SeekBar {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int imagePaddingX, imagePaddingY;
	private int textPaddingX, textPaddingY;
	private int[] myPadding = new int[4];
	/** false：还没拖动过，拇指上不画数值；true：已拖动，画出当前进度 */
	private boolean ishide = false;

	public ProgressSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		updateThumb();
	}

	/** 文字大小，单位 dp */
	public void setTextSize(int size) {
		paint.setTextSize(size * getResources().getDisplayMetrics().density);
		updateThumb();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	/** 控件内边距；左右再各留出半个拇指，使拇指在两端也完整显示 */
	public void setMyPadding(int left, int top, int right, int bottom) {
		myPadding = new int[] {left, top, right, bottom};
		updateThumb();
	}

	/** 拇指图片内文字四周的横向、纵向留白 */
	public void setImagePadding(int x, int y) {
		imagePaddingX = x;
		imagePaddingY = y;
		updateThumb();
	}

	/** 文字相对拇指中心的横向、纵向偏移 */
	public void setTextPadding(int x, int y) {
		textPaddingX = x;
		textPaddingY = y;
		invalidate();
	}

	public void setIshide(boolean ishide) {
		this.ishide = ishide;
		invalidate();
	}

	private void updateThumb() {
		// Width comes from the text of getMax, e.g. "100" when max is 100, plus padding on both
		// sides; height is the font height plus padding.
		int w = (int) paint.measureText(String.valueOf(getMax())) + 2 * imagePaddingX;
		int h = (int) (paint.descent() - paint.ascent()) + 2 * imagePaddingY;
		GradientDrawable thumb = new GradientDrawable();
		thumb.setColor(Color.parseColor("#3F51B5"));
		thumb.setCornerRadius(h / 4);
		// Width is at least the height, so the thumb is never narrower than it is tall; the corner
		// radius is a quarter of the height.
		thumb.setSize(Math.max(w, h), h);
		setThumb(thumb);
		// Runs after setThumb so that getThumbOffset reflects the thumb just set; this replaces
		// any padding that came from XML attributes.
		setPadding(myPadding[0] + getThumbOffset(), myPadding[1], myPadding[2] + getThumbOffset(), myPadding[3]);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!ishide) {
			return;
		}
		// 拇指画在向左平移 (paddingLeft - thumbOffset)、向下平移 paddingTop 的坐标里
		Rect b = getThumb().getBounds();
		float x = getPaddingLeft() - getThumbOffset() + b.exactCenterX() + textPaddingX;
		// Subtracting half of ascent plus descent centers the glyphs: ascent -30 and descent 8 put
		// the baseline 11 px below the thumb center.
		float y = getPaddingTop() + b.exactCenterY() - (paint.ascent() + paint.descent()) / 2 + textPaddingY;
		canvas.drawText(String.valueOf(getProgress()), x, y, paint);
	}
}
