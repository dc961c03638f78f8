// Stand-in for the ripple pulse layout library (not served here): a frame that draws a widening,
// fading circle behind its children while the pulse runs.
package com.gauravbhola.ripplepulsebackground;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RipplePulseLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator pulse;

    /**
     * Colour and timing are fixed here and attrs only reach FrameLayout, unlike the library, which
     * reads its ripple colour and duration from layout attributes.
     */
    public RipplePulseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(0xFFE53935);
    }

    /** Starts the pulse. */
    public void a() {
        if (pulse != null) return;
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(1200);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        pulse.start();
    }

    /** Stops the pulse. */
    public void b() {
        if (pulse != null) pulse.cancel();
        pulse = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pulse == null) return;
        float f = (Float) pulse.getAnimatedValue();
        paint.setAlpha((int) (160 * (1 - f)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, f * Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
