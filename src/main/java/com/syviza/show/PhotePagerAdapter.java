/*
 * instantiateItem creates one ImageView per page and fills it by one of three routes, and every
 * bitmap goes through decode. A local path is read directly, and a cached download is read from
 * the cache. Otherwise a background download is posted back to the view's thread.
 */
package com.syviza.show;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * One page per path. A local image is decoded sampled to about maxWidth x maxHeight; an http image
 * is first downloaded into booktasteCache, where the viewer's save button finds it.
 */
public class PhotePagerAdapter extends PagerAdapter {

	private List<String> paths;
	private int maxWidth;
	private int maxHeight;
	private Context context;

	public PhotePagerAdapter(List<String> paths, int maxWidth, int maxHeight, Context context) {
		this.paths = paths;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.context = context;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ImageView imageView = new ImageView(context);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final String path = paths.get(position);
		// Paths without "http:" are treated as local files and decoded at once.
		if (!path.contains("http:")) {
			imageView.setImageBitmap(decode(path));
			return imageView;
		}
		// The cache file is named after the last URL segment, e.g. .../img/a.jpg becomes
		// booktasteCache/a.jpg, so URLs ending in the same name share one file.
		final File cached = new File(context.getExternalCacheDir() + "/booktasteCache/"
				+ path.substring(path.lastIndexOf("/") + 1));
		if (cached.isFile()) {
			imageView.setImageBitmap(decode(cached.getPath()));
			return imageView;
		}
		// 网络图片在后台下载到缓存，完成后显示
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					cached.getParentFile().mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
					InputStream in = conn.getInputStream();
					// Writing to a .part file and renaming it afterwards means the cache name
					// appears only once the download has finished.
					File part = new File(cached.getPath() + ".part");
					OutputStream out = new FileOutputStream(part);
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					part.renameTo(cached);
					imageView.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(decode(cached.getPath()));
						}
					});
				} catch (Exception e) {
					// Failures are only logged; the page stays blank and the next instantiateItem
					// for it downloads again.
					e.printStackTrace();
				}
			}
		}).start();
		// The view is returned before its bitmap exists, since it serves as the page key.
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** Decodes the file sampled down to about maxWidth x maxHeight. */
	private Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample while half the size still reaches the limit on either side: 4000×3000
		// with 1080×1920 stops at 2 and decodes 2000×1500.
		while (opts.outWidth / (sample * 2) >= maxWidth || opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
