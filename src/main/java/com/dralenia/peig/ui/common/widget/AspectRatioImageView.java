/*
 * Sizes the image view to its drawable's aspect ratio. In landscape the width is fixed and the
 * height is derived; in portrait the height is fixed and the width is derived. Each orientation's
 * size is computed once and cached in fields, so later measure passes reuse it even if the parent
 * offers a different size. On Android N the display size, read once in the constructor, replaces
 * the size from the measure spec.
 */
package com.dralenia.peig.ui.common.widget;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dralenia.peig.utils.ApplicationUtils;

/**
 * Image view that is adjusted to actual drawable aspect ratio so there is no unwanted spacing around the image
 */
public class AspectRatioImageView extends ImageView {

    /**
     * -1 marks an orientation that has not been measured yet.
     */
    private int landscapeWidth = -1;
    private int landscapeHeight = -1;
    private int portraitWidth = -1;
    private int portraitHeight = -1;

    /**
     * Captured once at construction and not refreshed after rotation.
     */
    private int displayWidth = -1;
    private int displayHeight = -1;

    public AspectRatioImageView(Context context) {
        super(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayHeight = display.getHeight();
        displayWidth = display.getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int screenWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Orientation is judged from the measure spec sizes, not the device configuration; equal
        // sizes count as portrait.
        if (screenWidth > screenHeight) {
            // landscape
            if (landscapeWidth == -1) {
                // run only once
                landscapeWidth = View.MeasureSpec.getSize(widthMeasureSpec);

                // On Android N the full display width is used instead of the width offered by the
                // parent.
                if (ApplicationUtils.isAndroidN()) {
                    landscapeWidth = displayWidth;
                }

                // Integer math: width 1080 with a 400x200 drawable gives 1080*200/400 = 540. A
                // drawable must be set before measuring.
                landscapeHeight = landscapeWidth * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
            }
            setMeasuredDimension(landscapeWidth, landscapeHeight);

        } else {
            // portrait
            if (portraitWidth == -1) {
                // run only once
                portraitHeight = View.MeasureSpec.getSize(heightMeasureSpec);

                if (ApplicationUtils.isAndroidN()) {
                    // On Android N the full display height is used instead of the height offered
                    // by the parent.
                    portraitHeight = displayHeight;
                }

                // Height 1920 with a 300x600 drawable gives 1920*300/600 = 960.
                portraitWidth = portraitHeight * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
            }
            setMeasuredDimension(portraitWidth, portraitHeight);
        }
    }
}
