// Stand-in for the hybrid-app engine (not rebuilt here): the base class of every module.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * A module of the page. The engine calls its jsmethod_NAME(UZModuleContext) methods. This
 * stand-in has one window per page, so a named frame is that window.
 */
public class UZModule {

	protected Activity mContext;
	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
		this.mContext = webView.getActivity();
	}

	public Activity getContext() {
		return mContext;
	}

	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
		webView.getWindow().addView(view, params);
	}

	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
		insertViewToCurWindow(view, params);
	}

	public void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		webView.startActivityForResult(this, intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
