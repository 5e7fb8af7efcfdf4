/*
 * Each ACTION_DOWN saves the frame center, the touch's distance and angle from it, and the frame's
 * current scale and rotation in fields. Each ACTION_MOVE compares the new touch with those saved
 * values to set the frame's transform, then places the touched, grab and delete handles from the
 * frame's unscaled size. Touches are ignored while the grab handle is fully transparent, which is
 * how Sticker marks a sticker as not selected.
 */
package obdetro.cordova.obdetro;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.scoplan.terrain.R;

/**
 * Rotates and scales the sticker frame around its center while a handle is dragged, and moves the
 * handles to follow the frame's corners. setRootView must be called before the first touch.
 */
public class RotateScale implements View.OnTouchListener {
    private View rootView;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        RelativeLayout layout_sticker_frame = rootView.findViewById(R.id.sticker_frame);
        View layout_grab = rootView.findViewById(R.id.grab);
        View layout_delete = rootView.findViewById(R.id.delete);


        // Returning false leaves the event unconsumed, so a hidden handle does nothing.
        if (layout_grab.getAlpha() == 0f)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // frame center
            centerY = (layout_sticker_frame.getTop() + layout_sticker_frame.getBottom()) / 2f;
            centerX = (layout_sticker_frame.getLeft() + layout_sticker_frame.getRight()) / 2f;

            // grab touch
            startX = event.getRawX() - v.getX() + centerX;
            startY = event.getRawY() - v.getY() + centerY;

            // get length between center and touch
            startR = (float) Math.hypot(startX - event.getRawX(), startY - event.getRawY());
            // angle between center and touch
            startA = (float) Math.toDegrees(Math.atan2(event.getRawY() - startY, event.getRawX() - startX));
            // get original layout scale
            startScale = layout_sticker_frame.getScaleX();
            // get original layout rotation
            startRotation = layout_sticker_frame.getRotation();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // get length between center and touch
            float r = (float) Math.hypot(event.getRawX() - startX, event.getRawY() - startY);
            // get angle between center and touch
            float a = (float) Math.toDegrees(Math.atan2(event.getRawY() - startY, event.getRawX() - startX));
            // update scale and rotation
            float newScale = r / startR * startScale;
            // Scale follows the ratio of the current distance to the starting distance, and
            // rotation follows the change in angle. For example, a drag from 100 px to 150 px at
            // start scale 1 gives 1.5, and a touch moving from 45° to 90° turns a frame at 10° to
            // 55°.
            float newRotation = a - startA + startRotation;

            // sticker_frame transform
            layout_sticker_frame.setScaleX(newScale);
            // getWidth and getHeight stay unscaled after this, so each corner position below
            // multiplies them by newScale itself.
            layout_sticker_frame.setScaleY(newScale);
            layout_sticker_frame.setRotation(newRotation);

            // touched handle transform
            v.setX((float) (centerX + Math.hypot(layout_sticker_frame.getHeight(), layout_sticker_frame.getWidth()) / 2.0
                    * newScale * Math.cos(
                        Math.toRadians(newRotation) + Math.atan2(layout_sticker_frame.getHeight(),
                                layout_sticker_frame.getWidth()))));
            v.setY((float) (centerY + Math.hypot(layout_sticker_frame.getHeight(), layout_sticker_frame.getWidth()) / 2.0
                    * newScale * Math.sin(
                        Math.toRadians(newRotation) + Math.atan2(layout_sticker_frame.getHeight(),
                                layout_sticker_frame.getWidth()))));
            // The touched handle now sits half the scaled diagonal from the center at angle
            // rotation + atan2(height, width), which is the bottom-right corner on a y-down
            // screen. A zero pivot makes it turn about that corner.
            v.setPivotX(0);
            v.setPivotY(0);
            v.setRotation(newRotation);

            // grab transform
            layout_grab.setX((float) (centerX + Math.hypot((layout_sticker_frame.getHeight() + 200.0f / newScale),
                    (layout_sticker_frame.getWidth() + 200.0f / newScale)) / 2.0 * newScale * Math
                    .cos(Math.toRadians(newRotation) - Math.atan2(layout_sticker_frame.getHeight(),
                            layout_sticker_frame.getWidth()))) - (float) (Math.cos(Math.toRadians(newRotation)) * 100));
            // The grab handle uses the minus angle, the top-right corner, on a diagonal widened by
            // 200/newScale in each dimension so the margin stays 200 screen px at any scale. It
            // then steps 100 px back along the rotated x axis.
            layout_grab.setY((float) (centerY + Math.hypot((layout_sticker_frame.getHeight() + 200.0f / newScale),
                    (layout_sticker_frame.getWidth() + 200.0f / newScale)) / 2.0 * newScale * Math
                    .sin(Math.toRadians(newRotation) - Math.atan2(layout_sticker_frame.getHeight(),
                            layout_sticker_frame.getWidth()))) - (float) (Math.sin(Math.toRadians(newRotation)) * 100));
            layout_grab.setPivotX(0);
            layout_grab.setPivotY(0);
            layout_grab.setRotation(newRotation);

            // delete transform
            layout_delete.setX((float) (centerX - Math.hypot(100.0, 100.0) * Math
                    .cos(Math.toRadians(newRotation) + Math.atan2(100.0, 100.0))
                    - Math.hypot(layout_sticker_frame.getHeight(), layout_sticker_frame.getWidth()) / 2.0
                    * newScale * Math.cos(
                        Math.toRadians(newRotation) + Math.atan2(layout_sticker_frame.getHeight(),
                                layout_sticker_frame.getWidth()))));
            // The delete handle goes to the opposite corner (the center minus the corner vector)
            // and moves further by (100, 100) turned with the frame, rebuilt from its hypot and
            // atan2.
            layout_delete.setY((float) (centerY - Math.hypot(100.0, 100.0) * Math
                    .sin(Math.toRadians(newRotation) + Math.atan2(100.0, 100.0))
                    - Math.hypot(layout_sticker_frame.getHeight(), layout_sticker_frame.getWidth()) / 2.0
                    * newScale * Math.sin(
                        Math.toRadians(newRotation) + Math.atan2(layout_sticker_frame.getHeight(),
                                layout_sticker_frame.getWidth()))));
            layout_delete.setPivotX(0);
            layout_delete.setPivotY(0);
            layout_delete.setRotation(newRotation);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        return true;
    }

    /**
     * Written on ACTION_DOWN and read on each ACTION_MOVE; center values are in parent
     * coordinates, start values in raw screen coordinates.
     */
    float centerX;
    float centerY;
    float startX;
    float startY;
    float startR;
    float startA;
    float startRotation;
    float startScale;

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
