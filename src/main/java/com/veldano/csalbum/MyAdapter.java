/*
 * Fills a photo grid in which the cell at position 0 holding "openCamera" launches the camera, and
 * every other cell shows an image path with a selection toggle. The selection lives in the static
 * mSelectedImage list. All adapter instances share that list with PicSelectActivity, which seeds
 * it and returns it. Cell size comes from the screen width, read once in the constructor. Each
 * convert call resets a recycled cell's image, mark and tint, then reapplies its selected state.
 */
package com.veldano.csalbum;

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
import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class MyAdapter extends CommonAdapter<String> {

    /**
     * Holds full paths (mDirPath plus item) in the order they were chosen. The size > 8 checks
     * refuse any add while nine are already held, so taps cannot push it past nine.
     */
    public static List<String> mSelectedImage = new LinkedList<String>();

    /**
     * Prefix for each item's load path and selection key. A non-empty dirPath gets a trailing
     * slash, while an empty one is stored unchanged. So with the empty string PicSelectActivity
     * passes, items are used as full paths.
     */
    private String mDirPath;

    private Point size;

    private Context context;

    private Activity activity;
    private String cameraPath;

    private Toast toast;

    /**
     * Own copy of the items, including the camera entry at index 0, handed to PvShowActivity so
     * the clicked grid position indexes the same list.
     */
    private ArrayList<String> mDatas = new ArrayList<String>();

    public MyAdapter(Context context, List<String> mDatas, int itemLayoutId,
                     String dirPath, Activity activity, String cameraPath) {
        super(context, mDatas, itemLayoutId);
        if (dirPath != null && !dirPath.isEmpty()) {
            this.mDirPath = dirPath + "/";
        } else {
            this.mDirPath = dirPath;
        }

        // The screen width in pixels is read once here and used for every cell's size.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        size = new Point();
        wm.getDefaultDisplay().getSize(size);
        this.context = context;
        this.activity = activity;
        this.cameraPath = cameraPath;
        this.mDatas.addAll(mDatas);

    }

    @Override
    public void convert(final ViewHolder helper, final String item) {
        // The camera cell needs both position 0 and the marker item; any other combination is
        // drawn as a photo cell.
        if (helper.getPosition() == 0 && item.equals("openCamera")) {
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"), UZResourcesIDFinder.getResDrawableID("re_pic_camera"));
            helper.getView(UZResourcesIDFinder.getResIdID("id_item_select")).setVisibility(View.GONE);
            helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"), mDirPath + item);
            final ImageView mImageView = helper.getView(UZResourcesIDFinder.getResIdID("id_item_image"));
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            // Three square cells per row with 30 px taken off the width; for example, a 1080 px
            // wide screen gives (1080 - 30) / 3 = 350 px.
            lp.width = (size.x - 30) / 3;    //动态设置图片大小(width)
            lp.height = (size.x - 30) / 3;   //动态设置图片的大小(height)
            mImageView.setLayoutParams(lp);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Clears any dimming left on the view by a selected photo cell that was recycled into
            // this slot.
            mImageView.setColorFilter(null);
            mImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (item.equals("openCamera")) {
                        // Refuses when nine paths are already selected, because the captured photo
                        // would be added as a tenth.
                        if (mSelectedImage.size() > 8) {
                            toast = Toast.makeText(context, "只能选择9张图片", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (cameraPath == null || cameraPath.isEmpty()) {
                            cameraPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
                        }
                        // The millisecond timestamp makes each capture file name distinct between
                        // shots.
                        String cPath = cameraPath + "/IMG_" + String.valueOf(System.currentTimeMillis()) + "shuwei.jpg";
                        File vFile = new File(cPath);

                        Uri uri = Uri.fromFile(vFile);
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // The path must be added last, before launching. onActivityResult takes
                        // the last entry as the new photo.
                        mSelectedImage.add(cPath);
                        activity.startActivityForResult(openCameraIntent, PicSelectActivity.TAKE_PICTURE);
                    }
                }
            });
        } else {
            // The placeholder is set first so a recycled view does not keep showing its previous
            // photo while the new one loads.
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"), UZResourcesIDFinder.getResDrawableID("re_pictures_no"));
            if (!item.equals("openCamera")) {
                helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"), mDirPath + item);
            }
            // The mark is reset to unselected here and the tint cleared below, then both are
            // restored by the check at the end of this branch for paths already in mSelectedImage.
            helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_select"), UZResourcesIDFinder.getResDrawableID("re_picture_unselected"));

            helper.getView(UZResourcesIDFinder.getResIdID("id_item_select")).setVisibility(View.VISIBLE);

            final ImageView mImageView = helper.getView(UZResourcesIDFinder.getResIdID("id_item_image"));
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            lp.width = (size.x - 30) / 3;    //动态设置图片大小(width)
            lp.height = (size.x - 30) / 3;   //动态设置图片的大小(height)
            mImageView.setLayoutParams(lp);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            final ImageView mSelect = helper.getView(UZResourcesIDFinder.getResIdID("id_item_select"));


            mImageView.setColorFilter(null);

            //设置ImageView的点击事件
            mImageView.setOnClickListener(new View.OnClickListener() {//点击事件直接过去看大图
                @Override
                public void onClick(View v) {
                    // Sends the whole item list and the cell's grid position; since mDatas keeps
                    // the camera entry at 0, the position points at the same item in the viewer's
                    // list.
                    Intent viewPhoto = new Intent(activity, PvShowActivity.class);
                    viewPhoto.putStringArrayListExtra("mDatas", mDatas);
                    viewPhoto.putExtra("position", helper.getPosition());
                    activity.startActivity(viewPhoto);
                }
            });

            //设置select的点击事件
            mSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Cancels an earlier limit toast so repeated taps do not queue more of them.
                    if (null != toast) {
                        toast.cancel();
                    }
                    //已经选择过该图片
                    if (mSelectedImage.contains(mDirPath + item)) {
                        // Already selected: the tap removes the path and undoes the mark and dark
                        // tint.
                        mSelectedImage.remove(mDirPath + item);
                        mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("re_picture_unselected"));
                        mImageView.setColorFilter(null);
                    } else {// 未选择该图片
                        // Same nine-item limit as the camera cell: with nine held, a tenth is
                        // refused.
                        if (mSelectedImage.size() > 8) {
                            toast = Toast.makeText(context, "只能选择9张图片", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                        mSelectedImage.add(mDirPath + item);
                        mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("re_pictures_selected"));
                        mImageView.setColorFilter(Color.parseColor("#77000000"));//设置滤镜  前两位为透明度和16进制的RGB
                    }
                }
            });


            /**
             * 已经选择过的图片，显示出选择过的效果
             */
            if (mSelectedImage.contains(mDirPath + item)) {
                // Runs on every bind, so paths selected in another folder's grid or passed in
                // through selectList show as selected here too.
                mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("re_pictures_selected"));
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }

        }

    }

}
