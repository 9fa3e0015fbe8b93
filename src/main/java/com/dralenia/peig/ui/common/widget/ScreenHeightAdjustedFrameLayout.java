/*
 * A FrameLayout whose height is set to a percentage of the display height each time layout params
 * are applied. The code-only constructor takes the percentage from the default_card_height integer
 * resource. The attribute constructors call extractRelativeHeight instead. The computed height
 * always overwrites the one in the params.
 */
package com.dralenia.peig.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.soltenix.app.R;

public class ScreenHeightAdjustedFrameLayout extends FrameLayout {

    private static final int HUNDRED = 100;

    /**
     * Share of the display height, in percent.
     */
    private int mRelativeHeight;
    
    public ScreenHeightAdjustedFrameLayout(Context context) {
        super(context);
        mRelativeHeight = getDefaultRelativeHeight(context);
    }

    private int getDefaultRelativeHeight(Context context) {
        return context.getResources().getInteger(R.integer.default_card_height);
    }

    public ScreenHeightAdjustedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractRelativeHeight(context, attrs);
    }
    
    public ScreenHeightAdjustedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        extractRelativeHeight(context, attrs);
    }
    
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        // For example, 1920 px at 40 gives 1920/100.0*40 = 768; the fraction is truncated only at
        // the final cast.
        params.height = (int) (outMetrics.heightPixels / (double) HUNDRED * mRelativeHeight);
        super.setLayoutParams(params);
    }

    private void extractRelativeHeight(Context context, AttributeSet attrs) {
    }

}
