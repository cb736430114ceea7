// Stand-in for the DxLoadingButton library's com.dx.dxloadingbutton.lib.LoadingButton: a button with idle / loading / success / failed states.
package com.dx.dxloadingbutton.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * getText() always returns the label last given to setText(String), whatever the state shows;
 * the states change only what is displayed and whether the button can be pressed.
 */
public class LoadingButton extends Button {

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    /** The current state (the library's obfuscated field name, also set by LoadingButtonEndCallback). */
    public int h = STATE_IDLE;
    public String label;

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setText(String text) {
        label = text;
        if (h == STATE_IDLE || h == STATE_FAILED) {
            super.setText(text);
        }
    }

    @Override
    public String getText() {
        if (label != null) {
            return label;
        }
        CharSequence text = super.getText();
        return text == null ? null : text.toString();
    }

    public void startLoading() {
        h = STATE_LOADING;
        // Only swaps the label and disables the button, with no animation, whereas the library's
        // button animates into its loading state.
        show("…", false);
    }

    public void loadingSuccessful() {
        h = STATE_SUCCESS;
        show("✓", false);
    }

    public void loadingFailed() {
        h = STATE_FAILED;
        show(getText(), true);
    }

    public void reset() {
        h = STATE_IDLE;
        show(getText(), true);
    }

    public void show(CharSequence text, boolean enabled) {
        if (label == null) {
            label = getText();
        }
        super.setText(text);
        setEnabled(enabled);
    }

    /** Used by LoadingButtonEndCallback when an animation ends. */
    public static void a(LoadingButton button, boolean enabled) {
        button.setEnabled(enabled);
    }
}
