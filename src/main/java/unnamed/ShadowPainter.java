/*
 * Paints a soft vertical shadow: a linear gradient that runs from fully transparent at the top of
 * a rectangle to a partly opaque tint at its bottom, drawn through a matrix the caller supplies.
 * setBaseColor derives the three stop colors from one base color. drawShadow refills a shared
 * color array and reuses the preconfigured gradient paint on each call.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
    /**
     * Stop offsets for the light, middle and dark colors, placed at the top, halfway down and at
     * the bottom.
     */
    public static final float[] positions3 = {0.0F, 0.5F, 1.0F};

    public static final float[] positions4 = {0.0F, 0.0f, 0.5F, 1.0F};

    /**
     * Shared by all instances and refilled on every drawShadow call.
     */
    public static final int[] tmpColors3 = new int[3];

    public static final int[] tmpColors4 = new int[4];

    public final Paint fillPaint;

    public final Paint gradientPaint;

    public final Path path;

    public int darkColor;

    public int lightColor;

    public final Paint colorPaint = new Paint();

    public Paint clearPaint = new Paint();

    public int midColor;

    public ShadowPainter() {
        this.path = new Path();
        setBaseColor(-16777216);
        this.clearPaint.setColor(0);
        this.fillPaint = new Paint(4);
        this.fillPaint.setStyle(Paint.Style.FILL);
        // Built as a copy of fillPaint, so it starts with the same flags and fill style.
        this.gradientPaint = new Paint(this.fillPaint);
    }

    /**
     * The gradient's dark, middle and light stops come from ColorUtils.setAlphaComponent with 68, 20 and
     * 0.
     */
    public void setBaseColor(int color) {
        this.darkColor = ColorUtils.setAlphaComponent(color, 68);
        this.midColor = ColorUtils.setAlphaComponent(color, 20);
        this.lightColor = ColorUtils.setAlphaComponent(color, 0);
        this.colorPaint.setColor(this.darkColor);
    }

    public void drawShadow(Canvas canvas, Matrix matrix, RectF bounds, int offset) {
        // The caller's RectF is changed in place. The bottom grows by offset and then the whole
        // rect moves up by offset, so only the top edge ends up moved. Example: top 10, bottom 50
        // and offset 5 give bottom 55 first, then top 5 and bottom 50.
        bounds.bottom += offset;
        bounds.offset(0.0F, -offset);
        int[] colors = tmpColors3;
        colors[0] = this.lightColor;
        colors[1] = this.midColor;
        colors[2] = this.darkColor;
        Paint paint = this.gradientPaint;
        float f1 = bounds.left;
        float f2 = bounds.top;
        float f3 = bounds.left;
        float f4 = bounds.bottom;
        // The gradient runs vertically along the left edge. CLAMP extends the end colors beyond
        // the rect.
        paint.setShader(new LinearGradient(f1, f2, f3, f4, colors, positions3, Shader.TileMode.CLAMP));
        // The matrix applies only between save and restore, so the canvas transform is unchanged
        // afterwards.
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, this.gradientPaint);
        canvas.restore();
    }
}
