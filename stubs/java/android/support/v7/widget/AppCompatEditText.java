// Stand-in for the support library's android.support.v7.widget.AppCompatEditText (the base class materialedittext 2.1.4 extends): a thin subclass of its AndroidX twin.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * No constructor taking a defStyleAttr, unlike the support library's AppCompatEditText.
 */
public class AppCompatEditText extends androidx.appcompat.widget.AppCompatEditText {

    public AppCompatEditText(Context context) {
        super(context);
    }

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
