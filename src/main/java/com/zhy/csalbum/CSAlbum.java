/*
 * Connects a JavaScript "open" call to ResultShowActivity and sends that screen's result back to
 * the script. jsmethod_open stores the caller's context and starts the activity with the title,
 * the clearCache flag and the paths cached from the last result. onActivityResult replaces that
 * cache with any returned "imgPaths" and passes the "result" JSON string to the stored callback
 * once.
 */
package com.zhy.csalbum;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CSAlbum extends UZModule {
    /**
     * Shared by startActivityForResult in jsmethod_open and the check in onActivityResult; results
     * with any other code are ignored.
     */
    static final int ACTIVITY_REQUEST_CODE_A = 100;

    private UZModuleContext mJsCallback;
    /**
     * Paths from the last non-empty result, sent as the preselection on the next open unless
     * clearCache is set.
     */
    private ArrayList<String> lts = new ArrayList<String>();
    private boolean clearCache = false;

    public CSAlbum(UZWebView webView) {
        super(webView);
    }

    @UzJavascriptMethod
    public void jsmethod_open(final UZModuleContext moduleContext) {

        mJsCallback = moduleContext;
        String title = moduleContext.optString("title");
        clearCache = moduleContext.optBoolean("clearCache");
        Intent intent = new Intent(getContext(), ResultShowActivity.class);

        // With clearCache the activity gets an empty list, but lts itself stays as it is until a
        // new non-empty result arrives.
        if (clearCache) {
            intent.putStringArrayListExtra("imagePaths", new ArrayList<String>());
        } else {
            intent.putStringArrayListExtra("imagePaths", lts);
        }

        intent.putExtra("title", title);
        intent.putExtra("clearCache", clearCache);

        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_A);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_A) {
            ArrayList<String> paths = data.getStringArrayListExtra("imgPaths");
            if (paths != null && paths.size() > 0) {
                // An empty or missing list leaves the earlier paths in place.
                lts.clear();
                lts.addAll(paths);
            }

            String result = data.getStringExtra("result");
            if (result != null && mJsCallback != null) {
                try {
                    JSONObject ret = new JSONObject(result);
                    mJsCallback.success(ret, false);
                    // Cleared so that one open call gets at most one success; after a JSON parse
                    // failure it stays set.
                    mJsCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
