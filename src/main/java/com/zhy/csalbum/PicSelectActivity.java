/*
 * Lets the user pick up to nine JPEG or PNG images or take a photo, and returns the chosen paths.
 * onCreate seeds MyAdapter's shared selection from the "selectList" extra. getImages then queries
 * MediaStore on a worker thread, groups the paths by parent folder and posts a message to
 * mHandler. On the main thread the handler builds the grid, with a camera tile first, and the
 * folder popup. Picking a folder rebuilds the grid from the grouped paths. The selection is
 * returned under "result", either from the next button or right after a successful camera shot.
 */
package com.zhy.csalbum;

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

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.zhy.bean.ImageFloder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PicSelectActivity extends Activity implements
        ListImageDirPopupWindow.OnImageDirSelected {
    // 存储源目录
    private File mImgDir;
    private GridView mGirdView;
    private MyAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private ImageButton backbtn;
    private Button button;

    // 存储所有文件目录
    private HashSet<String> mDirPaths = new HashSet<String>();
    // 存储父目录与照片信息
    private Map<String, List<String>> dirAndPaths = new HashMap<String, List<String>>();
    /**
     * Largest on-disk file count seen so far in the scan, starting at 0; the folder it belongs to
     * is kept in mImgDir.
     */
    private int mPicsSize;
    private Activity activity;
    private ListImageDirPopupWindow mListImageDirPopupWindow;
    /**
     * Folder entries for the popup: the scan adds one per folder, and initListDirPopupWindw puts
     * an all-images entry in front.
     */
    private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
    /**
     * The request code MyAdapter uses when it launches the camera.
     */
    static final int TAKE_PICTURE = 111;
    /**
     * Given to each MyAdapter as the folder for new camera photos.
     */
    private String cameraPath = Environment
            .getExternalStorageDirectory() + "/DCIM/Camera/";
    /**
     * Every scanned path, newest modification first; null until the scan thread has run.
     */
    private List<String> allImagePath;

    /**
     * 手机屏幕高度
     */
    private int mScreenHeight;
    /**
     * 底部选择框
     */
    private RelativeLayout mBottomLy;
    /**
     * 显示当前目录
     */
    private TextView mChooseDir;
    /**
     * 照片数量
     */
    private TextView mImageCount;
    int totalCount = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        activity = this;
        // 直接调用系统相机的结果处理
        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PICTURE) {
            // The last entry is the path MyAdapter appended just before launching the camera, so
            // it names the new photo.
            ArrayList<String> imgs = new ArrayList<String>();
            imgs.addAll(MyAdapter.mSelectedImage);
            Intent result = new Intent();
            // Asks the media scanner to index the new file so later MediaStore queries find it;
            // the whole selection, photo included, is returned at once without going back to the
            // grid.
            MediaScannerConnection.scanFile(PicSelectActivity.this, new String[]{imgs.get(imgs.size() - 1)}, new String[]{"image/jpeg", "image/png"},
                    null);
            result.putStringArrayListExtra("result", imgs);
            setResult(RESULT_OK, result);
            finish();
        } else if (requestCode == TAKE_PICTURE) {
            // Cancelled: drop the path MyAdapter added before starting the camera.
            MyAdapter.mSelectedImage.remove(MyAdapter.mSelectedImage.size() - 1);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views; the message's value is not read.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The dialog is dismissed only while the activity is still active; the grid and popup
            // are set up either way.
            if (activity != null && !activity.isFinishing()) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
            // 为View绑定数据
            data2View();
            // 初始化展示文件夹的popupWindw
            initListDirPopupWindw();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(UZResourcesIDFinder.getResLayoutID("picselect_activity"));
        activity = this;
        ArrayList<String> appParam = getIntent().getStringArrayListExtra("selectList");
        // The static list may still hold earlier picks, so it is emptied and refilled; the
        // "selectList" extra must be present, since addAll rejects null.
        MyAdapter.mSelectedImage.clear();
        MyAdapter.mSelectedImage.addAll(appParam);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The height later sizes the folder popup.
        mScreenHeight = outMetrics.heightPixels;
        // initView must run before initEvent, which sets a listener on the mBottomLy view found
        // there.
        initView();
        getImages();
        initEvent();
        // 返回点击事件
        backbtn = (ImageButton) findViewById(UZResourcesIDFinder.getResIdID("backBtn"));
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller gets the default cancelled result, and
                // the shared selection is emptied.
                MyAdapter.mSelectedImage.clear();
                finish();
            }
        });
        // 下一步点击事件
        button = (Button) findViewById(UZResourcesIDFinder.getResIdID("nextStep"));
        // 发送按钮触发回调
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the shared list into the ArrayList the result extra needs.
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
     * 利用ContentProvider扫描手机中的所有图片
     */
    private void getImages() {
        // Without mounted storage no scan starts and no message is posted, so the grid stays empty
        // and mListImageDirPopupWindow stays null, which the bottom-bar click checks for.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        // 显示进度条
        if (!isFinishing()) {
            mProgressDialog = ProgressDialog.show(this, null, "正在加载...");
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                String firstImage = null;
                allImagePath = new ArrayList<>();

                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = PicSelectActivity.this
                        .getContentResolver();

                // 只查询jpeg和png的图片
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"},
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                Log.e("TAG", mCursor.getCount() + "");
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    allImagePath.add(path);
                    Log.e("TAG", path);
                    if (firstImage == null) {
                        firstImage = path;
                    }
                    // 获取该图片的父路径名
                    File parentFile = new File(path).getParentFile();
                    // A path with no parent still goes into allImagePath but gets no folder entry.
                    if (parentFile == null) {
                        continue;
                    }
                    String dirPath = parentFile.getAbsolutePath();
                    // 利用一个HashSet防止多次扫描同一个文件夹（不加这个判断，图片多起来还是相当恐怖的~~）
                    if (mDirPaths.contains(dirPath)) {
                        dirAndPaths.get(dirPath).add(path);
                        continue;
                    } else {
                        List<String> dirPaths = new ArrayList<String>();
                        dirPaths.add(path);
                        dirAndPaths.put(dirPath, dirPaths);
                        mDirPaths.add(dirPath);
                    }
                    ImageFloder imageFloder = new ImageFloder();
                    imageFloder.setDir(dirPath);
                    imageFloder.setFirstImagePath(path);

                    // The count comes from listing the folder on disk by extension in any case. It
                    // can differ from the number of MediaStore rows for that folder. A folder that
                    // cannot be listed counts 0.
                    String[] pics = parentFile.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            filename = filename.toLowerCase();
                            return filename.endsWith(".jpg")
                                    || filename.endsWith(".png")
                                    || filename.endsWith(".jpeg");
                        }
                    });
                    int picSize = pics == null ? 0 : pics.length;
                    totalCount += picSize;

                    imageFloder.setCount(picSize);
                    mImageFloders.add(imageFloder);

                    // The strict comparison keeps the earlier folder on a tie; mImgDir stays null
                    // if every count is 0.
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
     * 为View绑定数据
     */
    private void data2View() {
        // Null means no folder held a .jpg, .png or .jpeg file (in any case).
        if (mImgDir == null) {
            Toast.makeText(getApplicationContext(), "擦，一张图片没扫描到", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // "openCamera" at index 0 is the marker MyAdapter draws as the camera tile; the shown
        // count leaves it out.
        List<String> allp = new ArrayList<>();
        allp.add("openCamera");
        allp.addAll(allImagePath);
        mAdapter = new MyAdapter(getApplicationContext(), allp,
                UZResourcesIDFinder.getResLayoutID("grid_item"), "", this, cameraPath);
        mGirdView.setAdapter(mAdapter);

        mImageCount.setText(allImagePath.size() + "张");
    }

    /**
     * 初始化展示文件夹的popupWindw
     */
    private void initListDirPopupWindw() {

        // Adds the all-images pseudo folder first when anything was found; selected() recognises
        // it by its dir string.
        if (allImagePath != null && allImagePath.size() > 0) {
            ImageFloder imageFloder = new ImageFloder();
            imageFloder.setCount(allImagePath.size());
            imageFloder.setFirstImagePath(allImagePath.get(0));
            imageFloder.setDir("/所有图片");
            mImageFloders.add(0, imageFloder);
        }
        // The popup is 70% of the screen height, e.g. 1920 px gives (int) (1920 * 0.7) = 1344 px.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.7),
                mImageFloders, LayoutInflater.from(getApplicationContext())
                .inflate(UZResourcesIDFinder.getResLayoutID("list_dir"), null));

        mListImageDirPopupWindow
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // Restores full opacity, undoing the 0.3 dimming applied when the popup
                        // opens.
                        WindowManager.LayoutParams lp = getWindow()
                                .getAttributes();
                        lp.alpha = 1.0f;
                        getWindow().setAttributes(lp);
                    }
                });
        // 设置选择文件夹的回调
        mListImageDirPopupWindow.setOnImageDirSelected(this);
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
                // The popup is null until the scan finishes, and stays null when storage is
                // missing, so early taps do nothing.
                if (mListImageDirPopupWindow == null) {
                    return;
                }
                mListImageDirPopupWindow
                        .setAnimationStyle(UZResourcesIDFinder.getResStyleID("anim_popup_dir"));
                mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
                // 设置背景颜色变暗
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Called by the popup with the chosen folder; the grid gets a new adapter, and picks persist
     * through MyAdapter's static list.
     */
    @Override
    public void selected(ImageFloder floder) {
        List<String> ms = new ArrayList<>();
        ms.add(0, "openCamera");
        // Real folders take their paths from dirAndPaths, keyed by the same absolute dir set on
        // the entry during the scan.
        if (!floder.getDir().equals("/所有图片")) {
            mImgDir = new File(floder.getDir());
            ms.addAll(dirAndPaths.get(floder.getDir()));
        } else {
            ms.addAll(allImagePath);
        }

        mAdapter = new MyAdapter(getApplicationContext(), ms,
                UZResourcesIDFinder.getResLayoutID("grid_item"), "", this, cameraPath);
        mGirdView.setAdapter(mAdapter);
        // Subtracts the camera entry, e.g. a folder of 12 images gives 13 items and shows "12张".
        mImageCount.setText(ms.size() - 1 + "张");
        mChooseDir.setText(floder.getName());
        mListImageDirPopupWindow.dismiss();

    }
}
