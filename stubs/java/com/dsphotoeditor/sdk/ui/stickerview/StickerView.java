package com.dsphotoeditor.sdk.ui.stickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DS Photo Editor SDK's sticker view: draws its children (the image) and then
 * its stickers, each centred.
 */
public class StickerView extends FrameLayout {
    private final List<i> stickers = new ArrayList<i>();
    private i currentSticker;

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the sticker and makes it the current one. */
    public void e(i sticker) {
        stickers.add(sticker);
        currentSticker = sticker;
        invalidate();
    }

    public i getCurrentSticker() {
        return currentSticker;
    }

    /** Fits the sticker again after a change and redraws it. */
    public void c(i sticker) {
        sticker.b();
        invalidate();
    }

    /** The view with its stickers, as a bitmap. */
    public Bitmap f() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (i sticker : stickers) {
            canvas.save();
            canvas.translate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
            sticker.draw(canvas);
            canvas.restore();
        }
    }
}
