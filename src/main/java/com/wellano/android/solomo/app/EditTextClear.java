package com.wellano.android.solomo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class EditTextClear extends EditText {

    public EditTextClear(Context context) {
        super(context);
    }

    public EditTextClear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextClear(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_UP){
            // Treats an ACTION_UP whose view-local X falls within the right compound drawable's
            // width, plus two pixels, of the right edge as a tap on that drawable and clears the
            // text. Needs a right drawable set, or index 2 is null and this throws.
            if (event.getX()>=getWidth()-getCompoundDrawables()[2].getBounds().width()-2){
                setText("");
                // Consumed, so the default handling does not also move the cursor or open the
                // keyboard.
                return true;
            }
        }

        return super.onTouchEvent(event);
    }
}
