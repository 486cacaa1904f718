/*
 * Draws a percentage as a donut chart. A pie slice in the active colour starts at the top and
 * sweeps clockwise, and the rest of the circle is filled in the inactive colour. A circle in the
 * background colour is then drawn over the centre, and the percentage text is drawn in black in
 * the middle. The centre radius, text size and background colour come from XML attributes, while
 * the percentage, text and arc colours are set through setters that each trigger a redraw.
 */
package com.belmerix.onappdroid.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.belmerix.onappdroid.R;

public class StatDonutView extends View {

    // Values declared as XML attributes

    private float mCenterCircleRadius;
    private float mCenterTextSize;
    private int mBackgroundColor;

    // Internally processed values

    private int mPercentage = 0;
    /**
     * Starts as "0%" until a percentage or text is set.
     */
    private String mPercentageText = mPercentage +"%";

    // Arc colours

    private int mActiveColor = getResources().getColor(R.color.dash_pie_active);
    private int mInactiveColor = getResources().getColor(R.color.dash_pie_inactive);

    private Paint mPaint;
    private RectF mRect;

    public StatDonutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Uses a software layer on API 11 and later.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.StatDonutView,
                0, 0);

        // When an attribute is missing, the defaults of 50 and 16 are used as raw pixel values,
        // and the background colour falls back to 0.
        mCenterCircleRadius = a.getDimension(R.styleable.StatDonutView_donutCenterCircleRadius, 50);
        mCenterTextSize = a.getDimension(R.styleable.StatDonutView_donutCenterTextSize, 16);
        mBackgroundColor = a.getColor(R.styleable.StatDonutView_donutBackgroundColor, 0);

        a.recycle();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        // At construction the width and height are still 0; onDraw resizes the rectangle before
        // each use.
        mRect = new RectF(0, 0, getWidth(), getHeight());

        this.setWillNotDraw(false);
    }

    @Override
    public void onMeasure(int width, int height) {
        // Takes the size straight from the layout params and ignores the measure specs passed in.
        setMeasuredDimension(getLayoutParams().width, getLayoutParams().height);
    }

    public void setPercentageText(String text) {
        mPercentageText = text;
        invalidate();
    }

    /**
     * Replaces any custom text with the number followed by "%"; to show other text, call
     * setPercentageText afterwards.
     */
    public void setPercentage(int percentage) {
        mPercentage = percentage;
        setPercentageText(mPercentage +"%");
        invalidate();
    }

    public void setActiveColor(int color) {
        mActiveColor = color;
        invalidate();
    }

    public void setInactiveColor(int color) {
        mInactiveColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mRect.set(0, 0, getWidth(), getHeight());

        // Android angles grow clockwise from three o'clock, so 270 is the top; for 25%, active is
        // 90 degrees and the inactive arc starts at 0 and sweeps 270, while for 10%, active is 36
        // and inactive starts at 306.
        int activeDegrees = (int) (mPercentage / 100.0 * 360.0);
        int inactiveStartAngle = (activeDegrees < 90) ? activeDegrees + 270 : activeDegrees - 90;
        int inactiveDegrees = 360 - activeDegrees;

        // Draw active side first
        mPaint.setColor(mActiveColor);
        canvas.drawArc(mRect, 270f, activeDegrees, true, mPaint);

        // Draw inactive side second
        if (inactiveDegrees > 0) {
            mPaint.setColor(mInactiveColor);
            canvas.drawArc(mRect, inactiveStartAngle, inactiveDegrees, true, mPaint);
        }

        // Draw center circle in the background colour
        mPaint.setColor(mBackgroundColor);
        // Painting over the middle of both slices turns the pie into a ring.
        canvas.drawCircle(mRect.centerX(), mRect.centerY(), mCenterCircleRadius, mPaint);

        // Draw text in center
        mPaint.setXfermode(null);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(getResources().getColor(android.R.color.black));
        mPaint.setTextSize(mCenterTextSize);

        // The ascent is negative, so the baseline lands half the ascent below the centre; with a
        // height of 100 and an ascent of -12, the baseline is 56.
        canvas.drawText(
                mPercentageText,
                getWidth() / 2,
                ((getHeight() - mPaint.ascent()) / 2),
                mPaint
        );
    }
}
