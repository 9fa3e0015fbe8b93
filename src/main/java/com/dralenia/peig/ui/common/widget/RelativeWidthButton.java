/*
 * A button whose width is a percentage of the display width. The percentage comes from the first
 * RelativeWidthButton styleable attribute, or 50 if that attribute is missing or the code-only
 * constructor is used. The width is applied whenever setLayoutParams is called. It overwrites
 * whatever width the params carried.
 */
package com.dralenia.peig.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import io.soltenix.app.R;

public class RelativeWidthButton extends Button {

    private static final int HUNDRED = 100;
    private static final int DEFAULT_WIDTH = 50;

    /**
     * Share of the display width, in percent.
     */
    private int mPercentage;
    
    public RelativeWidthButton(Context context) {
        super(context);
        mPercentage = DEFAULT_WIDTH;
    }
    
    public RelativeWidthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        extractPercentage(context, attrs);
    }
    
    public RelativeWidthButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        extractPercentage(context, attrs);
    }
    
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Changes the caller's params object in place before passing it on.
        params.width = getRelativeWidth();
        super.setLayoutParams(params);
    }

    private void extractPercentage(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RelativeWidthButton);
        // Index 0 is the first attribute in the styleable; an absent attribute yields
        // DEFAULT_WIDTH.
        mPercentage = styledAttributes.getInteger(0, DEFAULT_WIDTH);
        styledAttributes.recycle();
    }
    
    private int getRelativeWidth() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        // Divides as a double before truncating: 1080 px at 30 gives 1080/100.0*30 = 324.
        return (int) (outMetrics.widthPixels / (double) HUNDRED * mPercentage);
    }
    
}
