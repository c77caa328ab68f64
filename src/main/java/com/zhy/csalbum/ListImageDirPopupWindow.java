/*
 * Focusable popup over a given content view. Its ListView is filled by a CommonAdapter whose
 * convert writes each ImageFloder into a row. A row click passes the item at that position to the
 * listener registered through setOnImageDirSelected.
 */
package com.zhy.csalbum;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.zhy.bean.ImageFloder;
import com.zhy.utils.CommonAdapter;
import com.zhy.utils.ViewHolder;

import java.util.List;

/**
 * 文件夹列表弹窗：每行显示第一张图片、名称和数量，点击一行回调OnImageDirSelected。
 */
public class ListImageDirPopupWindow extends PopupWindow {

    public interface OnImageDirSelected {
        void selected(ImageFloder floder);
    }

    private OnImageDirSelected mImageDirSelected;

    public ListImageDirPopupWindow(int width, int height, final List<ImageFloder> datas,
                                   View contentView) {
        // The last argument true makes the popup focusable, so it receives key events while shown.
        super(contentView, width, height, true);
        // 有背景且可在外部点击时，点击弹窗外部才会关闭
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        ListView listDir = (ListView) contentView.findViewById(
                UZResourcesIDFinder.getResIdID("id_list_dir"));
        listDir.setAdapter(new CommonAdapter<ImageFloder>(contentView.getContext(), datas,
                UZResourcesIDFinder.getResLayoutID("list_dir_item")) {
            @Override
            public void convert(ViewHolder helper, ImageFloder item) {
                // The preview is decoded by ViewHolder.setImageByUrl on the calling thread; a path
                // that cannot be decoded leaves the image view untouched.
                helper.setImageByUrl(UZResourcesIDFinder.getResIdID("id_dir_item_image"),
                        item.getFirstImagePath());
                TextView name = helper.getView(UZResourcesIDFinder.getResIdID("id_dir_item_name"));
                name.setText(item.getName());
                TextView count = helper.getView(UZResourcesIDFinder.getResIdID("id_dir_item_count"));
                // The count is followed by a unit character, e.g. 12 shows as "12张".
                count.setText(item.getCount() + "张");
            }
        });
        listDir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mImageDirSelected != null) {
                    // datas is the same list the adapter shows, so position maps to the clicked
                    // row. With no listener set the click is ignored, and the popup is not
                    // dismissed here.
                    mImageDirSelected.selected(datas.get(position));
                }
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected) {
        this.mImageDirSelected = mImageDirSelected;
    }
}
