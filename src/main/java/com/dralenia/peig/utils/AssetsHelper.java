/*
 * Builds background drawables for views: a filled rounded rectangle with a border stroke, which is
 * returned or applied to a view, and an oval of one colour that is set directly as a view's
 * background.
 */
package com.dralenia.peig.utils;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;

public final class AssetsHelper {

    /**
     * Delegates to the overload that returns the drawable, then installs the result as the view's
     * background.
     */
    public static void makeRoundCorner(int fillColorCode, int cornerRadius, View view, int borderWidth, int borderColorCode) {
        view.setBackgroundDrawable(makeRoundCorner(fillColorCode, cornerRadius, borderWidth, borderColorCode));
    }

    public static GradientDrawable makeRoundCorner(int fillColorCode, int cornerRadius, int borderWidth, int borderColorCode) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(fillColorCode);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(borderWidth,borderColorCode);
        return  gradientDrawable;
    }

    public static void makeCircleDrawable(View view, int color, int width, int height) {
        ShapeDrawable oval = new ShapeDrawable (new OvalShape());
        // Intrinsic size only guides measuring; the view's real bounds decide the size of the
        // drawn oval.
        oval.setIntrinsicWidth(width);
        oval.setIntrinsicHeight(height);
        oval.getPaint().setColor(color);
        view.setBackground(oval);
    }
}
