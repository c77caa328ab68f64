package com.template.tools;

/**
 * Holds shared keys, codes and units. The js_ names are request parameters read from the module
 * context, the upper-case strings are keys in the JSON sent back, and the int groups select error
 * messages, region hosts and cache size units.
 */
public interface Constant {
	String js_isMd5 = "isMd5";
	String js_accessKey = "accessKey";
	String js_secretKey = "secretKey";
	String js_bucketName = "bucketName";
	String js_localCode = "localCode";
	String js_folder = "folder";
	String js_sizeType = "sizeType";
	String js_isCutImage = "isCutImage";
	
	String js_files = "files";
	
	String js_files_filePath = "path";
	String js_files_thumbPath = "thumbPath";
	
	String FILES_THUMB = "files_thumb";
	
	int ERRORCODE_ISMD5 = 1;
	/**
	 * Codes run from 1 to 7 in declaration order, so ERRORCODE_FOLDER is 7; callbackJsError maps
	 * each code to its message.
	 */
	int ERRORCODE_ACCESSKEY = ERRORCODE_ISMD5+1;
	int ERRORCODE_SECRETKEY = ERRORCODE_ISMD5+2;
	int ERRORCODE_BUCKETNAME = ERRORCODE_ISMD5+3;
	int ERRORCODE_LOCALCODE = ERRORCODE_ISMD5+4;
	int ERRORCODE_DOWNLOADFLAG = ERRORCODE_ISMD5+5;
	int ERRORCODE_FOLDER = ERRORCODE_ISMD5+6;
	

	String ERRORSTRING = "msg";
	
	
	String STATUS = "status";
	String PROGRESS = "progress";
	String PARTIMAGSTATUS = "partStatus";
	String PARTIMAGEINDEX = "partIndex";
	String PARTIMAGEPATH = "partPath";
	
	
	int LOCAL_HANGZHOU = 1;
	int LOCAL_SHENZHEN = 2;
	int LOCAL_BEIJING = 3;
	int LOCAL_QINGDAO = 4;
	int LOCAL_SHANGHAI = 5;
	int LOCAL_HONGKONG = 6;
	/**
	 * getLocalHost has no case for 7, so this code yields "error".
	 */
	int LOCAL_GUIGU = 7;
	
	int SIZE_B = 0;
	int SIZE_KB = 1;
	int SIZE_MB = 2;
	int SIZE_GB = 3;
	/**
	 * Relative to the external storage root; ossCacheSize and ossCacheClear both use it.
	 */
	String CacheImagePath = "/shuwei/sw_image/";
	String CACHESIZE = "cacheSize";
	
	
	
}
