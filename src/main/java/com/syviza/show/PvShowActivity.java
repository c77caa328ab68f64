/*
 * Full-screen pager for the images listed in the intent, with a current/total counter kept in step
 * with the selected page. When the list holds web images, the header turns transparent and a save
 * button appears. Saving copies an already cached file into MediaStore, resolves the returned
 * content URI to a file path with getFilePathByContentResolver and hands that path to scanfile.
 */
package com.syviza.show;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class PvShowActivity extends Activity {
	
	
	private static final String ISLOCKED_ARG = "isLocked";
	private ViewPager mViewPager;
	private ArrayList<String> mDatas;
	private TextView tv;
	private Button savebtn;
	private ImageButton backbtn;
	/**
	 * Requests a media scan of one path, offering JPEG and PNG as MIME types, with no completion
	 * callback.
	 */
	public void scanfile(String path) {
		String[] filePaths = new String[] {path};
		String[] mineType = new String[] {"image/jpeg","image/png"};
		MediaScannerConnection.scanFile(PvShowActivity.this, filePaths, mineType, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(UZResourcesIDFinder.getResLayoutID("activity_view_pager"));
		// The layout's view_pager must be a HackyViewPager, because both this cast and the
		// setLocked call further down depend on it.
		mViewPager = (HackyViewPager) findViewById(UZResourcesIDFinder.getResIdID("view_pager"));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//增加header栏
		
		backbtn=(ImageButton) findViewById(UZResourcesIDFinder.getResIdID("backBtn"));
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent data=this.getIntent();	
		mDatas=data.getStringArrayListExtra("mDatas");
		int position=data.getIntExtra("position", 0);
		// A placeholder entry openCamera is dropped and the index shifted down so it still points
		// at the same image, e.g. position 2 in [openCamera, a, b] becomes 1, which is b; only the
		// first occurrence is removed.
		if(mDatas.contains("openCamera")){
			mDatas.remove("openCamera");
			position = position - 1;
		}
		tv=(TextView) findViewById(UZResourcesIDFinder.getResIdID("text")); 
		tv.setText((position+1)+"/"+mDatas.size());
		//预览网络图片时，显示透明header及保存按钮
		if(mDatas.size()>0&&mDatas.get(0).contains("http:")){
			RelativeLayout rl=(RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("header"));
			rl.setBackgroundColor(Color.TRANSPARENT);
			tv.setTextColor(Color.WHITE);
			backbtn.setVisibility(View.GONE);
			RelativeLayout rl2=(RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("body"));
			rl2.setBackgroundColor(Color.TRANSPARENT);
			savebtn = (Button) findViewById(UZResourcesIDFinder.getResIdID("save"));
			savebtn.setVisibility(View.VISIBLE);
			savebtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					File f;
					String filename=mDatas.get(mViewPager.getCurrentItem()).substring(mDatas.get(mViewPager.getCurrentItem()).lastIndexOf("/")+1);
					String path=getExternalCacheDir()+"/booktasteCache/"+filename;
					f = new File(path);
					if (f.exists()&&f.isFile()) {
						try {
							Uri uri;
							// insertImage copies the file into MediaStore. The returned content
							// URI is resolved back to a path so the scanner can index it; a failed
							// insert returns null and is reported as a failed save.
							String url = MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
							if (url == null) throw new FileNotFoundException("MediaStore insert failed: " + path);
							uri=Uri.parse(url);
							Toast.makeText(getApplicationContext(),"保存成功",Toast.LENGTH_SHORT).show();
							String pathname = getFilePathByContentResolver(
									PvShowActivity.this, uri);
							scanfile(pathname);
						} catch (FileNotFoundException e) {
							Toast.makeText(getApplicationContext(),"保存失败",Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}
				
			});
		}
		// The adapter receives half the display width and height, e.g. 540 and 960 on a 1080x1920
		// screen.
		mViewPager.setAdapter(new PhotePagerAdapter(mDatas, dm.widthPixels / 2, dm.heightPixels / 2, this));
		mViewPager.setCurrentItem(position);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tv.setText((position+1)+"/"+mDatas.size());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// Reads the lock flag from the isLocked key of a restored state bundle, defaulting to
		// false when the key is absent; a fresh start leaves the pager as created.
		if (savedInstanceState != null) {
			boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
			((HackyViewPager) mViewPager).setLocked(isLocked);
		}
	}
	/**
	 * Reads the DATA column of the query result for the URI. It returns null for a null URI or
	 * unless exactly one row comes back, and throws IllegalArgumentException when the resolver
	 * gives no cursor. The cursor is closed in every case.
	 */
	private String getFilePathByContentResolver(Context context, Uri uri) {
		if (null == uri) {
			return null;
		}
		Cursor c = context.getContentResolver().query(uri, null, null, null,
				null);
		String filePath = null;
		if (c == null) {
			throw new IllegalArgumentException("Query on " + uri
					+ " returns null result.");
		}
		try {
			if ((c.getCount() == 1) && c.moveToFirst()) {
				filePath = c.getString(c
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} finally {
			c.close();
		}
		return filePath;
	}
	
}
