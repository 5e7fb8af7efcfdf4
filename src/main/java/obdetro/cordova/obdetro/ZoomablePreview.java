package obdetro.cordova.obdetro;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The layer over the photo that holds the validated comments and photo markers. It is drawn with
 * the zoom of the ZoomView it follows, and maps touches back so its markers stay tappable; touches
 * that no marker takes fall through to the ZoomView below.
 */
public class ZoomablePreview extends ZoomView {

    public ZoomablePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Matrix inverse = new Matrix();
        zoomMatrix().invert(inverse);
        // Transforms a copy, so the caller's event is left as it was; the copy is recycled below.
        MotionEvent unzoomed = MotionEvent.obtain(ev);
        unzoomed.transform(inverse);
        boolean handled = super.dispatchTouchEvent(unzoomed);
        unzoomed.recycle();
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never claims touches itself: ones no marker handles return false and reach the ZoomView
        // below.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
