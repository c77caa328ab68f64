/*
 * Lets the user pick up to nine images from the device's JPEG and PNG media, browsed by folder, or
 * take a new photo. The chosen paths are returned in the "result" string-list extra. onCreate
 * seeds the shared MyAdapter.mSelectedImage from the "selectList" extra, binds the views and
 * starts getImages, whose background thread fills allImagePath, dirAndPaths and mImageFloders. It
 * then signals mHandler, which on the main thread binds the grid through data2View and builds the
 * folder popup. Picking a folder in the popup calls selected, which rebuilds the adapter while
 * keeping the shared selection.
 */
package com.my.csalbum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhy.bean.ImageFloder;
import com.zhy.csalbum.ListImageDirPopupWindow;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PicSelectActivity extends Activity implements
		ListImageDirPopupWindow.OnImageDirSelected{

	/**
	 * The request code MyAdapter passes to startActivityForResult.
	 */
	static final int TAKE_PICTURE = 111;
	/**
	 * Set to this in onCreate and onActivityResult, and read by mHandler to skip the dialog
	 * dismissal once the activity is finishing.
	 */
	private Activity activity;

	/**
	 * 存储文件夹中的图片数量
	 */
	private int mPicsSize;
	/**
	 * Default folder for camera captures, handed to every adapter.
	 */
	private String cameraPath = Environment.getExternalStorageDirectory()
			+ "/DCIM/Camera/";
	/**
	 * Folder with the highest listed image count after the scan. It stays null when no queried
	 * path had a parent folder, and data2View then only shows a toast.
	 */
	private File mImgDir;
	/**
	 * Every queried path, newest first. It is replaced by the scanning thread and includes paths
	 * skipped for having no parent.
	 */
	private List<String> allImagePath;// 所有的图片

	/**
	 * 扫描拿到所有的图片文件夹
	 */
	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
	private RelativeLayout mBottomLy;

	private TextView mChooseDir;
	private TextView mImageCount;
	private Button button;
	private ImageButton backbtn;
	/**
	 * Screen height in pixels. The folder popup takes 70% of it, e.g. 1920 gives 1344 px.
	 */
	private int mScreenHeight;

	private ProgressDialog mProgressDialog;

	/**
	 * 临时的辅助类，用于防止同一个文件夹的多次扫描
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();
	/**
	 * 目录/图片的map集合
	 */
	private Map<String, List<String>> dirAndPaths = new HashMap<String, List<String>>();

	private ListImageDirPopupWindow mListImageDirPopupWindow;

	private MyAdapter mAdapter;
	

	private GridView mGirdView;

	/**
	 * Sum of the listed image counts over distinct folders, added to by the scanning thread.
	 */
	int totalCount = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		activity = this;
		// On a successful capture, the last selected entry is the path MyAdapter added for the
		// photo. It is handed to the media scanner so the new file gets indexed, and the full
		// selection is returned.
		if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PICTURE) {
			ArrayList<String> imgs = new ArrayList<String>();
			imgs.addAll(MyAdapter.mSelectedImage);
			Intent result = new Intent();
			MediaScannerConnection.scanFile(this, new String[] { imgs.get(imgs.size()-1) }, new String[] { "image/jpeg", "image/png" }, null);
			result.putStringArrayListExtra("result", imgs);
			setResult(RESULT_OK, result);
			finish();
		} else if (requestCode == TAKE_PICTURE) {
			// Cancelled: drop the path MyAdapter added before starting the camera.
			MyAdapter.mSelectedImage.remove(MyAdapter.mSelectedImage.size() - 1);
		}
	}

	/**
	 * Created as a field during construction on the main thread, so handleMessage runs there. It
	 * is only sent from the scanning thread, and the message code is not checked.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activity != null && !activity.isFinishing()) {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
			}
			// 为View绑定数据
			data2View();
			// 初始化展示文件夹的popupWindw
			initListDirPopupWindw();
		}
	};


	private void data2View() {
		if (mImgDir == null) {
			Toast.makeText(getApplicationContext(), "擦，一张图片没扫描到",
					Toast.LENGTH_SHORT).show();
			return;
		}
		List<String> allp = new ArrayList<String>();
        // Sentinel at index 0 that MyAdapter draws as the camera tile. The count label below uses
        // allImagePath, so the sentinel is not counted.
        allp.add("openCamera");
		allp.addAll(allImagePath);
		
		mAdapter = new MyAdapter(getApplicationContext(), allp,
				UZResourcesIDFinder.getResLayoutID("re_grid_item"), "", this, cameraPath);
		mGirdView.setAdapter(mAdapter);

		mImageCount.setText(allImagePath.size() + "张");

	}

	/**
	 * 初始化展示文件夹的popupWindw
	 */
	private void initListDirPopupWindw() {
		// Prepends an all-images entry built from the newest path. Its dir string is the marker
		// that selected() checks to show allImagePath instead of a single folder.
		if (allImagePath != null && allImagePath.size() > 0) {
			ImageFloder imageFloder = new ImageFloder();
			imageFloder.setCount(allImagePath.size());
			imageFloder.setFirstImagePath(allImagePath.get(0));
			imageFloder.setDir("/所有图片");
			mImageFloders.add(0, imageFloder);
		}

		mListImageDirPopupWindow = new ListImageDirPopupWindow(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7),
				mImageFloders, LayoutInflater.from(getApplicationContext())
						.inflate(UZResourcesIDFinder.getResLayoutID("re_list_dir"), null));

		// Undoes the dimming applied when the popup is shown in initEvent.
		mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		// 设置选择文件夹的回调
		mListImageDirPopupWindow.setOnImageDirSelected(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(UZResourcesIDFinder.getResLayoutID("re_picselect_activity"));
		activity = this; 
		ArrayList<String> appParam = getIntent().getStringArrayListExtra("selectList");
		// The static list may still hold entries from an earlier use, so it is cleared before the
		// caller's selection is loaded. The caller must pass selectList, because addAll rejects
		// null.
		MyAdapter.mSelectedImage.clear();
		
		MyAdapter.mSelectedImage.addAll(appParam);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenHeight = outMetrics.heightPixels;

		// initView must run before getImages, since the scan's handler binds mGirdView and
		// mImageCount. initEvent needs mBottomLy from initView.
		initView();
		getImages();
		initEvent();
		backbtn = (ImageButton) findViewById(UZResourcesIDFinder.getResIdID("backBtn"));
		backbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back discards the selection and finishes without setting a result.
				MyAdapter.mSelectedImage.clear();
				finish();
			}
		});
		
		button = (Button) findViewById(UZResourcesIDFinder.getResIdID("nextStep"));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the shared selection into a new list for the result extra.
				ArrayList<String> imgs = new ArrayList<String>();
				imgs.addAll(MyAdapter.mSelectedImage);
				Intent result = new Intent();
				result.putStringArrayListExtra("result", imgs);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	/**
	 * 利用ContentProvider扫描手机中的图片，扫描在子线程中进行
	 */
	private void getImages() {
		// Without mounted storage no scan starts and mHandler never fires. The popup then stays
		// null and a tap on the bottom bar does nothing.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// 显示进度条
		if (!isFinishing() && (mProgressDialog == null
				|| !mProgressDialog.isShowing())) {
			mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				String firstImage = null;
				allImagePath = new ArrayList<String>();
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = PicSelectActivity.this
						.getContentResolver();

				// 只查询jpeg和png的图片
				Cursor mCursor = mContentResolver.query(mImageUri, null,
						MediaStore.Images.Media.MIME_TYPE + "=? or "
								+ MediaStore.Images.Media.MIME_TYPE + "=?",
						new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				Log.e("TAG", mCursor.getCount() + "");
				while (mCursor.moveToNext()) {
					// 获取图片的路径
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					
					allImagePath.add(path);
					
					Log.e("TAG", path);
					// 拿到第一张图片的路径
					if (firstImage == null) {
						firstImage = path;
					}
					// 获取该图片的父路径名
					File parentFile = new File(path).getParentFile();
					// A path with no parent stays in allImagePath but joins no folder.
					if (parentFile == null) {
						continue;
					}
					String dirPath = parentFile.getAbsolutePath();
					// A folder seen before only gets the path appended. The first path of each
					// folder creates its entry and is used as that folder's cover.
					if (mDirPaths.contains(dirPath)) {
						dirAndPaths.get(dirPath).add(path);
						continue;
					} else {
						List<String> dirPaths = new ArrayList<String>();
						dirPaths.add(path);
						dirAndPaths.put(dirPath, dirPaths);
						mDirPaths.add(dirPath);
						// 初始化imageFloder
						ImageFloder imageFloder = new ImageFloder();
						imageFloder.setDir(dirPath);
						imageFloder.setFirstImagePath(path);
					
					// The count comes from listing the directory by extension in any case, not from
					// the query, so it can differ from the folder's dirAndPaths entries. A folder
					// that cannot be listed counts 0.
					String[] pics = parentFile.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							filename = filename.toLowerCase();
							if (filename.endsWith(".jpg")
									|| filename.endsWith(".png")
									|| filename.endsWith(".jpeg"))
								return true;
							else
								return false;
						}
					});
					int picSize = pics == null ? 0 : pics.length;
					totalCount += picSize;
					imageFloder.setCount(picSize);
					mImageFloders.add(imageFloder);

					// A strict comparison keeps the first folder on ties. For folders of 12 and 40
					// files, mImgDir becomes the 40-file one.
					if (picSize > mPicsSize) {
						mPicsSize = picSize;
						mImgDir = parentFile;
					}
					}
				}
				mCursor.close();
				// 防止内存泄露
				mDirPaths = null;

				// 通知Handler扫描图片完成
				mHandler.sendEmptyMessage(0x110);

			}
		}).start();

	}

	/**
	 * 初始化View
	 */
	private void initView() {
		mGirdView = (GridView) findViewById(UZResourcesIDFinder.getResIdID("id_gridView"));
		mChooseDir = (TextView) findViewById(UZResourcesIDFinder.getResIdID("id_choose_dir"));
		mImageCount = (TextView) findViewById(UZResourcesIDFinder.getResIdID("id_total_count"));

		mBottomLy = (RelativeLayout) findViewById(UZResourcesIDFinder.getResIdID("id_bottom_ly"));
	}

	private void initEvent() {
		/**
		 * 为底部的布局设置点击事件，弹出popupWindow
		 */
		mBottomLy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup exists only after the scan's handler has run.
				if (mListImageDirPopupWindow == null) {
					return;
				}
				mListImageDirPopupWindow
						.setAnimationStyle(UZResourcesIDFinder.getResStyleID("anim_popup_dir"));
				mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);

				// 设置背景颜色变暗
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Dims the window to 30% until the popup is dismissed.
				lp.alpha = .3f;
				getWindow().setAttributes(lp);
			}
		});

	}

	@Override
	public void selected(ImageFloder floder) {
		List<String> ms = new ArrayList<String>();
		// The camera sentinel again goes first. For a folder of 15 images, ms holds 16 entries and
		// the label shows 15.
		ms.add(0, "openCamera");
		if(!floder.getDir().equals("/所有图片")){
			mImgDir = new File(floder.getDir());
			// dirAndPaths is keyed by the absolute folder path recorded during the scan, which is
			// also the dir of each scanned ImageFloder.
			ms.addAll(dirAndPaths.get(floder.getDir()));
		}else{
			ms.addAll(allImagePath);
		}
		mAdapter = new MyAdapter(getApplicationContext(), ms,
				UZResourcesIDFinder.getResLayoutID("re_grid_item"), "", this, cameraPath);
		mGirdView.setAdapter(mAdapter);
		mImageCount.setText((ms.size() - 1) + "张");
		mChooseDir.setText(floder.getName());
		mListImageDirPopupWindow.dismiss();
	}

}
