/*
 * Builds an emoji keyboard in code: a ViewPager of GridView pages, a row of page dots over the
 * pager, and a horizontally scrolling strip of category buttons below it, all fed from the lists
 * FaceConversionUtil has already loaded. Only the constructor taking an EditText builds the
 * interface, running the Init steps in a fixed order through onCreate. Pager positions 0 and the
 * last are blank pages that bounce back to the nearest real page, and real pages map to categories
 * through key_page. Tapping a cell inserts the emoji as an image span at the cursor, or sends a
 * delete key event to the EditText for the delete-key cell.
 */
package com.veldano.releaseBox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.my.releaseBox.ChatEmoji;
import com.my.releaseBox.FaceAdapter;
import com.my.releaseBox.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 表情键盘界面，使用时，在需要加入表情的父控件里 直接new出来即可，如果想加监听，调用setOnCorpusSelectedListener
 */
public class FaceRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {

	/**
	 * 表情选择的监听器
	 * 
	 */
	public interface OnCorpusSelectedListener {

		/**
		 * Called before the emoji image is inserted into the EditText.
		 */
		void onCorpusSelected(ChatEmoji emoji);

		void onCorpusDeleted();
	}

	private ViewPager vp_face;
	private LinearLayout layout_point;
	private ArrayList<View> pageViews;
	private ArrayList<ImageView> pointViews;

	private List<FaceAdapter> faceAdapters;
	/**
	 * Index into faceAdapters of the page on screen, which is the pager position minus 1 because
	 * of the leading blank page.
	 */
	private int current = 0;
	private View view;
	private HorizontalScrollView hsv;
	/**
	 * Replaced in the EditText constructor by the singleton's own map object.
	 */
	private HashMap<Integer, String> key_page = new HashMap<Integer, String>();
	private List<List<ChatEmoji>> emojis;
	private OnCorpusSelectedListener mListener;
	private Context context;
	public List<String> emojiclassify;
	private ArrayList<Button> btnViews;
	/**
	 * Screen size in pixels, used to size the category buttons and scroll their strip.
	 */
	private Point size;
	/**
	 * Category of the page on screen; Show_Point shows only this category's dots and highlights
	 * its button.
	 */
	private String nowkey;
	private EditText et_message;

	public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
		mListener = listener;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, EditText et_message) {
		super(context);
		this.context = context;
		FaceConversionUtil fu = FaceConversionUtil.getInstace();
		// emojiLists and emojiclassify are read once here, so lists that a later ParseData assigns
		// are not seen by this view, while key_page is the same map object and sees later puts.
		emojis = fu.emojiLists;
		key_page = fu.key_page;
		emojiclassify = fu.emojiclassify;
		this.et_message = et_message;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		size = new Point();
		wm.getDefaultDisplay().getSize(size);
		// Runs only from this constructor; the two XML constructors leave the views and lists
		// unset.
		onCreate();
	}

	/**
	 * 初始化表情界面
	 */
	private void onCreate() {
		// Order matters: Init_ScrollBtn needs hsv from Init_View, and Init_Point calls Show_Point,
		// which uses btnViews and nowkey. nowkey takes category 0, so at least one category must
		// have been loaded.
		Init_View();
		Init_viewPager();
		nowkey = emojiclassify.get(0);
		Init_ScrollBtn();
		Init_Point();
		Init_Data();

	}

	public boolean hideFaceView() {
		boolean b = false;
		// Returns true only when it actually hid the keyboard, so a caller can tell whether it was
		// showing.
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			b = true;
		}
		return b;
	}

	private void Init_View() {
		vp_face = new ViewPager(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(context, 182));
		vp_face.setLayoutParams(lp);
		// The fixed id 4 lets the button strip be placed below the pager with
		// RelativeLayout.BELOW.
		vp_face.setId(4);
		vp_face.setBackgroundColor(Color.parseColor("#f6f6f6"));
		this.addView(vp_face);

		layout_point = new LinearLayout(context);
		LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(context, 182));
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The dot row starts 157dp down, overlaying the bottom 25dp of the 182dp pager.
		lp2.topMargin = dip2px(context, 157);
		layout_point.setGravity(Gravity.CENTER_HORIZONTAL);
		layout_point.setBackgroundColor(Color.TRANSPARENT);
		this.addView(layout_point, lp2);

		hsv = new HorizontalScrollView(context);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip2px(context, 36));
		lp3.addRule(RelativeLayout.BELOW, 4);
		hsv.setLayoutParams(lp3);
		hsv.setHorizontalScrollBarEnabled(false);
		hsv.setBackgroundColor(Color.WHITE);
		this.addView(hsv);
		// The layout has no parent yet, so getRootView returns this layout, which hideFaceView
		// then hides.
		view = getRootView();
	}

	private void Init_viewPager() {
		pageViews = new ArrayList<View>();
		// Blank page at position 0; with the trailing blank, onPageSelected can bounce back when
		// the user swipes past either end.
		View nullView1 = new View(context);
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		faceAdapters = new ArrayList<FaceAdapter>();
		for (int i = 0; i < emojis.size(); i++) {
			GridView view = new GridView(context);
			// Each page's 21 cells fill three rows of 7 columns; the adapter's index in
			// faceAdapters is the pager position minus 1.
			FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			// Padding values are raw pixels, unlike the dp-based heights above.
			view.setPadding(40, 32, 40, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}
		View nullView2 = new View(context);
		// 给最后一页空白页赋值
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	private void Init_Point() {

		pointViews = new ArrayList<ImageView>();
		ImageView imageView;
		// One dot per pager page, blanks included; the blank pages' dots are hidden.
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(context);
			imageView.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d1"));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 16;
			layoutParams.height = 8;
			layout_point.addView(imageView, layoutParams);
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			// Dot 1 starts highlighted because the pager opens on position 1.
			if (i == 1) {
				imageView.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
			}
			pointViews.add(imageView);
		}
		Show_Point();
	}

	private void Init_ScrollBtn() {
		btnViews = new ArrayList<Button>();
		LinearLayout llt = new LinearLayout(context);
		llt.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		for (int ii = 0; ii < emojiclassify.size(); ii++) {
			Button btnView = new Button(context);
			btnView.setText(emojiclassify.get(ii));
			// Buttons share the screen width equally; with more than 5 categories a minimum of one
			// fifth widens the strip past the screen so it scrolls, e.g. width 1080 with 8
			// categories sets 135 but enforces 216.
			btnView.setWidth(size.x / emojiclassify.size());
			// llt has not been laid out yet, so its height is 0 here.
			btnView.setHeight(llt.getHeight());

			if (emojiclassify.size() > 5) {
				btnView.setMinWidth(size.x / 5);
			}

			btnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
			btnView.setTextColor(Color.parseColor("#919191"));
			btnView.setTag(emojiclassify.get(ii));
			btnView.setBackgroundColor(Color.WHITE);
			btnView.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the category name, so its index in emojiclassify is the button
					// index.
					int page = emojiclassify.indexOf(v.getTag());

					for (int i = 0; i < emojiclassify.size(); i++) {
						btnViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("scrollborder"));
						if (i == page) {
							btnViews.get(i).setBackgroundColor(Color.parseColor("#e1e1e1"));
						}

					}
					nowkey = (String) v.getTag();
					// Jumps to the first page of the tapped category; onPageSelected then redraws
					// dots and buttons.
					for (int i = 1; i < pointViews.size() - 1; i++) {
						if (key_page.get(i).equals(nowkey)) {
							vp_face.setCurrentItem(i);
							break;
						}
					}
				}
			});
			llt.addView(btnView);
			btnViews.add(btnView);
		}

		hsv.addView(llt);

	}

	private void Show_Point() {
		for (int i = 1; i < pointViews.size() - 1; i++) {
			// Compares references; it matches because nowkey and the key_page values are the same
			// category String objects from the loaded data.
			if (key_page.get(i) != nowkey) {
				pointViews.get(i).setVisibility(View.GONE);
			} else {
				pointViews.get(i).setVisibility(View.VISIBLE);
			}
		}
		int page = emojiclassify.indexOf(nowkey);
		for (int i = 0; i < emojiclassify.size(); i++) {
			btnViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("scrollborder"));
			btnViews.get(i).setBackgroundColor(Color.WHITE);
			if (i == page) {
				btnViews.get(i).setBackgroundColor(Color.parseColor("#e1e1e1"));
			}
		}
	}

	/**
	 * 填充数据
	 */
	private void Init_Data() {
		vp_face.setAdapter(new ViewPagerAdapter(pageViews));

		// Opens on the first real page, whose adapter index is 0.
		vp_face.setCurrentItem(1);
		current = 0;
		vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Converts the pager position to the adapter index that onItemClick uses.
				current = position - 1;
				// 描绘分页点
				draw_Point(position);
				// Blank pages have no key_page entry, so nowkey is null until the bounce below
				// selects a real page.
				nowkey = key_page.get(position);
				// 如果分类过多，滚动按类别
				if (emojiclassify.size() > 5) {
					Button btnView = (Button) hsv.findViewWithTag(nowkey);
					if (btnView != null) {
						int yScroll[] = new int[2];
						btnView.getLocationOnScreen(yScroll);
						int page = emojiclassify.indexOf(nowkey);
						if (yScroll[0] + btnView.getWidth() > size.x) {
							// Scrolls so the selected button is the fifth visible one: width 1080
							// and page 6 give 216 × (6 + 1 − 5) = 432.
							hsv.scrollTo((size.x / 5) * (page + 1 - 5), 0);
						} else if (yScroll[0] < 0) {
							hsv.scrollTo((size.x / 5) * page, 0);
						}
					}
				}
				Show_Point();
				// Landing on a blank page moves the pager one step inward, which fires
				// onPageSelected again for that real page.
				if (position == pointViews.size() - 1 || position == 0) {
					if (position == 0) {
						vp_face.setCurrentItem(position + 1);
						pointViews.get(1).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
					} else {
						vp_face.setCurrentItem(position - 1);
						pointViews.get(position - 1).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 描绘分页点
	 * 
	 * @param index
	 */
	public void draw_Point(int index) {

		// Starts at 1 because dot 0 belongs to the leading blank page.
		for (int i = 1; i < pointViews.size(); i++) {
			if (index == i) {
				pointViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
			} else {
				pointViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d1"));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cell is read from the adapter of the page on screen, found through current rather
		// than the clicked GridView.
		ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(position);
		if (emoji.getId() != null) {
			// Comparing Integer with int unboxes, so this compares resource id values.
			if (emoji.getId() == UZResourcesIDFinder.getResDrawableID("face_del_icon")) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				// The EditText handles this as a press of the delete key, removing text before the
				// cursor.
				et_message.onKeyDown(KeyEvent.KEYCODE_DEL, event);
			}
			if (!TextUtils.isEmpty(emoji.getCharacter())) {
				if (mListener != null)
					mListener.onCorpusSelected(emoji);
				int iCursorStart = et_message.getSelectionStart();
				// The image is scaled to the EditText's text size in pixels, rounded down, so it
				// fits the text line.
				SpannableString spannableString = FaceConversionUtil.getInstace().addFace(getContext(), emoji.getId(), emoji.getCharacter(),(int) Math.floor(et_message.getTextSize()));
				et_message.getText().insert(iCursorStart, spannableString);
			}
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest: 182dp at density 2.75 is 500.5, plus 0.5
		// gives 501.
		return (int) (dpValue * scale + 0.5f);
	}

}
