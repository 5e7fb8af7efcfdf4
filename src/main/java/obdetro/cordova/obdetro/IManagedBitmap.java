package obdetro.cordova.obdetro;

import android.graphics.Bitmap;

/**
 * Reference-counted bitmap wrapper: each retain must be matched by one recycle.
 */
public interface IManagedBitmap {
    /**
     * increment reference count of the IManagedBitmap.
     */
    public IManagedBitmap retain();

    /**
     * decrement reference count of the IManagedBitmap.
     *
     * @see IManagedBitmap#retain()
     */
    public void recycle();

    /**
     * Return underlying Bitmap
     */
    public Bitmap getBitmap();
}
