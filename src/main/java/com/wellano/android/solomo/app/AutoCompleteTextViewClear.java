/*
 * Adds a tap-to-clear gesture to an AutoCompleteTextView. Releasing a touch over the right
 * compound drawable empties the text. Every other touch goes to the normal handling.
 */
package com.wellano.android.solomo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoComplete with a clear (x) button
 *
 */
public class AutoCompleteTextViewClear extends AutoCompleteTextView {
    public AutoCompleteTextViewClear(Context context) {
        super(context);
    }

    public AutoCompleteTextViewClear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteTextViewClear(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventaction = event.getAction();

        switch (eventaction) {
            // A release counts when its raw X is within the right drawable's width plus 2 pixels
            // of the view's right edge. This needs a right compound drawable to be set.
            case MotionEvent.ACTION_UP:
                // Touch released over the right drawable clears the text
                if (event.getRawX() >= (this.getRight() - this.getCompoundDrawables()[2]
                        .getBounds().width() - 2)) {
                    this.setText("");
                } else
                    return super.onTouchEvent(event);
                break;
            default:
                return super.onTouchEvent(event);
        }
        // Returning true consumes the release, so the default handling does not also act on it.
        return true;

    }
}
