/*
 * Touch listener that moves all children of the touched view's parent RelativeLayout as one group.
 * A press stores each child's edge offsets from the screen touch point in four arrays. Each move
 * event then sets every child's edges to the new touch point minus those stored offsets. Any other
 * action is consumed without change.
 */
package obdetro.cordova.obdetro;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DraggableBtn implements View.OnTouchListener {

    private static final int NONE = 0;
    private static final int DRAG = 1;

    @SuppressWarnings("unused")
    private float startX[];
    @SuppressWarnings("unused")
    private float startY[];
    @SuppressWarnings("unused")
    private float startBottom[];
    @SuppressWarnings("unused")
    private float startRight[];

    private int mode = NONE;

    float dx = 0;
    float dy = 0;
    float x = 0;
    float y = 0;

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A parent that is not a RelativeLayout makes this cast throw ClassCastException.
        RelativeLayout layout = (RelativeLayout) v.getParent();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dx = event.getRawX();
                dy = event.getRawY();

                startX = new float[layout.getChildCount()];
                startY = new float[layout.getChildCount()];
                startRight = new float[layout.getChildCount()];
                startBottom = new float[layout.getChildCount()];

                for (int i = 0; i < layout.getChildCount(); i++) {
                    startX[i] = dx - layout.getChildAt(i).getLeft();
                    startY[i] = dy - layout.getChildAt(i).getTop();
                    // Right and bottom are stored too, so a child's width and height stay fixed
                    // when all four edges are set during the move.
                    startRight[i] = dx - layout.getChildAt(i).getRight();
                    startBottom[i] = dy - layout.getChildAt(i).getBottom();
                }

                mode = DRAG;

                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    x = event.getRawX();
                    y = event.getRawY();

                    for (int i = 0; i < layout.getChildCount(); i++) {
                        // Example: a touch at raw y 500 on a child with top 420 gives startY 80; a
                        // move to y 460 sets top to 380.
                        layout.getChildAt(i).setLeft((int) (x - startX[i]));
                        layout.getChildAt(i).setTop((int) (y - startY[i]));
                        layout.getChildAt(i).setRight((int) (x - startRight[i]));
                        layout.getChildAt(i).setBottom((int) (y - startBottom[i]));
                    }
                }
                break;

        }

        // Returning true for every action keeps the view's own onTouchEvent from running.
        return true;

    }
}
