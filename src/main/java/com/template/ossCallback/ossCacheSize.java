/*
 * Measures the bytes stored under the image cache folder on external storage and returns the total
 * to the module context as one JSON reply. run builds the path, sums it with getDirSize, formats
 * the total in the unit chosen by sizeType, and then adds status true before sending.
 */
package com.template.ossCallback;

import android.os.Environment;

import com.template.tools.Constant;
import com.template.tools.OssTools;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.math.BigDecimal;

import org.json.JSONObject;

public class ossCacheSize implements Runnable,Constant{

	/**
	 * Expected to be one of SIZE_B to SIZE_GB; any other value sends a reply that has status but
	 * no cacheSize.
	 */
	int sizeType;
	UZModuleContext moduleContext;
	public ossCacheSize(int sizeType, UZModuleContext moduleContext){
		this.sizeType = sizeType;
		this.moduleContext = moduleContext;
	}
	public void run() {
		String cacheImagePath = Environment.getExternalStorageDirectory().getPath() + 
				CacheImagePath;

		double size = 0;
		File cacheDir = new File(cacheImagePath);
		if (cacheDir.exists())
			size = getDirSize(cacheDir);
		JSONObject retSize = new JSONObject();
		switch (sizeType) {
		 
		case SIZE_B:
			BigDecimal bdB = new BigDecimal(size);
			// Bytes keep one decimal place and get no unit suffix, so 2048 bytes gives "2048.0".
			String rtSize = bdB.setScale(1,
					BigDecimal.ROUND_HALF_UP).toString();
			OssTools.putJson(retSize,CACHESIZE,rtSize);
			break;
		case SIZE_KB:
			// The division runs in double, so 1536 bytes gives 1.5 and then "1.5Kb".
			BigDecimal kbSize = new BigDecimal(size / 1024);
			rtSize = kbSize.setScale(1, BigDecimal.ROUND_HALF_UP)
					.toString()
					+ "Kb";
			OssTools.putJson(retSize,CACHESIZE,rtSize);					
			break;
		case SIZE_MB:
			BigDecimal mbSize = new BigDecimal(size / (1024 * 1024));
			rtSize = mbSize.setScale(1, BigDecimal.ROUND_HALF_UP)
					.toString()
					+ "Mb";
			OssTools.putJson(retSize,CACHESIZE,rtSize);
			break;
		case SIZE_GB:
			BigDecimal gbSize = new BigDecimal(size
					/ (1024 * 1024 * 1024));
			rtSize = gbSize.setScale(1, BigDecimal.ROUND_HALF_UP).toString()
					+ "Gb";
			OssTools.putJson(retSize,CACHESIZE,rtSize);
			break;
		default:
			break;
		}
		OssTools.putJson(retSize, STATUS, true);
		// The true flag is the one this code uses for the last reply to a call; progress updates
		// elsewhere pass false.
		moduleContext.success(retSize, true);

		
	}
	/*
	 * 获取路径下文件夹大小
	 */
	public static double getDirSize(File file) {
		// 判断文件是否存在
		double size = 0;
		// Sums all files below the path in bytes, recursing into subfolders. A path that does not
		// exist, or a folder that cannot be listed, adds 0.
		if (file.exists()) {
			// 如果是目录则递归计算其内容的总大小
			if (file.isDirectory()) {
				File[] children = file.listFiles();

				if (children != null)
					for (File f : children)
						size += getDirSize(f);
			} else {// 如果是文件则直接返回其大小,以“字节”为单位
				size = file.length();
			}
		} else {
			System.out.println("文件或者文件夹不存在，请检查路径是否正确！");
		}
		return size;
	}


}
