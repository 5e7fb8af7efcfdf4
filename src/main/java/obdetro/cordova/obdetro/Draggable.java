/*
 * Drags every child of the touched view's parent RelativeLayout together, not just the touched
 * view. ACTION_DOWN records, per child, the distance from the touch's screen point to each of its
 * four edges. ACTION_MOVE reapplies those distances at the new touch point, so all children keep
 * their spacing relative to the finger. The offsets live in instance fields between the two calls.
 */
package obdetro.cordova.obdetro;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class Draggable implements View.OnTouchListener {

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

    /**
     * Stays NONE until the first ACTION_DOWN, so a MOVE arriving earlier is skipped instead of
     * reading the still-null offset arrays.
     */
    private int mode = NONE;

    float dx = 0;
    float dy = 0;
    float x = 0;
    float y = 0;

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        RelativeLayout layout = (RelativeLayout) v.getParent();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so moving the children does not shift the
                // frame that later events are measured in.
                dx = event.getRawX();
                dy = event.getRawY();

                startX = new float[layout.getChildCount()];
                startY = new float[layout.getChildCount()];
                startRight = new float[layout.getChildCount()];
                startBottom = new float[layout.getChildCount()];

                for (int i = 0; i < layout.getChildCount(); i++) {
                    startX[i] = dx - layout.getChildAt(i).getLeft();
                    startY[i] = dy - layout.getChildAt(i).getTop();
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
                        // Example: a touch at raw x 300 on a child whose left is 100 gives startX
                        // 200; a move to x 350 sets left to 150, a 50-pixel shift.
                        layout.getChildAt(i).setLeft((int) (x - startX[i]));
                        layout.getChildAt(i).setTop((int) (y - startY[i]));
                        layout.getChildAt(i).setRight((int) (x - startRight[i]));
                        layout.getChildAt(i).setBottom((int) (y - startBottom[i]));
                    }
                }
                break;

        }

        return true;

    }
}
