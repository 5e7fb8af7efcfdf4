package com.dsphotoeditor.sdk.activity;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Stand-in for the DS Photo Editor SDK's crop tool (no registry serves the SDK): it opens on the
 * image in original and does no editing; leaving it returns RESULT_CANCELED.
 */
public class DsPhotoEditorCropActivity extends Activity {
    public static Bitmap original;
}
