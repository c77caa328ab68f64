/*
 * Builds a post-composer overlay for a web-view module. It is a text input inside a scroll view
 * above a bottom bar of nav buttons, with an optional repost card, an emoji panel and a grid of
 * picked images. jsmethod_init reads the layout parameters into fields, inserts the view tree and
 * registers window listeners, so it must run before anything else here. After that, nav-button
 * taps, scroll gestures and edit-text events toggle the keyboard and emoji panel through the
 * shared flags showkey, showEmoji and changecheck, and resize the box through change and
 * changeEmoj. Picked images flow through onActivityResult into lts and tiles, are compressed on a
 * worker thread, and are returned with the text by jsmethod_value.
 */
package com.my.releaseBox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zhy.csalbum.MyBitmapUtils;
import com.my.csalbum.PicSelectActivity;
import com.syviza.show.PvShowActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseBox extends UZModule{
	/**
	 * Geometry from the rect parameter. height and y are treated as dp and go through dip2px
	 * wherever they are used, while w and x are put into layout params unconverted, so they act as
	 * pixels.
	 */
	private int height;
	private int w;
	private int x;
	private int y;
	/**
	 * Optional androidY offset in dp. It replaces y in the resize math only when y is 0 and fixedY
	 * is positive, and any positive value also stops the global-layout listener from collapsing
	 * the box.
	 */
	private int fixedY;
	/**
	 * Pixel height of the area hidden by the keyboard. It is recorded once by the layout listener,
	 * the first time more than 100 px is obscured, and is not measured again after that.
	 */
	private int keyBoardHeight;
	private int bottomHeight; // 添加底部导航的总高度
	private int fontsize = 16;
	private DisplayMetrics dm;
	private boolean showkey = false;
	private boolean showEmoji = false;	// 是否显示了表情面板
	/**
	 * Paired with showkey by the layout listener: every handler sets it equal to showkey, and the
	 * listener flips it to !showkey on each pass once the keyboard height is known.
	 */
	private boolean changecheck = false;
	/**
	 * Created only when a repost card is added; getUrlImage posts the decoded header bitmap to it.
	 */
	private MyHandler mmHandler;
	private MyEditText mMyEditText;
	private MyScrollView sv;
	private LinearLayout layout_text;
	private RelativeLayout rl;
	/**
	 * Created by initEmotionUI during init; every handler below calls setVisibility on it and so
	 * relies on init having run.
	 */
	private RelativeLayout emojiRl;
	private LinearLayout layout_textImage;
	private LineWrapLayout fixGridLayout;
	/**
	 * Ordered source paths of the selected images. It is passed to the picker and the previewer,
	 * updated in place by getDiffrentAndRemove, and iterated by jsmethod_value to build the files
	 * array.
	 */
	private ArrayList<String> lts = new ArrayList<String>();
	/**
	 * Paths that were new in the latest picker result; getGridListView builds one tile for each.
	 */
	private ArrayList<String> diff = new ArrayList<String>();
	/**
	 * Synchronized because the compression thread in onActivityResult writes to it while the UI
	 * thread reads it in jsmethod_value.
	 */
	private Map<String, String> zipImages = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Keyed by source path and read by jsmethod_value as thumbPath. It is handed to
	 * MyBitmapUtils.getImageThumbnail together with each tile path.
	 */
	private Map<String, String> cutImages = new HashMap<String, String>();
	/**
	 * Request code for the picker; onActivityResult ignores results carrying any other code.
	 */
	private static final int SHOW_SELECT_PIC = 115;
	/**
	 * Stays null when no checkbox row is built, in which case jsmethod_value leaves isForward out
	 * of its result.
	 */
	private CheckBox cbView;
	private Message message;
	private Handler mHandler;
	private Point size;
	private LinearLayout repostLayout;
	private String imgPath;
	private ImageView showImage;
	/**
	 * Kept in fields so that a repeated init can unregister the listeners of the previous one.
	 */
	private ViewTreeObserver.OnWindowFocusChangeListener focusListener;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	
	public ReleaseBox(UZWebView webView) {
		super(webView);
	}

	/*********************************************************
	 * 初始化界面
	 *********************************************************/
	@UzJavascriptMethod
	@SuppressLint("NewApi")
	public void jsmethod_init(UZModuleContext moduleContext) throws JSONException {
		// 设置rect
		JSONObject js = moduleContext.optJSONObject("rect");
		// Must run first, because height, w, x, y and fixedY are read by every sizing step below.
		initRect(js);
		// 初始化表情面板
		JSONObject emoticonUI = moduleContext.optJSONObject("emoticonUI");
		// Loads the emoji definitions from the emoticonJsonPath file; getString throws
		// JSONException if emoticonUI is present without that key.
		if(emoticonUI != null) {		
			// 用于显示表情加载所有表情
			String path = emoticonUI.getString("emoticonJsonPath");
			FaceConversionUtil.getInstace().getFileText(mContext,FileUtils.getRealPath(path)
					);
		}
		// 初始化底部导航
		LinearLayout layout = initNavBottomUI(moduleContext);
		// 设置软键盘模式
		mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		// 初始化文本输入框下级布局
		layout_textImage = new LinearLayout(mContext);
		// Vertical column holding the text box at index 0. onActivityResult inserts the image grid
		// at index 1, and a repost card, when present, is appended after the text box.
		layout_textImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		layout_textImage.setOrientation(LinearLayout.VERTICAL);
		layout_textImage.setScrollContainer(false);
		// 初始化文本输入框
		layout_text = new LinearLayout(mContext);
		layout_text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout_text.setId(747);
		layout_text.setScrollContainer(false);
		// inputUI is required: if it is absent this is null, and getString throws JSONException
		// when a key is missing, so fontSize, fontColor and placeholder must all be present.
		JSONObject inputUI = moduleContext.optJSONObject("inputUI");
		//设置字体大小
		if(inputUI.getString("fontSize") != null && !inputUI.getString("fontSize").isEmpty()){
			fontsize = inputUI.getInt("fontSize");
		}
		if(mMyEditText == null) {
			mMyEditText = new MyEditText(mContext);
		} else if (mMyEditText.getParent() != null) { // init called again moves the input into the new box
			((ViewGroup) mMyEditText.getParent()).removeView(mMyEditText);
		}
		mMyEditText.setGravity(Gravity.TOP);
		mMyEditText.setBackgroundColor(Color.WHITE);
		mMyEditText.setPadding(10, 10, 10, 30);
		// The keyboard never opens just because the field gains focus; it opens only through the
		// explicit showSoftInput calls below. This setter needs API 21, which is why the method
		// carries the NewApi suppression.
		mMyEditText.setShowSoftInputOnFocus(false);
		mMyEditText.setFocusableInTouchMode(true);
		mMyEditText.requestFocus();
		mMyEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mMyEditText.setId(1002);
		mMyEditText.setScrollContainer(false);
		mMyEditText.setLineSpacing(0.5f, 1.0f);
		mMyEditText.setTag("mMyEditText");
		// fontsize is in dp and converted to pixels, e.g. 16 dp at density 2 gives 16*2+0.5 =
		// 32.5, truncated to 32 px.
		mMyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip2px(mContext, fontsize));
		// A color is applied only when it contains '#'; Color.parseColor throws
		// IllegalArgumentException for any other malformed value.
		if(!inputUI.getString("fontColor").isEmpty() && inputUI.getString("fontColor").contains("#")){
			mMyEditText.setTextColor(Color.parseColor(inputUI.getString("fontColor")));
		}
		mMyEditText.setHint(inputUI.getString("placeholder"));
		layout_text.addView(mMyEditText);
		layout_textImage.addView(layout_text);
		//判断是否有转发的内容
		JSONObject rePostBox = moduleContext.optJSONObject("rePostBox");
		if(rePostBox != null){
			this.addRepostView(rePostBox);
		}
		sv = new MyScrollView(mContext);
		// Scroll area height in dp is height minus bottomHeight, which by now includes the
		// checkbox row, e.g. 400 - (50 + 30) = 320 dp.
		sv.setLayoutParams(new ViewGroup.LayoutParams(w, dip2px(mContext, height - bottomHeight)));
		sv.addView(layout_textImage);
		sv.setBackgroundColor(Color.WHITE);
		// 有自定义的背景加载背景颜色
		if(moduleContext.optString("bgColor")  != null &&  !moduleContext.optString("bgColor").isEmpty()){
			sv.setBackgroundColor(Color.parseColor(moduleContext.optString("bgColor")));
		}
		sv.setClickable(true);
		sv.setFillViewport(true);
		sv.setId(1003);
		
		// The outer container is the full box height; the scroll view sits at its top and the nav
		// bar is pinned to its bottom by the rule below.
		rl = new RelativeLayout(mContext);
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(mContext, height)));
		rl.setId(1999);
		
		rl.addView(sv);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(mContext, bottomHeight));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(layout, rlp);

		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(mContext, height));

		// x goes in as raw pixels while y is converted from dp, matching how initRect's values are
		// used elsewhere.
		rlp1.leftMargin = x;
		rlp1.topMargin = dip2px(mContext, y);
		// Without fixedOn the box goes into the current window; otherwise the named frame and the
		// fixed flag are passed on.
		if(moduleContext.isNull("fixedOn")){
			insertViewToCurWindow(rl, rlp1);
		}else{
			insertViewToCurWindow(rl, rlp1, moduleContext.optString("fixedOn"),moduleContext.optBoolean("fixed"));
		}
		// 初始化表情ui
		this.initEmotionUI(moduleContext);		
		// init called again replaces the window listeners of the previous init instead of adding more
		mContext.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		mContext.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		// 设置窗口焦点变化监听事件
		mContext.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener(){
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				// Any window focus change, gained or lost, collapses the box: the keyboard is
				// hidden, the height restored and the emoji panel hidden.
				if (mContext != null) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); // 收起键盘
					change(false);
					showkey = false;
					emojiRl.setVisibility(View.GONE);
					showEmoji = false;
				}
			}
		});
		// 设置软键盘弹出事件
		mContext.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Obscured height is the root height minus the visible frame, e.g. root 1920 with
				// a visible frame of 0..1100 gives 820 px, above 100, so 820 is recorded as
				// keyBoardHeight and the box shrinks.
				Rect r = new Rect();
				// 获取root在窗体的可视区域
				mMyEditText.getWindowVisibleDisplayFrame(r); 
				// 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
				int rootInvisibleHeight = mMyEditText .getRootView().getHeight() - (r.bottom - r.top); 
				// 若不可视区域高度大于100，则键盘显示
				if (keyBoardHeight <= 100) {
					if (rootInvisibleHeight > 100) {
						keyBoardHeight = rootInvisibleHeight;
						change(true);
					}
				} else {// 键盘隐藏
					// After a handler sets changecheck equal to showkey, the first layout pass
					// only flips changecheck, and the second pass collapses the box. This happens
					// only if the emoji panel is hidden, fixedY is not positive and the window
					// soft-input mode is nonzero.
					if(changecheck != showkey  && mContext != null  && !showEmoji && fixedY <= 0 && mContext.getWindow().getAttributes().softInputMode != 0){ 
						showkey = false;
		                change(showkey);
					}
					changecheck = !showkey;
				}
			}
		});
	}

	/**
	 * 初始化表情弹出框
	 */
	private void initEmotionUI(UZModuleContext moduleContext) throws JSONException{
		// The 218 dp emoji panel is given the edit text and is added to the activity content,
		// pinned to the bottom of the window rather than inside the box.
		FaceRelativeLayout fr = new FaceRelativeLayout(mContext,mMyEditText);
		fr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dip2px(mContext,218)));
		emojiRl = new RelativeLayout(mContext);
		emojiRl.addView(fr);
		emojiRl.setBackgroundColor(Color.BLUE);
		emojiRl.setTag("emojiRl");
		emojiRl.setId(159);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dip2px(mContext, 218));
		layoutParams.gravity = Gravity.BOTTOM;
		mContext.addContentView(emojiRl, layoutParams);
		// Starts INVISIBLE so that a layout pass can give it a position; it is then set GONE on a
		// later message. changeEmoj later reads its getTop() to size the box above it.
		emojiRl.setVisibility(View.INVISIBLE);
		emojiRl.post(new Runnable() {
			public void run() {
				Rect rect = new Rect();
				emojiRl.getLocalVisibleRect(rect);
				emojiRl.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 初始化底部导航布局
	 * @return 底部导航布局
	 * @throws JSONException
	 */
	private LinearLayout initNavBottomUI(UZModuleContext moduleContext) throws JSONException {
		JSONObject navBottomUI = moduleContext.optJSONObject("navBottomUI");
		// navBottomUI and its rect are required; getJSONObject and getJSONArray throw
		// JSONException when they are missing.
		JSONObject navBottomUIRect = navBottomUI.getJSONObject("rect");
		//判断是否需要显示固定是否转发选项
		JSONObject navBottomCheck = moduleContext.optJSONObject("checkBox");
		// bottomHeight in dp starts as the nav bar height, and the checkbox row height is added
		// further down.
		bottomHeight = navBottomUIRect.getInt("h");
		JSONArray navBtns = navBottomUI.getJSONArray("navBtns");
		AssetManager asm = mContext.getAssets();
		LinearLayout layout = new LinearLayout(mContext);
		layout.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("border"));
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setId(1004);
		
		// Divider geometry: 1 dp wide and bottomHeight minus 10 dp tall, with 10 px top and bottom
		// margins.
		LinearLayout.LayoutParams line_lp = new LinearLayout.LayoutParams(dip2px(mContext, 1), dip2px(mContext,bottomHeight-10));
		line_lp.setMargins(0, 10, 0, 10);
		dm = new DisplayMetrics();
		// dm is filled only here, and change, getGridListView and getUrlImage all read it, so they
		// depend on init having run.
		getContext().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		for (int i = 0; i < navBtns.length(); i++) {
			JSONObject btn = navBtns.getJSONObject(i);
			MyImageView mv = new MyImageView(mContext, moduleContext);
			Bitmap bitmap = null;
			String path = btn.getString("bg");
			try {
				// Button images come from the app assets. On IOException the bitmap stays null and
				// the button shows no image.
				InputStream in = asm.open(FileUtils.getRealPath(path));
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			mv.setImageBitmap(bitmap);
			mv.setPadding(0, 10, 0, 10);
			// The button's JSON is kept as the tag; MyImageView.onClick reads its type from it.
			mv.setTag(btn);	
			// Each button gets an equal share of the screen width, e.g. 1080 px / 3 buttons = 360
			// px. Dividers take extra width on top of that.
			mv.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels/navBtns.length(), dip2px(mContext, bottomHeight)));
			layout.addView(mv);
			// Dividers go only between buttons, not after the last one; getBoolean throws if
			// isSplit is missing.
			if(i != navBtns.length() -1 && navBottomUI.getBoolean("isSplit")) {
				MyLineView my = new MyLineView(mContext);
				my.setBackgroundColor(Color.parseColor("#e1e1e1"));
				my.setLayoutParams(line_lp);
				layout.addView(my);
			}
		}
		// With a checkbox row of positive height, the nav bar is wrapped under that row and the
		// wrapper is returned instead. Type 0 aligns the checkbox to the end.
		if (navBottomCheck != null) {
			JSONObject navBottomCheckRect = navBottomCheck.getJSONObject("rect");
			if(navBottomCheckRect.getInt("h") > 0){
				LinearLayout layout1 = new LinearLayout(mContext);
				layout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				layout1.setId(1005);
				layout1.setOrientation(LinearLayout.VERTICAL);
				layout1.setBackgroundColor(Color.WHITE);
				// 固定是否转发布局
				LinearLayout checkLayout = new LinearLayout(mContext);
				checkLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(mContext, navBottomCheckRect.getInt("h"))));
				if(navBottomCheck.getInt("type") == 0){
					checkLayout.setGravity(Gravity.END);
				}
				checkLayout.setPadding(0, 0, dip2px(mContext, 8), 0);
				cbView = new CheckBox(mContext);
				cbView.setText(navBottomCheck.getString("title"));
				cbView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip2px(mContext, 14));
				cbView.setGravity(Gravity.CENTER);
				checkLayout.addView(cbView);
				layout1.addView(checkLayout);
				layout1.addView(layout);
				// The row height is added so the scroll-view sizing in init and change leaves room
				// for both rows.
				bottomHeight += navBottomCheckRect.getInt("h");
				return layout1;
			}
		}
		return layout;
	}
	
	private void initRect(JSONObject js) throws JSONException {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		
		// js.get throws JSONException for a missing key, so h, x, y and w must be present. Values
		// that do not parse as int fall back to defaults, e.g. 100.5 becomes "100.5" and fails
		// isInteger.
		if (js.get("h") != null && isInteger(String.valueOf(js.get("h")))) {
			height = js.getInt("h");
		} else {
			// 设置默认的高度
			height = size.y;
		}
		if (js.get("x") != null && isInteger(String.valueOf(js.get("x")))) {
			x = js.getInt("x");
		} else {
			// 默认的x是0
			x = 0;
		}
		if (js.get("y") != null && isInteger(String.valueOf(js.get("y")))) {
			y = js.getInt("y");
		} else {
			// 默认的y也是0
			y = 0;
		}
		if (js.get("w") != null && isInteger(String.valueOf(js.get("w")))) {
			w = js.getInt("w");
		} else {
			w = size.x;
		}
		// Unlike the four keys above, androidY is optional because has() is checked first.
		if(js.has("androidY") && isInteger(String.valueOf(js.get("androidY")))) {
			fixedY = js.getInt("androidY");
		}else{
			fixedY =0;
		}
	}

	/*********************************************************
	 * 确定按钮执行方法
	 *********************************************************/
	@UzJavascriptMethod
	public void jsmethod_value(UZModuleContext moduleContext) {
		// 获取传入的msg
		String msg = moduleContext.optString("msg");
		// 获取发布框允许输入的字数限制
		int textLimit = 2000;
		// optString gives an empty string for an absent key, which fails isInteger, so the limit
		// stays 2000.
		if(moduleContext.optString("textLimit")  != null && isInteger(moduleContext.optString("textLimit"))){
			textLimit = moduleContext.optInt("textLimit");
		}
		// With a non-empty msg the call only fills the input and sends no callback. Without one it
		// reports the current text, images and forward flag.
		if(mMyEditText != null){
			if(msg != null && !msg.isEmpty()){
				mMyEditText.setText(msg);
			}else{
				JSONObject ret = new JSONObject();
				try {
					// 没有输入文字的情况下返回空值
					if(mMyEditText.getText() == null) {
						ret.put("val","");
					}else{
						// 判段内容是否超过字数限制
						if(FaceConversionUtil.getInstace().getWordCount(mMyEditText.getText().toString()) > textLimit){
							Toast.makeText(mContext.getApplicationContext(), "字符数不能超过"+String.valueOf(textLimit), Toast.LENGTH_SHORT).show();
							moduleContext.interrupt();
							return;
						}
						ret.put("val", mMyEditText.getText());
					}
					// 返回压缩图片的绝对路径地址
					if (!zipImages.isEmpty() && lts !=null && lts.size() >0 && !cutImages.isEmpty()) {
						JSONArray ja = new JSONArray();
						// Entries follow lts order. An image whose compression has not finished
						// has no zipImages entry, and putting a null value removes the key, so its
						// object lacks path.
						for (String key : lts) {
							JSONObject jo = new JSONObject();
							jo.put("thumbPath", cutImages.get(key));
							jo.put("path", zipImages.get(key));
							ja.put(jo);
						}	
						ret.put("files",ja);
					}else{ // 没有选择图片
						ret.put("files", "");
					}
					//返回是否转发
					if (cbView != null) {
						ret.put("isForward", cbView.isChecked());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.success(ret, false);
			}
		}
	}
	
	public class MyImageView extends ImageView implements View.OnClickListener{
		private UZModuleContext moduleContext;
		public MyImageView(Context context, UZModuleContext moduleContext) {
			super(context);
			this.moduleContext = moduleContext;
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The tag is the button JSON set in initNavBottomUI. Type 0 opens the picker, type 1
			// toggles the emoji panel and type 2 toggles the keyboard.
			JSONObject navBtn = (JSONObject) v.getTag();			
			try {
				if(navBtn.getInt("type") == 0){
					Intent intent = new Intent(mContext,PicSelectActivity.class);
					// The current selection goes to the picker, so the result that reaches
					// onActivityResult is the full desired list, not only additions.
					intent.putStringArrayListExtra("selectList",lts);
					ReleaseBox.this.startActivityForResult(intent,SHOW_SELECT_PIC);
				}
				if(navBtn.getInt("type") == 1){
					if(showEmoji){
						// Closing the panel restores the full height through changeEmoj(false).
						changeEmoj(false);
						emojiRl.setVisibility(View.GONE);
						showEmoji = false;
					}else{
						if (mContext != null) {
							// The box is first shrunk to end at the panel's top edge, then the
							// keyboard is hidden and the panel shown.
							changeEmoj(true);
							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); //收起键盘
							showkey = false;
							// Setting changecheck equal to showkey here starts the layout
							// listener's two-pass cycle described in init.
							changecheck = showkey;
							if(emojiRl != null){
								emojiRl.setVisibility(View.VISIBLE);
							}
							showEmoji = true;
							mMyEditText.setFocusableInTouchMode(true);
							mMyEditText.requestFocus();
						}
					}
				}else if(navBtn.getInt("type") == 2){
					if (mContext != null) {
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						if(showkey){
							imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); //收起键盘
							showkey = false;
							changecheck = showkey;
							change(showkey);
						}else{
							mMyEditText.setFocusableInTouchMode(true);
							mMyEditText.requestFocus();
							// SHOW_FORCED is needed because the field is set not to show the
							// keyboard on focus.
							imm.showSoftInput(mMyEditText, InputMethodManager.SHOW_FORCED);// 强制打开软件盘
							showkey = true;
							changecheck = showkey;
							change(showkey);
						}
						emojiRl.setVisibility(View.GONE);
						showEmoji = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	class MyLineView extends ImageView{
		public MyLineView(Context context) {
			super(context);
		}
	}
	
	/**
	 * Scroll area that closes the keyboard and emoji panel on a fling and opens the keyboard on a
	 * single tap.
	 */
	class MyScrollView extends ScrollView implements View.OnTouchListener,GestureDetector.OnGestureListener{
		private Context context;
		private GestureDetector mGestureDetector = new GestureDetector(mContext,this);
		public MyScrollView(Context context) {
			super(context);
			this.context = context;
			setOnTouchListener(this);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the detector go on to recognize the fling or tap that
			// follows.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); //收起键盘
			change(false);
			showkey = false;
			changecheck = showkey;
			emojiRl.setVisibility(View.GONE);
			showEmoji = false;
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i("MyGesture", "onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mMyEditText.setFocusableInTouchMode(true);
			mMyEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mMyEditText, InputMethodManager.SHOW_FORCED);// 强制打开软件盘
			showkey = true;
			changecheck = showkey;
			change(showkey);
			emojiRl.setVisibility(View.GONE);
			showEmoji = false;
            return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning the detector's result consumes events it handles, so those never reach
			// ScrollView's own touch handling. Moves for which onScroll returns false pass
			// through, so scrolling still works.
			return mGestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * 根据软键盘是否显示调整布局高度
	 */
	private void change(boolean bs) {
		// Keyboard shown: the box ends at the keyboard, e.g. 1920 px screen - fixedY 64 dp at
		// density 3 (192 px) - 820 px keyboard = 908 px. Keyboard hidden: the configured height is
		// restored.
		if (bs) {
			if(y == 0 && fixedY > 0) { // 传入了对应的y值
				restHeight(rl, dm.heightPixels - dip2px(mContext, fixedY) - keyBoardHeight);
			} else {
				restHeight(rl, dm.heightPixels - dip2px(mContext, y) - keyBoardHeight);
			}
		} else {
			restHeight(rl, dip2px(mContext, height));
		}
		// The scroll view always follows the container height minus both bottom rows.
		restHeight(sv, rl.getLayoutParams().height - dip2px(mContext, bottomHeight));
	}
	
	/**
	 * 根据表情面板是否显示调整布局高度
	 */
	private void changeEmoj(boolean bs) {
		if(bs) {
			if(y == 0 && fixedY > 0 ){ // 传入了对应的y值
				// Height reaches down to the emoji panel's top edge, measured from the box's top
				// offset.
				restHeight(rl, (emojiRl.getTop() - dip2px(mContext, fixedY)));
			}else{
				restHeight(rl, (emojiRl.getTop() - dip2px(mContext, y)));
			}
		} else {
			restHeight(rl, (dip2px(mContext, height)));
		}
		restHeight(sv, rl.getLayoutParams().height - dip2px(mContext, bottomHeight));
	}

	/**
	 * Reassigning the layout params triggers a new layout. The view must already have params,
	 * which holds for rl and sv once init has run.
	 */
	private void restHeight(View view, int height) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = height;
		view.setLayoutParams(lp);
	}
	
	class MyEditText extends EditText implements View.OnClickListener,View.OnKeyListener,View.OnFocusChangeListener{
		public MyEditText(Context context) {
			super(context);
			this.setOnClickListener(this);
			this.setOnKeyListener(this);
			this.setOnFocusChangeListener(this);
		}
		
		@Override
		public void onClick(View v) {
			// Tapping the field forces the keyboard open and hides the emoji panel, because the
			// field is set not to open it on focus.
			if (mContext != null) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mMyEditText, InputMethodManager.SHOW_FORCED);// 强制打开软件盘
				showkey = true;
				changecheck = showkey;
				change(showkey);
				emojiRl.setVisibility(View.GONE);
				showEmoji = false;
			}
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(mContext != null) {
				// 软键盘tab
				if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && showkey) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); //收起键盘
					showkey = false;
					changecheck = showkey;
					change(showkey);
					return true;
				}
				// 表情tab
				if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && showEmoji) {
					emojiRl.setVisibility(View.GONE);
					showEmoji = false;
					// showEmoji is false at this point, so this restores the full height.
					change(showEmoji);
					return true;
				}	
			}	
			return false;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus collapses everything; gaining focus does nothing here.
			if (!hasFocus && mContext != null) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),0); //收起键盘
				change(false);
				showkey = false;
				changecheck = showkey;
				emojiRl.setVisibility(View.GONE);
				showEmoji = false;
			}
		}
	}
	
	/**
	 * Rounds half up by adding 0.5 before truncating, e.g. 5 dp at density 1.5 gives 7.5+0.5 = 8
	 * px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, non-digit and out-of-range text
	 * alike, e.g. "3000000000", so all of these give false.
	 */
	public static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 获取list2中新增的元素，并从list1及布局中剔除只存在于list1中的元素
	 */
	private static ArrayList<String> getDiffrentAndRemove(LineWrapLayout fixGridLayout, List<String> list1, List<String> list2) {
		// Counts each path across both lists: paths whose count stays 1 exist in only one list.
		// E.g. list1 [a,b] and list2 [b,c] give a=1, b=2, c=1, so a's tile is removed from the
		// grid and from list1, and c is returned as new.
		Map<String, Integer> map = new HashMap<String, Integer>(
				list1.size() + list2.size());
		ArrayList<String> diff = new ArrayList<String>();
		// Counting the longer list first seeds every entry from it with 1 before the shorter list
		// is tallied.
		List<String> maxList = list1;
		List<String> minList = list2;
		if (list2.size() > list1.size()) {
			maxList = list2;
			minList = list1;
		}
		for (String string : maxList) {
			map.put(string, 1);
		}
		for (String string : minList) {
			Integer cc = map.get(string);
			if (cc != null) {
				map.put(string, ++cc);
				continue;
			}
			map.put(string, 1);
		}
		// The order of the returned paths follows HashMap iteration, not the picker's order.
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			if (entry.getValue() == 1) {
				if (list1.contains(entry.getKey())) {
					fixGridLayout.removeView(fixGridLayout.findViewWithTag(entry.getKey()+"pic_relative"));
					list1.remove(entry.getKey());
				}else{
					diff.add(entry.getKey());
				}
			}
		}
		return diff;
	}
	
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
				if(msg.obj != null) {
					// The bitmap comes from getUrlImage's worker thread. The Handler is bound to
					// the looper of the thread that ran addRepostView, so the ImageView is updated
					// there.
					showImage.setImageBitmap((Bitmap) msg.obj);
				}
			}
	}
	

	private Bitmap getUrlImage(String url) {
		Bitmap img = null;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		try {
			// Downloaded images are cached under the external cache dir. The file name is the
			// URL's last segment, taken from and including the final slash.
			File file = new File(mContext.getExternalCacheDir() + "/booktasteCache");
			if (!file.exists() && !file.isDirectory()) {
				file.mkdir();
			}
			File f = new File(file.getPath()+"/", url.substring(url.lastIndexOf("/")));
			// A cached file is decoded at full size and posted with no downsampling; only fresh
			// downloads are scaled.
			if(f.exists() && f.isFile()){
				FileInputStream in = new FileInputStream(f);
				try {
					img = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				Message message = new Message();
				message.obj = img;
				mmHandler.sendMessage(message);
			}else{
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setUseCaches(false);
				InputStream is;
				byte[] data;
				try {
					conn.connect();
					is = conn.getInputStream();
					data = readStream(is);
				} finally {
					// Also closes the stream when reading fails.
					conn.disconnect();
				}
				FileOutputStream out = new FileOutputStream(f);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				// This first decode reads only the bounds into newOpts.
				BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
				newOpts.inJustDecodeBounds = false;
				int w = newOpts.outWidth;
				int h = newOpts.outHeight;
				// 最大高度为屏幕高度的一半
				float hh = dm.heightPixels / 2;
				// 最大宽度为屏幕宽度的一半
				float ww = dm.widthPixels / 2;
				// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
				int be = 1;
				// The sample factor fits the longer side into half the screen, e.g. 2000x1000 on a
				// 1080 px wide screen gives ww 540 and be = (int)(2000/540) = 3. Square images
				// keep be = 1.
				if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
					be = (int) (newOpts.outWidth / ww);
				} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
					be = (int) (newOpts.outHeight / hh);
				}
				if (be <= 0)
					be = 1;
				// 设置缩放比例
				newOpts.inSampleSize = be;
				// 重新读入图片，注意此时已经把options.inJustDecodeBounds设为false
				if(data != null){
					img = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
					message= new Message();
					message.obj = img;
					mmHandler.sendMessage(message);
				}
				// 释放资源
				is.close();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Copies the stream in 1 KB chunks until end of stream, then closes the input stream.
	 */
	private byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == SHOW_SELECT_PIC){
			// The grid is created on the first result and inserted at index 1, between the text
			// box and any repost card.
			if (fixGridLayout == null) { //如果是第一次选择，则重新添加fixGridLayout，并把它放置到layout_textImage对象中；
				fixGridLayout = new LineWrapLayout(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(15, 15, 15, 0);
				fixGridLayout.setLayoutParams(layoutParams);
				layout_textImage.addView(fixGridLayout, 1);
			}
			// The add tile is removed first so that new tiles go before it; getGridListView
			// appends it again while fewer than 9 images are selected.
			fixGridLayout.removeView(fixGridLayout.findViewWithTag("add_pic_button"));
			ArrayList<String> paths = data.getStringArrayListExtra("result");
			// lts loses paths that are absent from the new result, and their tiles are removed;
			// the returned new paths are appended to keep order.
			diff = getDiffrentAndRemove(fixGridLayout, lts, paths);
			lts.addAll(diff);
			getGridListView();
			// Created on the thread delivering the result. Each message carries a source path: it
			// reveals that path's tile once compressed, or removes the tile through its delete
			// button when saving failed.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// msg.obj is the source path; what is 1 when its copy could not be saved. A tile
					// removed meanwhile is not found.
					View iv = fixGridLayout.findViewWithTag(msg.obj + "pic_relative");
					if (iv != null && msg.what == 1) {
						iv.findViewWithTag(msg.obj + "pic_delete").performClick();
						Toast.makeText(mContext.getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
					} else if (iv != null) {
						iv.setVisibility(View.VISIBLE);
					}
					super.handleMessage(msg);
				}
			};
			if(mContext != null) {// 在后台线程中压缩新选择的图片
				// Final copies give the worker this result's list and handler, even though diff
				// and mHandler are reassigned by the next result.
				final ArrayList<String> added = diff;
				final Handler handler = mHandler;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						String filepath = mContext.getExternalCacheDir().getPath();
						File file = new File(filepath + "/booktasteCache");
						if (!file.exists() && !file.isDirectory()) {
							file.mkdir();
						}
						for (String srcPath : added) {
							try {
								zipImages.put(srcPath,MyBitmapUtils.saveImage(dm, file, srcPath, srcPath));
								// The handler finds the tile by this path and shows it once the
								// compressed copy is saved, or removes it when saving failed.
								handler.obtainMessage(0, srcPath).sendToTarget();
							} catch (IOException e) {
								handler.obtainMessage(1, srcPath).sendToTarget();
							}
						}
					}
				});
				thread.start();
			}
		}
	}
		
	private void getGridListView() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		size = new Point();
		wm.getDefaultDisplay().getSize(size);
		// Three tiles per row after 60 px of side space, e.g. (1080 - 60) / 3 = 340 px square.
		int wh = (dm.widthPixels - 30 - 30) / 3;
		for (int i = 0; i < diff.size(); i++) {
			RelativeLayout imageBtn = new RelativeLayout(mContext);
			imageBtn.setLayoutParams(new AbsListView.LayoutParams(wh,wh));
			// Each new tile stays hidden until the compression handler in onActivityResult reveals
			// it.
			imageBtn.setVisibility(View.INVISIBLE);
			final ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setTag(diff.get(i));
			MyView ib = new MyView(mContext);
			ib.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("pic_delete_ico"));
			// Tags are the source path plus a suffix, so the handler and the delete listener can
			// find a tile by path alone.
			ib.setTag(diff.get(i) + "pic_delete");
			imageBtn.setTag(diff.get(i) + "pic_relative");
			
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the suffix recovers the path; the tile and its lts entry go, while
					// the zipImages and cutImages entries stay, though jsmethod_value ignores them
					// since it iterates lts.
					String path = v.getTag().toString().replace("pic_delete","");
					fixGridLayout.removeView(fixGridLayout.findViewWithTag(path+ "pic_relative"));
					lts.remove(path);
					int wh = (dm.widthPixels - 30 - 30) / 3;
					// Deleting below the 9-image cap restores the add tile if it is not already
					// there.
					if (fixGridLayout.findViewWithTag("add_pic_button") == null) {
						RelativeLayout imageBtn = new RelativeLayout(mContext);
						MyView add = new MyView(mContext);
						add.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("add_pic_button"));
						imageBtn.setLayoutParams(new AbsListView.LayoutParams(wh, wh));
						imageBtn.setTag("add_pic_button");
						imageBtn.addView(add);
						add.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mContext,
										PicSelectActivity.class);
								intent.putStringArrayListExtra("selectList",lts);
								startActivityForResult(intent, SHOW_SELECT_PIC);// 启动新的activity用于选择图片;
							}
						});
						fixGridLayout.addView(imageBtn);
					}
				}
			});
			// For an empty path the tile is still added, but with no image or delete button.
			if(!diff.get(i).isEmpty()){
				RelativeLayout.LayoutParams rlbt = new RelativeLayout.LayoutParams(50,50);
				rlbt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.setImageBitmap(MyBitmapUtils.getImageThumbnail(diff.get(i), wh, wh,cutImages,mContext.getExternalCacheDir()));
				imageBtn.addView(imageView);
				imageBtn.addView(ib, rlbt);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent viewPhoto = new Intent(mContext,PvShowActivity.class);
						viewPhoto.putStringArrayListExtra("mDatas", lts);
						// The preview opens at the tapped image's index in lts.
						viewPhoto.putExtra("position",lts.indexOf(imageView.getTag()));
						mContext.startActivity(viewPhoto);
					}
				});
			}	
			fixGridLayout.addView(imageBtn);
		}
		//gridview最后一格添加加号图片item
		if (lts.size() < 9) {
			RelativeLayout imageBtn = new RelativeLayout(mContext);
			imageBtn.setLayoutParams(new AbsListView.LayoutParams(wh, wh));
			MyView add = new MyView(mContext);
			add.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("add_pic_button"));
			imageBtn.setTag("add_pic_button");
			imageBtn.addView(add);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PicSelectActivity.class);
					intent.putStringArrayListExtra("selectList", lts);
					startActivityForResult(intent, SHOW_SELECT_PIC);
				}
			});
			fixGridLayout.addView(imageBtn);
		}
	}
	
	/**
	 * 添加转发内容布局
	 * @param rePostBox
	 * @throws JSONException
	 */
	private void addRepostView(JSONObject rePostBox) throws JSONException {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate with a root attaches the card to layout_textImage and returns that root, so
		// repostLayout is layout_textImage itself and the lookups below search the whole column.
		repostLayout = (LinearLayout) inflater.inflate(UZResourcesIDFinder.getResLayoutID("repost_content"), layout_textImage);
		showImage = (ImageView) repostLayout.findViewById(UZResourcesIDFinder.getResIdID("repost_img"));
		imgPath = rePostBox.getString("headImage");
		// The handler is created before the worker thread starts, so getUrlImage always has a
		// target for its message.
		mmHandler = new MyHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getUrlImage(imgPath);
			}
		}).start();
		TextView nickname = (TextView) repostLayout.findViewById(UZResourcesIDFinder.getResIdID("nickname"));
		nickname.setText(rePostBox.getString("title"));
		TextView repostTime = (TextView) repostLayout.findViewById(UZResourcesIDFinder.getResIdID("repostTime"));
		repostTime.setText(rePostBox.getString("extraTitle"));
		TextView content = (TextView) repostLayout.findViewById(UZResourcesIDFinder.getResIdID("content"));
		// The content text is passed through FaceConversionUtil with the view's text size rounded
		// to whole pixels.
		content.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, rePostBox.getString("content"),(int)(content.getTextSize() + 0.5)));
	}
	
	/**
	 * 根据uri获取文件路径
	 * @param context
	 * @param uri
	 * @return 文件路径
	 */
	private String getFilePathByContentResolver(Context context, Uri uri) {
		String filePath = null;
		// A null uri yields null. A null cursor throws IllegalArgumentException, and only a
		// single-row result has its DATA column read; any other row count yields null.
		if (null == uri) {
			return filePath;
		}
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		if (c == null) {
			throw new IllegalArgumentException("Query on " + uri + " returns null result.");
		}
		try {
			if ((c.getCount() == 1) && c.moveToFirst()) {
				filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} finally {
			c.close();
		}
		return filePath;
	}
}
