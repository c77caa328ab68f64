/*
 * Binds each grid cell of the picture picker. Position 0 holding "openCamera" becomes a camera
 * tile, and other items become thumbnails with a select toggle. Selections live in the static
 * mSelectedImage list, which PicSelectActivity fills from its caller, reads for its result and
 * trims when the camera is cancelled. The camera tile appends the planned photo path before
 * starting the camera. The toggles add or remove dirPath + item, up to nine entries. Tapping a
 * thumbnail opens PvShowActivity on the whole data list at the tapped position.
 */
package com.zhy.csalbum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.syviza.show.PvShowActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class MyAdapter extends CommonAdapter<String> {
    /**
     * Static so the selection survives the adapter being rebuilt on each folder change; it holds
     * full paths (mDirPath + item) in the order they were picked.
     */
    public static List<String> mSelectedImage = new LinkedList<String>();
    /**
     * Own list of the items, including "openCamera" at index 0, so the positions passed to
     * PvShowActivity match grid positions.
     */
    private ArrayList<String> mDatas = new ArrayList<String>();
    private Point size;
    private Context context;
    private Activity activity;
    private String mDirPath;
    private Toast toast;
    private String cameraPath;

    public MyAdapter(Context context, List<String> mDatas,
                     int itemLayoutId, String dirPath, Activity activity, String cameraPath) {
        super(context, mDatas, itemLayoutId);
        // An empty dirPath is kept, so items must then be full paths; otherwise "/" is appended,
        // e.g. "/sdcard/Pictures" becomes "/sdcard/Pictures/". PicSelectActivity passes "", so its
        // absolute paths are used unchanged.
        if (dirPath == null || dirPath.isEmpty()) {
            this.mDirPath = dirPath;
        } else {
            this.mDirPath = dirPath += "/";
        }
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        size = new Point();
        // Screen size is read once here; convert uses its width for the cell side.
        wm.getDefaultDisplay().getSize(size);
        this.context = context;
        this.activity = activity;
        this.cameraPath = cameraPath;
        this.mDatas.addAll(mDatas);
    }

    @Override
    public void convert(final ViewHolder helper, final String item) {
        // Only the first position can be the camera tile; an "openCamera" item anywhere else falls
        // to the thumbnail branch.
        if (helper.getPosition() == 0 && item.equals("openCamera")) {
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"),
                    UZResourcesIDFinder.getResDrawableID("pic_camera"));
            helper.getView(UZResourcesIDFinder.getResIdID("id_item_select")).setVisibility(View.GONE);
            // 设置图片
            helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"),
                    mDirPath + item);
            final ImageView mImageView = (ImageView) helper.getView(UZResourcesIDFinder.getResIdID("id_item_image"));
            // 获得手机要宽度
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();

            // Three cells per row with 30 px left for spacing, e.g. a 1080 px wide screen gives
            // (1080 - 30) / 3 = 350 px squares.
            lp.width = (size.x - 30) / 3;
            lp.height = (size.x - 30) / 3;
            mImageView.setLayoutParams(lp);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setColorFilter(null);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.equals("openCamera")) {
                        // With nine paths already chosen (size 9 > 8), no photo is taken, since it
                        // would be a tenth.
                        if (mSelectedImage.size() > 8) {
                            toast = Toast.makeText(context, "只能选择9张图片", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        Intent openCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // An empty path falls back to the DCIM camera folder, and the fallback is
                        // kept in the field for later taps.
                        if (cameraPath == null || cameraPath.isEmpty()) {
                            cameraPath = Environment.getExternalStorageDirectory()
                                    + "/DCIM/Camera/";
                        }
                        // The current time in milliseconds makes each shot's file name new.
                        String cPath = cameraPath + "/IMG_"
                                + String.valueOf(System.currentTimeMillis()) + "shuwei.jpg";
                        File vFile = new File(cPath);
                        Uri uri = Uri.fromFile(vFile);
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // Added before the camera runs. On success PicSelectActivity takes the
                        // last entry as the new photo, and on cancel it removes the last entry, so
                        // nothing may be appended in between.
                        mSelectedImage.add(cPath);
                        activity.startActivityForResult(openCameraIntent, PicSelectActivity.TAKE_PICTURE);
                    }
                }

            });
        } else {
            // Views are recycled, so every cell is first reset to the placeholder, the unselected
            // mark and no tint; the selected look is applied again at the end of this branch.
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"),
                    UZResourcesIDFinder.getResDrawableID("pictures_no"));
            // 设置图片
            helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"),
                    mDirPath + item);
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_select"),
                    UZResourcesIDFinder.getResDrawableID("picture_unselected"));
            helper.getView(UZResourcesIDFinder.getResIdID("id_item_select")).setVisibility(View.VISIBLE);
            // 获得图片
            final ImageView mImageView = (ImageView) helper.getView(UZResourcesIDFinder.getResIdID("id_item_image"));
            // 获得手机要宽度
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();

            lp.width = (size.x - 30) / 3;
            lp.height = (size.x - 30) / 3;
            mImageView.setLayoutParams(lp);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 获得点击框
            final ImageView mSelect = (ImageView) helper.getView(UZResourcesIDFinder.getResIdID("id_item_select"));

            mImageView.setColorFilter(null);
            // 设置ImageView的点击事件
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // helper.getPosition() is read at click time and indexes mDatas, because both
                    // count the camera entry.
                    Intent viewPhoto = new Intent(activity, PvShowActivity.class);
                    viewPhoto.putStringArrayListExtra("mDatas", mDatas);
                    viewPhoto.putExtra("position", helper.getPosition());
                    viewPhoto.putExtra("mDirPath", mDirPath);
                    activity.startActivity(viewPhoto);
                }

            });
            mSelect.setOnClickListener(new View.OnClickListener() {
                // 选择，则将图片变暗，反之则反之
                @Override
                public void onClick(View v) {
                    // Hides any earlier limit toast before this tap is handled.
                    if (toast != null) {
                        toast.cancel();
                    }
                    // Membership is checked on the full path, so one file shown in both the
                    // all-images view and its folder view maps to one entry.
                    if (mSelectedImage.contains(mDirPath + item)) {
                        mSelectedImage.remove(mDirPath + item);
                        mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("picture_unselected"));
                        mImageView.setColorFilter(null);
                    } else {
                        // Same nine-item limit as the camera tile.
                        if (mSelectedImage.size() > 8) {
                            toast = Toast.makeText(context, "只能选择9张图片", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            mSelectedImage.add(mDirPath + item);
                            mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("pictures_selected"));
                            // A translucent black filter darkens the chosen thumbnail.
                            mImageView.setColorFilter(Color.parseColor("#77000000"));
                        }
                    }
                }
            });

            // Re-applies the selected look for items already in the list, e.g. after scrolling
            // back or switching folders.
            if (mSelectedImage.contains(mDirPath + item)) {
                mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("pictures_selected"));
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }
        }
    }
}
