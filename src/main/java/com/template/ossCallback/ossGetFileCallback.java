/*
 * Receives the events for one object download and merges them into counters shared through
 * OssData, so several downloads running together report one combined percentage and one final
 * success. Each instance keeps its own last byte count, while the shared totals and the remaining
 * count are changed under a lock on OssData.class.
 */
package com.template.ossCallback;

import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.template.oss.OssData;
import com.template.tools.Constant;
import com.template.tools.OssTools;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class ossGetFileCallback extends GetFileCallback implements Constant{

	private long progress = 0;
	private final String SUCCESS = "sucFile";
	
	private JSONObject pJson;
	private JSONObject sJson;
	private JSONObject rJson;
	
	/**
	 * Position echoed back in partIndex; the no-argument constructor leaves it at 0.
	 */
	private int index;
	private boolean rTotalSize = false;
	
	public ossGetFileCallback(int index){
		pJson = new JSONObject();
		sJson = new JSONObject();
		rJson = new JSONObject();
		this.index = index;
	}
	
	public ossGetFileCallback(){
		pJson = new JSONObject();
		sJson = new JSONObject();
		rJson = new JSONObject();
		
	}
	
	
	@Override
	public void onSuccess(String key, String savepath) {
		
		// The per-file result is sent with false, so the call stays open for the other parts.
		OssTools.putJson(rJson,PARTIMAGSTATUS,SUCCESS);
		OssTools.putJson(rJson,PARTIMAGEINDEX,String.valueOf(index));
		OssTools.putJson(rJson,PARTIMAGEPATH,savepath);
		OssData.moduleContext.success(rJson, false);
		
		
		synchronized (OssData.class) {
			OssData.downloadfileCount--;
			// Only the download that brings the shared count to zero sends the closing status.
			if(OssData.downloadfileCount == 0){
				OssTools.putJson(sJson, STATUS, SUCCESS);
				OssData.moduleContext.success(sJson, true);
			}
				
		}
	}

	@Override
	public void onProgress(String key, int byteCount, int totalSize) {
		// first callback only reports the total size of this download
		if(!rTotalSize){
			synchronized (OssData.class) {
				OssData.downloadfileTotalSize += totalSize;
			}
			rTotalSize = true;
		}else {
			
			BigDecimal ret;
			synchronized (OssData.class) {
				// Adds only the bytes that are new since this file's previous report; going from
				// 300 to 800 adds 500, and with 500 of 2000 shared bytes done the reported value
				// is 25.0.
				OssData.downloadfileProgress += (byteCount - progress);
				progress = byteCount;
				ret = new BigDecimal(
						OssData.downloadfileProgress * 100
								* 1.0 / OssData.downloadfileTotalSize);
			}
			String perPro = ret.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
			if(OssData.moduleContext != null){
				OssTools.putJson(pJson,PROGRESS,perPro);
				synchronized (this) {
					OssData.moduleContext.success(pJson, false);
				}
			}
				
			}
		}
	

	@Override
	public void onFailure(String key, OSSException ossException) {
		JSONObject jsonErr = new JSONObject();
		if (ossException.getLocalException() instanceof SocketTimeoutException)
			OssTools.putJson(jsonErr,ERRORSTRING,"下载文件超时");
		else
			OssTools.putJson(jsonErr,ERRORSTRING,"下载文件失败");

	
		OssData.moduleContext.error(new JSONObject(), jsonErr, true);
		ossException.printStackTrace();

	}

}
