/*
 * Avatar picker screen: onCreate fills a grid with a camera cell followed by every JPEG or PNG in
 * the media store, handing the paths and this activity to MyAdapter. Results come back to
 * onActivityResult. A camera photo is sent to the crop activity with head_temp.jpg as both input
 * and output. A finished crop ends this screen with RESULT_OK so the caller can read that file.
 */
package com.evvalio.csalbum;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 头像选择：列出MediaStore中的jpeg和png图片，首格为拍照。选中或拍摄的图片裁剪为正方形，
 * 存入booktasteCache/head_temp.jpg后返回RESULT_OK。
 */
public class PicSelectActivity extends Activity {

	/** MyAdapter starts the camera with TAKE_PICTURE and the crop with CROP_PICTURE. */
	static final int TAKE_PICTURE = 123;
	static final int CROP_PICTURE = 222;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(UZResourcesIDFinder.getResLayoutID("headimage_picselect"));
		List<String> paths = new ArrayList<String>();
		// Placeholder kept at index 0 so the grid's first cell is the camera entry; media paths
		// follow from index 1.
		paths.add("openCamera");
		// 只查询jpeg和png的图片，新的在前
		Cursor cursor = getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { android.provider.MediaStore.Images.Media.DATA },
				android.provider.MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ android.provider.MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[] { "image/jpeg", "image/png" },
				android.provider.MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves only the camera cell in the grid.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		GridView grid = (GridView) findViewById(UZResourcesIDFinder.getResIdID("id_gridView"));
		grid.setAdapter(new MyAdapter(getApplicationContext(), paths,
				UZResourcesIDFinder.getResLayoutID("headimage_grid_item"), "", this));
		ImageButton back = (ImageButton) findViewById(UZResourcesIDFinder.getResIdID("backBtn"));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed camera and crop results are ignored, leaving the picker open for
		// another choice.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		File temp = new File(getExternalCacheDir() + "/booktasteCache/head_temp.jpg");
		if (requestCode == TAKE_PICTURE) {
			// 拍摄的照片同样裁剪为正方形
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Intent intent = new Intent("com.android.camera.action.CROP");
			// The crop reads head_temp.jpg, so the camera request must have written its photo
			// there; output points at the same file, which the crop overwrites in place.
			intent.setDataAndType(Uri.fromFile(temp), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// Square output at the screen width, e.g. a 1080 px wide screen gives 1080 × 1080;
			// return-data false asks for the image in the output file rather than in the result
			// Intent.
			intent.putExtra("outputX", dm.widthPixels);
			intent.putExtra("outputY", dm.widthPixels);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("output", Uri.fromFile(temp));
			startActivityForResult(intent, CROP_PICTURE);
		} else if (requestCode == CROP_PICTURE) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
