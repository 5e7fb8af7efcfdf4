/*
 * A RelativeLayout holding a sticker frame with grab, delete and one scale handle, which
 * selectDraggable shows or hides together, plus a STICKER_TYPE tag.
 */
package obdetro.cordova.obdetro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.scoplan.terrain.R;

public class Sticker extends RelativeLayout {
    private STICKER_TYPE type;

    public Sticker(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void selectDraggable(boolean isDraggable) {
        View layout_grab = findViewById(R.id.grab);
        View layout_scaleLeft = findViewById(R.id.scale);
        // The scale handle may carry the scale, edit or add id, tried in that order.
        if (layout_scaleLeft == null)
            layout_scaleLeft = findViewById(R.id.edit);
        if (layout_scaleLeft == null)
            layout_scaleLeft = findViewById(androidx.appcompat.R.id.add);
        View layout_sticker_frame = findViewById(R.id.sticker_frame);
        View layout_delete = findViewById(R.id.delete);
        // Each branch acts only on a change of state, so repeated calls do nothing. The grab alpha
        // of 0 set here is what RotateScale checks to ignore touches.
        if (!isDraggable && layout_scaleLeft.getAlpha() == 1f) {
            layout_grab.setAlpha(0f);
            layout_scaleLeft.setAlpha(0f);
            layout_sticker_frame.getBackground().setAlpha(0);
            layout_delete.setAlpha(0f);
        } else if (isDraggable && layout_grab.getAlpha() == 0f) {
            layout_grab.setAlpha(1f);
            layout_scaleLeft.setAlpha(1f);
            layout_sticker_frame.getBackground().setAlpha(255);
            layout_delete.setAlpha(1f);
            this.bringToFront();
        }
    }

    public STICKER_TYPE getType() {
        return type;
    }

    public void setType(STICKER_TYPE type) {
        this.type = type;
    }

    public enum STICKER_TYPE {
        PHOTO, COMMENT, STICKER
    }

}
