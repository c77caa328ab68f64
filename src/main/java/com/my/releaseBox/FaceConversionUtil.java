/*
 * Keeps one shared instance that loads emoji definitions, maps each emoji code (bracketed text) to
 * a drawable name, and splits each category into fixed-size pages for a picker. getFileText must
 * run first, because it fills emojiMap, emojis, emojiclassify, emojiLists and key_page.
 * getExpressionString, getWordCount and FaceRelativeLayout then read that state.
 * getExpressionString puts a scaled ImageSpan over each known bracketed code in a string, while
 * addFace covers a whole string with one image. getWordCount measures text with each known code
 * counted as a four-character placeholder and each character above 255 counted twice.
 */
package com.my.releaseBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceConversionUtil {
    /** 每一页表情的个数 */
    private int pageSize = 20;
    /**
     * Created lazily by getInstace, so every caller of getInstace works on the same maps and
     * lists.
     */
    private static FaceConversionUtil mFaceConversionUtil;
    /** 保存于内存中的表情HashMap */
    private HashMap<String, String> emojiMap = new HashMap<String, String>();
    /** 保存于内存中的表情集合 */
    private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
    /** 表情分页的结果集合 */
    public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();
    /**
     * Category names in load order; ParseData replaces this with the loaded list.
     */
    public List<String> emojiclassify = new ArrayList<String>();
    /**
     * Maps a 1-based page number to its category name. FaceRelativeLayout puts a blank view before
     * the first page, so these keys equal its pager positions.
     */
    public HashMap<Integer,String> key_page=new HashMap<Integer,String>();
    private FaceConversionUtil() {

    }

    public static FaceConversionUtil getInstace() {
        if (mFaceConversionUtil == null) {
            mFaceConversionUtil = new FaceConversionUtil();
        }
        return mFaceConversionUtil;
    }

    /**
     * The pattern matches "[" followed by one or more non-"]" characters, then "]". Any exception
     * is logged, and the string is returned with whatever spans were already set.
     */
    public SpannableString getExpressionString(Context context, String str,int fontsize) {
        SpannableString spannableString = new SpannableString(str);
        /**（?:）表示非捕获分组,就是：括号里的东西作为整体*/
        Pattern sinaPatten = Pattern.compile("(?:\\[)([^\\]])+(?:\\])", Pattern.CASE_INSENSITIVE);
        try {
                // Scanning starts at offset 0 of the whole string.
                dealExpression(context, spannableString, sinaPatten, 0,fontsize);
            
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

	 /** 
     * 获取包括表情的输入内容的长度。 
     * @param inputContent 输入内容。 
     * @return 输入内容的长度。 
     */  
    public int getWordCount(String inputContent){  
        int result = 0;  
         
        Pattern sinaPatten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);//定义方括号匹配字符串的方式，通过正则的方式。  
        Matcher sinaMatcher = sinaPatten.matcher(inputContent);//开始查找是否有方括号，如果匹配正则则进入。  
        while(sinaMatcher.find()){//find相当于务while中指针移动，hasnext,next方法。  
            String inputGroup = sinaMatcher.group();//获取中括号中的内容。例如[em]则返回[em]  
   
            if (sinaMatcher.start() >= 0) {  
                // Only codes found in emojiMap are replaced; unknown bracketed text is counted
                // character by character.
                String resID=emojiMap.get(inputGroup);
                if(TextUtils.isEmpty(resID)){  
                    continue;  
                }else{  
                	// The matcher still scans the original string. replace swaps every occurrence
                	// of this code at once. Example: with "[a]" known, "[a]x" becomes "emojx" and
                	// counts 5.
                	inputContent = inputContent.replace(inputGroup, "emoj");
                }  
            }             
        }     
        // Example: "你好a" counts 2+2+1=5. A surrogate pair is visited at both of its chars, and
        // each visit adds 2, so it counts 4.
        for (int i = 0; i < inputContent.length(); i++) {  
            int codePoint = Character.codePointAt(inputContent, i);  
            if (codePoint < 0 || codePoint > 255) {//为汉字长度  
                result += 2;  
            } else {//为单个字符长度  
                result++;  
            }  
        }  
        return result;  
    }  
	/**
	 * Decodes imgId, scales it to a fontsize-by-fontsize square and spans the whole text with it.
	 * fontsize must be positive for createScaledBitmap. Null or empty text returns null.
	 */
	public SpannableString addFace(Context context, int imgId, String spannableString,int fontsize) {
        if(TextUtils.isEmpty(spannableString)){
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imgId);
        bitmap = Bitmap.createScaledBitmap(bitmap, fontsize, fontsize, true);
        ImageSpan imageSpan = new ImageSpan(context, bitmap,ImageSpan.ALIGN_BASELINE);
        SpannableString spannable = new SpannableString(spannableString);
        // With EXCLUSIVE_EXCLUSIVE, text typed at either edge of the span is not covered by the
        // image.
        spannable.setSpan(imageSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }


    /**
     * Each call spans only the first known code at or after start, then recurses from that code's
     * end. A new matcher rescans from the beginning, so matches before start are skipped. Example:
     * "[a][b]" spans 0–3, then recurses with start 3 and spans 3–6; since 6 equals the length,
     * recursion stops. Recursion depth grows with the number of codes.
     */
    private void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start,int fontsize) throws Exception {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            String value = emojiMap.get(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // getIdentifier returns 0 when the package has no drawable with that name, so the code
            // is left as text.
            int resId = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
            if (resId == 0) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            bitmap = Bitmap.createScaledBitmap(bitmap, fontsize, fontsize, true);
            ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);
            int end = matcher.start() + key.length();
            // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join the span, but text
            // inserted at its end does not.
            spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (end < spannableString.length()) {
                dealExpression(context, spannableString, patten, end,fontsize);
            }
            // Later matches were already handled by the recursive call, so the outer loop stops
            // here.
            break;
        }
    }

    /**
     * 从文件中获得表情数据
     */
    public void getFileText(Context context,String path) {
        // path is relative to the assets folder. If FileUtils returns null, ParseData leaves all
        // state unchanged.
        ParseData(FileUtils.getEmojiFile(context,path),context);
    }

    /**
     * 把数据转换为ChatEmoji对象 
     */
    private void ParseData(AllChatEmoji data,Context context) {
        if (null == data) {
            return;
        }
      
        try {
        	  // emojiclassify now refers to the loaded list itself, and key_page values are drawn
        	  // from the same String objects.
        	  emojiclassify= data.getClassify();
      	      for(String key : data.getClassify())
      	       {
      	    	  // emojis is appended to and never cleared. A character repeated across categories
      	    	  // keeps the last face name.
      	    	  emojis.addAll(data.getAllce().get(key));
      	    	  for(ChatEmoji em: data.getAllce().get(key)){
      	    	  emojiMap.put(em.getCharacter(), em.getFaceName());
      	    	  }
      	       }
      
            // If an exception is thrown before this point, emojiLists keeps its earlier value,
            // while emojiMap and emojis may already be partly filled.
            emojiLists = getEmojiByPages(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    
    /**
     * Pages each category on its own, so no page mixes two categories. Every page is padded with
     * blank entries to pageSize, and then a delete entry is appended. Each page therefore has 21
     * entries, which is three rows in the 7-column grid; an empty category yields 20 blanks plus
     * the delete entry.
     */
    private List<List<ChatEmoji>> getEmojiByPages(AllChatEmoji data)
    {
    	List<List<ChatEmoji>> EmojiLists= new ArrayList<List<ChatEmoji>>() ;
    	
    	for(String key : data.getClassify())
	    {	List<ChatEmoji> list = data.getAllce().get(key); 
	    if (list.size() > pageSize)
	    {
	        // Example: 45 emojis give 45/20=2 with remainder 5, so 3 pages: 0–20, 20–40 and 40–45,
	        // the last padded with 15 blanks.
	        int pageNum = list.size() / pageSize;
	        if (list.size() % pageSize > 0) {
	            pageNum++;
	        }
	        for (int i = 0; i < pageNum; i++)
	        {
	        	int start=i * pageSize;
	        	int end=start+pageSize;
	            if(end>list.size()){
	            	end=list.size();
	            }
	            List<ChatEmoji> subList = new ArrayList<ChatEmoji>();
	            subList.addAll(list.subList(start,end));
	            
	            if (subList.size() < pageSize) {
	                for (int j = subList.size(); j < pageSize; j++) {
	                    ChatEmoji object = new ChatEmoji();
	                    subList.add(object);
	                }
	            }

	            // The delete entry is recognised by its id alone. FaceRelativeLayout compares ids
	            // against the same face_del_icon lookup.
	            if (subList.size() == pageSize) {
	                ChatEmoji object = new ChatEmoji();
	                object.setId(UZResourcesIDFinder.getResDrawableID("face_del_icon"));
	                subList.add(object);
	            }

	           EmojiLists.add(subList);
	           // The size after add makes page numbers start at 1.
	           key_page.put(EmojiLists.size(),key);
	        }
	    }
	 else if (list.size() <= pageSize)
	    {
	        List<ChatEmoji> subList = new ArrayList<ChatEmoji>();
	        subList.addAll(list.subList(0, list.size()));
	     
	        if (subList.size() < pageSize) {
	            for (int i = subList.size(); i < pageSize; i++) {
	                ChatEmoji object = new ChatEmoji();
	                subList.add(object);
	            }
	        }

	        if (subList.size() == pageSize) {
	            ChatEmoji object = new ChatEmoji();
	            object.setId(UZResourcesIDFinder.getResDrawableID("face_del_icon"));
	            subList.add(object);
		    }
	        EmojiLists.add(subList); 
	        key_page.put(EmojiLists.size(),key);
	    }
	}
    return EmojiLists;
}
    
    /**
     * Pages the flat emojis list: page p covers entries p*20 up to p*20+20, padded and given a
     * delete entry like the category pages. page*pageSize must not exceed emojis.size(), or
     * subList throws.
     */
    private List<ChatEmoji> getData(int page) {
        int start = page * pageSize;
        int end = start + pageSize;
        if (end > emojis.size()) {
            end = emojis.size();
        }
        List<ChatEmoji> list = new ArrayList<ChatEmoji>();
        list.addAll(emojis.subList(start, end));
        if (list.size() < pageSize) {
            for (int i = list.size(); i < pageSize; i++) {
                ChatEmoji object = new ChatEmoji();
                list.add(object);
            }
        }
        
        if (list.size() == pageSize) {
            ChatEmoji object = new ChatEmoji();
            object.setId(UZResourcesIDFinder.getResDrawableID("face_del_icon"));
            list.add(object);
        }
        return list;
    }

}
