/*
 * Lets the user pick jpeg or png images from the media store or take one with the camera, and
 * returns the chosen paths as the "result" string list. onCreate seeds the shared
 * MyAdapter.mSelectedImage from the "selectList" extra, binds views, and starts a background scan
 * that groups image paths by parent folder. When the scan ends, mHandler binds the grid and builds
 * the folder popup. Picking a folder rebuilds the adapter from the grouped paths. The camera
 * result and the next button both finish with the current selection.
 */
package com.veldano.csalbum;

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
		ListImageDirPopupWindow.OnImageDirSelected {

	private GridView mGirdView;
	private List<String> allImagePath;
	private ProgressDialog mProgressDialog;
	/**
	 * 存储文件夹中的图片数量
	 */
	private int mPicsSize;
	/**
	 * 图片数量最多的文件夹
	 */
	private File mImgDir;
	private TextView mImageCount;

	private Button button;

	private Activity activity;
	private ImageButton backbtn;

	/**
	 * Default folder for camera captures, handed to every MyAdapter this activity creates.
	 */
	private String cameraPath = Environment
			.getExternalStorageDirectory() + "/DCIM/Camera/";
	/**
	 * The request code MyAdapter uses when launching the camera.
	 */
	static final int TAKE_PICTURE = 111;
	private RelativeLayout mBottomLy;

	private TextView mChooseDir;

	private int mScreenHeight;

	private ListImageDirPopupWindow mListImageDirPopupWindow;

	private MyAdapter mAdapter;

	/**
	 * Parent folders already seen during the scan; a repeat folder only appends its path to
	 * dirAndPaths.
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();

	/**
	 * Maps each folder path to its image paths in the scan's newest-first order; selected() reads
	 * it to fill the grid for one folder.
	 */
	private Map<String, List<String>> dirAndPaths = new HashMap<String, List<String>>();

	/**
	 * Folder entries for the popup; initListDirPopupWindw puts the all-images entry at index 0,
	 * ahead of the scanned folders.
	 */
	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
	int totalCount = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		activity = this;
		// On success, the last selected path is the camera file MyAdapter added before launching.
		// It is scanned into the media store, and the whole selection, including it, is returned.
		if (resultCode == RESULT_OK && requestCode == TAKE_PICTURE) {
			ArrayList<String> imgs = new ArrayList<String>();
			imgs.addAll(MyAdapter.mSelectedImage);
			Intent result = new Intent();
			// The scan callback is null, so the activity finishes without waiting for the media
			// scan to complete.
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
	 * Created during field setup, so its messages run on the thread that built the activity. It
	 * treats any message as the scan-complete signal from getImages without checking its what
	 * value.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dismiss is skipped once the activity is finishing, but the grid and popup are
			// still built either way.
			if (activity != null && !activity.isFinishing()) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();

				}

			}

			// 为View绑定数据
			data2View();
			// 初始化展示文件夹的popupWindw
			initListDirPopupWindw();

		};
	};

	/**
	 * 为View绑定数据
	 */
	private void data2View() {
		// mImgDir is set only when some scanned folder has at least one matching file on disk, so
		// null leaves the grid empty. The popup is still built afterwards by the handler.
		if (mImgDir == null) {

			Toast.makeText(getApplicationContext(), "擦，一张图片没扫描到",
					Toast.LENGTH_SHORT).show();
			return;
		}
		List<String> allp = new ArrayList<String>();
		// The camera marker goes first so MyAdapter draws it at position 0.
		allp.add("openCamera");
		allp.addAll(allImagePath);

		mAdapter = new MyAdapter(getApplicationContext(), allp,
				UZResourcesIDFinder.getResLayoutID("re_grid_item"), "",this,cameraPath);
		mGirdView.setAdapter(mAdapter);
		// The count uses allImagePath, so it excludes the camera cell.
		mImageCount.setText(allImagePath.size() + "张");
	}

	/**
	 * 初始化展示文件夹的popupWindw
	 */
	private void initListDirPopupWindw() {
		// The all-images entry uses the newest image as its cover, because the query sorts by
		// modification date, newest first.
		if (allImagePath != null && allImagePath.size() > 0) {
			ImageFloder imageFloder = new ImageFloder();
			imageFloder.setCount(allImagePath.size());
			imageFloder.setFirstImagePath(allImagePath.get(0));
			imageFloder.setDir("/所有图片");
			mImageFloders.add(0, imageFloder);
		}
		// Height is 70% of the screen; for example, 1920 px gives 1344 px.
		mListImageDirPopupWindow = new ListImageDirPopupWindow(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7),
				mImageFloders, LayoutInflater.from(getApplicationContext())
						.inflate(UZResourcesIDFinder.getResLayoutID("re_list_dir"),
								null));

		mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// 恢复背景颜色
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// Undoes the 0.3 dimming applied when initEvent shows the popup.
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
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(UZResourcesIDFinder.getResLayoutID("re_picselect_activity"));
		activity = this;

		ArrayList<String> appParam = this.getIntent().getStringArrayListExtra(
				"selectList");
		// Without this clear, the static selection would still hold paths from an earlier use of
		// the picker.
		MyAdapter.mSelectedImage.clear();
		MyAdapter.mSelectedImage.addAll(appParam);
		// 获取屏幕的高度
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mScreenHeight = outMetrics.heightPixels;

		// 查找控件
		initView();
		// 获取全局图片
		getImages();
		// 初始化事件
		initEvent();

		backbtn = (ImageButton) this.findViewById(UZResourcesIDFinder.getResIdID("backBtn"));
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back discards the selection and finishes without calling setResult.
				MyAdapter.mSelectedImage.clear();
				finish();
			}
		});

		button = (Button) this.findViewById(UZResourcesIDFinder.getResIdID("nextStep"));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Copies the shared list into a fresh ArrayList, the type putStringArrayListExtra
				// takes.
				ArrayList<String> imgs = new ArrayList<String>();
				imgs.addAll(MyAdapter.mSelectedImage);
				Intent result = new Intent();
				result.putStringArrayListExtra("result", imgs);
				setResult(RESULT_OK, result);
				finish();
			}
		});

	}

	private void getImages() {
		// Without mounted storage, no scan runs and no message is sent. The grid stays empty and
		// the popup stays null, which the bottom-bar click checks.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
			return;
		}
		// Avoids opening a second dialog when one is already showing or the activity is finishing.
		if (!this.isFinishing() && (mProgressDialog == null
				|| !mProgressDialog.isShowing())) {
			mProgressDialog = ProgressDialog.show(this,null, "正在加载...");
		}

		// The query and folder listing run off the main thread. They fill fields that mHandler's
		// callbacks read only after the completion message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String firstImage = null;
				allImagePath = new ArrayList<String>();
				// The query selects rows whose MIME type matches either of the two arguments,
				// sorted by DATE_MODIFIED descending.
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

					// 获取该图片的父路径名
					if (firstImage == null) {
						firstImage = path;
					}
					// A path without a parent is still kept in allImagePath but joins no folder.
					File parentFile = new File(path).getParentFile();
					if (parentFile == null) {
						continue;
					}
					String dirPath = parentFile.getAbsolutePath();

					/**
					 * 利用一个HashSet防止多次扫描同一个文件夹（不加这个判断，图片多起来还是相当恐怖的~~）
					 */
					if (mDirPaths.contains(dirPath)) {
						// Repeat folder: only its path list grows; its folder entry and on-disk
						// count were made the first time it was seen.
						dirAndPaths.get(dirPath).add(path);
						continue;
					} else {
						List<String> dirPaths = new ArrayList<String>();
						dirPaths.add(path);
						dirAndPaths.put(dirPath, dirPaths);
						mDirPaths.add(dirPath);
					}

					// 初始化imageFloder
					ImageFloder imageFloder = new ImageFloder();
					imageFloder.setDir(dirPath);
					imageFloder.setFirstImagePath(path);

					// Counts files on disk by extension in any case, not MediaStore rows. It can
					// differ from the size of the dirAndPaths list. A folder that cannot be
					// listed counts 0.
					String[] pics = parentFile.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							filename = filename.toLowerCase();
							if (filename.endsWith(".jpg")
									|| filename.endsWith(".png")
									|| filename.endsWith(".jpeg"))
								return true;
							return false;
						}
					});
					int picSize = pics == null ? 0 : pics.length;
					totalCount += picSize;

					imageFloder.setCount(picSize);
					mImageFloders.add(imageFloder);

					// Keeps the folder with the most files on disk as mImgDir. The strict
					// comparison means ties keep the earlier folder, so counts 5, 12, 12 leave the
					// first 12-file folder.
					if (picSize > mPicsSize) {
						mPicsSize = picSize;
						mImgDir = parentFile;
					}
				}
				mCursor.close();

				// 扫描完成，辅助的HashSet也就可以释放内存了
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
				// Null until the scan completes, and stays null when storage was not mounted.
				if (mListImageDirPopupWindow == null) {
					return;
				}
				mListImageDirPopupWindow.setAnimationStyle(UZResourcesIDFinder.getResStyleID("anim_popup_dir"));
				mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);

				// 设置背景颜色变暗
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = .3f;
				getWindow().setAttributes(lp);
			}
		});
	}

	@Override
	public void selected(ImageFloder floder) {
		List<String> ms = new ArrayList<String>();
		ms.add(0, "openCamera");
		

		// The all-images entry shows every scanned path; any other folder shows its dirAndPaths
		// list and becomes mImgDir.
		if (!floder.getDir().equals("/所有图片")) {

			mImgDir = new File(floder.getDir());
			ms.addAll(dirAndPaths.get(floder.getDir()));
		} else {
			ms.addAll(allImagePath);
		}
		mAdapter = new MyAdapter(getApplicationContext(), ms,
				UZResourcesIDFinder.getResLayoutID("re_grid_item"),
				"",this,cameraPath);
		mGirdView.setAdapter(mAdapter);
		// Subtracts the camera cell; for example, 13 grid entries show 12.
		mImageCount.setText(ms.size()-1 + "张");
		mChooseDir.setText(floder.getName());

		// Dismissing triggers the listener that restores full window alpha.
		mListImageDirPopupWindow.dismiss();

	}

}
