/*
 * Zooming frame: dispatchDraw draws the children through zoomMatrix, and touches pinch or pan
 * through zoomTo while the shared flag allows it. zoomTo clamps zoom and focus and copies them
 * into an attached ZoomablePreview, so that layer draws with the same zoom.
 */
package obdetro.cordova.obdetro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows its content zoomed: the unzoomed point (zoomX, zoomY) is drawn at the view's centre,
 * scaled by zoom. While zoomActived is true a pinch zooms and a drag pans; drawing and freezing
 * turn it off so the overlays get the touches.
 */
public class ZoomView extends FrameLayout {
    /**
     * Static, so one switch covers every ZoomView in the process.
     */
    public static boolean zoomActived = true;
    private static final float MAX_ZOOM = 5f;

    public float zoom = 1f;
    /**
     * A zoomX of 0 means not yet placed; onSizeChanged then centres the focus.
     */
    protected float zoomX = 0f, zoomY = 0f;
    private ZoomablePreview preview;
    /**
     * startDistance is the finger gap when a pinch began; 0 means no pinch is running.
     */
    private float lastX, lastY, startDistance, startZoom;

    public ZoomView(Context context) {
        super(context);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Focus in zoomed pixels: zoomX 540 at zoom 3 gives 1620.
     */
    public float getZoomFocusX() {
        return zoomX * zoom;
    }

    public float getZoomFocusY() {
        return zoomY * zoom;
    }

    public void setPreview(ZoomablePreview preview) {
        this.preview = preview;
    }

    /**
     * Zooms to the given factor (1 to MAX_ZOOM) with (x, y) at the centre, kept so that the
     * content still covers the view.
     */
    public void zoomTo(float zoom, float x, float y) {
        this.zoom = Math.max(1f, Math.min(zoom, MAX_ZOOM));
        float halfW = getWidth() / 2f / this.zoom, halfH = getHeight() / 2f / this.zoom;
        // Clamping keeps the focus at least half a zoomed view from each edge. Example: width 1080
        // at zoom 2 gives halfW 270, so zoomX stays within 270 to 810; at zoom 1 it is forced to
        // 540.
        zoomX = Math.max(halfW, Math.min(x, getWidth() - halfW));
        zoomY = Math.max(halfH, Math.min(y, getHeight() - halfH));
        invalidate();
        recalculatePreview();
    }

    public void recalculatePreview() {
        if (preview != null) {
            preview.zoom = zoom;
            preview.zoomX = zoomX;
            preview.zoomY = zoomY;
            preview.invalidate();
        }
    }

    /**
     * Maps unzoomed content coordinates to the view's coordinates.
     */
    protected Matrix zoomMatrix() {
        Matrix m = new Matrix();
        // Moves the focus to the origin, scales, then moves it to the view centre; at zoom 1 with
        // a centred focus this is the identity.
        m.setTranslate(-zoomX, -zoomY);
        m.postScale(zoom, zoom);
        m.postTranslate(getWidth() / 2f, getHeight() / 2f);
        return m;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size sets the focus; later size changes keep it.
        if (zoomX == 0f) {
            zoomX = w / 2f;
            zoomY = h / 2f;
            recalculatePreview();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restore keep the zoom from applying to anything drawn after the children.
        canvas.save();
        canvas.concat(zoomMatrix());
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes every touch from the children while zooming is on.
        return zoomActived;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch to the views below.
        if (!zoomActived)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(ev);
                startZoom = zoom;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pinch: a gap growing from 100 to 300 pixels gives three times the starting zoom,
                // with the focus kept. Pan: the finger's move is divided by zoom and subtracted,
                // so dragging 100 pixels left at zoom 3 moves zoomX 33.3 to the right.
                if (ev.getPointerCount() > 1 && startDistance > 0)
                    zoomTo(startZoom * distance(ev) / startDistance, zoomX, zoomY);
                else if (ev.getPointerCount() == 1)
                    zoomTo(zoom, zoomX - (ev.getX() - lastX) / zoom, zoomY - (ev.getY() - lastY) / zoom);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startDistance = 0;
                // The remaining finger becomes the pan reference, so panning resumes without a
                // jump; returning early stops lastX from being read from pointer 0 when that is
                // the lifted one.
                int kept = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(kept);
                lastY = ev.getY(kept);
                return true;
        }
        lastX = ev.getX();
        lastY = ev.getY();
        return true;
    }

    private static float distance(MotionEvent ev) {
        // Reads pointers 0 and 1, so it needs two fingers down.
        return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }
}
