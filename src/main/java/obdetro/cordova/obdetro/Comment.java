/*
 * Text view for a comment that carries its own coordinates apart from its layout position: x and y
 * hold whatever the setters were given, and percentX and percentY are separate values, each 0
 * until set.
 */
package obdetro.cordova.obdetro;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Comment text placed on a picture; like PhotoSticker it keeps absolute and percentage
 * coordinates.
 */
public class Comment extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * CameraMultiple fills x and y straight from the options, so they can hold percent values or
     * NaN.
     */
    private float x;
    private float y;
    private float percentX;
    private float percentY;

    public Comment(Context context) {
        super(context);
    }

    public Comment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXCoord() {
        return x;
    }

    public void setXCoord(float xVal) {
        this.x = xVal;
    }

    public float getYCoord() {
        return y;
    }

    public void setYCoord(float yVal) {
        this.y = yVal;
    }

    public float getPercentX() {
        return percentX;
    }

    public void setPercentX(float percentX) {
        this.percentX = percentX;
    }

    public float getPercentY() {
        return percentY;
    }

    public void setPercentY(float percentY) {
        this.percentY = percentY;
    }
}
