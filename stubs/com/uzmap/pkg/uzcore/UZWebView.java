// Stand-in for the hybrid-app engine (not rebuilt here): the page that modules are loaded into.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

/**
 * The page: the Activity that shows it and the page's window, a RelativeLayout that the host puts
 * on screen. The host hands each Activity result to {@link #onActivityResult}, which passes it on
 * to the module that asked for it.
 */
public class UZWebView {

	private final Activity activity;
	private final RelativeLayout window;
	private final SparseArray<UZModule> waiting = new SparseArray<UZModule>();

	public UZWebView(Activity activity, RelativeLayout window) {
		this.activity = activity;
		this.window = window;
	}

	public Activity getActivity() {
		return activity;
	}

	public RelativeLayout getWindow() {
		return window;
	}

	public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
		waiting.put(requestCode, module);
		activity.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UZModule module = waiting.get(requestCode);
		if (module != null) {
			waiting.remove(requestCode);
			module.onActivityResult(requestCode, resultCode, data);
		}
	}
}
