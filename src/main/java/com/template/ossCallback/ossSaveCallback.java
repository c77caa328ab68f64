/*
 * Receives the events for one upload and merges them into OssData's shared upload counters. It
 * reports a combined percentage and, when the last file finishes, one final reply with the
 * thumbnail list. jsUploadFilesToList sets the total byte count before the uploads start, so
 * progress needs no first call to report sizes.
 */
package com.template.ossCallback;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.template.oss.OssData;
import com.template.tools.Constant;
import com.template.tools.OssTools;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ossSaveCallback extends SaveCallback implements Constant{

	private long progress = 0;
	
	private final String SUCCESS = "sucFile";
	
	private JSONObject pJson;
	private JSONObject sJson;
	
	public ossSaveCallback(){
		pJson = new JSONObject();
		sJson = new JSONObject();
	}
	@Override
	public void onSuccess(String key) {
		
		synchronized (OssData.class) {
			OssData.uploadfileCount--;
			// The count holds two per file pair, so this fires only after both the file and its
			// thumbnail are saved.
			if(OssData.uploadfileCount == 0){
				OssTools.putJson(sJson, STATUS, SUCCESS);
				OssTools.putJson(sJson, FILES_THUMB, new JSONArray(OssData.callBackFileThumbList));
				OssData.moduleContext.success(sJson, true);
			}
		}
		
		
	}

	@Override
	public void onProgress(String key, int byteCount, int totalSize) {
		
			BigDecimal ret;
			synchronized (OssData.class) {
				// Adds the change since this upload's previous report, so repeated reports for one
				// file are not counted twice.
				OssData.uploadfileProgress += (byteCount - progress);
				progress = byteCount;
				ret = new BigDecimal(OssData.uploadfileProgress * 100
						* 1.0 / OssData.uploadfileTotalSize);
			}
			String perPro = ret.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			if(OssData.moduleContext != null){
				OssTools.putJson(pJson,PROGRESS,perPro);
				OssData.moduleContext.success(pJson, false);
			}
				

	}

	@Override
	public void onFailure(String key, OSSException ossException) {
		JSONObject jsonErr = new JSONObject();
		if (ossException.getLocalException() instanceof SocketTimeoutException)
			OssTools.putJson(jsonErr,ERRORSTRING,"上传文件超时");
		else
			OssTools.putJson(jsonErr,ERRORSTRING,"上传文件失败");
		OssData.moduleContext.error(new JSONObject(), jsonErr, true);
		ossException.printStackTrace();
	}

}
