// Stand-in for the android-phased-seek-bar library's PhasedSeekBar (ademar.phasedseekbar.PhasedSeekBar): a slider over N phases.
package phasedseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The adapter's phases sit at evenly spaced anchors along the bar; the drawable of the current
 * phase is drawn at its anchor, or under the finger while it drags. Every touch event goes to the
 * interaction listener with the phase under the finger; lifting the finger selects that phase.
 */
public class PhasedSeekBar extends View {

    public PhasedAdapter adapter;
    public PhasedInteractionListener interactionListener;
    public int currentItem = 0;
    public int touchX = -1;

    public PhasedSeekBar(Context context) {
        super(context);
    }

    public PhasedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhasedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(PhasedAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        invalidate();
    }

    public void setInteractionListener(PhasedInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setPosition(int position) {
        currentItem = position;
        touchX = -1;
        invalidate();
    }

    public int anchorX(int position) {
        int count = adapter == null ? 1 : Math.max(1, adapter.getCount());
        int step = getWidth() / count;
        return step * position + step / 2;
    }

    public int phaseAt(int x) {
        int count = adapter == null ? 1 : Math.max(1, adapter.getCount());
        int width = Math.max(1, getWidth());
        int position = x * count / width;
        return Math.max(0, Math.min(count - 1, position));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        int x = Math.max(0, Math.min(getWidth(), (int) event.getX()));
        int y = (int) event.getY();
        int position = phaseAt(x);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchX = -1;
                currentItem = position;
                break;
        }
        invalidate();
        if (interactionListener != null) {
            interactionListener.onInteracted(x, y, position, event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        int position = touchX >= 0 ? phaseAt(touchX) : currentItem;
        Drawable drawable = adapter.getItem(position);
        if (drawable == null) {
            return;
        }
        int height = getHeight();
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : height;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        int cx = touchX >= 0 ? touchX : anchorX(position);
        int cy = height / 2;
        drawable.setState(touchX >= 0 ? new int[] {android.R.attr.state_pressed} : new int[] {android.R.attr.state_selected});
        drawable.setBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        drawable.draw(canvas);
    }
}
