/*
 * Reads the emoji definition asset into an AllChatEmoji for FaceConversionUtil, and offers small
 * path-string helpers.
 */
package com.my.releaseBox;

import android.content.Context;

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
    /** 从assets中读取表情配置文件的内容 */
    public static AllChatEmoji getEmojiFile(Context context,String path) {

        try {
        	AllChatEmoji emoji= new AllChatEmoji();
            String result = "";
            // The path is relative to the assets folder.
            InputStream in = context.getResources().getAssets().open(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str = null;
            try {
                while ((str = br.readLine()) != null) {
                    // Lines are joined without separators, which JSON parsing tolerates.
                    result += str;
                }
            } finally {
                br.close();
            }
            // Expects an array of category objects, each with "name" and "items"; each item has
            // "name", a file name with extension, and "text", its code.
            JSONArray ja=new JSONArray(result);
            
            List<String> keys=new ArrayList<String>();
            Map<String, List<ChatEmoji>> allce = new HashMap<String, List<ChatEmoji>>();
            for(int i=0;i<ja.length();i++){
            	JSONObject jo=ja.getJSONObject(i);
            	keys.add(jo.getString("name"));           	
            	JSONArray emojis=jo.getJSONArray("items");
                List<ChatEmoji> ces = new ArrayList<ChatEmoji>();
                
                for(int j=0;j<emojis.length();j++){
                	JSONObject emoji1 = emojis.getJSONObject(j);
                	ChatEmoji emojiEntry = new ChatEmoji();
                	// Strips the extension, so "smile.png" becomes "smile". A name with no "."
                	// throws StringIndexOutOfBoundsException, which these catch clauses do not
                	// handle.
                	String fileName=emoji1.getString("name").substring(0, emoji1.getString("name").lastIndexOf(".")) ;
                    int resID=context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
                    emojiEntry.setId(resID);
                    emojiEntry.setCharacter(emoji1.getString("text"));
                    emojiEntry.setFaceName(fileName);
                    emojiEntry.setClassify(jo.getString("name"));
                    ces.add(emojiEntry);
                }
                // A repeated category name replaces the earlier list here, but keys still lists
                // the name twice.
                allce.put(jo.getString("name"), ces);
            }
            emoji.setAllce(allce);
            emoji.getClassify().addAll(keys);
            return  emoji;          
       
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
			e.printStackTrace();
		}
        // Reached after an IOException or JSONException.
        return null;
    }
    public static String getRealPath(String path){
		if (path.contains("../")){
			path = path.replace("../", "");
			path = "widget/"+path;
		}
		else if (path.contains("file:///") && path.contains("widget")){
			path = path.substring(path.indexOf("widget"));
		}
		else if (path.contains("res") ){
			path = "widget/"+path.substring(path.indexOf("res"));
		}
		return path;
	}
    public static String getFileName(String path){
    	// Example: "a/b/smile.png" gives "smile".
    	return  path.substring(path.lastIndexOf("/")+1,path.lastIndexOf("."));
    }
    public static String getFileSifx(String path){
    	// Example: "smile.png" gives ".png".
    	return  path.substring(path.lastIndexOf("."));
    }
}
