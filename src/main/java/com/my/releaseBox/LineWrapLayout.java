/*
 * Flow layout: onMeasure and onLayout walk the visible children with the same wrap rule, so
 * measured height and placed positions agree. Changing one loop without the other would misplace
 * children.
 */
package com.my.releaseBox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 从左到右排列子View，一行放不下时换到下一行。
 */
public class LineWrapLayout extends ViewGroup {
	// 子View之间的横向与纵向间距（px）
	private static final int SPACING = 10;

	public LineWrapLayout(Context context) {
		super(context);
	}

	public LineWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int right = width - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		int maxRight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int cw = child.getMeasuredWidth();
			// The x > paddingLeft test keeps a child wider than the line on a line of its own
			// instead of wrapping before it. With width 300, no padding and 100 px children, the
			// children sit at 0, then 110, then 220 + 100 > 300 wraps.
			if (x > getPaddingLeft() && x + cw > right) {
				x = getPaddingLeft();
				y += lineHeight + SPACING;
				lineHeight = 0;
			}
			// maxRight is taken before SPACING is added, so the trailing gap is not counted; it
			// decides the width only when the spec is UNSPECIFIED.
			maxRight = Math.max(maxRight, x + cw);
			x += cw + SPACING;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		int height = y + lineHeight + getPaddingBottom();
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = maxRight + getPaddingRight();
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + cw > right) {
				x = getPaddingLeft();
				y += lineHeight + SPACING;
				lineHeight = 0;
			}
			child.layout(x, y, x + cw, y + ch);
			x += cw + SPACING;
			lineHeight = Math.max(lineHeight, ch);
		}
	}
}
