/*
 * Shows the user's picked images as a grid of square tiles, where each tile can be removed with a
 * corner icon or opened full-screen, and more images can be added through a picker screen. On
 * finish, the list goes back to the caller. lts holds the current selection in order, and diff
 * holds the paths whose tiles are about to be built. onCreate and onActivityResult both fill diff
 * and then call gridLayoutAddImg. Each new tile stays hidden until a background thread has saved a
 * copy of its image into zipImages and signalled the UI thread through a Handler. The finish
 * button waits until every selected path has a saved copy, then returns JSON and the path list.
 */
package com.zhy.csalbum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.my.releaseBox.LineWrapLayout;
import com.syviza.show.PvShowActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultShowActivity extends Activity {

	private ImageButton backbtn;
	private Button finishBtn;
	private TextView text;
	private Context context;
	/**
	 * Request code for the picker screen; onActivityResult ignores results that carry any other
	 * code.
	 */
	private final static int SHOW_SELECT_PIC = 110;
	private LineWrapLayout fixGridLayout;
	private RelativeLayout imageAddBtn;
	private ImageButton addIb;
	private DisplayMetrics dm;
	/**
	 * Maps each source path to the path of its saved copy; it is synchronized because the save
	 * thread writes it while the finish button reads it on the UI thread.
	 */
	private Map<String, String> zipImages = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Handed to the thumbnail helper for every tile, and the finish button reads each entry's
	 * thumbPath from it.
	 */
	private Map<String, String> cutImages = new HashMap<String, String>();
	/**
	 * The current selection in display order; it is also passed to the picker, the full-screen
	 * viewer and the result.
	 */
	private ArrayList<String> lts = new ArrayList<String>();
	/**
	 * Paths whose tiles the next gridLayoutAddImg call builds and whose copies it saves.
	 */
	private ArrayList<String> diff = new ArrayList<String>();
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		Intent data = getIntent();
		final ArrayList<String> imagePaths = data.getStringArrayListExtra("imagePaths");
		final String title = data.getStringExtra("title");
		// A missing or empty extra leaves lts empty, so only the add tile is shown.
		if(imagePaths != null && imagePaths.size() > 0) {
			lts.clear();
			lts.addAll(imagePaths);
		}
		dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Resources are looked up by name; a non-positive id means the layout was not found, and
		// no view is set up.
		int layoutId = UZResourcesIDFinder.getResLayoutID("resultshow_activity");
		if(layoutId > 0) {
			setContentView(layoutId);
			backbtn = (ImageButton) findViewById(UZResourcesIDFinder.getResIdID("backBtn"));
			backbtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			text = (TextView) findViewById(UZResourcesIDFinder.getResIdID("text"));
			if(title != null && ! title.isEmpty()) {
				text.setText (title);
			}
			
			finishBtn = (Button) findViewById(UZResourcesIDFinder.getResIdID("finishBtn"));
			finishBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A picked image whose copy is still being saved has no path yet: finish waits for it.
					if(!zipImages.keySet().containsAll(lts)) {
						Toast.makeText(context, "图片处理中，请稍候", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent resultData = new Intent();
					JSONObject ret = new JSONObject();
					try {
						// The "files" array is only written when all three collections have
						// entries; otherwise the result string is an empty JSON object.
						if(zipImages.isEmpty() ==false && lts != null && lts.size() > 0 && !cutImages.isEmpty()) {
							JSONArray ja = new JSONArray();
							// Iterates lts rather than the maps, so the files keep their on-screen
							// order.
							for(String key : lts) {
								JSONObject jo = new JSONObject();
								jo.put("thumbPath", cutImages.get(key));
								jo.put("path", zipImages.get(key));
								ja.put(jo);
							}
							ret.put("files", ja);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					resultData.putExtra("result", ret.toString());
					resultData.putStringArrayListExtra("imgPaths", lts);
					setResult(RESULT_OK, resultData);
					finish();
				}
			});
			if(fixGridLayout == null) {
				int fgId = UZResourcesIDFinder.getResIdID("player_container");
				fixGridLayout = (LineWrapLayout) findViewById(fgId);
			}
			imageAddBtn = new RelativeLayout(ResultShowActivity.this);
			// The outer add tile is a third of the width less 60 pixels, e.g. 340 on a
			// 1080-pixel-wide screen.
			imageAddBtn.setLayoutParams(new AbsListView.LayoutParams((dm.widthPixels-60)/3,(dm.widthPixels-60)/3));
			imageAddBtn.setTag("imageAddBtn");
			// Width less 15 dp and 30 pixels, split in three; at 1080 pixels and density 3, dip2px
			// gives 45 and wh is (1080-45-30)/3 = 335.
			int wh = (dm.widthPixels - dip2px(ResultShowActivity.this, 15)-30)/3;
			addIb = new ImageButton(ResultShowActivity.this);
			addIb.setLayoutParams(new ViewGroup.LayoutParams(wh, wh));
			addIb.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("addpic"));
			addIb.setScaleType(ScaleType.FIT_XY);
			addIb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PicSelectActivity.class);
					intent.putStringArrayListExtra("selectList", lts);
					startActivityForResult(intent, SHOW_SELECT_PIC);
				}
			});
			imageAddBtn.addView(addIb);
			// The incoming list becomes the first batch, so its tiles are built and its copies
			// saved just like later additions.
			if(lts != null && lts.size() > 0) {
				diff.clear();
				diff.addAll(lts);
				gridLayoutAddImg();
			} else {
					fixGridLayout.addView(imageAddBtn);
			}
		}else{
			Toast.makeText(this, "名为：demo_activity_result的布局文件不存在!\n亲检查您的代码", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == SHOW_SELECT_PIC) {
			// Removed first so new tiles go before it; gridLayoutAddImg appends it again at the
			// end while fewer than nine images are shown.
			fixGridLayout.removeView(imageAddBtn);
			context = this;
			ArrayList<String> paths = data.getStringArrayListExtra("result");
			// Drops deselected paths from lts and the grid and returns only newly picked ones, so
			// existing tiles are not rebuilt.
			diff = getDiffrentAndRemove(fixGridLayout, lts, paths);
			lts.addAll(diff);
			gridLayoutAddImg();
		}
	}
	
	private void gridLayoutAddImg() {
		int wh = (dm.widthPixels - dip2px(ResultShowActivity.this, 15)-30)/3;
		for(int i = 0;i<diff.size();i++) {
			final RelativeLayout imageBtn = new RelativeLayout(ResultShowActivity.this);
			imageBtn.setLayoutParams(new AbsListView.LayoutParams(wh,wh));
			// context is set in onCreate before any call here, so each new tile starts hidden
			// until its save message arrives.
			if(context != null) {
				imageBtn.setVisibility(View.INVISIBLE);
			}
			final ImageView imageView = new ImageView(ResultShowActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setScaleType(ScaleType.CENTER);
			// The three tags tie one path's views together: both handlers find the tile through
			// path+"pic_relative", and the viewer index comes from the image's tag.
			imageView.setTag(diff.get(i));
			MyGridView ib = new MyGridView(ResultShowActivity.this);
			ib.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("cspic_delete_ico"));
			ib.setTag(diff.get(i)+"pic_delete");
			imageBtn.setTag(diff.get(i)+"pic_relative");
			
			ib.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Recovers the path by stripping the suffix from the icon's tag.
					String path = v.getTag().toString().replace("pic_delete", "");
					fixGridLayout.removeView(fixGridLayout.findViewWithTag(path+"pic_relative"));
					lts.remove(path);
					// Deleting from a full grid of nine brings the add tile back.
					if(fixGridLayout.findViewWithTag("imageAddBtn") == null) {
						fixGridLayout.addView(imageAddBtn);
					}
				}
			});
			// An entry equal to "add_pic_button" gets a placeholder drawable, with no thumbnail,
			// delete icon or click handler.
			if(!diff.get(i).isEmpty() &&  diff.get(i).equals("add_pic_button")) {
				MyGridView add = new MyGridView(ResultShowActivity.this);
				add.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("add_pic_button"));
				add.setTag(String.valueOf(i)+"add_pic_button");
				imageBtn.addView(add);
			} else {
				// A 50-pixel delete icon pinned to the tile's right edge.
				RelativeLayout.LayoutParams rlbt = new RelativeLayout.LayoutParams(50, 50);
				rlbt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, imageBtn.getId());
				imageView.setImageBitmap(MyBitmapUtils.getImageThumbnail(diff.get(i), wh, wh, cutImages,getExternalCacheDir()));
				imageBtn.addView(imageView);
				imageBtn.addView(ib, rlbt);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent viewPhoto = new Intent(ResultShowActivity.this, PvShowActivity.class);
						viewPhoto.putStringArrayListExtra("mDatas", lts);
						// The index is looked up at click time, so deletions made earlier are
						// reflected.
						viewPhoto.putExtra("position", lts.indexOf(imageView.getTag()));
						startActivity(viewPhoto);
					}
				});
			}
				fixGridLayout.addView(imageBtn);
			}
			// Caps the grid at nine images: the add tile is shown only while there are fewer.
			if(lts.size()< 9) {
				fixGridLayout.addView(imageAddBtn);
			}
			if(lts.size() > 0) {
				finishBtn.setVisibility(View.VISIBLE);
			}
			
			// Recreated on every call; each save thread keeps its own reference to the handler it
			// was started with.
			mHandler = new Handler () {
				@Override
				public void handleMessage(Message msg) {
					// msg.obj is the source path; what is 1 when its save failed. A tile deleted
					// meanwhile is gone, and nothing is shown for it.
					View tile = fixGridLayout.findViewWithTag(msg.obj+"pic_relative");
					if(tile != null && msg.what == 1) {
						tile.findViewWithTag(msg.obj+"pic_delete").performClick();
						Toast.makeText(ResultShowActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
					} else if(tile != null) {
						tile.setVisibility(View.VISIBLE);
					}
					super.handleMessage(msg);
				}
			};
			if(context != null) {
				// Captures the current list, because onActivityResult later assigns a new list to
				// diff rather than changing this one, so this thread saves exactly its batch.
				final ArrayList<String> added = diff;
				final Handler handler = mHandler;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {

						// Copies go into booktasteCache under the app's external cache directory,
						// which is created if missing.
						String filepath = context.getExternalCacheDir().getPath();
						File file = new File(filepath + "/booktasteCache");
						if (!file.exists() && !file.isDirectory()) {
							file.mkdir();
						}
						for (String srcPath : added) {
							try {
							// Stores the saved copy's path under the source path, and the finish
							// button reads it by that key. A failed save removes its tile.
							zipImages.put(srcPath, MyBitmapUtils.saveImage(dm, file, srcPath, srcPath));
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
	
	// 删除重复 增加新添加的图片	
	private static ArrayList<String> getDiffrentAndRemove(LineWrapLayout fixGridLayout, List<String> list1, List<String> list2) {
        
		// Counts each path: entries from the longer list start at 1, and a path from the shorter
		// list that is already present rises to 2, so a count of 1 marks a path found in only one
		// list. For list1 [a,b] and list2 [b,c], the counts are a=1, b=2, c=1, so a's tile is
		// removed and c is returned.
		Map<String, Integer> map = new HashMap<String, Integer>(list1.size() + list2.size());
        ArrayList<String> diff = new ArrayList<String>();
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
        // Returned paths follow HashMap iteration order, not the order they were picked in.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
                if (entry.getValue() == 1) {
		        	if(list1.contains(entry.getKey())) {
		        		fixGridLayout.removeView(fixGridLayout.findViewWithTag(entry.getKey()+"pic_relative"));
		        		// list1 is the caller's lts, so this changes the selection directly.
		        		list1.remove(entry.getKey());
		        	}else{
		        		diff.add(entry.getKey());
		        	}
                }
        }
        return diff;
	}
	/**
	 * Converts dp to pixels, rounding to the nearest: 15 dp at density 1.5 is 22.5, plus 0.5 gives
	 * 23.
	 */
	private static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
