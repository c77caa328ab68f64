/*
 * Static helpers for the module: JSON writing, file naming, region host lookup and error replies.
 * It also holds the two entry points that turn a files parameter into OssData's upload or download
 * queues. Both entry points reset the shared state, store the module context for the callbacks,
 * and fill the lists and counters that those callbacks later decrement. Uploads may crop each
 * thumbnail to a centred square in place before its size is counted. Downloads skip files already
 * in the cache and send the closing reply at once when nothing is left to fetch.
 */
package com.template.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.template.oss.OssData;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OssTools implements Constant {

	
	/**
	 * Returns true only below 4 MiB, that is under 4194304 bytes; a file of exactly that size
	 * returns false.
	 */
	public static boolean isAsyn(long fileSize){
		//默认大小：4M
		if(fileSize < 1024*1024*4)
			return true;
		else
			return false;
		
		
	}

	public static String getFileExt(File file){
		String fileName = file.getName();
		// With no dot, lastIndexOf gives -1, so the whole name comes back; "a.tar.gz" gives "gz".
		return fileName.substring(fileName.lastIndexOf(".") + 1);
		
	}
	/**
	 * Catches JSONException and returns the same object so calls can be chained; this overload is
	 * picked when the value's static type is String.
	 */
	public static JSONObject putJson(JSONObject ret,String key,String value){
		try {
			ret.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static JSONObject putJson(JSONObject ret,String key,Object value){
		try {
			ret.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * 
	 * @param file
	 * @return String[] {reMD5File+"."+extFileName,//0 新名称
						reMD5File, //1 MD5
						extFileName, //2 扩展名
						reMD5File+"_thumb."+extFileName, //3 缩略名			
						sb + reMD5File+"."+extFileName,//4 全路径新名称（带日期）
						sb + reMD5File+"_thumb."+extFileName, //5 全路经缩略名（带日期）
						
						}           
	 * 
	 */
	public static String[] getReFileName(File file){

		String reMD5File = "";
		String[] fileName = new String[6];

		Date date = new Date();
		// The prefix comes from the current date in the default time zone and ends with a slash;
		// entries 4 and 5 add it in front of names 0 and 3.
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		String sb = "";
					sb += dateFormat.format(date);
					sb += "/";
		try {
			reMD5File = MD5.getFileMD5String(file);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String extFileName = getFileExt(file);
		fileName[0] = reMD5File+"."+extFileName;
		fileName[1] = reMD5File;
		fileName[2] = extFileName;
		fileName[3] = reMD5File+"_thumb."+extFileName;
		fileName[4] = sb + fileName[0];
		fileName[5] = sb + fileName[3];
		
		return fileName;
	}
	
	public static String getLocalHost(Integer localCode) {
		String result = "";
		// The Integer is unboxed here, so a null code throws NullPointerException; codes without a
		// case, such as LOCAL_GUIGU, return "error".
		switch (localCode) {
		case LOCAL_HANGZHOU:
			result = "oss-cn-hangzhou.aliyuncs.com";
			break;
		case LOCAL_SHENZHEN:
			result = "oss-cn-shenzhen.aliyuncs.com";
			break;
		case LOCAL_BEIJING:
			result = "oss-cn-beijing.aliyuncs.com";
			break;
		case LOCAL_QINGDAO:
			result = "oss-cn-qingdao.aliyuncs.com";
			break;
			
		case LOCAL_SHANGHAI:
			result = "oss-cn-shanghai.aliyuncs.com";
			break;
			
		case LOCAL_HONGKONG:
			result = "oss-cn-hongkong.aliyuncs.com";
			break;

		default:
			result = "error";
			break;
		}

		return result;

	}

	/**
	 * 
	 * @param moduleContext
	 * @param code
	 */

	public static void callbackJsError(UZModuleContext moduleContext, int code) {
		JSONObject ret = new JSONObject();
		JSONObject error = new JSONObject();
		String errStr = "";
		// An unknown code falls through with an empty message, and the first object passed to
		// error stays empty.
		switch (code) {
		case ERRORCODE_ISMD5:
			errStr = "isMD5初始化失败";
			break;

		case ERRORCODE_ACCESSKEY:
			errStr = "accessKey初始化失败";
			break;

		case ERRORCODE_SECRETKEY:
			errStr = "secretKey初始化失败";
			break;

		case ERRORCODE_BUCKETNAME:
			errStr = "bucketName初始化失败";
			break;

		case ERRORCODE_LOCALCODE:
			errStr = "localCode初始化失败";
			break;

		case ERRORCODE_DOWNLOADFLAG:
			errStr = "下载标识初始化错误";
			break;
		
		case ERRORCODE_FOLDER:
			errStr = "文件夹名初始化失败";
			break;

		default:
			break;
		}

		try {
			error.put(ERRORSTRING, errStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		moduleContext.error(ret, error, true);

	}

	/**
	 * 
	 * @param moduleContext
	 */
	public static void jsUploadFilesToList(UZModuleContext moduleContext) {
			
			 // Resets the shared upload state before filling it, and stores the context that the
			 // save callbacks answer through.
			 OssData.upload_init();
			 OssData.moduleContext = moduleContext;	
			 
			
		// With no files parameter the method returns without sending any reply.
		if (moduleContext.isNull(js_files))
			return;
		else {
			JSONArray jsonArray = moduleContext.optJSONArray(js_files);//得到文件集合
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);//取得文件信息path和thumbPath
					String filePath = jsonObject.getString(js_files_filePath);
					String thumbPath = jsonObject.getString(js_files_thumbPath);

					File file = new File(filePath);
					File file_thumb = new File(thumbPath);
					
					
					// A pair where either file is missing is skipped without a reply; an entry
					// lacking path or thumbPath fails in getString and is skipped after logging.
					if(file.exists() && file_thumb.exists()){
						
						if(OssData.isCut){
							// Cropping runs before the lengths are read, so the total uses the
							// size of the rewritten thumbnail.
							cutSquareCenterImage(thumbPath);
						}
						
						OssData.uploadfileList.add(file);
						OssData.uploadfileThumbList_asyn.add(file_thumb);
						// Adds two pending uploads per pair, so two pairs of 3000 and 1000 bytes
						// give a count of 4 and a total of 8000.
						OssData.uploadfileCount +=2;
						/**
						 * totalSize = file + file_thumb;
						 */
						OssData.uploadfileTotalSize += file.length();
						OssData.uploadfileTotalSize += file_thumb.length();

					}
					

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
		}

	}

	/**
	 * 
	 * @param moduleContext
	 */
	public static void jsDownloadFilesToList(UZModuleContext moduleContext) {
		
		OssData.download_init();
		
		OssData.moduleContext = moduleContext;
		if(moduleContext.isNull(js_files))
			return ;
		else {
			JSONArray jsonArray = moduleContext.optJSONArray(js_files);

			for (int i = 0; i < jsonArray.length(); i++) {
				String fileKey = null;
				String fileName = null;
				try {
					// Each array element is an object key, and its last path segment becomes the
					// cached file name.
					fileKey = jsonArray.getString(i);
					fileName = new File(fileKey).getName();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				String cacheBasePath = Environment.getExternalStorageDirectory().getPath() + 
						CacheImagePath;
				String cacheImagePath = cacheBasePath + fileKey;
				assert (fileName != null);
				// The key's folders are kept under the cache root: "a/b/c.jpg" gives the folder
				// root + "a/b/" and then the file root + "a/b/c.jpg".
				cacheImagePath = new File(cacheImagePath).getParent()
						+ File.separator;
				
				// Keys that resolve outside the cache root, such as ones climbing with "..", are
				// dropped without a reply and are not counted.
				if (!isInsideDir(new File(cacheBasePath), new File(cacheImagePath + fileName)))
					continue;

				
				File cache = new File(cacheImagePath);
				if(!cache.exists())
					if(!cache.mkdirs())
						return;

				String filePath = cacheImagePath + fileName;
				File file = new File(filePath);
				if (!file.exists()){
					OssData.downLoadFilePathList_asyn.add(filePath);
					OssData.downloadFileKeyList.add(fileKey);
					OssData.downloadfileCount+=1;
				}else {
					// already cached: report it right away
					JSONObject rJson = new JSONObject();
					// A file already in the cache is answered at once with partStatus true and its
					// array position, as a non-final reply.
					putJson(rJson, PARTIMAGSTATUS, true);
					putJson(rJson, PARTIMAGEINDEX, String.valueOf(i));
					putJson(rJson, PARTIMAGEPATH, filePath);
					OssData.moduleContext.success(rJson, false);
				}
				
			}

			// If every file was cached or dropped, no download callback will fire, so the closing
			// reply is sent here.
			if (OssData.downloadfileCount == 0) {
				JSONObject rJson = new JSONObject();
				putJson(rJson, STATUS, "sucFile");
				OssData.moduleContext.success(rJson, true);
			}

		}
		
	}

	
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Canonical paths resolve ".." and links. The added separator stops a sibling such as
			// sw_image2 from matching the base sw_image, and the base itself does not count as
			// inside.
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns a centered square crop. Returns null if the file is missing, cannot be opened or is
	 * not an image, or if the image is already square. For example, 400x300 gives x = 50 and a
	 * 300x300 result.
	 */
	public static Bitmap getCutBitMap(String src) {
		Bitmap result = null;
		File file = new File(src);
		if (file.exists()) {
				Bitmap oriBitmap;
				try (FileInputStream imagFile = new FileInputStream(src)) {
					oriBitmap = BitmapFactory.decodeStream(imagFile);
				} catch (IOException e) {
					return result;
				}
				if (oriBitmap == null)
					return result;


				int orWidth = oriBitmap.getWidth();
				int orHeight = oriBitmap.getHeight();
				if (orWidth == orHeight)
					return result;
				else {
					int x = 0;
					int y = 0;
					if (orWidth > orHeight) {
						x = (orWidth - orHeight) / 2;
						orWidth = orHeight;
					} else {
						// In the portrait case, 300x400 gives y = 50 and keeps 300 rows; after
						// either branch both sides equal the shorter one.
						y = (orHeight - orWidth) / 2;
						orHeight = orWidth;
					}
					int cutSideLen = Math.min(orWidth, orHeight);
					result = Bitmap.createBitmap(oriBitmap, x, y, cutSideLen ,
							cutSideLen, null, false);
				}



		}
		return result;
	}
	
	public static CompressFormat getCompressFormat(String src) {
		CompressFormat result = null;
		String CompressType = "";
		File file = new File(src);
		CompressType = OssTools.getFileExt(file);
		// Only jpg, jpeg and png, in any case, map to a format; any other extension gives null.
		if (CompressType.equalsIgnoreCase("jpg")
				|| CompressType.equalsIgnoreCase("jpeg"))
			result = CompressFormat.JPEG;
		else if (CompressType.equalsIgnoreCase("png"))
			result = CompressFormat.PNG;
		
		return result;

	}
	
	
	public static boolean cutSquareCenterImage(String src) {
		boolean result = false;
		Bitmap bitmap = getCutBitMap(src);
		// Null means the image is already square or could not be read, and the file is left
		// untouched.
		if(bitmap == null) return true;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		CompressFormat cformat = getCompressFormat(src);
		// An extension with no format skips the write; otherwise the image is compressed at
		// quality 100 and written over the same path.
		if(cformat != null){
			bitmap.compress(cformat, 100,stream );
	        byte[] imgByte = stream.toByteArray();  
	        try {  
	            FileOutputStream fStream = new FileOutputStream(src);  
	            fStream.write(imgByte);  
	            fStream.flush();  
	            fStream.close();  
	            result = true;
	        } catch (FileNotFoundException e) {  
	        	// Returns false only when opening or writing the file fails; every other path ends
	        	// with true.
	        	return result; 
	        } catch (IOException e) {  
	        	return result;
	        }
		}
		
		
		
		return true;
		
	}
	
}
