// Stand-in for the flask colorpicker library (not served by any registry): a small working
// picker that shows a hue band and reports the colour under the finger.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hue runs from 0 at the left edge to 360 at the right, at full saturation and value; touching or
 * dragging picks the colour at the finger's x and tells every added listener.
 */
public class ColorPickerView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint();
    private final List<OnColorChangedListener> listeners = new ArrayList<>();

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float hue = Math.max(0f, Math.min(359.9f, 360f * event.getX() / getWidth()));
            int color = Color.HSVToColor(new float[]{hue, 1f, 1f});
            for (OnColorChangedListener listener : listeners) {
                listener.onColorChanged(color);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
