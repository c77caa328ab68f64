/*
 * Both public methods decode through decodeSampled, change the bitmap size and write a JPEG with
 * write. Files are named by md5, so each key maps to one file that later calls overwrite.
 */
package com.zhy.csalbum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 缩略图与压缩副本：文件名取源路径的MD5，不同的源得到不同的文件。
 */
public class MyBitmapUtils {

    /**
     * 返回居中裁成 w × h 的缩略图，存为 cacheDir 下的文件，其路径以 src 为键放入 cutImages。
     * src 不是图片时返回 null。
     */
    public static Bitmap getImageThumbnail(String src, int w, int h,
                                           Map<String, String> cutImages, File cacheDir) {
        Bitmap bitmap = decodeSampled(src, w, h);
        if (bitmap == null) {
            return null;
        }
        // extractThumbnail crops the center and scales to exactly w × h, recycling the sampled
        // bitmap, so only the returned bitmap may be used afterwards.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, h,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        try {
            cacheDir.mkdirs();
            // If writing fails the thumbnail is still returned, but cutImages gets no entry for
            // src.
            cutImages.put(src, write(bitmap, new File(cacheDir, "thumb_" + md5(src) + ".jpg")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 把 src 缩放到不超过屏幕大小，以 JPEG 写入 dir，返回文件路径。
     */
    public static String saveImage(DisplayMetrics dm, File dir, String src, String name)
            throws IOException {
        Bitmap bitmap = decodeSampled(src, dm.widthPixels, dm.heightPixels);
        if (bitmap == null) {
            throw new IOException("not an image: " + src);
        }
        // Only shrinks: a decoded 2000×1500 on a 1080×1920 screen gives min(0.54, 1.28) = 0.54 and
        // becomes 1080×810; Math.max keeps each side at least 1.
        float scale = Math.min((float) dm.widthPixels / bitmap.getWidth(),
                (float) dm.heightPixels / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        // The file is named from name, not src, so the caller decides which saves replace each
        // other.
        String path = write(bitmap, new File(dir, md5(name) + ".jpg"));
        bitmap.recycle();
        return path;
    }

    // 采样解码，结果的宽高仍不小于 w × h（图片本身更小时除外）
    private static Bitmap decodeSampled(String src, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Both sides must stay at least w × h: 4000×3000 with a 200×200 target passes at 2 and 4,
        // stops at sample 8 and decodes 500×375.
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(src, opts);
    }

    private static String write(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality is 80; the finally block closes the stream even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } finally {
            out.close();
        }
        return file.getPath();
    }

    private static String md5(String s) {
        try {
            // The Java platform guarantees both MD5 and UTF-8, so the checked exceptions are
            // rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
