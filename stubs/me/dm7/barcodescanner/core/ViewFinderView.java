/*
 * Stand-in for the dm7 barcodescanner ViewFinderView, written for this project: it draws the
 * border of the framing area, centred in the view and 5/8 of its width and height, or a square
 * 5/8 of its shorter side.
 */
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws no dimmed mask, laser line or corner marks as the library's view does; only the framing
 * rectangle's outline, in white, is drawn.
 */
public class ViewFinderView extends View implements IViewFinder {
    private final Paint borderPaint = new Paint();
    private boolean squareViewFinder;
    private Rect framingRect;

    public ViewFinderView(Context context) {
        super(context);
        init();
    }

    public ViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setSquareViewFinder(boolean set) {
        squareViewFinder = set;
        updateFramingRect(getWidth(), getHeight());
    }

    @Override
    public Rect getFramingRect() {
        return framingRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateFramingRect(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (framingRect != null) {
            canvas.drawRect(framingRect, borderPaint);
        }
    }

    private void updateFramingRect(int viewWidth, int viewHeight) {
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int width = viewWidth * 5 / 8;
        int height = viewHeight * 5 / 8;
        if (squareViewFinder) {
            width = Math.min(width, height);
            height = width;
        }
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        framingRect = new Rect(left, top, left + width, top + height);
    }
}
