/*
 * Binds each cell of the image picker grid. The cell at position 0 holding the "openCamera"
 * sentinel becomes a camera tile, and every other item becomes a square thumbnail with a selection
 * toggle. The selection lives in the static mSelectedImage list, which PicSelectActivity shares
 * and which outlives any one adapter, so rebinding or swapping the adapter redraws the marks from
 * it. Tapping the camera tile records a new file path in that list before the camera starts, and
 * PicSelectActivity.onActivityResult then returns that path or drops it. Tapping a thumbnail opens
 * PvShowActivity over the adapter's own copy of the item list.
 */
package com.my.csalbum;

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

import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;
import com.syviza.show.PvShowActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class MyAdapter extends CommonAdapter<String>
{

	/**
	 * Prefix put before each item to form its path. A non-empty dirPath gets a trailing slash and
	 * an empty one is kept as is, so with the "" that PicSelectActivity passes, the key is the
	 * item itself.
	 */
	private String mDirPath;
	private Activity activity;
	private String cameraPath;
	/** 用户选择的图片，存储为图片的完整路径 */
	public static List<String> mSelectedImage = new LinkedList<String>();

	private Point size;
	/**
	 * Last toast shown, kept so that the next toggle can cancel it before acting.
	 */
	private Toast toast;
	
	private Context context;
	/**
	 * Private copy of the constructor's list, sentinel included, sent whole to the viewer so that
	 * a cell position indexes it directly.
	 */
	private ArrayList<String> mDatas = new ArrayList<String>();

	public MyAdapter(Context context, List<String> mDatas, int itemLayoutId,
			String dirPath, Activity activity,String cameraPath)
	{
		super(context, mDatas, itemLayoutId);
		if(dirPath != null && !dirPath.isEmpty()){
			this.mDirPath = dirPath + "/";
		}else{
			this.mDirPath = dirPath;
		}
		
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		size = new Point();
		wm.getDefaultDisplay().getSize(size);
		this.context = context;
		this.activity = activity;
		this.cameraPath = cameraPath;
		this.mDatas.addAll(mDatas);
	}

	@Override
	public void convert(final ViewHolder helper, final String item)
	{
		
		  // The camera tile needs both the first position and the sentinel value. A sentinel
		  // anywhere else falls through to the thumbnail branch, which skips the URL load for it.
		  if (helper.getPosition() == 0
		  && item.equals("openCamera")) {
		  helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"),UZResourcesIDFinder.getResDrawableID("re_pic_camera"));
		  // The camera tile shows no selection icon. The thumbnail branch makes the icon visible
		  // again when a recycled view is bound there.
		  helper.getView(UZResourcesIDFinder.getResIdID("id_item_select")). setVisibility(View.GONE);
		  helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"), mDirPath + item); 
		  final ImageView mImageView = (ImageView) helper
		  .getView(UZResourcesIDFinder.getResIdID("id_item_image")); 
		  ViewGroup.LayoutParams lp =mImageView.getLayoutParams();
		  // Three cells per row after 30 px of margin: on a 1080 px wide screen, (1080-30)/3 = 350
		  // px square.
		  lp.width = (size.x-30)/3; 
		  lp.height = (size.x-30)/3;
		  mImageView.setLayoutParams(lp);
		  mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		  mImageView.setColorFilter(null);
		  mImageView.setOnClickListener(new View.OnClickListener() {
		  
		  @Override 
		  public void onClick(View v) { 
			  if(item.equals("openCamera")){ 
				  // More than 8 entries means the nine-image limit is reached. With 9 selected, 9
				  // > 8 blocks the camera; with 8, the photo becomes the ninth.
				  if (mSelectedImage.size() > 8) {
					  toast = Toast.makeText(context, "只能选择9张图片", Toast.LENGTH_SHORT);
					  toast.setGravity(Gravity.CENTER,0, 0);
					  toast.show();
					  return;
				  }
				  Intent openCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 if(cameraPath == null || cameraPath.isEmpty()){ 
					 cameraPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera/"; 
				 }
				 // The millisecond timestamp in the name gives each capture its own path.
				 String cPath = cameraPath +"/IMG_"+String.valueOf(System.currentTimeMillis())+"shuwei.jpg"; 
				 File vFile = new
				 File(cPath); 
				 Uri uri = Uri.fromFile(vFile);
				 openCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				 // Added before the camera starts, so it is the last entry. On cancel
				 // onActivityResult removes the last entry, and on success it returns the whole
				 // list.
				 mSelectedImage.add(cPath);
				 // 请求码与PicSelectActivity.onActivityResult中的一致
				 activity.startActivityForResult(openCamera, PicSelectActivity.TAKE_PICTURE); 
				 } }});
		 } else {
			 
			
		// The placeholder is set first so that a recycled cell is reset before the URL image is
		// requested.
		helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_image"),
		UZResourcesIDFinder.getResDrawableID("re_pictures_no"));
		
		if (!item.equals("openCamera"))
		{
			helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_item_image"), mDirPath + item);
		}

		helper.setImageResource(UZResourcesIDFinder.getResIdID("id_item_select"),
		UZResourcesIDFinder.getResDrawableID("re_picture_unselected"));
		
		// Made visible again in case this view was recycled from the camera tile.
		helper.getView(UZResourcesIDFinder.getResIdID("id_item_select")). setVisibility(View.VISIBLE);

		final ImageView mImageView = (ImageView) helper
				.getView(UZResourcesIDFinder.getResIdID("id_item_image"));
		
		ViewGroup.LayoutParams lp =mImageView.getLayoutParams();
		lp.width = (size.x-30)/3;
		lp.height = (size.x-30)/3;
		mImageView.setLayoutParams(lp);
		
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		final ImageView mSelect = (ImageView) helper
				.getView(UZResourcesIDFinder.getResIdID("id_item_select"));

		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent viewPhoto = new Intent(activity, PvShowActivity.class);
				viewPhoto.putStringArrayListExtra("mDatas",mDatas);
			    // The helper position counts the camera tile, which matches the item's index in
			    // mDatas.
			    viewPhoto.putExtra("position", helper.getPosition());
			    activity.startActivity(viewPhoto);			 			
			}
		});

		mSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (toast != null ) {
					toast.cancel();
				}
				// The key is mDirPath plus item, the same form used below to restore the mark on
				// rebind.
				if (mSelectedImage.contains(mDirPath + item))
				{
					mSelectedImage.remove(mDirPath + item);
					mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("re_picture_unselected"));
					mImageView.setColorFilter(null);
				} else {
					// 最多只能选择9张
					if (mSelectedImage.size() > 8) {
						
						toast = Toast.makeText(context, "只能选择9张图片", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER,0, 0);
						toast.show();
						return;
					}else{
						mSelectedImage.add(mDirPath + item);
						mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("re_pictures_selected"));
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}
				}

				
			}

		});

		// Restores the selected look on rebind, overriding the unselected defaults set above.
		if (mSelectedImage.contains(mDirPath + item))
		{
			mSelect.setImageResource(UZResourcesIDFinder.getResDrawableID("re_pictures_selected"));
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
		 }

	}
}
