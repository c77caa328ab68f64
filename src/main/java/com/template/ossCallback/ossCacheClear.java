/*
 * Runnable that clears the cache folder through deleteContents and then reports status true no
 * matter how many deletions failed.
 */
package com.template.ossCallback;

import android.os.Environment;

import com.template.tools.Constant;
import com.template.tools.OssTools;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONObject;

/**
 * Deletes everything inside the image cache folder under external storage (the folder itself
 * stays) and sends one final callback {"status":true}.
 */
public class ossCacheClear implements Runnable,Constant{

	UZModuleContext moduleContext;
	public ossCacheClear(UZModuleContext moduleContext){
		this.moduleContext = moduleContext;
	}

	public void run() {
		File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + CacheImagePath);
		deleteContents(cacheDir);
		JSONObject ret = new JSONObject();
		OssTools.putJson(ret, STATUS, true);
		moduleContext.success(ret, true);
	}

	private static void deleteContents(File dir) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File f : children) {
			// Children are emptied first because File.delete fails on a non-empty directory;
			// listFiles returns null for a plain file, which ends the recursion.
			deleteContents(f);
			f.delete();
		}
	}
}
