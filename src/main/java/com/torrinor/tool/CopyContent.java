/*
 * Exposes a method callable from JavaScript that trims the "value" parameter and places it on the
 * system clipboard as plain text. It reports failure or success back through the calling module
 * context.
 */
package com.torrinor.tool;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyContent extends UZModule{

    public static UZModuleContext mJsCallback;

    public CopyContent(UZWebView webView) {
        super(webView);
    }

    /**
     * @Description: js模块中声明需要被JS调用的模块方法
     * @note UzJavascriptMethod注解声明该方法需要被JS调用
     */
    @UzJavascriptMethod
    @SuppressLint("NewApi")
    public void jsmethod_paste(UZModuleContext moduleContext) throws JSONException {
        // Kept in a static field, so it always holds the context of the latest call.
        mJsCallback = moduleContext;
        // A missing or null value gets an error with code 1, and nothing is copied.
        if (moduleContext.isNull("value")) {
            JSONObject ret=new JSONObject();
            ret.put("code", 1);
            ret.put("msg", "复制内容不能为空");
            mJsCallback.error(null,ret,true);
            return;
        }
        String value = moduleContext.optString("value").trim();
        // Newer platforms use the ClipData clipboard API, and older ones use the text-only
        // clipboard service.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager c = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            c.setPrimaryClip(ClipData.newPlainText(null, value));
        } else {
            android.text.ClipboardManager c = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            c.setText(value);
        }
        JSONObject ret = new JSONObject();
        // Success is reported with status true once the text is set.
        ret.put("status", true);
        mJsCallback.success(ret, true);
    }

}
