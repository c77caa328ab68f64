/*
 * Exposes the OSS features to JavaScript, and jsmethod_init must run first: it validates the
 * options, stores them in OssData, opens OssActivity and reports success. Upload and download
 * calls fill the OssData lists through OssTools on the calling thread, then start a new thread
 * that runs one OssFile batch. Cache size and cache clearing each run their own runnable on a new
 * thread.
 */
package com.template.oss;

import android.content.Intent;

import com.template.ossCallback.ossCacheClear;
import com.template.ossCallback.ossCacheSize;
import com.template.tools.Constant;
import com.template.tools.OssTools;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class OssModule extends UZModule implements Constant {

	public OssModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * 初始化操作，必须先调用一次该方法
	 * 
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_init(final UZModuleContext moduleContext) {
		// A missing isMd5 leaves MD5 naming on.
		Boolean isMd5 = moduleContext.optBoolean("isMd5");
		if(moduleContext.isNull("isMd5") || isMd5 == null){
			OssData.isMD5 = true;
		}else{
			OssData.isMD5 = isMd5;
		}
		
		String accessKeyValue = moduleContext.optString("accessKey");
		// Checks stop at the first failure with an error callback, but any fields already
		// validated stay written to OssData.
		if(moduleContext.isNull("accessKey") || accessKeyValue == null || accessKeyValue == "" || accessKeyValue.length() <= 0){
			OssTools.callbackJsError(moduleContext, ERRORCODE_ACCESSKEY);
			return;
		}else{
			OssData.accessKey = accessKeyValue;
		}
		String secretKeyValue = moduleContext.optString("secretKey");
		if(moduleContext.isNull("secretKey") || secretKeyValue == null || secretKeyValue == "" || secretKeyValue.length() <= 0){
			OssTools.callbackJsError(moduleContext, ERRORCODE_SECRETKEY);
			return;
		}else{
			OssData.secretKey = secretKeyValue;
		}
		String bucketNameValue = moduleContext.optString("bucketName");
		if(moduleContext.isNull("bucketName") || bucketNameValue == null || bucketNameValue == "" || bucketNameValue.length() <= 0){
			OssTools.callbackJsError(moduleContext, ERRORCODE_BUCKETNAME);
			return;
		}else{
			OssData.bucketName = bucketNameValue;
		}
		
		int localCodeValue = moduleContext.optInt("localCode");
		// Only codes 1 to 6 are accepted, e.g. 0 or 7 yields ERRORCODE_LOCALCODE.
		if(moduleContext.isNull("localCode") || localCodeValue <= 0 || localCodeValue >= 7){
			OssTools.callbackJsError(moduleContext, ERRORCODE_LOCALCODE);
			return;
		}else{
			OssData.localHost = OssTools.getLocalHost(localCodeValue);
		}
		
		String folderValue = moduleContext.optString("folder");
		
		// A missing folder becomes date, which OssFile treats as a naming mode rather than a
		// prefix.
		if(moduleContext.isNull("folder")){
			OssData.folder = "date";
		}else{
			OssData.folder = folderValue;
		}
		boolean isCut = moduleContext.optBoolean("isCutImage");
		// isCutImage defaults to true when absent.
		if(moduleContext.isNull("isCutImage")){
			OssData.isCut = true;
		}else{
			OssData.isCut = isCut;
		}
		Intent intent = new Intent(getContext(), OssActivity.class);
		startActivity(intent);
		JSONObject ret = new JSONObject();
		OssTools.putJson(ret, STATUS, true);
		moduleContext.success(ret, true);
	}

	/**
	 * 上传文件
	 * 
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_upload(final UZModuleContext moduleContext) {
		
		// Each call starts a separate thread that reads the OssData lists filled here.
		OssTools.jsUploadFilesToList(moduleContext);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				OssFile ossFile = new OssFile();
				ossFile.upload();
			}
		}).start();
	}
	@UzJavascriptMethod
	public void jsmethod_download(final UZModuleContext moduleContext) {
		
		OssTools.jsDownloadFilesToList(moduleContext);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				OssFile ossFile = new OssFile();
				ossFile.download();
			}
		}).start();
	}
	@UzJavascriptMethod
	public void jsmethod_getCacheSize(UZModuleContext moduleContext) {
		int sizeType = moduleContext.optInt("sizeType");
		// A missing or out-of-range size type falls back to 1, e.g. 4 or -1 becomes 1, while 0 to
		// 3 pass through.
		if(moduleContext.isNull("sizeType") || sizeType <= -1 || sizeType >= 4){
			sizeType = 1;
		}
		new Thread(new ossCacheSize(sizeType, moduleContext)).start();
	}
	@UzJavascriptMethod
	public void jsmethod_clearCache(UZModuleContext moduleContext){
		new Thread(new ossCacheClear(moduleContext)).start();
	}

}
