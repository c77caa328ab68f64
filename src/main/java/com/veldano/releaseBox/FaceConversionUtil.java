/*
 * Turns bracketed tokens such as "[smile]" in text into inline images, using a token-to-drawable
 * map loaded from a JSON asset. getFileText must run first: it reads the asset through
 * FileUtils.getEmojiFile, and ParseData fills emojiMap, emojis, emojiclassify, emojiLists and
 * key_page. getEmojiByPages cuts each category into grid pages of pageSize cells, padded with
 * blank entries and ended by a delete-key entry, and records in key_page which category each
 * 1-based page number belongs to. Until data is loaded, getExpressionString and getWordCount find
 * no tokens in emojiMap and leave text as it is. One shared instance is handed out by getInstace.
 */
package com.veldano.releaseBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.my.releaseBox.ChatEmoji;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 用来把特殊文字转换成表情图
 */
public class FaceConversionUtil {

	/**
	 * Created on the first getInstace call; FaceRelativeLayout reads its public lists and map
	 * directly from this one object.
	 */
	private static FaceConversionUtil mFaceConversionUtil;
	/**
	 * 每一页表情的个数
	 */
	private int pageSize = 20;

	/**
	 * Maps a token such as "[smile]" to the drawable resource name used to find its image.
	 */
	private HashMap<String, String> emojiMap = new HashMap<String, String>();
	/**
	 * Every entry of every loaded category in file order; only getData pages over this flat list.
	 */
	private List<ChatEmoji> emojis = new ArrayList<ChatEmoji>();
	/**
	 * One list per grid page, each pageSize + 1 long: emoji, blank padding, then the delete key.
	 */
	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();
	public List<String> emojiclassify = new ArrayList<String>();// 存放key
	/**
	 * Maps a 1-based page number to its category name; the numbers match ViewPager positions in
	 * FaceRelativeLayout, where position 0 is a blank page. The map is never cleared, so a second
	 * load overwrites numbers from 1 upward.
	 */
	public HashMap<Integer, String> key_page = new HashMap<Integer, String>();

	private FaceConversionUtil() {
		super();
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 根据文本替换成图片
	 * 
	 * @param context
	 * @param text
	 * 原文本
	 * @return 处理后的文本
	 */
	public SpannableString getExpressionString(Context context, String text, int fontsize) {
		SpannableString spannableString = new SpannableString(text);

		// Matches '[' then one or more characters other than ']' then ']', so "[a]b]" yields "[a]"
		// and "[]" is not matched.
		String zhengze = "\\[[^\\]]+\\]";
		// 通过传入的正则表达式来生成一个pattern
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		// Decoding or scaling failures are only logged; the text comes back with whatever spans
		// were set before the failure.
		try {
			dealExpression(context, spannableString, sinaPatten, 0,fontsize);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	public int getWordCount(String text) {
		int WordCount = 0;// 字节长度，1个汉字为2个字节，1个数字或字母为1个字节
		String zhengze = "\\[[^\\]]+\\]";
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		Matcher matcher = sinaPatten.matcher(text);
		// Each known token is replaced by the four ASCII letters "emoj", so it counts as 4; e.g.
		// "[smile]hi" with a known token gives "emojhi" and a count of 6. Unknown tokens count at
		// full length.
		while (matcher.find()) {// 先用正则表达式，把替换emoj
			String key = matcher.group();
			if (matcher.start() >= 0) {
				String value = emojiMap.get(key);
				if (!TextUtils.isEmpty(value)) {
					text = text.replace(key, "emoj");
				}
			}
		}
		for (int i = 0; i < text.length(); i++) {
			// Code points 0 to 255 count 1 and all others 2, so "ab中" gives 1 + 1 + 2 = 4; a
			// character outside the BMP is visited at both of its char indices and adds 2 each
			// time.
			int ascii = Character.codePointAt(text, i);
			if (ascii >= 0 && ascii <= 255)
				WordCount++;
			else
				WordCount += 2;
		}
		return WordCount;
	}

	/**
	 * 添加表情
	 * 
	 * @param fontsize
	 */
	public SpannableString addFace(Context context, int ImgId, String spannableStr, int fontsize) {
		// Empty or null input gives null instead of a span, so callers must check before
		// inserting.
		if (TextUtils.isEmpty(spannableStr)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ImgId);
		// Scales the image to a square of fontsize pixels to match the text height; a fontsize of
		// 0 or less makes createScaledBitmap throw.
		bitmap = Bitmap.createScaledBitmap(bitmap, fontsize, fontsize, true);
		ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);
		SpannableString spannableString = new SpannableString(spannableStr);
		// One span covers the whole token text, so the token stays in the Editable but is drawn as
		// a single picture.
		spannableString.setSpan(imageSpan, 0, spannableStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	/**
	 * 对spanableString进行正则判断，如果符合要求，则以表情图片代替
	 * 
	 * @param context
	 * @param spannableString
	 * @param patten
	 * @param start
	 * @throws Exception
	 */
	private void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start,int fontsize)
			throws Exception {
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// Tokens before start were already handled by an outer call of this method.
			if (matcher.start() < start) {
				continue;
			}
			String value = emojiMap.get(key);
			if (TextUtils.isEmpty(value)) {
				continue;
			}
			// Looks the name up among drawables in the app package; 0 means none exists and the
			// token stays as text.
			int resId = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
			// 通过上面匹配得到的字符串来生成图片资源id
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			bitmap = Bitmap.createScaledBitmap(bitmap, fontsize, fontsize,
					true);
			ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BASELINE);

			// 计算该图片名字的长度，也就是要替换的字符串的长度
			int end = matcher.start() + key.length();
			// 将该图片替换字符串中规定的位置中
			spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// Each call sets one span and then recurses from the end of that token with a fresh
			// matcher, so the depth grows with the number of replaced tokens; "[a][b]" handles
			// "[a]" at depth 1 and "[b]" at depth 2.
			if (end < spannableString.length()) {
				// 如果整个字符串还未验证完，则继续。。
				dealExpression(context, spannableString, patten, end,fontsize);
			}
			// Ends this level, since the recursive call has already covered the rest of the text.
			break;
		}
	}

	/**
	 * 获得解析后的文本文件
	 * 
	 * @param context
	 */
	public void getFileText(Context context, String file) {
		// getEmojiFile returns null on read or JSON errors, and ParseData then returns without
		// touching earlier loaded data.
		AllChatEmoji data = FileUtils.getEmojiFile(context, file);
		ParseData(data, context);
	}

	/**
	 * 解析字符
	 * 
	 * @param data
	 * @param context
	 */
	private void ParseData(AllChatEmoji data, Context context) {
		if (data == null) {
			return;
		}
		try {

			// emojiclassify and emojiLists are replaced on each call, while emojis and emojiMap keep
			// growing across calls.
			emojiclassify = data.getClassify();
			for (String c : data.getClassify()) {
				emojis.addAll(data.getAllce().get(c));

				for (ChatEmoji cc : data.getAllce().get(c)) {
					// A token present in several categories keeps the face name from the last
					// category that holds it.
					emojiMap.put(cc.getCharacter(), cc.getFaceName());
				}
			}
			emojiLists = getEmojiByPages(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 将表情分页
	 * 
	 * @param data
	 * @return
	 */
	private List<List<ChatEmoji>> getEmojiByPages(AllChatEmoji data) {
		List<List<ChatEmoji>> dataLists = new ArrayList<List<ChatEmoji>>();
		List<ChatEmoji> templist;
		for (String c : data.getClassify()) {
			templist = data.getAllce().get(c);
			// The page count is the ceiling of size / pageSize: 45 entries with pageSize 20 give 2
			// full pages plus 1, so 3 pages.
			if (templist.size() > pageSize) {
				int size = templist.size() / pageSize;
				if (templist.size() % pageSize > 0) {
					++size;
				}
				for (int i = 0; i < size; i++)

				{
					// Only the last page takes the remainder: for i = 2 with 45 entries, 60 > 45,
					// so newPageSize = 45 − 40 = 5 and the slice is [40, 45).
					int newPageSize = (i * pageSize + pageSize) > templist.size() ? templist.size() - i * pageSize : pageSize;
					int fromIndex = i * pageSize, toIndex = i * pageSize + newPageSize;
					List<ChatEmoji> addL = new ArrayList<ChatEmoji>();
					addL.addAll(templist.subList(fromIndex, toIndex));
					// Blank entries fill the page to pageSize cells, so the 5-entry page gets 15
					// blanks.
					if (addL.size() < pageSize) {
						for (int j = addL.size(); j < pageSize; j++) {
							ChatEmoji object = new ChatEmoji();
							addL.add(object);
						}
					}
					// Padding makes this hold on every page, so the delete-key entry always sits
					// at index pageSize and each page has 21 items.
					if (addL.size() == pageSize) {
						ChatEmoji object = new ChatEmoji();
						object.setId(UZResourcesIDFinder.getResDrawableID("face_del_icon"));
						addL.add(object);
					}
					dataLists.add(addL);
					// dataLists.size() is the page's 1-based number counted across all categories.
					key_page.put(dataLists.size(), c);
				}
			} else if (templist.size() <= pageSize) {

				// A category of pageSize entries or fewer, including an empty one, becomes exactly
				// one page.
				List<ChatEmoji> addL = new ArrayList<ChatEmoji>();
				addL.addAll(templist.subList(0, templist.size()));

				if (addL.size() < pageSize) {
					for (int j = addL.size(); j < pageSize; j++) {
						ChatEmoji object = new ChatEmoji();
						addL.add(object);
					}
				}
				if (addL.size() == pageSize) {
					ChatEmoji object = new ChatEmoji();
					object.setId(UZResourcesIDFinder.getResDrawableID("face_del_icon"));
					addL.add(object);
				}
				dataLists.add(addL);
				key_page.put(dataLists.size(), c);
			}
		}

		return dataLists;
	}

	/**
	 * 取出指定页的表情，不足一页用空表情补齐，末尾加删除键
	 * 
	 * @param i
	 * @return
	 */
	private List<ChatEmoji> getData(int i) {
		// Page i covers [i·20, i·20 + 20) cut at the list end; a start past the end makes subList
		// throw.
		int startIndex = i * pageSize;
		int endIndex = startIndex + pageSize;

		if (endIndex > emojis.size()) {
			endIndex = emojis.size();
		}
		List<ChatEmoji> addL = new ArrayList<ChatEmoji>();
		addL.addAll(emojis.subList(startIndex, endIndex));
		if (addL.size() < pageSize) {
			for (int j = addL.size(); j < pageSize; j++) {
				ChatEmoji object = new ChatEmoji();
				addL.add(object);
			}
		}
		// 判断为20时执行
		if (addL.size() == pageSize) {
			ChatEmoji object = new ChatEmoji();
			object.setId(UZResourcesIDFinder.getResDrawableID("face_del_icon"));
			addL.add(object);
		}
		return addL;
	}
}
