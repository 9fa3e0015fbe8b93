/*
 * Adapts a list of Drawables into square icon cells for a grid, with the list taken as given,
 * loaded from resource ids or decoded from encoded image bytes. Every constructor ends with
 * calculateDisplay, which derives the icon width and padding in pixels from the screen metrics so
 * four icons fit across the screen. getView inflates an icon_element cell, shows the drawable or
 * defaultImage in place of a null entry, and sizes the image to widthPx square. getWidthPx and
 * getPaddingPx expose the same sizes so callers can set grid spacing to match.
 */
package com.dralenia.peig.ui.peig.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dralenia.peig.utils.ApplicationUtils;

import io.soltenix.app.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageIconAdapter extends BaseAdapter {

    private final Context context;
    private final List<Drawable> drawables;
    /**
     * Set only by the constructor that takes errorId; the other constructors leave it null.
     */
    private  Drawable defaultImage;
    private float widthDp;
    /**
     * Starting values only; calculateDisplay replaces the padding and computes the widths.
     */
    private float paddingDp = 5;
    private float widthPx;
    private float paddingPx = 5;

    public ImageIconAdapter(Context context, List<Drawable> drawables, int errorId) {
        this.context = context;
        this.drawables = drawables;
        this.defaultImage = context.getResources().getDrawable(errorId);
        calculateDisplay();
    }


    public ImageIconAdapter(Context context, int[] res) {
        this.context = context;
        this.drawables = new ArrayList<>();
        for (int i = 0; i < res.length; i++) {
            this.drawables.add(context.getResources().getDrawable(res[i]));
        }
        calculateDisplay();
    }

    public ImageIconAdapter(Context context, byte[][] bytes) {
        this.context = context;
        this.drawables = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            // createFromStream returns null for bytes it cannot decode, and getView substitutes
            // defaultImage for such entries.
            this.drawables.add(Drawable.createFromStream(new ByteArrayInputStream(bytes[i]),"drawable"+i));
        }
        calculateDisplay();
    }

    private void calculateDisplay() {

        if(ApplicationUtils.SCREENLAYOUT_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE || ApplicationUtils.SCREENLAYOUT_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE){
            paddingDp = 10;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by density give dp, so the rest of the sizing is independent of screen
        // density.
        float screenWidthDp = (float)dm.widthPixels / (float)dm.density;
        float screenHeightDp = (float)dm.heightPixels / (float)dm.density;
        float deltaHeight = screenHeightDp - screenWidthDp;

        // shrink the icons when the screen is not much taller than wide
        float correction = 0;
        // Only screens less than 270dp taller than wide get smaller icons, by a quarter of the
        // shortfall: a 640x360dp landscape screen has deltaHeight -280 and correction (270+280)/4
        // = 137.5dp.
        if(deltaHeight < 270){
            correction = (float) ((270-deltaHeight)/4);
        }
        widthDp = (screenWidthDp - 10 - (paddingDp*8)) / 4;

        // the usable width is split into 19 units: 4 per icon plus padding
        float width = (screenWidthDp - 10) / 19;
        paddingDp = width / 2;
        widthDp = (width * 4)-correction;

        // Adding 0.5 makes the later int cast round to nearest: 73.68dp at density 2 is 147.36px,
        // stored as 147.86 and cast to 147.
        widthPx = (widthDp * dm.density) + 0.5f;
        paddingPx = (paddingDp * dm.density) + 0.5f;
    }

    public float getWidthPx(){
        return widthPx;
    }

    public float getPaddingPx() { return paddingPx; }

    @Override
    public int getCount() {
        return drawables.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View gridView;
        gridView = inflater.inflate(R.layout.icon_element, null);

        ImageView imageView = (ImageView) gridView.findViewById(R.id.grid_item_image);
        Drawable image = drawables.get(position);
        imageView.setImageDrawable(image == null ? defaultImage : image);
        // The cell's image is forced square at widthPx on both sides, independent of the
        // drawable's own size.
        imageView.getLayoutParams().width = (int)widthPx;
        imageView.getLayoutParams().height = (int)widthPx;
        return gridView;
    }

}
