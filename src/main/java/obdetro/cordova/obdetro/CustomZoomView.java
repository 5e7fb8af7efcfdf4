/*
 * Extends ZoomView so that the first touch event, while baseX is still 0, copies the inherited
 * zoomX and zoomY into baseX and baseY; every event then goes to the parent's dispatch unchanged.
 */
package obdetro.cordova.obdetro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CustomZoomView extends ZoomView {

    public float baseX = 0f, baseY = 0f;
    private ImageView img;



    public CustomZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomZoomView(Context context) {
        super(context);
    }


    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        // Only baseX is tested, so if zoomX is 0 the copy repeats on each later event.
        if (baseX == 0f) {
            baseX = zoomX;
            baseY = zoomY;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setImg(ImageView img) {
        this.img = img;
    }
}
