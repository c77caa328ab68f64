/*
 * Reads UTF-8 text files from the app's assets and parses them as JSON, and offers string helpers
 * for paths and file names. getEmojiFile expects a JSON array of categories, each with a "name"
 * and an "items" array whose entries have an image file "name" and a token "text"; it builds one
 * ChatEmoji per entry and an AllChatEmoji holding category order and per-category lists. Both
 * loaders return null after any read or JSON error.
 */
package com.veldano.releaseBox;

import android.content.Context;
import com.my.releaseBox.ChatEmoji;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
	/**
	 * 解析asset文件夹下的表情json文件
	 * 
	 * @param context
	 * @return
	 */
	public static AllChatEmoji getEmojiFile(Context context, String filepath) {
		String result = "";
		try {
			AllChatEmoji emoji = new AllChatEmoji();
			// 获取输入流
			InputStream mAssets = context.getResources().getAssets().open(filepath);
			// Lines are joined without line breaks, which JSON parsing accepts because breaks
			// between tokens are only whitespace.
			BufferedReader br = new BufferedReader(new InputStreamReader(mAssets, "UTF-8"));
			String str = "";
			try {
				while ((str = br.readLine()) != null) {
					result += str;
				}
			} finally {
				// Closing in finally releases the asset stream even when reading throws.
				br.close();
			}

			JSONArray ja = new JSONArray(result);

			// 获取到分类数据
			List<String> keys = new ArrayList<String>();
			// 获取表情数据
			Map<String, List<ChatEmoji>> allce = new HashMap<String, List<ChatEmoji>>();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);

				// keys keeps the file's category order; a repeated name appears twice in keys
				// while allce keeps only its last list.
				keys.add(jo.getString("name"));

				JSONArray emojis = jo.getJSONArray("items");

				List<ChatEmoji> ces = new ArrayList<ChatEmoji>();

				for (int j = 0; j < emojis.length(); j++) {
					JSONObject emoji2 = emojis.getJSONObject(j);

					ChatEmoji emojiEntry = new ChatEmoji();

					// Drops the extension, so "smile.png" becomes "smile"; a name with no dot
					// makes substring throw.
					String fileName = emoji2.getString("name").substring(0, emoji2.getString("name").lastIndexOf("."));

					// 0 when the app has no drawable of that name.
					int resID = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());

					emojiEntry.setId(resID);
					emojiEntry.setCharacter(emoji2.getString("text"));
					emojiEntry.setFaceName(fileName);
					emojiEntry.setClassify(jo.getString("name"));
					ces.add(emojiEntry);
				}

				allce.put(jo.getString("name"), ces);
			}

			emoji.setAllce(allce);

			emoji.getClassify().addAll(keys);
			return emoji;
		} catch (IOException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONArray getContentLayouts(Context context, String filepath) {
		String result = "";
		try {
			// 获取输入流
			InputStream mAssets = context.getResources().getAssets().open(filepath);
			BufferedReader br = new BufferedReader(new InputStreamReader(mAssets, "UTF-8"));
			String str = "";
			try {
				while ((str = br.readLine()) != null) {
					result += str;
				}
			} finally {
				br.close();
			}

			return new JSONArray(result);
		} catch (IOException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getRealPath(String path) {
		if (path.contains("../")) {
			path = path.replace("../", "");
			path = "widget/" + path;
		} else if (path.contains("file:///")&&path.contains("widget")) {
			path = path.substring(path.indexOf("widget"));
		} else if(path.contains("res")){
			path="widget/"+path.substring(path.indexOf("res"));
		}
		return path;
	}

	public static String getFileName(String fileUrl) {
		// "a/b/icon.png" gives "icon".
		return fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.lastIndexOf("."));
	}

	public static String getFileSifx(String fileUrl) {
		// The result keeps the dot: "icon.png" gives ".png".
		return fileUrl.substring(fileUrl.lastIndexOf("."));
	}
}
