/*
 * Drives a four-slot bottom menu. Parallel static arrays give each slot its view id, label string
 * and icon, and one shared click listener maps a tapped view's id back to its slot index for the
 * registered listener. Content is written into each slot's title and icon child views, and
 * setVisible shows or collapses the whole menu view. The selected index is only stored and
 * returned here.
 */
package com.dralenia.peig.ui.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.soltenix.app.R;

public class BottomContextMenu {
    /**
     * The three arrays are indexed together: slot i uses Ids[i], StringIds[i] and ImageIds[i], so
     * all of them must keep the same length and order.
     */
    final static int[] Ids = new int[]{R.id.bm_0, R.id.bm_1, R.id.bm_2, R.id.bm_3};
    final static int[] StringIds = new int[]{R.string.qr_scan, R.string.history, R.string.services, R.string.settings};
    final static int[] ImageIds = new int[]{R.drawable.ic_scan_qr, R.drawable.ic_history, R.drawable.ic_directory, R.drawable.ic_settings};
    private View mContextMenu;
    private BaseHelperActivity mActivity;
    private OnBottomMenuItemClickListener mListener;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                int id = view.getId();
                // Linear search over the slot ids. A view id not in Ids, or a missing listener,
                // makes the tap a no-op. For example, a tap on bm_2 reports index 2.
                for (int i = 0; i < Ids.length; i += 1) {
                    if (Ids[i] == id) {
                        mListener.onItemClick(i);
                        return;
                    }
                }
            }
        }
    };

    private int selectedItem;

    public BottomContextMenu(BaseHelperActivity activity) {
        mActivity = activity;
        // Only when a menu view is present are click handlers attached and every slot reset to its
        // default label and icon in blue-grey text.
        if (mContextMenu != null) {
            for (int id : Ids) {
                mContextMenu.findViewById(id).setOnClickListener(mOnClickListener);
            }
            for (int i = 0; i < Ids.length; i++) {
                setContent(i, StringIds[i], ImageIds[i], R.color.global_blue_grey);
            }
        }
    }
    public void setContent(int i, int stringId, int imageId, int color) {
        setText(i, stringId, color);
        setImage(i, imageId);
    }

    public void setListener(OnBottomMenuItemClickListener listener) {
        this.mListener = listener;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    private final void setText(int item, int stringId, int colorId) {
        TextView tv = (TextView) mContextMenu.findViewById(Ids[item]).findViewById(R.id.title);
        tv.setText(stringId);
        tv.setTextColor(mActivity.getResources().getColor(colorId));
    }

    private final void setImage(int item, int resId) {
        ImageView iv = (ImageView) mContextMenu.findViewById(Ids[item]).findViewById(R.id.icon);
        iv.setImageResource(resId);
    }


    public void setOnBottomMenuItemClick(OnBottomMenuItemClickListener listener){
        mListener = listener;
    }
    public interface OnBottomMenuItemClickListener {
        public void onItemClick(int id);
    }

    public final void setVisible(boolean visible) {
        mContextMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


}
