/*
 * Layout view that also stores a point, both as raw coordinates and as percentages, plus two JSON
 * arrays of pictures and an integer id. Both JSON arrays are created on first get, so their
 * getters never return null, and callers add entries to the returned arrays directly.
 */
package obdetro.cordova.obdetro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import org.json.JSONArray;

public class PhotoSticker extends RelativeLayout {

    private float x;
    private float y;
    private float percentX;
    private float percentY;
    private JSONArray pictures;
    private JSONArray aPictures;
    private int markerId=0;

    public PhotoSticker(Context context){
        super(context);
        // Only this constructor fills pictures eagerly; the XML constructor relies on getPictures
        // creating it.
        pictures=new JSONArray();
    }
    public PhotoSticker (Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * These are plain stored values, separate from View's getX and getY, which report the view's
     * drawn position.
     */
    public float getXCoord() {
        return x;
    }

    public void setXCoord(float xVal){
        this.x = xVal;
    }

    public float getYCoord(){
        return y;
    }

    public void setYCoord(float yval){
        this.y = yval;
    }

    public JSONArray getPictures() {
        if(this.pictures==null)
            this.pictures=new JSONArray();
        return pictures;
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

    public JSONArray getaPictures() {
        if(this.aPictures==null)
            this.aPictures=new JSONArray();
        return aPictures;
    }

    /**
     * Passing null is allowed: the next getaPictures call creates a fresh empty array.
     */
    public void setaPictures(JSONArray aPictures) {
        this.aPictures = aPictures;
    }

    public int getMarkerId() {
        return markerId;
    }

    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }
}
