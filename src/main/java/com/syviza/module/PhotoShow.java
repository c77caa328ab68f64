/*
 * Bridges a JavaScript call to the native photo viewer: jsmethod_open copies the string entries of
 * the files array into a list and starts PvShowActivity with that list and the requested index,
 * under the extra keys mDatas and position that the activity reads back.
 */
package com.syviza.module;

import android.content.Intent;

import com.syviza.show.PvShowActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoShow extends UZModule{

	public PhotoShow(UZWebView webView) {
		super(webView);
	}
		
	@UzJavascriptMethod
	public void jsmethod_open(final UZModuleContext moduleContext) throws JSONException {
		JSONArray files=moduleContext.optJSONArray("files");
		// Without a files array there is nothing to show.
		if(files==null) return;
		ArrayList<String> paths=new ArrayList<String>();
		for(int i=0;i<files.length();i++){
			paths.add(files.getString(i));
		}
		Intent intent=new Intent(getContext(),PvShowActivity.class);
		intent.putStringArrayListExtra("mDatas", paths);
		intent.putExtra("position", moduleContext.optInt("index"));
		startActivity(intent);
	}
	
}
