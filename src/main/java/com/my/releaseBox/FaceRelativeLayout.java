/*
 * Builds an emoji picker panel in code: a ViewPager of 7-column grids, one per page from
 * FaceConversionUtil, with a row of page dots over its lower edge and a scrolling row of category
 * buttons below. Only the (Context, EditText) constructor builds the panel, and it reads the
 * shared lists, so FaceConversionUtil.getFileText must already have loaded at least one category.
 * Blank views sit at both ends of the pager and are bounced off to the neighbouring grid, so pager
 * position p shows page p-1 and matches key_page's 1-based keys. Tapping an emoji tells the
 * listener and inserts its image span at the EditText cursor, while the delete cell sends a delete
 * key instead. Category buttons and paging keep nowkey in step, so only the current category's
 * dots show and its button is highlighted.
 */
package com.my.releaseBox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaceRelativeLayout extends RelativeLayout implements AdapterView.OnItemClickListener {

    private OnCorpusSelectedListener mListener;
    private EditText et_message;
    private ViewPager vp_face;//表情列
    private LinearLayout layout_point;//点布局
    private Context context;
    /**
     * Adapter i belongs to pager position i+1; onItemClick picks one with current.
     */
    private List<FaceAdapter> faceAdapters;
    /**
     * One dot per pager view, including both blank ends, whose dots stay hidden.
     */
    private ArrayList<ImageView> pointViews;
    private ArrayList<View> pageViews;
    private ArrayList<Button> btnViews;
    private View view;
    /**
     * Screen size in pixels, used to size category buttons and scroll the button row.
     */
    private Point size;
    /**
     * Page index of the visible grid, equal to pager position minus 1.
     */
    private int current = 0;
    private HashMap<Integer,String> key_page=new HashMap<Integer,String>();
    private HorizontalScrollView hsv;
    /**
     * Category of the visible page. Show_Point compares it by reference with key_page values, so
     * it must always be one of the category-list String objects.
     */
    private String nowkey;
    private List<List<ChatEmoji>> emojis;
    public List<String> emojiclassify;
    public interface OnCorpusSelectedListener {

        void onCorpusSelected(ChatEmoji emoji);

        void onCorpusDeleted();
    }

    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        mListener = listener;
    }

    /**
     * This constructor and the next only store the context; they build no child views and leave
     * the emoji lists unset.
     */
    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public FaceRelativeLayout(Context context,EditText editText) {
        super(context);
        this.context = context;
        FaceConversionUtil fu=FaceConversionUtil.getInstace();
        // These fields refer to the same objects the shared FaceConversionUtil holds, so a later
        // load there is not seen through emojis or emojiclassify here.
        emojis=fu.emojiLists;
        key_page=fu.key_page;
        emojiclassify=fu.emojiclassify;
        this.et_message=editText;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        size=new Point();
    	wm.getDefaultDisplay().getSize(size);
        onCreate();
    }
    /**
     * Order matters. pageViews must exist before Init_Point counts dots. nowkey and btnViews must
     * be set before Init_Point, because it calls Show_Point, which reads both. Init_Data attaches
     * the adapter last.
     */
    private void onCreate() {
    	Init_View();
        Init_viewPager();
        // Throws IndexOutOfBoundsException if no category was loaded.
        nowkey=emojiclassify.get(0);
        Init_ScrollBtn();
        Init_Point();
        Init_Data();
    }

	/**
     * 隐藏表情布局
     *
     * @return true：隐藏表情布局操作成功；false：不做任何操作
     */
    public boolean hideFaceView() {
        // Init_View reads the root view while this layout has no parent yet, so view is this
        // layout itself.
        if (view.getVisibility() == VISIBLE) {
            view.setVisibility(GONE);
            return true;
        }
        return false;
    }

    /**
     * 初始化控件
     */
    private void Init_View() {
    	vp_face = new ViewPager(context);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, dip2px(context,182.0f));
    	vp_face.setLayoutParams(lp);
    	// The id 4 lets the button row be placed BELOW the pager.
    	vp_face.setId(4);
    	vp_face.setBackgroundColor(Color.parseColor("#f6f6f6"));
    	addView(vp_face);
    	
    	layout_point = new LinearLayout(context);
    	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, dip2px(context,182.0f));
    	rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	// A 157dp top margin puts the dots row inside the 182dp pager area, near its bottom.
    	rlp.topMargin=(dip2px(context,157.0f));
    	layout_point.setGravity(Gravity.CENTER_HORIZONTAL);
    	layout_point.setBackgroundColor(Color.TRANSPARENT);
    	addView(layout_point,rlp);
        
    	hsv=new HorizontalScrollView(context);
    	RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, dip2px(context,36.0f));
    	lp3.addRule(RelativeLayout.BELOW,4);
    	hsv.setLayoutParams(lp3);
    	hsv.setHorizontalScrollBarEnabled(false);
    	hsv.setBackgroundColor(Color.WHITE);
    	addView(hsv);
    	view = this.getRootView();
    }

    /**
     * 初始化ViewPager
     */
    private void Init_viewPager() {
        // Holds a blank view, the grids in page order, then a blank view, so its size is page
        // count plus 2.
        pageViews = new ArrayList<View>();
        
        View nullView1 = new View(context);
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);
        
        faceAdapters = new ArrayList<FaceAdapter>();
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(context);
            FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            view.setOnItemClickListener(this);
            // Seven columns turn each 21-entry page into three rows, with the delete cell last.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(40, 32, 40, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }
        
        View nullView2 = new View(context);
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
        
    }

    /**
     * 初始化点
     */
    private void Init_Point() {

        // Dot 1 starts selected; Show_Point then hides dots that belong to other categories.
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d1"));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 16;
            layoutParams.height = 8;
            layout_point.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size()-1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
            }
            pointViews.add(imageView);
        }
       Show_Point();
    }
    /**
     * Each button gets screen width divided by the category count. With more than 5 categories, a
     * minimum of one fifth of the screen applies, so the row overflows and scrolls. Example: at
     * 1080 px with 8 categories the width 135 is raised to 216, giving a 1728 px row.
     */
    private void Init_ScrollBtn(){
    	btnViews=new ArrayList<Button>();
    	LinearLayout llt=new LinearLayout(context);
    	llt.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    	for(int i=0;i<emojiclassify.size();i++){
    	Button btnView=new Button(context);
    	btnView.setText(emojiclassify.get(i));
    	btnView.setWidth(size.x/emojiclassify.size());
    	btnView.setHeight(llt.getHeight());
    	if(emojiclassify.size()>5){
    		btnView.setMinWidth(size.x/5);
    	}
    	btnView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
    	btnView.setTextColor(Color.parseColor("#919191"));
    	// The tag carries the category name; onClick and findViewWithTag look buttons up by it.
    	btnView.setTag(emojiclassify.get(i));
    	btnView.setBackgroundColor(Color.WHITE);
    	btnView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index=emojiclassify.indexOf(v.getTag());
				for(int i=0;i<emojiclassify.size();i++){
					btnViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("scrollborder"));
					if(i==index){
						btnViews.get(i).setBackgroundColor(Color.parseColor("#e1e1e1"));
					}
				}
				nowkey=(String) v.getTag();
				for (int j = 1; j <pointViews.size()-1; j++) {
					 // Jumps to the first pager position of the tapped category. setCurrentItem
					 // fires onPageSelected when the position changes, and that redraws the dots.
					 if(key_page.get(j).equals(nowkey))
					 {
						 vp_face.setCurrentItem(j);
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
    private void Show_Point(){
        /*进行图片遍历,如果当前表情页面不是currentview,则设置其为不可见*/
        for (int i = 1; i < pointViews.size()-1; i++) {
            if (key_page.get(i)!=nowkey) {
                pointViews.get(i).setVisibility(View.GONE);
            }else{
                pointViews.get(i).setVisibility(View.VISIBLE);
            }
        }
        /*初始化分类表情图标背景*/
        int index=emojiclassify.indexOf(nowkey);
        for(int i=0;i<emojiclassify.size();i++){
			btnViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("scrollborder"));
			btnViews.get(i).setBackgroundColor(Color.WHITE);
			if(i==index){
				btnViews.get(i).setBackgroundColor(Color.parseColor("#e1e1e1"));
			}
		}
    }
    private void Init_Data() {
        vp_face.setAdapter(new ViewPagerAdapter(pageViews));

        // Position 1 is the first real page. It is set before the listener is attached, so
        // onPageSelected does not fire for it.
        vp_face.setCurrentItem(1);
        current = 0;
        vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            	current = position-1;
            	/*更改点状图标*/
            		draw_Point(position);                                               
            		// At a blank end this reads no category; the bounce below then selects a real
            		// page and sets nowkey again.
            		nowkey=key_page.get(position);/*获取当前selected页面的分类名称*/
            		 /*移动nav_scroll使selected的按钮可见*/
            		if(emojiclassify.size()>5){
            			Button btnView=(Button)hsv.findViewWithTag(nowkey);
            			if(btnView!=null){
	            			int[] locations =new int[2];
	            			btnView.getLocationOnScreen(locations);
	            			int index=emojiclassify.indexOf(nowkey);
	            			// If the button reaches past the screen's right edge, scroll so it is the fifth
	            			// visible; if it is left of the screen, scroll so it is first. With
	            			// size.x 1080 and index 6, the first case scrolls to 432.
	            			if(locations[0] + btnView.getWidth() > size.x){
	            				hsv.scrollTo(size.x/5*(index+1-5), 0);
	            			}else if(locations[0]<0){
	            				hsv.scrollTo(size.x/5*index, 0);
	            			}
            			}
            		}
            		/*获取当前分类下表情图标*/
            		Show_Point();
                /*到达边界上选择选中该页面*/
                if (position ==pointViews.size()-1 || position == 0) {
                    if (position == 0) {/*如果到达第一个空view,则选中第二个表情页面*/
                        vp_face.setCurrentItem(position + 1);
                        pointViews.get(1).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
                        
                    }else {/*如果到达最后一个空view,则选中第前一个个表情页面*/
                        vp_face.setCurrentItem(position - 1);
                        pointViews.get(position-1).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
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
     * Marks the dot at index as selected and every other dot from 1 onward as unselected; dot 0
     * belongs to the first blank view.
     */
    public void draw_Point(int index) {
        for (int i = 1; i < pointViews.size(); i++) {
        	if(index==i){
                pointViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d2"));
        	}else{
                pointViews.get(i).setBackgroundResource(UZResourcesIDFinder.getResDrawableID("d1"));        		
        	}
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the cell within the current page's grid; on a 21-entry page the delete cell
        // is position 20.
        ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(position);
        if (emoji.getId() != null) {
            if (emoji.getId() == UZResourcesIDFinder.getResDrawableID("face_del_icon")) {
                int action = KeyEvent.ACTION_DOWN;
                int code = KeyEvent.KEYCODE_DEL;
                KeyEvent event = new KeyEvent(action, code);
                // The delete cell has no character, so the emptiness check below returns right
                // after this key press.
                et_message.onKeyDown(KeyEvent.KEYCODE_DEL, event);
            }
            if (TextUtils.isEmpty(emoji.getCharacter())) {
                return;
            }
            if (mListener != null) {
                mListener.onCorpusSelected(emoji);
            }
            int index = et_message.getSelectionStart();
            Editable editable = et_message.getText();
            // The image is sized to the EditText's text size in pixels, rounded down; for example,
            // 42.7 gives a 42-by-42 bitmap.
            SpannableString spannableString=FaceConversionUtil.getInstace().addFace(getContext(), emoji.getId(), emoji.getCharacter(),(int) Math.floor(et_message.getTextSize()));
            editable.insert(index,spannableString);
        }
    }
    
    /**
     * Rounds to the nearest pixel. Example: at density 3.0, 182dp gives 546.5, which becomes 546.
     */
    public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
