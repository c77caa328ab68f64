/*
 * Grid adapter over one page's ChatEmoji list: getView reuses the recycled ImageView or builds a
 * new one, then sets or clears its image from getId.
 */
package com.my.releaseBox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 一页表情的格子：每格显示表情图片，空白格不显示，删除格的 id 就是 face_del_icon，同样显示其图片。
 */
public class FaceAdapter extends BaseAdapter {
	private Context context;
	private List<ChatEmoji> data;

	public FaceAdapter(Context context, List<ChatEmoji> list) {
		this.context = context;
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(context);
			// Row height comes from FaceRelativeLayout.dip2px(context, 32); width fills the grid
			// column and the image is fitted to the center.
			int size = FaceRelativeLayout.dip2px(context, 32);
			iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		ChatEmoji emoji = data.get(position);
		// Clearing the drawable matters on a recycled view, which would otherwise still show the
		// previous emoji.
		if (emoji.getId() == null) {
			iv.setImageDrawable(null);
		} else {
			iv.setImageResource(emoji.getId());
		}
		return iv;
	}
}
