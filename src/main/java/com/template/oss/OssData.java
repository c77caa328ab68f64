/*
 * Holds process-wide static state for the OSS module: configuration written by
 * OssModule.jsmethod_init, the OSSService and bucket name that OssFile reads, and parallel upload
 * and download lists with their counters. upload_init and download_init each reset one side, so a
 * new batch starts from empty lists and zero counts.
 */
package com.template.oss;

import com.alibaba.sdk.android.oss.OSSService;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OssData{
	
	/**
	 * Stays null until assigned elsewhere; OssFile dereferences it, so it must be set before any
	 * upload or download runs.
	 */
	public static OSSService ossService = null;
	public static List<File> uploadfileList =  new ArrayList<File>();
	/**
	 * OssFile pairs entry i here with entry i of uploadfileList and uploads it as that file's
	 * thumbnail.
	 */
	public static List<File> uploadfileThumbList_asyn = new ArrayList<File>();
	public static List<String> downLoadFilePathList_asyn = new ArrayList<String>();
	public static List<String> downloadFileKeyList = new ArrayList<String>();
	public static List<String> callBackFileThumbList = new ArrayList<String>();
	
	public static int uploadfileCount = 0;
	public static long uploadfileTotalSize = 0;
	public static long uploadfileProgress = 0;
	
	public static int downloadfileCount = 0;
	public static long downloadfileTotalSize = 0;
	public static long downloadfileProgress = 0;
	
	public static UZModuleContext moduleContext = null;
	
	public static String accessKey = "";
	public static String secretKey = "";
	public static String bucketName = "";
	public static String localHost = "";
	public static String folder = "";
	public static boolean isMD5 = true;
	public static boolean isCut = true;
	
	public static void upload_init(){
		uploadfileCount = 0;
		uploadfileProgress = 0;
		uploadfileTotalSize = 0;
		uploadfileList.clear();
		uploadfileThumbList_asyn.clear();
		callBackFileThumbList.clear();
	}
	public static void download_init(){
		downLoadFilePathList_asyn.clear();
		downloadFileKeyList.clear();
		downloadfileCount = 0;
		downloadfileProgress = 0;
		downloadfileTotalSize = 0;
	}

}
