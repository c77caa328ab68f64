/*
 * Builds a native post editor on top of the current window for the web page's JavaScript. It has a
 * header with back and publish buttons, a text box, an optional repost card, a grid of picked
 * images, optional form cells read from a JSON file, a bottom button bar with an optional
 * checkbox, and an emoji panel. jsmethod_open builds the views and installs the window listeners.
 * After that, the nav buttons, scroll gestures and edit text callbacks show or hide the keyboard
 * and emoji panel through the shared flags showkey, showEmoji and changecheck, and resize rl and
 * sv through change and changeEmoj. Picker results arrive in onActivityResult, which compares them
 * with lts, adds tiles and compresses new images on a background thread. Publishing or
 * jsmethod_value reads the text, the image maps and the checkbox back into one JSON result for the
 * callback.
 */
package com.veldano.releaseBox;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syviza.show.PvShowActivity;
import com.my.releaseBox.LineWrapLayout;
import com.zhy.csalbum.MyBitmapUtils;
import com.veldano.csalbum.PicSelectActivity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance drives one editor. Its fields are shared by the listeners and anonymous classes
 * below, and those run on the main thread. The background threads touch only zipImages, the
 * message field and the handlers they post to.
 */
public class ReleaseBox extends UZModule {
	/**
	 * Text size in dp, 16 unless inputUI gives a fontSize. It is turned into pixels with dip2px
	 * before being set, so the text scales with screen density.
	 */
	private int fontsize = 16;
	private MyScrollView sv;
	private RelativeLayout rl;
	private DisplayMetrics dm;
	private MyEditText mMyEditText;
	private LinearLayout layout_textImage;
	private LinearLayout layout_text;
	private LinearLayout allLinear;
	private RelativeLayout emojiRl;

	private Point size;
	private LineWrapLayout fixGridLayout;
	/**
	 * Height of the whole editor area (rl) in dp, set by initRect. It is 300 in form mode,
	 * otherwise the screen height in dp minus 69. For example, 1920 px at density 3 is 640 dp,
	 * which gives 571.
	 */
	private int height;
	/**
	 * Height in dp of the bottom bar, plus the checkbox row when that row is shown. It is
	 * subtracted from rl's height to size the scroll view, so the bar fits below it.
	 */
	private int bottomHeight;
	private boolean showkey = false;
	private boolean showEmoji = false;
	/**
	 * Explicit keyboard toggles set this equal to showkey, so the next global layout pass skips
	 * its check. Every layout pass with a known keyboard height ends by setting it to the opposite
	 * of showkey.
	 */
	private boolean changecheck = false;
	private int x;
	private int y;
	/**
	 * Display width in px, used as the scroll view's width. x and y are reset to 0 here.
	 */
	private int w;

	private ArrayList<String> lts = new ArrayList<String>();
	/**
	 * Paths added by the most recent picker result; getGridListView makes their tiles and the
	 * compression thread started with them saves their copies.
	 */
	private ArrayList<String> diff = new ArrayList<String>();
	private Handler mHandler;
	private Message message;
	/**
	 * initContents replaces it, the ContentLayout cells fill it in, and publishing requires every
	 * value to be non-empty.
	 */
	private Map<String, String> resultContents = new HashMap<String, String>();
	/**
	 * Maps each source path to the path of its compressed copy. The compression thread writes it
	 * while the main thread reads it, which is why it is a synchronized map.
	 */
	private Map<String, String> zipImages = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Maps each source path to a thumbnail path. It is handed to the thumbnail helper in
	 * getGridListView and read back as thumbPath when results are built.
	 */
	private Map<String, String> cutImages = new HashMap<String, String>();
	private LinearLayout repostLayout;

	private ImageView showImage;
	/**
	 * Created on the thread that calls addRepostView, so the avatar bitmap decoded on the download
	 * thread is applied to showImage on that thread.
	 */
	private MyHandler mmHandler;

	private String imgPath;
	private CheckBox cbView;
	/**
	 * Keyboard height in px. It stays 0 until the first layout pass that finds more than 100 px of
	 * the window covered, and after that it is not updated.
	 */
	private int keyBoardHeight;
	private int fixedY;
	private static final int SHOW_SELECT_PIC = 115;
	/**
	 * Kept so that the next call to open can remove these exact listener objects from the decor
	 * view's observer.
	 */
	private ViewTreeObserver.OnWindowFocusChangeListener focusListener;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	public ReleaseBox(UZWebView webView) {
		super(webView);
	}

	@UzJavascriptMethod
	@SuppressLint("NewApi")
	public void jsmethod_open(final UZModuleContext moduleContext) throws JSONException {

		JSONObject js = moduleContext.optJSONObject("rect");
		// dm must be filled before initRect, which reads dm.heightPixels to derive the editor
		// height.
		dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		initRect(js, moduleContext);
		JSONObject emoticonUI = moduleContext.optJSONObject("emoticonUI");
		if (emoticonUI != null) {
			String path = emoticonUI.getString("emoticonJsonPath");
			// 获取表情集合
			FaceConversionUtil.getInstace().getFileText(mContext, FileUtils.getRealPath(path));
		}
		// Must run before the scroll view is sized, because it sets bottomHeight, including the
		// checkbox row, which the size calculation below subtracts.
		LinearLayout layout = initNavBottomUI(moduleContext);

		mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

		layout_textImage = new LinearLayout(mContext);
		layout_textImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout_textImage.setOrientation(LinearLayout.VERTICAL);
		layout_textImage.setScrollContainer(false);

		layout_text = new LinearLayout(mContext);
		layout_text.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout_text.setId(747);
		layout_text.setScrollContainer(false);

		JSONObject inputUI = moduleContext.optJSONObject("inputUI");
		// inputUI must be present with fontSize and fontColor keys. getString throws JSONException
		// for a missing key, and open passes that exception on.
		if (inputUI.getString("fontSize") != null && !inputUI.getString("fontSize").isEmpty()) {
			fontsize = inputUI.getInt("fontSize");
		}
		if (mMyEditText == null) {
			mMyEditText = new MyEditText(mContext);
		} else if (mMyEditText.getParent() != null) { // open called again moves the input into the new editor
			((ViewGroup) mMyEditText.getParent()).removeView(mMyEditText);
		}
		mMyEditText.setGravity(Gravity.TOP);
		mMyEditText.setBackgroundColor(Color.WHITE);
		mMyEditText.setPadding(10, 10, 10, 30);
		// Focus alone does not raise the keyboard. The click, tap and nav handlers show it
		// explicitly, so showkey and the layout sizes change together.
		mMyEditText.setShowSoftInputOnFocus(false);
		mMyEditText.setFocusableInTouchMode(true);
		mMyEditText.requestFocus();

		mMyEditText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mMyEditText.setId(1002);
		mMyEditText.setScrollContainer(false);
		mMyEditText.setLineSpacing(0.5f, 1.0f);
		mMyEditText.setTag("mMyEditText");
		mMyEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip2px(mContext, fontsize));

		// The colour is only applied when the string contains '#'. Color.parseColor throws on
		// other formats.
		if (!inputUI.getString("fontColor").isEmpty() && inputUI.getString("fontColor").contains("#")) {
			mMyEditText.setTextColor(Color.parseColor(inputUI.getString("fontColor")));
		}
		mMyEditText.setHint(moduleContext.optString("placeholder"));
		layout_text.addView(mMyEditText);
		layout_textImage.addView(layout_text);

		// The repost card is appended after the text row. The image grid created later is inserted
		// at index 1, so it sits between the text and the card.
		if (moduleContext.optJSONObject("rePostBox") != null) {
			addRepostView(moduleContext.optJSONObject("rePostBox"));
		}

		sv = new MyScrollView(mContext);
		// The scroll view takes height minus bottomHeight dp, leaving room for the bar that is
		// pinned to the bottom of rl below.
		sv.setLayoutParams(new LayoutParams(w, dip2px(mContext, height - bottomHeight)));
		sv.addView(layout_textImage);
		sv.setBackgroundColor(Color.WHITE);

		if (moduleContext.optString("bgColor") != null && !moduleContext.optString("bgColor").isEmpty()) {
			sv.setBackgroundColor(Color.parseColor(moduleContext.optString("bgColor")));
		}

		sv.setClickable(true);
		sv.setFillViewport(true);
		sv.setId(1003);

		rl = new RelativeLayout(mContext);
		rl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dip2px(mContext, height)));
		rl.setId(1999);
		rl.addView(sv);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(mContext, bottomHeight));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addView(layout, rlp);

		allLinear = new LinearLayout(mContext);
		allLinear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		allLinear.setOrientation(LinearLayout.VERTICAL);
		allLinear.setBackgroundColor(Color.parseColor("#ffffff"));

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout header = (RelativeLayout) inflater.inflate(UZResourcesIDFinder.getResLayoutID("head_layout"), allLinear, false);
		TextView headtext = (TextView) header.findViewById(UZResourcesIDFinder.getResIdID("text"));

		headtext.setText(moduleContext.optString("title"));
		ImageButton backBtn = (ImageButton) header.findViewById(UZResourcesIDFinder.getResIdID("backBtn"));
		// Only reports {"ret":"back"} to the page. The views stay in place.
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("ret", "back");
					moduleContext.success(ret, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		Button fabu = (Button) header.findViewById(UZResourcesIDFinder.getResIdID("nextStep"));
		fabu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 2000 is used unless the textLimit option parses as an integer. For example,
				// "500" gives 500, while "abc" keeps 2000.
				int textLimit = 2000;
				if (moduleContext.optString("textLimit") != null && isInteger(moduleContext.optString("textLimit"))) {
					textLimit = moduleContext.optInt("textLimit");
				}
				if (mMyEditText != null) {
					JSONObject ret = new JSONObject();
					try {
						if (mMyEditText.getText() == null) {
							ret.put("val", "");
						} else {
							// When the text is longer than the limit, as counted by the emoji
							// helper, the user sees a toast and the call is interrupted, so no
							// result is sent.
							if (FaceConversionUtil.getInstace().getWordCount(mMyEditText.getText().toString()) > textLimit) {
								Toast.makeText(mContext.getApplicationContext(), "字符数不能超过" + String.valueOf(textLimit), Toast.LENGTH_SHORT).show();
								
								moduleContext.interrupt();
								return;
							}
							ret.put("val", mMyEditText.getText());
						}
						// files is "" unless lts and both image maps have entries. Otherwise there
						// is one object per lts entry, in lts order. An image whose copy is not
						// yet saved gets a null path, and put with null leaves out the "path" key.
						if (zipImages.isEmpty() || lts == null || lts.size() <= 0 || cutImages.isEmpty()) {
							ret.put("files", "");
						} else {
							JSONArray ja = new JSONArray();
							for (String key : lts) {
								JSONObject jo = new JSONObject();
								jo.put("thumbPath", cutImages.get(key));
								jo.put("path", zipImages.get(key));
								ja.put(jo);
							}
							ret.put("files", ja);
						}
						if (cbView  != null)
						{
							ret.put("isChecked", cbView.isChecked());
						}
						if (resultContents.size() > 0)
						{
							// If any form value is empty, the keyboard and emoji panel are closed
							// and sizes are reset so the orange fields can be seen, and the result
							// is not sent.
							Iterator<Map.Entry<String, String>> iter = resultContents.entrySet().iterator();
							while(iter.hasNext()){
								Map.Entry<String, String> entry = iter.next();
								String val = entry.getValue();
								if (val == null || val.isEmpty())
								{
									InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
									imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘 
									change(false);
									showEmoji = false;
									showkey = false;
									changecheck = false;
									emojiRl.setVisibility(View.GONE);
									Toast.makeText(mContext.getApplicationContext(), "请将橙色信息填写完整", Toast.LENGTH_SHORT).show();
									return;
								}
							}
							ret.put("list", new JSONObject(resultContents));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// In form mode, at least one image is required. ret.get throws
						// JSONException if "files" was never put, and that exception is only
						// printed.
						if (moduleContext.isNull("jsonPath") == false && !moduleContext.optString("jsonPath").isEmpty()) {
							if (ret.get("files").toString().equals("")) {
								Toast.makeText(mContext.getApplicationContext(), "请上传图片", Toast.LENGTH_SHORT).show();

								return;
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					moduleContext.success(ret, false);
				}

			}
		});

		allLinear.addView(header);
		allLinear.addView(rl);

		// The form cells are appended under rl inside allLinear, so in form mode the editor keeps
		// its fixed 300 dp height above them.
		if (moduleContext.isNull("jsonPath") == false && !moduleContext.optString("jsonPath").isEmpty()) {
			initContents(allLinear, moduleContext.optString("jsonPath"));
		}

		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlp1.topMargin = 0;
		rlp1.leftMargin = 0;
		// Full-size parameters with zero margins make the editor cover the whole current window.
		insertViewToCurWindow(allLinear, rlp1);

		// Runs after allLinear is inserted, so the emoji panel is added later and is drawn above
		// the editor.
		initEmotionUI(moduleContext);

		// Any window focus change, including a return from the picker or photo viewer, hides the
		// keyboard and emoji panel and restores the full height. open called again replaces the
		// window listeners of the previous open instead of adding more.
		mContext.getWindow().getDecorView().getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		mContext.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		mContext.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				if (mContext != null) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); // 强制隐藏键盘
					change(false);
					showkey = false;
					emojiRl.setVisibility(View.GONE);
					showEmoji = false;
				}
			}
		});

		// Measures how much of the root view the visible frame leaves out. For example, a root
		// height of 1920 and a visible frame of 0 to 1100 gives 820. Since 820 is more than 100,
		// keyBoardHeight becomes 820 and the editor shrinks.
		mContext.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				mMyEditText.getWindowVisibleDisplayFrame(r);
				int screenHeight = mMyEditText.getRootView().getHeight();
				int heightDifference = screenHeight - (r.bottom - r.top);

				if (keyBoardHeight <= 100) {
					if (heightDifference > 100) {
						keyBoardHeight = heightDifference;
						change(true);
					}

				} else {
					// Applies only when rl is at its full height, the emoji panel is hidden and
					// showkey says the keyboard is up. showkey is then cleared and the sizes are
					// reset.
					if (rl.getLayoutParams().height == dip2px(mContext, height)) {
						if (changecheck != showkey && mContext != null) {
							if (showEmoji == false) {
								if (showkey == true) {
									if (mContext.getWindow().getAttributes().softInputMode != 0) {
										showkey = false;
										change(showkey);
									}
								}
							}
						}
					}
					changecheck = !showkey;
				}
			}
		});

		// With showAlbum set, the picker opens right away, and the current selection is passed in
		// so it can be shown as already chosen.
		if (moduleContext.isNull("showAlbum") == false && moduleContext.optBoolean("showAlbum")) {
			Intent intent = new Intent(mContext, PicSelectActivity.class);
			intent.putStringArrayListExtra("selectList", lts);
			startActivityForResult(intent, SHOW_SELECT_PIC);
		}

	}

	public void initContents(LinearLayout allLinear, String path) {
		// Replacing the map drops the values from any earlier form. Each ContentLayout below is
		// given this new map to fill in.
		resultContents = new HashMap<String, String>();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ScrollView contents = (ScrollView) inflater.inflate(UZResourcesIDFinder.getResLayoutID("contents_layout"), null, false);
		LinearLayout ll = (LinearLayout) contents.findViewById(UZResourcesIDFinder.getResIdID("VLinear"));
		JSONArray ja = FileUtils.getContentLayouts(mContext, FileUtils.getRealPath(path));
		LinearLayout.LayoutParams line_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// Each element of the outer array becomes one group with a 20 px top margin. An element
		// that is not an array is skipped with a printed exception.
		for (int i = 0; i < ja.length(); i++) {
			try {
				JSONArray jaChild = ja.getJSONArray(i);
				LinearLayout llchild = new LinearLayout(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin = 20;

				llchild.setLayoutParams(lp);
				llchild.setOrientation(LinearLayout.VERTICAL);

				// A group is framed by 1 px grey lines above and below, unless it holds a single
				// slider cell.
				if (!(jaChild.length() == 1 && jaChild.getJSONObject(0).has("cellType") == true && jaChild.getJSONObject(0).getString("cellType").equals("slider"))) {
					ImageView upLine = new ImageView(mContext);
					upLine.setBackgroundColor(Color.parseColor("#e1e1e1"));
					upLine.setLayoutParams(line_lp);
					llchild.addView(upLine);
				}

				for (int j = 0; j < jaChild.length(); j++) {
					ContentLayout cl;
					// The first cell of each group is built with an extra true argument, and the
					// later cells without it.
					if (j == 0)
						cl = new ContentLayout(mContext, jaChild.getJSONObject(j), resultContents, true);
					else
						cl = new ContentLayout(mContext, jaChild.getJSONObject(j), resultContents);
					llchild.addView(cl);
				}

				if (!(jaChild.length() == 1 && jaChild.getJSONObject(0).has("cellType") == true && jaChild.getJSONObject(0).getString("cellType").equals("slider"))) {
					ImageView downLine = new ImageView(mContext);
					downLine.setBackgroundColor(Color.parseColor("#e1e1e1"));
					downLine.setLayoutParams(line_lp);
					llchild.addView(downLine);
				}
				ll.addView(llchild);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		allLinear.addView(contents);
	}

	private void addRepostView(JSONObject rePostBox) throws JSONException {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate with a root attaches the layout to layout_textImage and returns that root. So
		// repostLayout is the editor column itself, and the lookups below search the whole column.
		repostLayout = (LinearLayout) inflater.inflate(UZResourcesIDFinder.getResLayoutID("repost_content"), layout_textImage);

		showImage = (ImageView) repostLayout.findViewById(UZResourcesIDFinder.getResIdID("repost_img"));
		imgPath = rePostBox.getString("headImage");

		// 子线程下载图片
		mmHandler = new MyHandler();
		// The avatar is loaded from the network or cache off the main thread. getUrlImage posts
		// the bitmap to mmHandler.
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
		// The text view's size is rounded to whole pixels and used to scale emoji images inside
		// the repost text.
		content.setText(FaceConversionUtil.getInstace().getExpressionString(mContext, rePostBox.getString("content"), (int) (content.getTextSize() + 0.5)));
	}

	private void initEmotionUI(UZModuleContext moduleContext) throws JSONException {
		// The emoji panel is 218 dp tall and writes into mMyEditText.
		FaceRelativeLayout fr = new FaceRelativeLayout(mContext, mMyEditText);
		fr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dip2px(mContext, 218)));

		emojiRl = new RelativeLayout(mContext);
		emojiRl.addView(fr);
		emojiRl.setBackgroundColor(Color.BLUE);
		emojiRl.setTag("emojiRl");
		emojiRl.setId(159);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dip2px(mContext, 218));
		layoutParams.gravity = Gravity.BOTTOM;
		// Added directly to the activity's content with bottom gravity, so it overlays the lower
		// part of the screen.
		mContext.addContentView(emojiRl, layoutParams);
		// The panel is laid out once while invisible and only then set to GONE. This gives getTop
		// a value that changeEmoj can read before the panel is first made visible.
		emojiRl.setVisibility(View.INVISIBLE);
		emojiRl.post(new Runnable() {
			@Override
			public void run() {
				Rect viewRect = new Rect();
				emojiRl.getLocalVisibleRect(viewRect);
				emojiRl.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Builds one image button per navBtns entry, stored with its JSON as the tag for click
	 * handling by type. When a checkbox row with positive height is configured, the bar is wrapped
	 * below it and the wrapper is returned. Otherwise the bar itself is returned.
	 */
	private LinearLayout initNavBottomUI(UZModuleContext moduleContext) throws JSONException {
		final JSONObject navBottomUI = moduleContext.optJSONObject("navBottomUI");
		JSONObject navBottomUIRect = navBottomUI.getJSONObject("rect");
		JSONObject navBottomCheck = moduleContext.optJSONObject("checkBox");
		bottomHeight = navBottomUIRect.getInt("h");
		JSONArray navBtns = navBottomUI.getJSONArray("navBtns");
		AssetManager asm = mContext.getAssets();
		final LinearLayout layout = new LinearLayout(mContext);
		layout.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("border"));
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setId(1004);

		// Separators are 1 dp wide and 10 dp shorter than the bar. Their margins are 10 px, not
		// dp.
		LinearLayout.LayoutParams line_lp = new LinearLayout.LayoutParams(dip2px(mContext, 1), dip2px(mContext, bottomHeight - 10));
		line_lp.setMargins(0, 10, 0, 10);
		for (int i = 0; i < navBtns.length(); i++) {
			JSONObject btn = navBtns.getJSONObject(i);
			MyImageView mv = new MyImageView(mContext, moduleContext);
			Bitmap bitmap = null;
			String path = btn.getString("bg");
			try {
				// Button images are read from the app's assets. If reading fails, the exception is
				// printed and the button gets a null bitmap.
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
			mv.setTag(btn);
			// Each button gets an equal share of the screen width in px. For example, 1080 px with
			// 3 buttons gives 360 px each.
			mv.setLayoutParams(new LayoutParams(dm.widthPixels / navBtns.length(), dip2px(mContext, this.bottomHeight)));
			layout.addView(mv);
			if (i != navBtns.length() - 1 && navBottomUI.getBoolean("isSplit")) {
				MyLineView my = new MyLineView(mContext);
				my.setBackgroundColor(Color.parseColor("#e1e1e1"));
				my.setLayoutParams(line_lp);
				layout.addView(my);
			}
		}

		// 添加checkBox
		if (!(navBottomCheck == null || (moduleContext.isNull("checkboxTitle") && moduleContext.optString("checkboxTitle").isEmpty()))) {
			JSONObject navBottomCheckRect = navBottomCheck.getJSONObject("rect");

			if (navBottomCheckRect.getInt("h") > 0) {
				LinearLayout layoutCheck = new LinearLayout(mContext);
				layoutCheck.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				layoutCheck.setId(1005);
				layoutCheck.setOrientation(LinearLayout.VERTICAL);
				layoutCheck.setBackgroundColor(Color.WHITE);

				LinearLayout checkLinearLayout = new LinearLayout(mContext);
				checkLinearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dip2px(mContext, navBottomCheckRect.getInt("h"))));
				// Type 0 puts the checkbox at the end of the row. Other types leave the default
				// gravity.
				if (navBottomCheck.getInt("type") == 0)
					checkLinearLayout.setGravity(Gravity.END);
				checkLinearLayout.setPadding(0, 0, dip2px(mContext, 8), 0);

				cbView = new CheckBox(mContext);
				cbView.setText(moduleContext.optString("checkboxTitle"));
				cbView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip2px(mContext, 14));
				cbView.setGravity(Gravity.CENTER);
				checkLinearLayout.addView(cbView);

				layoutCheck.addView(checkLinearLayout);
				layoutCheck.addView(layout);
				// The row's height is added to bottomHeight. For example, a 50 dp bar plus a 30 dp
				// row gives 80, so the scroll view shrinks by the row too.
				bottomHeight += navBottomCheckRect.getInt("h");
				return layoutCheck;
			}
		}

		return layout;
	}

	private void initRect(JSONObject js, UZModuleContext moduleContext) throws JSONException {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// This local size shadows the field of the same name, and only its x value is kept, as w.
		wm.getDefaultDisplay().getSize(size);

		if (moduleContext.isNull("jsonPath") == false && !moduleContext.optString("jsonPath").isEmpty()) {
			height = 300;
		} else {
			height = px2dip(mContext, dm.heightPixels) - 44 - 25;
		}
		x = 0;
		y = 0;
		w = size.x;
	}

	/**
	 * With the keyboard up, rl becomes the screen height minus 44 dp minus keyBoardHeight. For
	 * example, 1920 - 132 - 820 = 968 px at density 3. Without it, rl is back to height dp. Either
	 * way the scroll view is then rl minus the bar.
	 */
	private void change(boolean bs) {
		if (bs) {
			restHeight(rl, dm.heightPixels - dip2px(mContext, 44) - keyBoardHeight);
		} else {
			restHeight(rl, dip2px(mContext, height));
		}
		// This must follow the rl update, because it reads rl's new height from its layout params.
		restHeight(sv, rl.getLayoutParams().height - dip2px(mContext, bottomHeight));
	}

	private void restHeight(View view, int height) {
		// Changes the existing params and sets them again, so the view requests a new layout with
		// its other params kept.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = height;
		view.setLayoutParams(lp);
	}

	private void changeEmoj(boolean bs) {
		if (bs) {
			// rl ends 44 dp above the emoji panel's top, which is read from the panel's last
			// layout.
			restHeight(rl, emojiRl.getTop() - dip2px(mContext, 44));
		} else {
			restHeight(rl, dip2px(mContext, height));
		}
		restHeight(sv, rl.getLayoutParams().height - dip2px(mContext, bottomHeight));
	}

	@UzJavascriptMethod
	public void jsmethod_value(UZModuleContext moduleContext) {

		String msg = moduleContext.optString("msg");
		int textLimit = 2000;
		if (moduleContext.optString("textLimit") != null && isInteger(moduleContext.optString("textLimit")))
		{
			textLimit = moduleContext.optInt("textLimit");
		}
		if (mMyEditText != null) {
			if (msg == null || msg.isEmpty()) {
				JSONObject ret = new JSONObject();
				try {
					if (mMyEditText.getText() == null) {
						ret.put("val", "");
					} else {
						if (FaceConversionUtil.getInstace().getWordCount(mMyEditText.getText().toString()) > textLimit) {
							Toast.makeText(mContext.getApplicationContext(), "字符数不能超过" + String.valueOf(textLimit), Toast.LENGTH_SHORT).show();
							moduleContext.interrupt();
							return;
						}
						ret.put("val", mMyEditText.getText());
					}

					if (zipImages.isEmpty() || lts == null || lts.size() <= 0 || cutImages.isEmpty()) {
						ret.put("files", "");
					} else {
						JSONArray ja = new JSONArray();
						for (String key : lts) {
							JSONObject jo = new JSONObject();
							jo.put("thumbPath", cutImages.get(key));
							jo.put("path", zipImages.get(key));
							ja.put(jo);
						}
						ret.put("files", ja);
					}
					if (cbView != null) {
						ret.put("isChecked", cbView.isChecked());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.success(ret, false);
			} else {
				mMyEditText.setText(msg);
			}

		}
	}

	/**
	 * Scroll area for the text and images. A tap raises the keyboard and a fling hides it along
	 * with the emoji panel. onDown returns true so the detector goes on to get the later events of
	 * the gesture. onScroll returns false so drags still scroll the view.
	 */
	class MyScrollView extends ScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener {
		private GestureDetector mGestureDetector;
		private Context context;

		public MyScrollView(Context context) {
			super(context);
			mGestureDetector = new GestureDetector(mContext, this);
			this.context = context;
			setOnTouchListener(this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i("MyGesture", "onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Focus must be on the edit text before showSoftInput, or the keyboard request has no
			// target.
			mMyEditText.setFocusableInTouchMode(true);
			mMyEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mMyEditText, InputMethodManager.SHOW_FORCED);
			showkey = true;
			changecheck = showkey;
			change(showkey);
			emojiRl.setVisibility(View.GONE);
			showEmoji = false;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); // 强制隐藏键盘
			change(false);
			showkey = false;
			changecheck = showkey;
			emojiRl.setVisibility(View.GONE);
			showEmoji = false;
			return true;

		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
	}

	/**
	 * Bottom bar button. Its JSON tag picks the action: type 0 opens the picker, type 1 toggles
	 * the emoji panel, and type 2 toggles the keyboard.
	 */
	public class MyImageView extends ImageView implements OnClickListener {
		private UZModuleContext moduleContext;

		public MyImageView(Context context, UZModuleContext moduleContext) {
			super(context);
			this.moduleContext = moduleContext;
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			JSONObject navBtn = (JSONObject) v.getTag();
			try {
				if (navBtn.getInt("type") == 0) {
					Intent intent = new Intent(mContext, PicSelectActivity.class);
					intent.putStringArrayListExtra("selectList", lts);

					ReleaseBox.this.startActivityForResult(intent, SHOW_SELECT_PIC);

				}
				// Type 1 hides the keyboard before resizing for the panel, so the layout listener
				// does not see a keyboard and the panel at once.
				if (navBtn.getInt("type") == 1) {
					if (showEmoji) {
						changeEmoj(false);
						emojiRl.setVisibility(View.GONE);
						showEmoji = false;
					} else {
						if (mContext != null) {
							InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); // 强制隐藏键盘
							// The resize happens before the panel is made visible and relies on
							// its top from an earlier layout pass.
							changeEmoj(true);
							showkey = false;
							changecheck = showkey;
							if (emojiRl != null) {
								emojiRl.setVisibility(View.VISIBLE);
							}
							showEmoji = true;
							mMyEditText.setFocusableInTouchMode(true);
							mMyEditText.requestFocus();
						}
					}
				} else if (navBtn.getInt("type") == 2) {
					if (mContext != null) {
						InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (showkey) {
							imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); // 强制隐藏键盘
							showkey = false;
							changecheck = showkey;
							change(showkey);
						} else {
							mMyEditText.setFocusableInTouchMode(true);
							mMyEditText.requestFocus();
							imm.showSoftInput(mMyEditText, InputMethodManager.SHOW_FORCED);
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

	/**
	 * Plain ImageView subclass used for the grey separators in the bottom bar.
	 */
	class MyLineView extends ImageView {
		public MyLineView(Context context) {
			super(context);
		}
	}

	/**
	 * The editor's text box. A click raises the keyboard, the back key closes the keyboard or the
	 * emoji panel first, and losing focus closes both and restores the full height.
	 */
	class MyEditText extends EditText implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {
		public MyEditText(Context context) {
			super(context);
			setOnClickListener(this);
			setOnKeyListener(this);
			setOnFocusChangeListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mContext != null) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mMyEditText, InputMethodManager.SHOW_FORCED);
				showkey = true;
				changecheck = showkey;
				change(showkey);
				emojiRl.setVisibility(View.GONE);
				showEmoji = false;
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (mContext != null) {
				// The keyboard is checked before the emoji panel, so one press closes one of them.
				// The key is consumed only then, so otherwise back reaches the activity. A repeat
				// count of 0 ignores auto-repeat while the key is held.
				if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) && showkey) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ReleaseBox.this.mContext.getCurrentFocus().getWindowToken(), 0); // 强制隐藏键盘
					showkey = false;
					changecheck = showkey;
					change(showkey);
					return true;
				} else if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) && showEmoji) {
					emojiRl.setVisibility(View.GONE);
					showEmoji = false;
					change(showEmoji);
					return true;
				}
			}
			return false;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus && mContext != null) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
				change(false);
				showkey = false;
				changecheck = showkey;
				emojiRl.setVisibility(View.GONE);
				showEmoji = false;
			}
		}
	}

	// 重写Activity回调
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful picker results are handled. The grid is created on first use and
		// inserted at index 1, right after the text row.
		if (resultCode == Activity.RESULT_OK && requestCode == SHOW_SELECT_PIC) {
			if (fixGridLayout == null) {
				fixGridLayout = new LineWrapLayout(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(15, 15, 15, 0);
				fixGridLayout.setLayoutParams(layoutParams);
				layout_textImage.addView(fixGridLayout, 1);
			}
			// The add button is removed so that new tiles come before it. getGridListView adds it
			// back at the end when there is room.
			fixGridLayout.removeView(fixGridLayout.findViewWithTag("add_pic_button"));
			ArrayList<String> paths = data.getStringArrayListExtra("result");

			// paths is the picker's full selection. For example, lts [a,b] and result [b,c]: a and
			// its tile are removed, diff becomes [c], and lts ends as [b,c].
			diff = getDiffrentAndRemove(fixGridLayout, lts, paths);
			lts.addAll(diff);
			getGridListView();
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// msg.obj is the source path; what is 1 when its copy could not be saved. A
					// tile removed meanwhile is not found.
					View tile = fixGridLayout.findViewWithTag(msg.obj + "pic_relative");
					if (tile != null && msg.what == 1) {
						tile.findViewWithTag(msg.obj + "pic_delete").performClick();
						Toast.makeText(mContext.getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
					} else if (tile != null) {
						tile.setVisibility(View.VISIBLE);
					}
					super.handleMessage(msg);
				}
			};
			if (mContext != null) {
				// New images are compressed into the cache directory off the main thread. Each
				// finished one posts its path, and the handler then reveals the matching tile. A
				// tile whose compression throws is removed as its delete button does.
				final ArrayList<String> added = diff;
				// Final copies are made so that a later picker result can replace diff and
				// mHandler without changing what this thread works on.
				final Handler handler = mHandler;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						String filepath = mContext.getExternalCacheDir().getPath();
						// Copies go into a booktasteCache folder under the external cache
						// directory, which is created when it is missing.
						File file = new File(filepath + "/booktasteCache");
						if (!file.exists() && !file.isDirectory()) {
							file.mkdir();
						}

						for (String srcPath : added) {
							String filePath;
							try {
								// Each copy is recorded in zipImages before the message is sent,
								// so by the time a tile shows, publish can find its path.
								filePath = MyBitmapUtils.saveImage(dm, file, srcPath, srcPath);
								zipImages.put(srcPath, filePath);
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

	@SuppressWarnings("deprecation")
	private void getGridListView() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		size = new Point();
		wm.getDefaultDisplay().getSize(size);
		RelativeLayout imageBtn;
		View ib;
		// Three tiles per row after 60 px of margins. For example, (1080 - 60) / 3 = 340 px per
		// tile.
		int wh = (dm.widthPixels - 30 - 30) / 3;
		for (int i = 0; i < diff.size(); i++) {
			imageBtn = new RelativeLayout(mContext);
			imageBtn.setLayoutParams(new AbsListView.LayoutParams(wh, wh));
			// Each tile stays invisible until its compressed copy has been saved and the handler
			// receives its path.
			imageBtn.setVisibility(View.INVISIBLE);
			final ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setTag(diff.get(i));

			ib = new MyView(mContext);
			ib.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("pic_delete_ico"));
			ib.setTag(diff.get(i) + "pic_delete");

			imageBtn.setTag(diff.get(i) + "pic_relative");

			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Strips the suffix to get the path back. Deleting removes the tile and the
					// lts entry, and brings back the add button if it is missing. The map entries
					// stay, but results only list paths in lts.
					String path = v.getTag().toString().replace("pic_delete", "");
					fixGridLayout.removeView(fixGridLayout.findViewWithTag(path + "pic_relative"));
					lts.remove(path);
					int wh = (dm.widthPixels - 30 - 30) / 3;
					if (fixGridLayout.findViewWithTag("add_pic_button") == null) {
						RelativeLayout imageBtn = new RelativeLayout(mContext);
						View add = new MyView(mContext);
						add.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("add_pic_button"));
						imageBtn.setLayoutParams(new AbsListView.LayoutParams(wh, wh));
						imageBtn.setTag("add_pic_button");
						imageBtn.addView(add);
						add.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(mContext, PicSelectActivity.class);
								intent.putStringArrayListExtra("selectList", lts);
								startActivityForResult(intent, SHOW_SELECT_PIC);
							}
						});
						fixGridLayout.addView(imageBtn);
					}
				}
			});
			// An empty path leaves a blank tile with no image, delete badge or click handler.
			if (!diff.get(i).isEmpty()) {
				RelativeLayout.LayoutParams rlbt = new RelativeLayout.LayoutParams(50, 50);
				rlbt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.setImageBitmap(MyBitmapUtils.getImageThumbnail(diff.get(i), wh, wh, cutImages, mContext.getExternalCacheDir()));
				imageBtn.addView(imageView);
				imageBtn.addView(ib, rlbt);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent viewPhoto = new Intent(mContext, PvShowActivity.class);
						viewPhoto.putStringArrayListExtra("mDatas", lts);
						// The viewer gets the whole selection and opens at the index of this
						// tile's path.
						viewPhoto.putExtra("position", lts.indexOf(imageView.getTag()));
						mContext.startActivity(viewPhoto);
					}
				});
			}
			fixGridLayout.addView(imageBtn);
		}
		if (lts.size() < 9) {
			imageBtn = new RelativeLayout(mContext);
			imageBtn.setLayoutParams(new AbsListView.LayoutParams(wh, wh));
			View add = new MyView(mContext);
			add.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("add_pic_button"));
			imageBtn.setTag("add_pic_button");
			imageBtn.addView(add);
			add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext, PicSelectActivity.class);
					intent.putStringArrayListExtra("selectList", lts);

					startActivityForResult(intent, SHOW_SELECT_PIC);
				}
			});
			fixGridLayout.addView(imageBtn);
		}
	}

	@SuppressWarnings("unused")
	public static int dip2px(Context context, float dpValue) {
		// Rounds to the nearest pixel. For example, 16 dp at density 2.75 gives 44 + 0.5, which
		// truncates to 44.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@SuppressWarnings("unused")
	public static int px2dip(Context context, float pxValue) {
		// Rounds to the nearest dp. For example, 1920 px at density 3 gives 640.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static boolean isInteger(final String value) {
		boolean result = false;
		try {
			// null and non-integer text both throw NumberFormatException and give false. For
			// example, "12" gives true and "12.5" gives false.
			Integer.parseInt(value);
			result = true;

		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Counts how often each path appears across both lists. Paths with a count of 1 are only in
	 * one list. Those found in list1 are removed from it along with their grid tile, and the rest
	 * are returned. The result follows HashMap order, not picker order, and list1 is changed in
	 * place.
	 */
	private static ArrayList<String> getDiffrentAndRemove(LineWrapLayout fixGridLayout, final List<String> list1, final List<String> list2) {
		final Map<String, Integer> map = new HashMap<String, Integer>(list1.size() + list2.size());
		ArrayList<String> diff = new ArrayList<String>();
		List<String> maxList = list1;
		List<String> minList = list2;
		if (list2.size() > list1.size()) {
			maxList = list2;
			minList = list1;
		}
		for (final String string : maxList) {
			// The longer list is counted first, then each path in the shorter list raises an
			// existing count or starts at 1.
			map.put(string, 1);
		}
		for (final String string : minList) {
			Integer cc = map.get(string);
			if (cc != null) {
				map.put(string, ++cc);
				continue;
			}
			map.put(string, 1);
		}
		for (final Map.Entry<String, Integer> entry : map.entrySet()) {
			if (entry.getValue() == 1) {
				if (list1.contains(entry.getKey())) {
					fixGridLayout.removeView(fixGridLayout.findViewWithTag(entry.getKey() + "pic_relative"));
					list1.remove(entry.getKey());
				} else {
					diff.add(entry.getKey());
				}
			}
		}
		return diff;
	}

	/**
	 * Returns the avatar from the booktasteCache folder, keyed by the URL's last path segment, and
	 * downloads and stores it when missing. Either way the bitmap is posted to mmHandler. Any
	 * exception is printed and null is returned.
	 */
	private Bitmap getUrlImage(String url) {
		Bitmap img = null;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true，即只读边不读内容
		newOpts.inJustDecodeBounds = true;

		try {
			File file = new File(mContext.getExternalCacheDir() + "/booktasteCache");
			if (!file.exists() && !file.isDirectory()) {
				file.mkdir();
			}
			File f = new File(file.getPath() + "/", url.substring(url.lastIndexOf("/")));
			if (!f.exists() || !f.isFile()) {// 判断文件是否存在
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
				// The first decode only reads the image size into newOpts, so a sample size can be
				// chosen before the full decode.
				BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
				newOpts.inJustDecodeBounds = false;
				int w = newOpts.outWidth;
				int h = newOpts.outHeight;

				float hh = dm.heightPixels / 2;
				float ww = dm.widthPixels / 2;
				int be = 1;
				// The sample size is chosen from the longer side against half the screen. For
				// example, a 2000x1000 image on a 1080 px wide screen gives 2000 / 540, which is
				// 3.
				if (w > h && w > ww) {
					be = (int) (newOpts.outWidth / ww);
				} else if (w < h && h > hh) {
					be = (int) (newOpts.outHeight / hh);
				}
				if (be <= 0) {
					be = 1;
				}
				newOpts.inSampleSize = be;
				if (data != null) {
					img = BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
					message = new Message();
					message.obj = img;
					mmHandler.sendMessage(message);
				}
				is.close();
			} else {
				// A cached file is decoded at full size, without sampling.
				FileInputStream in = new FileInputStream(f);
				try {
					img = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				Message message = new Message();
				message.obj = img;
				mmHandler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Sets the repost avatar on the thread that created it. Messages with no bitmap are ignored.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				showImage.setImageBitmap((Bitmap) msg.obj);
			}
		}
	}

	private byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// Reads 1 KB chunks until end of stream, so the whole body stays in memory. The input
		// stream is closed before returning.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	private String getFilePathByContentResolver(Context context, Uri uri) {
		// A null uri gives null, and a null cursor throws. Only a single-row result gives the DATA
		// column path; any other row count gives null.
		if (null == uri) {
			return null;
		}
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		String filePath = null;
		if (null == c) {
			throw new IllegalArgumentException("Query on " + uri + " returns null result.");
		}
		try {
			if (c.getCount() == 1 && c.moveToFirst()) {
				filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} finally {
			c.close();
		}
		return filePath;
	}
}
