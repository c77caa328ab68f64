/*
 * Runs one upload or download batch against the bucket named in OssData, using the lists and
 * counters OssData holds. Each public method acts only when its count is at least one. It then
 * fetches the bucket from the shared OSSService and starts one SDK transfer per entry, reporting
 * results through ossSaveCallback or ossGetFileCallback.
 */
package com.template.oss;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.ResumableTaskOption;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.template.ossCallback.ossGetFileCallback;
import com.template.ossCallback.ossSaveCallback;
import com.template.tools.Constant;
import com.template.tools.OssTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class OssFile implements Constant {
	
	private OSSService ossService;
	private OSSBucket bucket;
	
	public void upload(){

			if(OssData.uploadfileCount >= 1){
				ossService = OssData.ossService;
				bucket = ossService.getOssBucket(OssData.bucketName);
				for(int i=0;i<OssData.uploadfileList.size();i++){
					File file = OssData.uploadfileList.get(i);
					// The thumbnail list is read at the same index, so it must have at least as
					// many entries as uploadfileList.
					File file_thumb = OssData.uploadfileThumbList_asyn.get(i);
					if(file.exists()){
						String newFileName = file.getName();
						String newFileThumbName = file_thumb.getName();
						// With isMD5 set, remote names come from OssTools.getReFileName. The date
						// folder setting uses elements 4 and 5, while any other folder is prefixed
						// to elements 0 and 3, and the thumbnail name is recorded for the
						// callback. Otherwise the local file names are kept.
						if(OssData.isMD5){
							String[] files = OssTools.getReFileName(file);
							if(OssData.folder.equals("date")){
								newFileName = files[4];
								newFileThumbName = files[5];
							}else{
								newFileName = OssData.folder+files[0];
								newFileThumbName = OssData.folder+files[3];
							}
							OssData.callBackFileThumbList.add(newFileThumbName);
						}

						// The thumbnail is always sent in the background, while OssTools.isAsyn on
						// the file size picks background or three-thread resumable upload for the
						// main file.
						asynUpload(file_thumb.getPath(),newFileThumbName);
						if(OssTools.isAsyn(file.length())){
							asynUpload(file.getPath(),newFileName);
						}else{
							resumableUpload(file.getPath(),newFileName);
						}
					}
				}
			}
		
	}
	public void download(){

			if(OssData.downloadfileCount >= 1){
				ossService =  OssData.ossService;
				bucket = ossService.getOssBucket(OssData.bucketName);
				List<String> fileList = OssData.downLoadFilePathList_asyn;
				for(int i=0;i<fileList.size();i++){
					// Key i is paired with local path i, and the index goes to the callback so
					// each result can be matched to its request.
					asynDownload(OssData.downloadFileKeyList.get(i),fileList.get(i),i);
				}
			}
		
	}
	//后台上传
	private void asynUpload(String filePath,String keyName){
		OSSFile uploadFile = ossService.getOssFile(bucket,keyName);
		try {
			uploadFile.setUploadFilePath(filePath,"raw/binary");
			uploadFile.uploadInBackground(new ossSaveCallback());
		} catch (FileNotFoundException e) {
			// A missing source file is reported through the same failure callback as SDK errors,
			// keyed by the remote name.
			new ossSaveCallback().onFailure(keyName, new OSSException(e));
		}
	}
	//断点上传
	private void resumableUpload(String filePath,String keyName){
		OSSFile uploadFile = ossService.getOssFile(bucket, keyName);				
		ResumableTaskOption option = new ResumableTaskOption();
		option.setThreadNum(3);
		try {
			uploadFile.setUploadFilePath(filePath,"raw/binary");
			uploadFile.ResumableUploadInBackground(option, new ossSaveCallback());
		} catch (FileNotFoundException e) {
			new ossSaveCallback().onFailure(keyName, new OSSException(e));
		}
	}
	
	//后台下载
	private void asynDownload(String fileKey,String filePath,int index){
		OSSFile downLoadFile = ossService.getOssFile(bucket, fileKey);
		downLoadFile.downloadToInBackground(filePath, new ossGetFileCallback(index));
	}
	//断点下载
	private void resumableDownload(String fileKey,String filePath,int index){
		OSSFile downLoadFile = ossService.getOssFile(bucket,fileKey);
		ResumableTaskOption option = new ResumableTaskOption();
		option.setThreadNum(3);
		downLoadFile.ResumableDownloadToInBackground(filePath, option, new ossGetFileCallback(index));
	}
	public void resumableDownloadWithSpecConfig(){
	}
	
}
