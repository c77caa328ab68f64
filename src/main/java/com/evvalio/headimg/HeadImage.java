/*
 * Lets script code open a screen that shows a profile image and, in edit mode, lets the user
 * change and save it. jsmethod_open keeps the calling context in the static mJsCallback and starts
 * HeadShowActivity. In edit mode, the activity's save button answers that same callback with the
 * temp file path. Script code then calls jsmethod_success or jsmethod_failed. Success finishes the
 * activity and stores the temp image in shared preferences as Base64 JPEG. Failure dismisses the
 * saving dialog and shows a toast. onActivityResult forwards a "result" JSON extra to the callback
 * once.
 */
package com.evvalio.headimg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadImage  extends UZModule{
	
	private boolean showEdit = true;//是否显示编辑按钮 
	
	/**
	 * Static so that HeadShowActivity can answer the same script call. It is set by jsmethod_open
	 * and cleared only after onActivityResult delivers a result.
	 */
	public static UZModuleContext mJsCallback;
	
	final static int ACTIVITY_REQUEST_CODE = 120;
	
	private String photoUrl;//头像url
	public HeadImage(UZWebView webView) {
		super(webView);
	}

	//调用头像编辑界面
	@UzJavascriptMethod
	public void jsmethod_open(UZModuleContext moduleContext){
		mJsCallback = moduleContext;
		showEdit =  moduleContext.optBoolean("showEdit",true);
		photoUrl = moduleContext.optString("photoUrl");
		Intent intent = new Intent(mContext, HeadShowActivity.class);
        intent.putExtra("photoUrl", photoUrl);
        intent.putExtra("showEdit", showEdit);
        startActivityForResult(intent,ACTIVITY_REQUEST_CODE);
	}

	//保存头像
	@UzJavascriptMethod
	public void jsmethod_success(UZModuleContext moduleContext){
		// Assumes jsmethod_open has started the activity, so that instance is set; the activity is
		// closed before the image is read.
		HeadShowActivity.instance.finish();
		if (mContext != null) {
			// This is the temp path that HeadShowActivity displays after a pick and reports on
			// save.
			File cropfile= new File(mContext.getExternalCacheDir()+"/booktasteCache/head_temp.jpg");
			Uri imageUri = Uri.fromFile(cropfile);
	         //获取剪裁图片的Bitmap
			Bitmap bitmap = decodeUriAsBitmap(imageUri);
			// No crop file (nothing was picked): the stored head image stays as it is.
			if (bitmap != null) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					SharedPreferences share = mContext.getSharedPreferences("shuwei_headimg", Context.MODE_PRIVATE);  
					SharedPreferences.Editor editor = share.edit();
					// The image is re-encoded as JPEG at quality 75 and stored as Base64 text with
					// DEFAULT flags under "headimage". HeadShowActivity.readImage decodes it with
					// the same flags.
					bitmap.compress(CompressFormat.JPEG, 75, baos); 
					byte[] imgbyte = baos.toByteArray();
					String imgbase64 = new String(Base64.encode(imgbyte,Base64.DEFAULT));
					editor.putString("headimage", imgbase64);
					editor.commit();
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}

		}
		moduleContext.interrupt();
	}

    //根据Uri返回bitmap
	private Bitmap decodeUriAsBitmap(Uri uri){
        // Returns null when the file cannot be opened, because FileNotFoundException is an
        // IOException, or when decodeStream cannot decode the bytes.
        Bitmap bitmap = null;
        try {
        	InputStream in = mContext.getContentResolver().openInputStream(uri);
        	bitmap = BitmapFactory.decodeStream(in);
        	in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

	//保存头像操作失败
	@UzJavascriptMethod
	public void jsmethod_failed(UZModuleContext moduleContext){
		// Both checks are needed: the activity may never have been created, and progressDialog is
		// set only after a save in edit mode.
		if (HeadShowActivity.instance != null && HeadShowActivity.instance.getProgressDialog() != null) {
			HeadShowActivity.instance.getProgressDialog().dismiss();
		}
		Toast toast = Toast.makeText(mContext, "保存失败，网络异常", Toast.LENGTH_SHORT);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	    moduleContext.interrupt();
	}
    
	/**
	 * 回调获取获取图片结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results for request code 120 are forwarded, and the extra must be JSON
		// object text. The callback is cleared after one delivery but is kept if parsing fails.
		if(resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE){
			String result = data.getStringExtra("result");
			if (result != null && mJsCallback != null) {
				try {
					JSONObject ret = new JSONObject(result);
					mJsCallback.success(ret,false);
					mJsCallback = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
