package obdetro.cordova.obdetro;

import android.content.Context;

import com.dsphotoeditor.sdk.ui.stickerview.i;

/**
 * The measure sticker: the photo editor's text sticker, drawn over the mesure_bar drawable.
 */
public class custom_i extends i {
    /**
     * Only the constructor is declared; everything else comes from i.
     */
    public custom_i(Context context) {
        super(context);
    }
}
