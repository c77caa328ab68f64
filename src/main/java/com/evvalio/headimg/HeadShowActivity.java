/*
 * Shows a profile image in a view whose height is set to the screen width. The image comes from a
 * URL when one is given, otherwise from the Base64 copy in shared preferences. A URL is downloaded
 * on a background thread, downsampled, cached under booktasteCache by its file name and handed to
 * MyHandler for display. In edit mode, the change button opens PicSelectActivity and then shows
 * head_temp.jpg; save reports that path to HeadImage.mJsCallback and waits for the script to
 * answer. In view mode, save copies the cached download into the media store. The static instance
 * lets HeadImage finish the activity or dismiss its saving dialog.
 */
package com.evvalio.headimg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvalio.csalbum.PicSelectActivity;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadShowActivity extends Activity{

	/**
	 * Set in onCreate to the most recently created activity and read by HeadImage to finish it or
	 * to reach progressDialog.
	 */
	public static HeadShowActivity instance;//对象 
    /**
     * Created only when a photo URL is given and before the download thread starts, so getUrlImage
     * always finds it set.
     */
    private MyHandler mHandler;
    /**
     * Shown only by save in edit mode and dismissed from HeadImage.jsmethod_failed through
     * getProgressDialog.
     */
    private ProgressDialog progressDialog; // 对话框 
    private final static int SHOW_SELECT_PIC = 121;//图片选择 

    private ImageView iv;
    private DisplayMetrics dm;
    private Context context;
    /**
     * The loading dialog for a download; only MyHandler opens and closes it.
     */
    private ProgressDialog progressDialogLoad; // 对话框 
    
	private String photoUrl;
	private boolean showEdit;
    
    
    
    public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(UZResourcesIDFinder.getResLayoutID("headimage_headimage"));
        Intent data = getIntent();
        photoUrl = data.getStringExtra("photoUrl");
        showEdit = data.getBooleanExtra("showEdit", true);
        instance = this;
        context = this;
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iv = (ImageView) findViewById(UZResourcesIDFinder.getResIdID("head_image"));
		//设置高度
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		// Example: on a screen 1080 px wide the view becomes 1080 px tall, whatever its layout
		// height was.
		lp.height = dm.widthPixels;
		iv.setLayoutParams(lp);
		//获取图片
		if (photoUrl == null || photoUrl.isEmpty()) {
			readImage();
		} else {
			// Built on the main thread in onCreate, so messages from the download thread are
			// handled on the main thread.
			mHandler = new MyHandler();
			new Thread(new Runnable() {
				public void run() {
					getUrlImage(photoUrl);
				}
			}).start();
		}
		
		//选择图片button
		Button change = (Button)findViewById(UZResourcesIDFinder.getResIdID("changeHead"));
		if(showEdit){
			
			change.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context,
							PicSelectActivity.class);
					startActivityForResult(intent, SHOW_SELECT_PIC);
				}
			});
		}else{
			change.setVisibility(View.GONE);
		}
		
		//保存button
		Button save = (Button)findViewById(UZResourcesIDFinder.getResIdID("saveHead"));
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Requires the activity to have been opened through HeadImage.jsmethod_open, so
				// that mJsCallback is set. The dialog stays up until the script calls success,
				// which finishes the activity, or failed, which dismisses it.
				if(showEdit){
					// The dialog is not indeterminate and is cancelable, so the user can dismiss
					// it while waiting.
					progressDialog = ProgressDialog.show(context, null, "正在保存...", false, true);
					JSONObject ret = new JSONObject();
					try {
						ret.put("path",getExternalCacheDir()+"/booktasteCache/head_temp.jpg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					HeadImage.mJsCallback.success(ret,false);
					
				}else if(photoUrl != null && !photoUrl.isEmpty()){
				// Without a photo URL nothing was downloaded, so there is nothing to copy.
				// The file name keeps its leading slash, as in getUrlImage; for example,
				// ".../a/b.jpg" gives "/b.jpg".
				String sname = photoUrl.substring(photoUrl.lastIndexOf("/"));
				String path = context.getExternalCacheDir()+"/booktasteCache"+sname;
				File cropfile= new File(path);
				// Only a URL image that was downloaded and cached can be saved this way.
				if(cropfile.exists() && cropfile.isFile()){
				try {
					// This copies the cached file into the media store. The returned content URI
					// is resolved back to a file path so it can be scanned; a failed insert
					// returns null and is reported as a failed save.
					String pathuri=MediaStore.Images.Media.insertImage(context.getContentResolver(),path, "", "");  
					if (pathuri == null) throw new FileNotFoundException("MediaStore insert failed: " + path);
					Uri uri = Uri.parse(pathuri);  
					Toast.makeText(context.getApplicationContext(),"保存成功", Toast.LENGTH_SHORT).show();
					// The scan path comes from the DATA column and is null unless the query
					// returns exactly one row.
					scanphotofile(getFilePathByContentResolver(context,uri));
					finish();
				} catch (FileNotFoundException e) {
					Toast.makeText(context.getApplicationContext(),"保存失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} 
				}
				}
			}
		});
		
		
		//延迟点击事件
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// The image closes the activity on tap only from about one second after
					// onCreate.
					Thread.sleep(1000);
					// Views are touched on the main thread only.
					iv.post(new Runnable() {
						public void run() {
							iv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
			}
		});
		thread.start();
    }
    
    /**
	 * 图片获取回调
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PicSelectActivity is expected to have written head_temp.jpg, the same file that save
		// reports and HeadImage.jsmethod_success stores. If that file cannot be opened or decoded,
		// the current image stays.
		if(resultCode == Activity.RESULT_OK && requestCode == SHOW_SELECT_PIC) {
			
			Uri imageUri = Uri.fromFile(new File(getExternalCacheDir()+"/booktasteCache/head_temp.jpg"));
			Bitmap bitmap = decodeUriAsBitmap(imageUri);
			
			if (bitmap != null) {
				try {

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(CompressFormat.JPEG, 75, baos);
					iv.setImageBitmap(bitmap);
					
					if (baos != null) {
						baos.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}
    
    //根据Uri返回Bitmap对象
    private Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        try {
        	InputStream in = getContentResolver().openInputStream(uri);
        	bitmap = BitmapFactory.decodeStream(in);
        	in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }
    
    
    //读取本地保存的头像并显示
    public void readImage(){
		InputStream in = null;
		try {
			SharedPreferences sp = getSharedPreferences("shuwei_headimg", Context.MODE_PRIVATE);
			// The empty default means a missing key returns early and leaves the view unchanged.
			String imgbase64 = sp.getString("headimage", "");
			if (imgbase64 == null || imgbase64.isEmpty()) {
				return;
			}
			// Malformed Base64 throws IllegalArgumentException, which the catch-all logs, leaving
			// the view unchanged.
			byte[] imgbyte = Base64.decode(imgbase64.getBytes(),Base64.DEFAULT);
			in = new ByteArrayInputStream(imgbyte);
			Drawable dr = Drawable.createFromStream(in, "image");
            iv.setImageDrawable(dr);            
		} catch (Exception e) {
           e.printStackTrace();
           return;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Runs on the main thread. A bitmap in obj shows the image and closes the loading dialog. arg1
	 * of 1001 opens the loading dialog before a download starts; 1002 closes it and tells the user
	 * the download failed.
	 */
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// Messages from getUrlImage carry either a bitmap or an arg1 code. The null checks
			// cover a failure reported before any loading dialog was shown, for example when
			// reading the cached file throws.
			if (msg.obj != null) {
				iv.setImageBitmap((Bitmap)msg.obj);
				if(progressDialogLoad!=null){
					progressDialogLoad.dismiss();
				}
			}
			
			if(msg.arg1==1001){
				progressDialogLoad = ProgressDialog.show(context, null,
						"正在加载...", false, true);
			}
			if(msg.arg1==1002){
				if(progressDialogLoad!=null){
					progressDialogLoad.dismiss();
				}
				Toast.makeText(context.getApplicationContext(),"加载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
    //下载图片
	private Bitmap getUrlImage(String newurl) {
		// Runs on the download thread and reports only through mHandler. On a cache hit it decodes
		// the file and posts the bitmap. On a miss it posts 1001, downloads all bytes, reads the
		// bounds, picks a sample size, decodes, posts the bitmap and writes it to the cache. Any
		// exception posts 1002.
		Bitmap img = null;
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;

		try {
			File cacheDir = new File(context.getExternalCacheDir()+"/booktasteCache");
			// mkdir creates only the last directory level, so the external cache directory must
			// already exist.
			if (!cacheDir.exists() && !cacheDir.isDirectory()) {
				cacheDir.mkdir();
			}
			
			// The child name keeps the URL's leading slash; for example ".../x/p.jpg" gives
			// cacheDir + "/" + "/p.jpg", which File resolves to cacheDir/p.jpg.
			File cropfile= new File(cacheDir.getPath()+"/", newurl.substring(newurl.lastIndexOf("/")));
			if(cropfile.exists() && cropfile.isFile()){
				InputStream in = new FileInputStream(cropfile);
				img = BitmapFactory.decodeStream(in);
				in.close();
				Message message = new Message();
				message.obj = img;
				mHandler.sendMessage(message);
			}else{
				Message message = new Message();
				message.arg1 = 1001;
				mHandler.sendMessage(message);
				
				URL picurl = new URL(newurl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) picurl
						.openConnection();
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setDoInput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.connect();
				InputStream inputStream = httpURLConnection.getInputStream();

				byte[] data = readStream(inputStream);
				// With inJustDecodeBounds set, this only fills outWidth and outHeight and returns
				// no bitmap.
				BitmapFactory.decodeByteArray(data, 0, data.length, newOpts);
				newOpts.inJustDecodeBounds = false;
				int w = newOpts.outWidth;
				int h = newOpts.outHeight;
				// The division is in int before the float conversion; for example 1920 px gives
				// 960.
				float hh = dm.heightPixels / 2;// 目标高度为屏幕高度的一半
				float ww = dm.widthPixels / 2;// 目标宽度为屏幕宽度的一半
				int be = 1;// be=1表示不缩放
				// Worked example on a 1080x1920 screen, where ww is 540 and hh is 960. A 2000x1500
				// image gives be = (int)(2000/540) = 3, and a 1500x3000 image gives
				// (int)(3000/960) = 3. A square image keeps be at 1.
				if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
					be = (int) (newOpts.outWidth / ww);
				} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
					be = (int) (newOpts.outHeight / hh);
				}
				if (be <= 0)
					be = 1;
				newOpts.inSampleSize = be;// 设置缩放比例
				// 按缩放比例重新读入图片
				if (data != null) {
					img = BitmapFactory.decodeByteArray(data, 0, data.length,
							newOpts);
					// A null decode becomes an exception, so 1002 is posted and nothing is written
					// to the cache.
					if (img == null) throw new IOException("undecodable image: " + newurl);
					FileOutputStream out = new FileOutputStream(cropfile);  
					// The file is always written as JPEG at quality 100 under the URL's file name,
					// so a later open of the same URL reads this already downsampled copy instead
					// of downloading.
					img.compress(Bitmap.CompressFormat.JPEG, 100, out);

					// Posted before the file is flushed, since display uses the in-memory bitmap.
					Message msg2 = new Message();
				    msg2.obj = img;
				    mHandler.sendMessage(msg2);
				    out.flush();
				    out.close();
					
				}
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message message = new Message();
			message.arg1 = 1002;
			mHandler.sendMessage(message);
		}
		return img;
	}
	
	/**
	 * Reads the whole stream into memory in 1 KB chunks and closes the input stream before
	 * returning.
	 */
	private byte[] readStream(InputStream inStream) throws Exception {  
		   ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
		   byte[] buffer = new byte[1024];  
		   int len = -1;  
		   while( (len = inStream.read(buffer)) != -1){  
		    outStream.write(buffer, 0, len);  
		   }  
		   outStream.close();  
		   inStream.close();  
		   return outStream.toByteArray();  
	}
	
	/**
	 * A null uri gives null and a null cursor throws IllegalArgumentException. A path is returned
	 * only when exactly one row matches.
	 */
	private String getFilePathByContentResolver(Context context, Uri uri) {  
        String filePath = null;  
        if (null == uri) {  
            return filePath;  
        }  
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);  
        if (c == null) {  
            throw new IllegalArgumentException(  
                    "Query on " + uri + " returns null result.");  
        }  
        try {  
            if ((c.getCount() == 1) && c.moveToFirst()) {  
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));  
            }  
        } finally {  
            c.close();  
        }  
        return filePath;  
    } 
	/**
	 * Asks the media scanner to index the file, with no completion callback.
	 */
	public void scanphotofile(String currentPhotoPath) {
		String[] paths = { currentPhotoPath };
		String[] mediaTypes = { "image/jpeg", "image/png" };

		MediaScannerConnection.scanFile(this, paths, mediaTypes, null);

	}
    
    
    
    
    
    
}
