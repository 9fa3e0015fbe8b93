package com.dralenia.peig.ui.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.soltenix.app.R;

/**
 * Utilities for the custom base layout used as a content container.
 */
public class BaseLayoutUtils {

    /**
     * Static helpers only; the class cannot be instantiated.
     */
    private BaseLayoutUtils() {
    }

    /**
     * Return View instance representation of base_layout.xml that should be used as an additional
     * content container.
     *
     * @param pLayoutInflater Layout inflater that should be used.
     * @param pParentView     Container parent.
     * @return base_layout.xml view.
     */
    public static View loadBaseLayout(LayoutInflater pLayoutInflater, ViewGroup pParentView) {
        // attachToRoot is false, so the caller must add the view itself. The parent is used only
        // to supply layout params.
        return pLayoutInflater.inflate(R.layout.base_layout, pParentView, false);
    }

    /**
     * Add content of type android.view.View to base layout, filling its content frame.
     *
     * @param pBaseLayout A layout to be used as a content base layout.
     * @param pContent    View to be used as a content.
     */
    public static void setFullFrameContent(View pBaseLayout, View pContent) {
        // The base layout must contain a FrameLayout with id content_frame. The content is sized
        // to fill it completely.
        FrameLayout contentLayoutPart = pBaseLayout.findViewById(R.id.content_frame);
        contentLayoutPart.addView(pContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
