package obdetro.cordova.obdetro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws the finger's strokes in a dark colour over the pad's light background, so
 * the drawing cache of the pad is the signature. toucheStart tells whether it was signed.
 */
public class Rectangle extends View {
    /**
     * Set on the first touch down and never reset in this class.
     */
    public boolean toucheStart = false;
    private Paint mPaint;
    private Path path = new Path();

    public Rectangle(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Width in pixels.
        mPaint.setStrokeWidth(6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                toucheStart = true;
                // Each touch down starts a new subpath, so separate strokes are never joined.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
        }
        // Up and other actions only redraw; returning true keeps the move events coming.
        invalidate();
        return true;
    }
}
