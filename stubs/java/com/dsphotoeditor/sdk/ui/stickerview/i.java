package com.dsphotoeditor.sdk.ui.stickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Stand-in for the DS Photo Editor SDK's text sticker: a text drawn centred over a drawable.
 */
public class i {
    private Drawable drawable;
    private String text = "";
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;

    public i(Context context) {
        textPaint.setColor(Color.BLACK);
    }

    public i a(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public i a(String text) {
        this.text = text;
        return this;
    }

    public i a(int color) {
        textPaint.setColor(color);
        return this;
    }

    public i a(Typeface typeface) {
        textPaint.setTypeface(typeface);
        return this;
    }

    public i a(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    /**
     * Fits the text into the drawable: the largest text size whose lines fit its height.
     */
    public i b() {
        float size = drawable.getIntrinsicHeight();
        do {
            textPaint.setTextSize(size);
            layout = new StaticLayout(text, textPaint, drawable.getIntrinsicWidth(), alignment, 1f, 0f, false);
            size -= 2;
        } while (size > 4 && layout.getHeight() > drawable.getIntrinsicHeight());
        return this;
    }

    int getWidth() {
        return drawable.getIntrinsicWidth();
    }

    int getHeight() {
        return drawable.getIntrinsicHeight();
    }

    void draw(Canvas canvas) {
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        canvas.translate(0, (getHeight() - layout.getHeight()) / 2f);
        layout.draw(canvas);
    }
}
