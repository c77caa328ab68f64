/*
 * Binds image file names into a three-column grid and starts camera or crop activities when a cell
 * is tapped. The cell at position 0 is the camera tile, and tapping it starts image capture only
 * when its item is "openCamera". Every other cell loads its file from the directory and, on tap,
 * starts the system crop action. Both paths write to the same head_temp.jpg inside a
 * booktasteCache folder in the activity's external cache directory. The calling activity gets the
 * result back through the request codes taken from PicSelectActivity.
 */
package com.evvalio.csalbum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Desc: 适配器
 */

public class MyAdapter extends CommonAdapter<String> {
    /**
     * Directory prefix, with a trailing slash added when it is non-empty, so convert can build
     * each path as mDirPath + item.
     */
    private String mDirPath;
    private ArrayList<String> mDatas = new ArrayList<String>();
    private Activity activity;
    private Context context;
    /**
     * Screen metrics are read once in the constructor; widthPixels sizes every cell and the crop
     * output.
     */
    private DisplayMetrics dm;
    private static final String IMAGE_UNSPECIFIED = "image/*";

    public MyAdapter(Context context, List<String> mDatas, int itemLayoutId,
                     String dirPath, Activity activity) {
        super(context, mDatas, itemLayoutId);
        if (dirPath != null && !dirPath.isEmpty()) {
            mDirPath = dirPath + "/";
        } else {
            mDirPath = dirPath;
        }

        dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.context = context;
        this.activity = activity;
        this.mDatas.addAll(mDatas);
    }

    @Override
    public void convert(ViewHolder helper, final String item) {
        if (helper.getPosition() == 0) {
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"),
                    UZResourcesIDFinder.getResDrawableID("headimage_pic_camera"));
            helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"), mDirPath + item);
            final ImageView mImageView = helper.getView(UZResourcesIDFinder.getResIdID("id_item_image"));
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            // Each row holds three square cells with 30 pixels left for spacing: a 1080 pixel wide
            // screen gives (1080 - 30) / 3 = 350 pixels per side, and integer division drops any
            // remainder.
            lp.width = (dm.widthPixels - 30) / 3;
            lp.height = (dm.widthPixels - 30) / 3;
            mImageView.setLayoutParams(lp);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(item.equals("openCamera")){
                        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        /* 使用系统的Camera程序来拍摄照片 */
                        File file = new File(activity.getExternalCacheDir()+"/booktasteCache");
                        // Only the final booktasteCache directory is created here, because mkdir
                        // does not create parent directories.
                        if (!file.exists() && !file.isDirectory()) {
                            file.mkdir();
                        }
                        final Uri mImageCaptureUri = Uri.fromFile(new File(file,
                                "head_temp.jpg"));

                        // The activity must be a PicSelectActivity. TAKE_PICTURE marks a camera
                        // result, and CROP_PICTURE marks a crop result.
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                mImageCaptureUri);
                        activity.startActivityForResult(openCameraIntent,
                                PicSelectActivity.TAKE_PICTURE);

                    }
                }
            });
        } else {
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"),
                    UZResourcesIDFinder.getResDrawableID("headimage_pictures_no"));
            if (helper.getPosition() != 0) {
                helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"), mDirPath + item);
            }
            final ImageView mImageView = helper.getView(UZResourcesIDFinder.getResIdID("id_item_image"));
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            lp.width = (dm.widthPixels - 30) / 3;
            lp.height = (dm.widthPixels - 30) / 3;
            mImageView.setLayoutParams(lp);
            // Photo cells crop to fill the square, unlike the camera tile's FIT_XY stretch, and
            // any colour filter is cleared so the image is drawn without a tint.
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImageView.setColorFilter(null);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    File picture = new File(mDirPath +
                            item);
                    intent.setDataAndType(Uri.fromFile(picture), IMAGE_UNSPECIFIED);
                    intent.putExtra("crop", "true"); // 才能出剪辑的小方框，不然没有剪辑功能，只能选取图片
                    intent.putExtra("aspectX", 1); // 剪辑框比例
                    intent.putExtra("aspectY", 1); // 1:1
                    // The output is a square widthPixels on each side, matching the 1:1 aspect
                    // ratio set above.
                    intent.putExtra("outputX", dm.widthPixels); // 输出图片大小
                    intent.putExtra("outputY", dm.widthPixels);

                    File file = new File(activity.getExternalCacheDir()+"/booktasteCache");
                    // With return-data false the cropped image is not passed back inside the
                    // result intent; it is written to the output Uri set below.
                    intent.putExtra("return-data", false);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("scale", true);
                    intent.putExtra("scaleUpIfNeeded", true);

                    // 判断存放裁剪图片的文件是否存在。如果不存在，则新建
                    if (!file.exists() && !file.isDirectory()) {
                        file.mkdir();
                    }

                    // This is the same file the camera tile writes to, so a crop result replaces
                    // any earlier capture.
                    intent.putExtra("output", Uri.fromFile(new File(file,
                            "head_temp.jpg")));
                    activity.startActivityForResult(intent, PicSelectActivity.CROP_PICTURE);
                }
            });

        }

    }
}
