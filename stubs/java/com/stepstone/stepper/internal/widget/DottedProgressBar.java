// Stand-in for the stepstone material-stepper library's internal DottedProgressBar (used only by the orphan DottedProgressStepperBar): one dot per step.
package com.stepstone.stepper.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedProgressBar extends View {

    public int selectedColor;
    public int unselectedColor;
    public int dotCount;
    public int current;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setDotCount(int count) {
        dotCount = count;
        invalidate();
    }

    /**
     * The animate argument is ignored and the dots are recoloured at once, whereas the library's
     * bar can animate the change.
     */
    public void setCurrent(int current, boolean animate) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dotCount <= 0) {
            return;
        }
        float step = (float) getWidth() / dotCount;
        float radius = Math.min(step, getHeight()) / 4;
        for (int i = 0; i < dotCount; i++) {
            paint.setColor(i <= current ? selectedColor : unselectedColor);
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, paint);
        }
    }
}
