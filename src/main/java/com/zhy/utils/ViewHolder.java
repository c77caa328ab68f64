/*
 * Wraps one inflated row: get creates it for a new row or pulls it back from the row's tag.
 * getView caches child lookups per id, and setImageByUrl decodes a scaled local image into a
 * child.
 */
package com.zhy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 一行的视图与其位置；复用的行只更新位置。
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;
    private int mPosition;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.mPosition = position;
        // attachToRoot is false because the AdapterView attaches the row itself; the tag lets get
        // find this holder again.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent,
                                 int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }
        // convertView must have been made by this class; any other tag fails the cast.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.mPosition = position;
        return holder;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * The cast is unchecked: the caller's type must match the view, or a ClassCastException is
     * thrown at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // Found views are kept in mViews, so each id is searched only once per row.
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public void setImageResource(int viewId, int drawableId) {
        ImageView view = getView(viewId);
        view.setImageResource(drawableId);
    }

    /**
     * 按采样率解码本地图片（约三分之一屏宽）；不是图片的路径（如"openCamera"）保持原图。
     */
    public void setImageByUrl(int viewId, String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return;
        }
        int side = mConvertView.getResources().getDisplayMetrics().widthPixels / 3;
        int sample = 1;
        // Doubles the sample while half the shorter side stays at least a third of the screen
        // width: 4000×3000 on a 1080 px screen (side 360) stops at 8, giving 500×375.
        while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= side) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap != null) {
            ImageView view = getView(viewId);
            view.setImageBitmap(bitmap);
        }
    }
}
