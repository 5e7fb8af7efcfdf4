/*
 * Freehand drawing view that records each touch gesture as a stroke and replays every recorded
 * stroke, in order, on each draw. A touch-down creates a stroke record from the current picto
 * index, thickness and the mode read from DrawFragment2.currentMode. Touch moves extend the newest
 * stroke and request a redraw. drawAllPath reuses one paint for mode 1 strokes, choosing color and
 * dash or double-line effect per stroke, and erases along mode 2 strokes with a CLEAR paint. The
 * setters only affect strokes started after they are called.
 */
package obdetro.cordova.obdetro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class Rectangle2 extends View {

    /**
     * Shared across all strokes: color, path effect and width are reassigned for each stroke in
     * drawAllPath.
     */
    private Paint mPaint;
    private ArrayList<PathContainer> allPaths;
    /**
     * Index in allPaths of the stroke that ACTION_MOVE extends.
     */
    private int currentPath = 0;
    private Paint erasedPaint;
    private float x = 0, y = 0, x1 = 0, y1 = 0;
    private boolean isDrawing = true;
    /**
     * Copied into each new stroke at ACTION_DOWN; later changes leave existing strokes untouched.
     */
    private int currentPictoInd;
    private int currentThinkness;

    public Rectangle2(Context context) {
        super(context);

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);

        erasedPaint = new Paint();
        erasedPaint.setColor(Color.TRANSPARENT);
        erasedPaint.setStyle(Paint.Style.STROKE);
        erasedPaint.setStrokeJoin(Paint.Join.ROUND);
        erasedPaint.setStrokeCap(Paint.Cap.ROUND);
        erasedPaint.setStrokeWidth(10);
        erasedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        allPaths = new ArrayList<>();
        // An offscreen hardware layer makes the CLEAR strokes punch transparent holes in this
        // view's own pixels rather than in whatever is drawn beneath it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    public Rectangle2(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);

        erasedPaint = new Paint();
        erasedPaint.setColor(Color.TRANSPARENT);
        erasedPaint.setStyle(Paint.Style.STROKE);
        erasedPaint.setStrokeJoin(Paint.Join.ROUND);
        erasedPaint.setStrokeCap(Paint.Cap.ROUND);
        erasedPaint.setStrokeWidth(10);
        erasedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        allPaths = new ArrayList<>();
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawAllPath(canvas);
        super.onDraw(canvas);
    }

    // Stamp shape of two parallel bars, used to draw a double line along a path
    private Path makeDoubleLinePath(int t) {
        Path p = new Path();

        // Each bar runs 30 units along the path. With t = 20, tt = 10, giving bars from y 10 to 20
        // and from -10 to -20 around the path.
        int AOffset = -15;
        int BOffset = 15;
        int tt = t / 2;
        p.moveTo(AOffset, tt);
        p.lineTo(BOffset, tt);
        p.lineTo(BOffset, t);
        p.lineTo(AOffset, t);
        p.close();

        p.moveTo(AOffset, -tt);
        p.lineTo(BOffset, -tt);
        p.lineTo(BOffset, -t);
        p.lineTo(AOffset, -t);

        return p;
    }

    protected void drawAllPath(Canvas canvas) {

        // True whenever any stroke exists, erase strokes included.
        if (allPaths.size() > 0) Picto.isElPending = true;
        else Picto.isElPending = false;

        for (int i = 0; i < allPaths.size(); i++) {

            // The picto index picks the stroke color; any index not listed falls back to red.
            switch (allPaths.get(i).getPictoIndice()) {

                case 8:
                case 9:
                    mPaint.setColor(Color.parseColor("#DCDCDC"));
                    break;
                case 10:
                    mPaint.setColor(Color.parseColor("#02ccfe"));
                    break;
                case 11:
                    mPaint.setColor(Color.parseColor("#39b54a"));
                    break;
                case 12:
                    mPaint.setColor(Color.parseColor("#ffc000"));
                    break;
                case 13:
                    mPaint.setColor(Color.parseColor("#4472c4"));
                    break;
                default:
                    mPaint.setColor(Color.RED);
                    break;
            }

            switch (allPaths.get(i).getMode()) {
                case 1:

                    if (allPaths.get(i).getPictoIndice() == 8) {
                        // The dash lengths grow with thickness. For example, thickness 20 gives
                        // intervals 10, 40, 50, 40, 30 with phase 30.
                        float[] f = {10, 20 + (allPaths.get(i).getThinkness()), 30 + (allPaths.get(i).getThinkness()), 20 + (allPaths.get(i).getThinkness()), 10 + (allPaths.get(i).getThinkness())};

                        DashPathEffect de =
                                new DashPathEffect(f, 10 + allPaths.get(i).getThinkness());

                        mPaint.setPathEffect(de);
                    }
                    // Set after the dash branch, so it replaces any dash. The bar stamp is
                    // repeated every 10 units and bent along the path (MORPH), and its size scales
                    // with 10 plus the thickness.
                    if (allPaths.get(i).isTwoLine()) {
                        mPaint.setPathEffect(
                                new PathDashPathEffect
                                        (
                                                makeDoubleLinePath(10 + allPaths.get(i).getThinkness()),
                                                10,
                                                0,
                                                PathDashPathEffect.Style.MORPH
                                        )
                        );
                    }

                    // Clears an effect left on the shared paint by an earlier stroke.
                    if (allPaths.get(i).getPictoIndice() != 8 && !allPaths.get(i).isTwoLine()) mPaint.setPathEffect(null);

                    mPaint.setStrokeWidth(allPaths.get(i).getThinkness());
                    canvas.drawPath(allPaths.get(i).getPath(), mPaint);
                    break;

                case 2:
                    // Erase width is fixed at 100 whatever thickness the stroke stored.
                    erasedPaint.setStrokeWidth(100);
                    canvas.drawPath(allPaths.get(i).getPath(), erasedPaint);
                    break;

            }

        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While zoom is active, events go to the default View handling and no stroke is recorded.
        if (ZoomView.zoomActived)
            return super.onTouchEvent(event);
        else {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    PathContainer pathContainer = new PathContainer();
                    // Only picto 10 draws as a double line. Thickness is stored plus 10, so a
                    // setting of 0 still draws 10 wide.
                    pathContainer.setTwoLine(currentPictoInd == 10);
                    pathContainer.setThinkness(currentThinkness + 10);
                    pathContainer.setPictoIndice(currentPictoInd);
                    pathContainer.setMode(DrawFragment2.currentMode);
                    pathContainer.setPath(new Path());
                    pathContainer.getPath().moveTo(event.getX(), event.getY());
                    // Taken before add, so it equals the new stroke's index.
                    currentPath = allPaths.size();
                    allPaths.add(pathContainer);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (allPaths.size() > 0) {
                        // currentPath points at the newest stroke, set at each DOWN, even when a
                        // gesture ended with no UP.
                        allPaths.get(currentPath).getPath().lineTo(event.getX(), event.getY());
                    }
                    // Only moves trigger a redraw; a touch-down alone adds a path holding just a
                    // start point.
                    invalidate();
                    break;
            }

            // Consuming every event keeps the move events coming for the gesture.
            return true;
        }
    }

    public void setCurrentThinkness(int currentThinkness) {
        this.currentThinkness = currentThinkness;
    }

    public void setCurrentPictoInd(int currentPictoInd) {
        this.currentPictoInd = currentPictoInd;
    }
}
