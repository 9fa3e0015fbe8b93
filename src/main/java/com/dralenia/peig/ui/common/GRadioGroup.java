/*
 * Makes four image pairs behave as one radio group. Each Holder swaps its circle image between
 * selected and unselected drawables and shows its checkmark only when checked. A click on any
 * circle unchecks all four, checks the clicked one and reports that circle's view id to the
 * listener.
 */
package com.dralenia.peig.ui.common;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class GRadioGroup {
    public static class Holder {
        ImageView circle, checkmark;
        int idSelected, idUnselected;
        GRadioGroup parent;
        public Holder(ImageView v1, ImageView v2, int idSelected, int idUnSelected) {
            this.circle = v1;
            this.checkmark = v2;
            this.idSelected = idSelected;
            this.idUnselected = idUnSelected;
        }
        public void setChecked(boolean checked) {
            checkmark.setVisibility(checked? View.VISIBLE : View.INVISIBLE);
            circle.setImageResource(checked ? idSelected : idUnselected);
            // Checking dereferences parent.listener, so the holder must belong to a group whose
            // listener is set before anything is checked.
            if(checked) {
                parent.listener.onCheckedChanged(circle.getId());
            }
        }

    }
    List<Holder> radios = new ArrayList<>();
    OnCheckedChangeListener listener;
    public GRadioGroup(Holder v1, Holder v2, Holder v3, Holder v4){
        v1.circle.setOnClickListener(onClick);
        v2.circle.setOnClickListener(onClick);
        v3.circle.setOnClickListener(onClick);
        v4.circle.setOnClickListener(onClick);

        v1.parent = this;
        v2.parent = this;
        v3.parent = this;
        v4.parent = this;

        radios.add(v1);
        radios.add(v2);
        radios.add(v3);
        radios.add(v4);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
        this.listener = listener;

    }
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            requestOnClick(view,null);
        }
    };

    public void requestOnClick(View v, View radio){
        Holder setChecked = null;
        for(Holder h : radios){
            h.setChecked(false);
            // Only a view whose class is exactly ImageView matches, not a subclass; a view that
            // matches nothing leaves all four unchecked. If two circles share an id, the later
            // holder wins. Clicking v3's circle unchecks v1 to v4, then checks v3.
            if(v.getClass().equals(ImageView.class) && h.circle.getId() == v.getId()){
                setChecked = h;
            }
        }
        if(setChecked != null){
            setChecked.setChecked(true);
        }
    }

    public interface OnCheckedChangeListener{
        public void onCheckedChanged(int id);
    }

}
