/*
 * Shows a horizontal numbered progress bar over the current window for a JavaScript-driven module.
 * Init builds the bar hidden at zero and inserts it into the window. setProgress shows it in front
 * of other views, and creates and inserts it first if init never ran. Close resets it to zero and
 * hides it but leaves it in the window, so a later setProgress reuses it.
 */
package com.dorrobex.moduleDemo;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class StatusBar extends UZModule {

	/**
	 * The one bar shared by all three methods; it stays null until init or the first setProgress
	 * call.
	 */
	private HorizontalProgressBarWithNumber mProgressBar;


	public StatusBar(UZWebView webView) {
		super(webView);
	}

	// 初始化
	@SuppressLint("NewApi")
	@UzJavascriptMethod
	public void jsmethod_init(UZModuleContext moduleContext) {
		// 设置参数
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				10);
		rlp1.leftMargin = 0;
		rlp1.topMargin = 0;
		mProgressBar = new HorizontalProgressBarWithNumber(mContext);

		mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 10));
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.GONE);
		//添加到当前的Window中
		insertViewToCurWindow(mProgressBar, rlp1);

		moduleContext.interrupt();
	}

	// 设置进度
	@UzJavascriptMethod
	public void jsmethod_setProgress(UZModuleContext moduleContext) {
		String progress = moduleContext.optString("progress");
		// Creating the bar here lets setProgress work without init; this window insertion uses a
		// 20 pixel height rather than init's 10.
		if(mProgressBar==null){
			mProgressBar = new HorizontalProgressBarWithNumber(mContext);
			mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 10));
			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
					20);
			rlp1.leftMargin = 0;
			rlp1.topMargin = 0;
			//添加到当前的Window中
			insertViewToCurWindow(mProgressBar, rlp1);
		}
		mProgressBar.bringToFront();
		mProgressBar.setVisibility(View.VISIBLE);
		// Math.rint rounds halves to the even neighbour, so "42.5" gives 42 and "43.5" gives 44; a
		// non-numeric string makes Double.valueOf throw NumberFormatException.
		mProgressBar.setProgress((int) Math.rint(Double.valueOf(progress) ));

	}

	// 关闭
	@UzJavascriptMethod
	public void jsmethod_close(UZModuleContext moduleContext) {
		if (mProgressBar == null) {
			return;
		}
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.GONE);

	}
}
