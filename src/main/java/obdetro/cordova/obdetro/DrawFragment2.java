/*
 * Lets the user draw over a photo held by a Picto's options view, then flattens the strokes onto
 * that photo and saves the result. onCreateView wires eraser, freeze, thickness, cancel and
 * confirm controls to a Rectangle2 surface, and to the static ZoomView.zoomActived flag and
 * currentMode field, which other classes share. makeBitmap reads the photo from the Picto's uri,
 * applies its EXIF rotation and draws the captured strokes onto it. The stroke position comes from
 * the image view's scale and the zoom focus. The result is queued to a DrawnSaveHandlerThread,
 * which calls finishSticker and clearAllPath back on the UI thread once the file is written.
 */
package obdetro.cordova.obdetro;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.scoplan.terrain.R;

import java.io.IOException;
import java.io.InputStream;

public class DrawFragment2 extends Fragment {
    private Context mContext;

    private RelativeLayout draw_view;
    private Rectangle2 drawingView;
    private Picto choosePicto;
    /**
     * Static drawing mode: the eraser button sets it to 2 and setChoosePicto sets it to 1.
     */
    public static int currentMode;
    private ImageButton eraser;

    private ImageButton freeze;
    private SeekBar thicknessBar;
    private Button understand;
    private View loader;
    /**
     * Created on the first makeBitmap and kept, so later saves reuse the same thread, already
     * pointed at this fragment.
     */
    private DrawnSaveHandlerThread dsave ;

    /**
     * Static, so it outlives the instance: makeBitmap records whether the save came from confirm,
     * and finishSticker reads it only when the write completes.
     */
    public static boolean fromValidate = false;

    public DrawFragment2() {
    }

    /**
     * The context is used for SharedPreferences and for replacement Rectangle2 surfaces.
     */
    public DrawFragment2(Context context, Picto picto){
        mContext = context;
        choosePicto = picto;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        // Re-created by the system (the activity was): its picto and photo are gone, so it closes
        // as cancel does.
        if (choosePicto == null) {
            ZoomView.zoomActived = true;
            Picto.dfm = null;
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        choosePicto.getOpt().switchToDrawrMode();
        RelativeLayout view;
        view = (RelativeLayout) inflater.inflate(R.layout.drawing_layout, container, false);
        loader = view.findViewById(R.id.loader);
        eraser = view.findViewById(R.id.eraser);
        eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Eraser selects mode 2 and clears zoomActived, and resets both the eraser and
                // freeze buttons to the plain circle background.
                currentMode = 2;
                eraser.setBackground(getResources().getDrawable(R.drawable.circle));
                ZoomView.zoomActived = false;
                freeze.setBackground(getResources().getDrawable(R.drawable.circle));
                choosePicto.getOpt().refresDrawMenus();
            }
        });

        draw_view = view.findViewById(R.id.draw_view);
        drawingView = view.findViewById(R.id.rectangle);
        // The surface learns which picto index it draws for; setChoosePicto repeats this whenever
        // the picto changes.
        drawingView.setCurrentPictoInd(choosePicto.getIndice());

        thicknessBar = view.findViewById(R.id.seekBar);
        thicknessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Seek bar progress is passed straight through as the thickness, with no scaling.
                drawingView.setCurrentThinkness(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Kept because inside the anonymous listeners "this" refers to the listener, not the
        // fragment.
        final DrawFragment2 thisFragment = this;

        ImageButton cancel = view.findViewById(R.id.cancel_apply);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel restores zoom and removes the fragment without saving, then clears the
                // Picto's dfm reference to it.
                ZoomView.zoomActived = true;
                choosePicto.getOpt().switchToDrawrMode();
                choosePicto.getOpt().refresDrawMenus();
                thisFragment.getFragmentManager().beginTransaction().remove(thisFragment).commit();
                choosePicto.dfm = null;
            }
        });

        ImageButton confirm = view.findViewById(R.id.confirm_apply);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm passes true, so the fragment is removed only after the save finishes, in
                // finishSticker, not here.
                ZoomView.zoomActived = true;
                choosePicto.getOpt().switchToDrawrMode();
                choosePicto.getOpt().refresDrawMenus();
                makeBitmap(true);
            }
        });

        choosePicto.getOpt().refresDrawMenus();
        choosePicto.findViewById(R.id.picto).setBackground(getResources().getDrawable(R.drawable.rec4));

        freeze = view.findViewById(R.id.freeze);
        // The blue background is set without changing zoomActived; the click handler below decides
        // by the flag, not by the colour.
        freeze.setBackground(getResources().getDrawable(R.drawable.circle_blue));

        freeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning zoom off marks freeze blue; turning it back on marks freeze plain and
                // eraser blue.
                if (ZoomView.zoomActived){
                    ZoomView.zoomActived = false;
                    freeze.setBackground(getResources().getDrawable(R.drawable.circle_blue));
                }else {
                    ZoomView.zoomActived = true;
                    freeze.setBackground(getResources().getDrawable(R.drawable.circle));
                    eraser.setBackground(getResources().getDrawable(R.drawable.circle_blue));
                }
            }
        });

        // The preference file is named after the app name string. The "info_freeze" key records
        // that the hint was dismissed, so later openings remove it at once.
        final SharedPreferences sharedPref = mContext.getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        understand = view.findViewById(R.id.understand);
        understand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Uses the outer inflated layout, not the clicked view1, to find and remove the
                // hint.
                view.removeView(view.findViewById(R.id.info));
                editor.putBoolean("info_freeze", true);
                editor.apply();
            }
        });

        if(sharedPref.getBoolean("info_freeze", false)){
            view.removeView(view.findViewById(R.id.info));
        }else {
            view.findViewById(R.id.info).bringToFront();
        }

        return view;
    }

    public void freezeScreen(){
        // Changes only the button background; zoomActived is left as it is.
        freeze.setBackground(getResources().getDrawable(R.drawable.circle));
    }

    /**
     * Runs on the UI thread after the file is written. A non-null uri replaces the source image;
     * the fragment is closed only when the save came from confirm.
     */
    public void finishSticker(Fragment fragment, Uri uri){
        if (uri != null) {
            choosePicto.getOpt().getSource().setImageURI(uri);
            choosePicto.getOpt().setUri(uri);
        }
        if(fromValidate) {
            fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
            choosePicto.dfm = null;
        }
    }

    public void clearAllPath (){
        // Replaces the surface with a new match-parent Rectangle2 instead of clearing its strokes.
        // setChoosePicto then reapplies the picto index, mode 1 and the eraser background to the
        // new view.
        draw_view.removeView(drawingView);
        drawingView = new Rectangle2(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        drawingView.setLayoutParams(layoutParams);
        draw_view.addView(drawingView);
        Picto.isElPending = false;
        setChoosePicto(choosePicto);
    }

    private Bitmap getBitmapView(View drawView){
        // Returns the view's drawing cache, which holds what is currently drawn on the surface.
        drawView.setDrawingCacheEnabled(true);
        drawView.buildDrawingCache();
        return drawView.getDrawingCache();
    }

    public void makeBitmap(boolean fv){
        // Stored in the static flag before anything else, because the write completes later on
        // another thread.
        fromValidate = fv;
        Picto.isElPending = false;
        float matrixV[] = new float[9];
        float xZoomFocal = choosePicto.getOpt().getZoomView().getZoomFocusX();
        float yZoomFocal = choosePicto.getOpt().getZoomView().getZoomFocusY();
        float zoom = choosePicto.getOpt().getZoomView().zoom;
        choosePicto.getOpt().getSource().getImageMatrix().getValues(matrixV);
        // The image view's X scale maps photo pixels to screen pixels; strokes and offsets below
        // are divided by it to get back to photo pixels.
        float scale = matrixV[Matrix.MSCALE_X];
        Bitmap userToolsBitmap = getBitmapView(drawingView);
        // A 1080-pixel-wide surface with scale 0.25 and zoom 2 becomes 1080 / 0.25 / 2 = 2160
        // pixels wide, matching the photo's pixel size.
        userToolsBitmap = scaledBitmap(userToolsBitmap, scale, zoom);
        Bitmap bitmap = getBitmap(getActivity(), choosePicto.getOpt().getUri());
        if (bitmap == null) {
            // The photo can no longer be read: the strokes are dropped and the photo stays as it
            // is.
            finishSticker(this, null);
            clearAllPath();
            return;
        }
        try {
            // If EXIF reading fails, the unrotated photo is used.
            bitmap = getRotatedBitmap(getActivity(), bitmap, choosePicto.getOpt().getUri());
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bm;

        int toolsWidth = userToolsBitmap.getWidth();
        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
        // Horizontal gap between view and displayed photo, in photo pixels. A 1080-wide view
        // showing a 3000-wide photo at scale 0.3 gives (1080 - 900) / 0.3 = 600, and the photo is
        // drawn at half of that. yTranslate stays halved in screen pixels until it is divided by
        // scale below.
        float xTranslate = Math.abs(choosePicto.getOpt().getSource().getMeasuredWidth() - (bitmap.getWidth() * scale)) / scale;
        float yTranslate = Math.abs(choosePicto.getOpt().getSource().getMeasuredHeight() - (bitmap.getHeight() * scale)) / 2f;

        // At zoom 1 the canvas is as wide as the strokes. It is as tall as the view in photo
        // pixels when there is no horizontal gap, otherwise as tall as the photo. At other zooms
        // it is the photo's size.
        if (zoom == 1.0f){
            if(xTranslate == 0){
                bm = Bitmap.createBitmap(toolsWidth, (int)(choosePicto.getOpt().getSource().getMeasuredHeight() / scale), config);
            }else {
                bm = Bitmap.createBitmap(toolsWidth, bitmapHeight, config);
            }
        }else {
            bm = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config);
        }
        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // At zoom 1 the photo is shifted to where it sat inside the view, so strokes captured over
        // the whole view line up at 0,0.
        if (zoom == 1.0f){
            yTranslate /= scale;
            canvas.drawBitmap(bitmap, xTranslate / 2, yTranslate, paint);
        }else{
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;

        int imageViewHeight = choosePicto.getOpt().getSource().getMeasuredHeight();

        // Distance of the zoom focus from the view centre, converted to photo pixels. Focus x 700
        // on a 1080-wide display, zoom 2, scale 0.3 and no gap gives (700 - 540) / 2 / 0.3 ≈
        // 266.7.
        float x_translate = ((xZoomFocal - ((float) x / 2))) / zoom / scale - xTranslate / 2;
        float y_translate = (((yZoomFocal - ((float) imageViewHeight / 2))) / zoom - yTranslate) / scale;

        if (zoom == 1.0f){
            canvas.drawBitmap(userToolsBitmap, 0, 0, paint);
        }else{
            canvas.drawBitmap(userToolsBitmap, x_translate, y_translate, paint);
        }
        Bitmap cbm;
        if (zoom == 1.0f){
            // Zoom is 1 in this branch, so the division by zoom has no effect; the crop keeps just
            // the photo area, at the photo's own size.
            cbm = Bitmap.createBitmap(bm, (int)(xTranslate / 2 / zoom), (int)(yTranslate / zoom), bitmapWidth, bitmapHeight);
        }else{
            cbm = bm;
        }

        if (dsave == null) {
            dsave = new DrawnSaveHandlerThread(getActivity());
            dsave.setFragment(this);
        }
        // startSave runs before every queue, so the handler with the write callback is installed
        // before the message is sent.
        dsave.startSave();
        dsave.queueWriteToFile(cbm);
    }

    /**
     * Reads the EXIF orientation from the stream above API 23 and from the uri path otherwise.
     * Only the 90, 180 and 270 rotations change the bitmap; other values return it as it is.
     */
    private Bitmap getRotatedBitmap(Context context, Bitmap bitmap, Uri imagePath) throws IOException {
        if (imagePath == null) {
            return bitmap;
        } else {
            InputStream input = context.getContentResolver().openInputStream(imagePath);
            ExifInterface ei;
            if (Build.VERSION.SDK_INT > 23)
                ei = new ExifInterface(input);
            else
                ei = new ExifInterface(imagePath.getPath());

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            input.close();

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);

                default:
                    return bitmap;
            }
        }
    }

    /**
     * Recycles the source, so callers must use only the returned bitmap afterwards.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        source.recycle();
        return rotatedBitmap;
    }

    private Bitmap scaledBitmap(Bitmap bitmap, float scale, float zoom){
        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / scale / zoom), (int)(bitmap.getHeight() / scale / zoom), true);
    }

    /**
     * Returns null when the stream cannot be read or decoded, which makeBitmap treats as a lost
     * photo.
     */
    private Bitmap getBitmap(Context context, Uri imagePath){
        Bitmap bi = null;
        try {
            InputStream input = context.getContentResolver().openInputStream(imagePath);
            bi = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bi;
    }

    /**
     * Switching picto resets the mode to drawing (1) and marks the eraser blue, besides repointing
     * the surface and the menus.
     */
    public void setChoosePicto(Picto picto) {
        choosePicto = picto;
        drawingView.setCurrentPictoInd(choosePicto.getIndice());
        choosePicto.getOpt().refresDrawMenus();
        choosePicto.findViewById(R.id.picto).setBackground(getResources().getDrawable(R.drawable.rec4));
        currentMode = 1;
        eraser.setBackground(getResources().getDrawable(R.drawable.circle_blue));
    }
}
