package my.taxiclient;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference with a seek bar (0 to android:max, default 100); its value is kept as an int under
 * the key and reported to the change listener as a String.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public int max = 100;
    public int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    public SeekBarPreference(Context context) {
        super(context);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        int def = 0;
        try {
            def = Integer.parseInt(String.valueOf(defaultValue));
        } catch (Exception e) {
            def = 0;
        }
        value = restorePersistedValue ? getPersistedInt(def) : def;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View titleView = super.onCreateView(parent);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        seekBar.setProgress(getPersistedInt(value));
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (callChangeListener(String.valueOf(progress))) {
            value = progress;
            persistInt(progress);
        } else {
            seekBar.setProgress(value);
        }
    }
}
