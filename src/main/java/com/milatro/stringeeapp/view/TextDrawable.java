package com.milatro.stringeeapp.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A filled circle with a short text (an avatar's initials) centred on it. It has no intrinsic
 * size, so it fills whatever bounds it is given.
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        getPaint().setColor(color);
        this.text = text;
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The baseline is moved down by half the text height so the glyphs sit in the middle.
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), y, textPaint);
    }

    /**
     * Collects the text settings between beginConfig and endConfig, then builds the shape.
     */
    public static class Builder {
        private int fontSize;
        private int textColor;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
