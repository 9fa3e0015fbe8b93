/*
 * Keeps a background ImageView as the first child of an activity's top-level view, in step with
 * the app color stored in preferences, and maps that stored color to a color resource.
 * setThemeColor reads the background tag on the root's first child. When the tag is absent it
 * inserts a new view from createBackground at index 0. When the tag holds a different color it
 * updates that view's tag and image. It returns whether a background was added or refreshed; any
 * Throwable is printed and the value reached so far is returned.
 */
package com.dralenia.peig;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.dralenia.common.log.Log;
import com.dralenia.peig.ui.common.widget.AspectRatioImageView;
import com.dralenia.peig.ui.peig.utils.Constants;

import io.soltenix.app.R;

public class Config {
    private static final String TAG = "Config";

    public static boolean setThemeColor(Activity activity){
        boolean created = false;
        try{
            int color = PeigApplication.getPrefs().getAppColor();
            Window window = activity.getWindow();
            // getRootView climbs from the content frame to the window's topmost view, so the
            // background is placed outside and beneath the activity's own content.
            ViewGroup rootView = (ViewGroup) window.findViewById(android.R.id.content).getRootView();
            int count = rootView.getChildCount();
            View view = null;
            // An empty root leaves view null, which is then handled like a root without a
            // background.
            if (count != 0){
                view = rootView.getChildAt(0);
            }

            Object applicationColor = null;

            if (view != null)
                applicationColor = view.getTag(R.id.id_tag_background);
            // A null tag means the first child is not a background made here, or there is no
            // child. Inserting at index 0 makes it draw first, behind the other children.
            if (applicationColor == null){
                ImageView backgroundView = createBackground(activity, color);
                rootView.addView(backgroundView, 0);
                created = true;

                Log.d(TAG, "Creating backround in: " + rootView.getId() + " color: " + color + " viewId: " + backgroundView.getId());
            } else {
                Log.d(TAG, "Background present");
                // the existing background was made for another color, so refresh it
                if (((Integer) applicationColor).intValue() != color) {
                    // The cast relies on this tag being set only on the ImageView built by
                    // createBackground.
                    ImageView backgroundView = (ImageView) view;
                    int imageId = getImageId(color);
                    // The tag is updated so the next call with the same color takes the no-change
                    // path and returns false.
                    backgroundView.setTag(R.id.id_tag_background, color);
                    backgroundView.setImageResource(imageId);
                    created = true;
                }
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
        return created;
    }

    /**
     * The view is tagged with the color so that setThemeColor can recognise it later and tell
     * whether it needs a refresh.
     */
    private static ImageView createBackground(Context context, int color){
        int imageId = getImageId(color);
        ImageView img = new AspectRatioImageView(context);
        img.setTag(R.id.id_tag_background, color);
        img.setImageResource(imageId);
        return img;
    }

    /**
     * Every color maps to the same drawable, so a refresh changes the tag and resets that same
     * image.
     */
    private static int getImageId(int color){
        return R.drawable.bg_white;
    }

    /**
     * Returns a color resource id, not a color value, for the color stored in preferences.
     */
    public static int getCurrentColor(Context context){
        int themeId = PeigApplication.getPrefs().getAppColor();
        int colorId;
        // themeId holds the RGB value of the selected application color
        switch (themeId){
            case Constants.COOL_BLUE:
                colorId = R.color.global_cool_blue;
                break;
            case Constants.LIGHT_BLUE:
                colorId = R.color.global_light_blue;
                break;
            case Constants.MANGO:
                colorId = R.color.global_mango;
                break;
            case Constants.REDDISH:
                colorId = R.color.global_reddish;
                break;
            // Any stored value outside the four constants falls back to the cool blue resource.
            default:
                colorId = R.color.global_cool_blue;
                break;
        }
        return colorId;
    }
}
