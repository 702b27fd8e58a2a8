package com.wellano.android.solomo.app;

import android.content.Context;
import android.util.AttributeSet;

import com.mikepenz.iconics.view.IconicsButton;

/**
 * A Button whose text may hold icon-font codes such as "{gmd-favorite}"; Iconics draws them as
 * icons.
 */
public class ButtonAwesome extends IconicsButton {

    public ButtonAwesome(Context context) {
        super(context);
    }

    public ButtonAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * All three constructors are kept so the view can be built from XML, which uses the
     * two-argument one.
     */
    public ButtonAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
