/*
 * Places pictos (drawn stickers, comment markers and photo markers) in an overlay layout above a
 * zoomable photo, then on confirm either paints the drawn stickers into the photo's bitmap or
 * records where the markers sit on it. onCreateView fills the layout with the first picto, and the
 * populate methods append more pictos to the same layout. makeBitmap decodes the photo at the
 * first picto's URI, corrects its EXIF rotation and walks the layout's Sticker children. If a
 * drawn sticker was painted, the bitmap goes to a DrawnSaveHandlerThread; otherwise finishSticker
 * runs at once. Shared static flags (fromValidate, Picto.isElPending, Picto.fm,
 * ZoomView.zoomActived) link these steps to the rest of the app.
 */
package obdetro.cordova.obdetro;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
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

import com.scoplan.terrain.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that overlays stickers on a photo and turns their on-screen placement into positions on
 * that photo.
 */
public class StrickerFragment extends Fragment {

    /**
     * The first entry is the reference picto: its getOpt() supplies the zoom view, the source
     * image view and the photo URI that all coordinate math reads, so the list must be non-empty
     * once the view exists.
     */
    private List<Picto> pictos;
    private RelativeLayout contentView;
    private ImageButton freeze;
    private Context mContext;
    /**
     * Static, so makeBitmap's choice is still visible to finishSticker however it is reached.
     */
    public static boolean fromValidate;
    /**
     * fromComment, curPath and cPhotoSticker are read by onCreateView only when the first picto's
     * indice is 5 or 6.
     */
    private String fromComment;
    private String curPath;
    private Sticker cPhotoSticker;
    /**
     * Created lazily on the first save that has drawn stickers, then reused by later saves.
     */
    private DrawnSaveHandlerThread dsave;
    private Button understand;

    public RelativeLayout getContentView() {
        return contentView;
    }

    public List<Picto> getPictos() {
        return pictos;
    }

    public void setPictos(List<Picto> pictos) {
        this.pictos = pictos;
    }

    /**
     * Leaves pictos null, which onCreateView treats as a re-creation by the system.
     */
    public StrickerFragment() {
    }

    /**
     * Wraps the single picto in a mutable list so the populate methods can append to it.
     */
    public StrickerFragment(Context mContext, Picto pic) {
        this.mContext = mContext;
        pictos = new ArrayList<>();
        pictos.add(pic);
    }

    private StrickerFragment(Context mContext, List<Picto> pictos) {
        this.mContext = mContext;
        this.pictos = pictos;
    }

    /**
     * Inflates the overlay, fills it with the first picto and wires the cancel, confirm, freeze
     * and info-dismiss buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Re-created by the system (the activity was): its pictos and photo are gone, so it
        // closes as cancel does.
        if (pictos == null) {
            Picto.isElPending = false;
            Picto.fm = null;
            ZoomView.zoomActived = true;
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        StrickerFragment thisFragment = this;
        // The preferences file is named after the app; the boolean "info_freeze" stays false until
        // the user dismisses the info panel.
        final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        View view = inflater.inflate(
                R.layout.sticker_view, container, false
        );

        contentView = view.findViewById(
                R.id.sticker_view
        );

        understand = view.findViewById(R.id.understand);

        understand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the panel and persists the choice, so later openings remove it at once
                // (see the check near the end of this method).
                contentView.removeView(contentView.findViewById(R.id.info));
                editor.putBoolean("info_freeze", true);
                editor.apply();
            }
        });

        // Indice 5 builds a comment marker, 6 a photo marker, and any other value a plain sticker,
        // all inside contentView.
        if (pictos.get(0).getIndice() == 5) pictos.get(0).populateCommentSticker(
                contentView, fromComment
        );
        else if (pictos.get(0).getIndice() == 6) pictos.get(0).populatePhotoSticker(
                contentView, curPath, cPhotoSticker
        );
        else {
            pictos.get(0).populateSticker(contentView);
        }

        ImageButton cancel = view.findViewById(R.id.cancel_apply);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Picto.isElPending = false;
                // Cancel removes the fragment without calling makeBitmap, so nothing is painted or
                // pinned onto the photo.
                thisFragment.getFragmentManager().beginTransaction().remove(thisFragment).commit();
                pictos.get(0).getOpt().switchToStickerMode();
                Picto.fm = null;
                ZoomView.zoomActived = true;
            }
        });

        ImageButton done = view.findViewById(R.id.confirm_apply);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm re-enables zoom, then bakes with fromValidate true, which keeps the
                // layout's children and counts the info panel as a child.
                ZoomView.zoomActived = true;
                makeBitmap(true);
                pictos.get(0).getOpt().getZoomView().recalculatePreview();
            }
        });


        freeze = view.findViewById(R.id.freeze);

        freeze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the shared zoom flag and shows the current state through the button
                // background: blue while zoom is off.
                if(ZoomView.zoomActived) {
                    ZoomView.zoomActived = false;
                    freeze.setBackground(getResources().getDrawable(R.drawable.circle_blue));
                }else{
                    ZoomView.zoomActived = true;
                    freeze.setBackground(getResources().getDrawable(R.drawable.circle));
                }
            }
        });

        // Otherwise the panel is brought to the front so it draws above the stickers populated
        // earlier.
        if (prefs.getBoolean("info_freeze", false)) {
            contentView.removeView(contentView.findViewById(R.id.info));
        }
        else contentView.findViewById(R.id.info).bringToFront();


        return view;
    }

    /**
     * Shows and stores a non-null URI on the source view. The fragment is removed and the previews
     * refreshed only when the last makeBitmap call had fromValidate true.
     */
    public void finishSticker(Fragment fr, Uri uri) {
        if (uri != null){
            pictos.get(0).getOpt().getSource().setImageURI(uri);
            pictos.get(0).getOpt().setUri(uri);
        }
        if (fromValidate) {
            fr.getFragmentManager().beginTransaction().remove(fr).commit();
            pictos.get(0).getOpt().switchToStickerMode();
            pictos.get(0).getOpt().previewPhoto();
            pictos.get(0).getOpt().previewComment();
            Picto.fm = null;
        }
    }

    /**
     * Needs a created view. It looks contentView up again, appends the picto and populates the new
     * last entry; the two methods below follow the same steps.
     */
    public void populateCommentSticker(Picto pic, String comment) {
        contentView = getView().findViewById(
                R.id.sticker_view
        );
        pictos.add(pic);
        pictos.get(pictos.size() - 1).populateCommentSticker(
                contentView, comment
        );
    }

    public void populatePhotoSticker(Picto pic, String pathFile) {
        contentView = getView().findViewById(
                R.id.sticker_view
        );
        pictos.add(pic);
        pictos.get(pictos.size() - 1).populatePhotoSticker(
                contentView, pathFile, cPhotoSticker
        );
    }

    public void populateNext(Picto pic) {
        contentView = getView().findViewById(
                R.id.sticker_view
        );
        pictos.add(pic);
        pictos.get(pictos.size() - 1).populateSticker(
                contentView
        );

    }

    public void setFromComment(String comment) {
        this.fromComment = comment;
    }

    /**
     * Rotates about the origin; createBitmap sizes the result to the rotated bounds. Unlike
     * rotateImage, the source is left unrecycled.
     */
    private Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle, 0, 0);

        return Bitmap.createBitmap(
                source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, /* filter */ true
        );
    }

    /**
     * Maps the sticker frame's on-screen spot into photo pixels and draws it on canvas. Example:
     * screen width 1080, focusX 540, hit-rect left 100, zoom 2, imageScale 0.5, source width 1080,
     * photo width 2000 give offsetX |1080-1000|/2/0.5 = 80 and stickerX (540-540+100)/2/0.5-80 =
     * 20.
     */
    private Bitmap drawSticker(Bitmap background, Canvas canvas, Sticker sticker, float focusX, float focusY, float zoomRatio, float imageScale) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float middleX = size.x;

        View childView = sticker.findViewById(R.id.sticker_frame);
        // Makes the frame background transparent so only its content is captured. The change stays
        // on the view afterwards.
        childView.getBackground().setAlpha(0);
        Bitmap childBitmap = getBitmapView(childView);

        Matrix m1 = new Matrix();
        Matrix m2 = new Matrix();

        float scaleX = childView.getScaleX();
        float scaleY = childView.getScaleY();

        float bitmapOffsetX = Math.abs(pictos.get(0).getOpt().getSource().getMeasuredWidth() - (background.getWidth()) * imageScale) / 2 / imageScale;
        // Unlike X, the Y offset is not divided by imageScale here; it is divided later when the
        // whole stickerY is, which gives the same result.
        float bitmapOffsetY = Math.abs(pictos.get(0).getOpt().getSource().getMeasuredHeight() - (background.getHeight()) * imageScale) / 2;

        Rect hitRect = new Rect();
        childView.getHitRect(hitRect);

        float stickerX = (focusX - middleX/2+ hitRect.left)/zoomRatio / imageScale - bitmapOffsetX;
        float stickerY = (focusY - pictos.get(0).getOpt().getSource().getMeasuredHeight()/2f+ hitRect.top - 185)/zoomRatio - bitmapOffsetY;

        stickerY /= imageScale;

        // Rotation goes into a new bitmap first (m2), then m1 scales by the view scale over
        // zoom*imageScale and moves it to stickerX/stickerY. With view scale 1, zoom 2 and
        // imageScale 0.5, the factor is 1.
        m2.postRotate(childView.getRotation());
        m1.postScale(scaleX /  (zoomRatio*imageScale), scaleY /  (zoomRatio*imageScale));
        m1.postTranslate(stickerX , stickerY );

        Bitmap trans = Bitmap.createBitmap(childBitmap, 0, 0, childBitmap.getWidth(), childBitmap.getHeight(), m2, true);
        canvas.drawBitmap(trans, m1, null);

        // Returns the same bitmap it was given; the canvas has drawn into it.
        return background;
    }

    public Point getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Paints nothing. It stores two positions on the PhotoSticker: X/Y coords in zoom-divided
     * screen units, before imageScale and offset, and percentages of the photo size. stickerX 20
     * on a 2000-wide photo gives 1%.
     */
    private void pinPhoto(Bitmap background, Sticker sticker, float focusX, float focusY, float zoomRatio, float imageScale){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float middleX = size.x;

        View childView = sticker.findViewById(R.id.sticker_frame);
        childView.getBackground().setAlpha(0);

        float bitmapOffsetX = Math.abs(pictos.get(0).getOpt().getSource().getMeasuredWidth() - (background.getWidth()) * imageScale) / 2 / imageScale;
        float bitmapOffsetY = Math.abs(pictos.get(0).getOpt().getSource().getMeasuredHeight() - (background.getHeight()) * imageScale) / 2;

        Rect hitRect = new Rect();
        childView.getHitRect(hitRect);

        float finalTranslateX = (focusX - middleX/2+ hitRect.left)/zoomRatio;
        float finalTranslateY = (focusY - pictos.get(0).getOpt().getSource().getMeasuredHeight()/2f + hitRect.top - 185)/zoomRatio;

        PhotoSticker picto = sticker.findViewById(R.id.picto_cam);
        picto.setXCoord(finalTranslateX);
        picto.setYCoord(finalTranslateY);

        float stickerX = (focusX - middleX/2+ hitRect.left)/zoomRatio / imageScale - bitmapOffsetX;
        float stickerY = (focusY - pictos.get(0).getOpt().getSource().getMeasuredHeight()/2f+ hitRect.top - 185)/zoomRatio - bitmapOffsetY;
        stickerY /= imageScale;

        float backgroundWidth = background.getWidth();
        float backgroundHeight = background.getHeight();

        picto.setPercentX(stickerX*100/backgroundWidth);
        picto.setPercentY(stickerY*100/backgroundHeight);

    }

    /**
     * Same mapping as pinPhoto, but for the Comment view.
     */
    private void pinComment(Bitmap background, Sticker sticker, float focusX, float focusY, float zoomRatio, float imageScale){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float middleX = size.x;


        View childView = sticker.findViewById(R.id.sticker_frame);
        childView.getBackground().setAlpha(0);

        float bitmapOffsetX = Math.abs(pictos.get(0).getOpt().getSource().getMeasuredWidth() - (background.getWidth()) * imageScale) / 2 / imageScale;
        float bitmapOffsetY = Math.abs(pictos.get(0).getOpt().getSource().getMeasuredHeight() - (background.getHeight()) * imageScale) / 2;

        Rect hitRect = new Rect();
        childView.getHitRect(hitRect);

        float finalTranslateX = (focusX - middleX/2+ hitRect.left)/zoomRatio;
        float finalTranslateY = (focusY - pictos.get(0).getOpt().getSource().getMeasuredHeight()/2f + hitRect.top - 185)/zoomRatio;

        Comment comment = sticker.findViewById(R.id.comment);

        // Only when zoomed in, the coords shift back by 75/zoom (37.5 at zoom 2). The percentages
        // below are computed separately, so they do not include this shift.
        if (zoomRatio > 1) {
            finalTranslateX = finalTranslateX - 150/zoomRatio/2;
            finalTranslateY = finalTranslateY - 150/zoomRatio/2;
        }

        comment.setXCoord(finalTranslateX);
        comment.setYCoord(finalTranslateY);

        float stickerX = (focusX - middleX/2+ hitRect.left)/zoomRatio / imageScale - bitmapOffsetX;
        float stickerY = (focusY - pictos.get(0).getOpt().getSource().getMeasuredHeight()/2f+ hitRect.top - 185)/zoomRatio - bitmapOffsetY;
        stickerY /= imageScale;

        float backgroundWidth = background.getWidth();
        float backgroundHeight = background.getHeight();

        comment.setPercentX(stickerX*100/backgroundWidth);
        comment.setPercentY(stickerY*100/backgroundHeight);
    }

    /**
     * Bakes or pins every Sticker child of contentView into the photo at the current zoom, then
     * saves or finishes.
     */
    public void makeBitmap(boolean fromValidate) {

        // Set first, so finishSticker sees it whether it is called below or reached later.
        StrickerFragment.fromValidate = fromValidate;

        Picto.isElPending = false;

        RelativeLayout layout = contentView;
        int childCount = layout.getChildCount();
        // Without validate, an info panel present means the loop below stops one child short of
        // the layout's count.
        if (!fromValidate &&  (contentView.findViewById(R.id.info) != null)) childCount--;

        float curFocusX = pictos.get(0).getOpt().getZoomView().getZoomFocusX();
        float curFocusY = pictos.get(0).getOpt().getZoomView().getZoomFocusY();
        float curZoom = pictos.get(0).getOpt().getZoomView().zoom;

        // A mutable ARGB_8888 copy is needed because a Canvas draws into it.
        Bitmap bitmap = getBitmap(mContext, pictos.get(0).getOpt().getUri());
        if (bitmap == null) {
            // The photo can no longer be read: nothing is drawn into it.
            finishSticker(this, null);
            return;
        }

        // If EXIF reading fails, the unrotated bitmap is kept.
        try {
            bitmap = getRotatedBitmap(mContext, bitmap, pictos.get(0).getOpt().getUri());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The image view's X scale serves as imageScale for both axes in the mapping methods.
        float matrix[] = new float[9];
        pictos.get(0).getOpt().getSource().getImageMatrix().getValues(matrix);
        float scaleX = matrix[Matrix.MSCALE_X];

        Sticker sticker;

        Canvas canvas = new Canvas(bitmap);

        boolean stickerEdited = false;

        // Non-Sticker children are skipped. PHOTO and COMMENT only record coordinates, and STICKER
        // is the one case that paints and needs a file write.
        for (int i = 0; i < childCount; i++) { // Stick picto to bitmap
            if (layout.getChildAt(i) instanceof Sticker) {
                sticker = (Sticker) layout.getChildAt(i);
                switch (sticker.getType()) {
                    case PHOTO:
                        pinPhoto(bitmap, sticker, curFocusX, curFocusY, curZoom, scaleX);
                        break;
                    case COMMENT:
                        pinComment(bitmap, sticker, curFocusX, curFocusY, curZoom, scaleX);
                        break;
                    case STICKER:
                        stickerEdited = true;
                        bitmap = drawSticker(bitmap, canvas, sticker, curFocusX, curFocusY, curZoom, scaleX);
                        break;
                    default:
                        break;
                }
            }
        }

        // Clears the overlay only when not validating; the confirm path keeps it.
        if (!fromValidate) layout.removeAllViews();

        // The save thread gets the painted bitmap; if nothing was painted, finishSticker runs
        // directly with no URI.
        if (stickerEdited) {
            if (dsave == null){
                dsave = new DrawnSaveHandlerThread(getActivity());
                dsave.setFragment(this);
            }
            dsave.startSave();
            dsave.queueWriteToFile(bitmap);
        }else finishSticker(this,null);
    }

    /**
     * Alternate baking path: it captures the zoom view at zoom 1 as the background and draws
     * scaled snapshots of each child onto it.
     */
    private void makeBitmapOld(){
        RelativeLayout layout = contentView;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float middleX = size.x/2;
        float middleY = size.y/2;
        int childCount = layout.getChildCount();
        float[] scaleX = new float[childCount];
        float[] scaleY = new float[childCount];
        int[] childW = new int[childCount];
        int[] childH = new int[childCount];
        float[] relativeChildrenX = new float[childCount];

        float curFocusX = pictos.get(0).getOpt().getZoomView().getZoomFocusX();
        float curFocusY = pictos.get(0).getOpt().getZoomView().getZoomFocusY();
        float curZoom = pictos.get(0).getOpt().getZoomView().zoom;
        Bitmap[] childBitmaps = new Bitmap[childCount];

        for (int i = 0; i < layout.getChildCount(); i++) {
            scaleX[i] = layout.getChildAt(i).getScaleX();
            scaleY[i] = layout.getChildAt(i).getScaleY();
            // Target size is 300 times the view scale over zoom; scale 1.5 at zoom 2 gives 225 px.
            childW[i] = (int) (scaleX[i] * 300 / pictos.get(0).getOpt().getZoomView().getZoom());
            childH[i] = (int) (scaleY[i] * 300 / pictos.get(0).getOpt().getZoomView().getZoom());

            childBitmaps[i] = getBitmapView(layout.getChildAt(i));
            childBitmaps[i] = Bitmap.createScaledBitmap(childBitmaps[i], childW[i], childH[i], true);
        }

        // Resets the zoom before capturing, so the background snapshot is at zoom 1.
        pictos.get(0).getOpt().getZoomView().zoomTo(1, 1, 1);

        Bitmap back = getBitmapView(pictos.get(0).getOpt().getZoomView());

        Canvas canvas = new Canvas(back);

        float stickerX[] = new float[childCount];
        float finalStickerTX[] = new float[childCount];
        float finalStickerTY[] = new float[childCount];
        boolean stickerEdited = false;

        for (int i = 0; i < layout.getChildCount(); i++) { // Stick sticker to picto
            scaleX[i] = layout.getChildAt(i).getScaleX();
            scaleY[i] = layout.getChildAt(i).getScaleY();
            // The left margin plus 150 and the top margin plus 300 (kept in stickerX) locate each
            // child; dividing by the screen size turns them into percentages for marker children.
            relativeChildrenX[i] = ((RelativeLayout.LayoutParams) layout.getChildAt(i)
                    .getLayoutParams()).leftMargin + 150;
            stickerX[i] = ((RelativeLayout.LayoutParams) layout.getChildAt(i)
                    .getLayoutParams()).topMargin + 300;

            finalStickerTX[i] = (curFocusX - middleX + relativeChildrenX[i]) / curZoom;
            finalStickerTY[i] = (curFocusY - middleY + stickerX[i]) / curZoom;

            if(layout.getChildAt(i) instanceof PhotoSticker || layout.getChildAt(i) instanceof Comment){
               if(layout.getChildAt(i) instanceof PhotoSticker){
                   ((PhotoSticker)layout.getChildAt(i)).setX(relativeChildrenX[i] * 100 / (middleX * 2));
                   ((PhotoSticker)layout.getChildAt(i)).setY(stickerX[i] * 100 / (middleY * 2));
               }else{
                   if(layout.getChildAt(i) instanceof Comment){
                       ((Comment)layout.getChildAt(i)).setX(relativeChildrenX[i] * 100 / (middleX * 2));
                       ((Comment)layout.getChildAt(i)).setY(stickerX[i] * 100 / (middleY * 2));
                   }
               }
            }else{
                // Centres the snapshot horizontally on its mapped point and sets stickerEdited,
                // which triggers a save.
                canvas.drawBitmap(childBitmaps[i], finalStickerTX[i] - childW[i]/2, finalStickerTY[i] - 185*scaleY[i]/curZoom, null);
                stickerEdited = true;
            }
        }
        if(stickerEdited) {
            if (dsave == null){
                dsave = new DrawnSaveHandlerThread(getActivity());
                dsave.setFragment(this);
            }
            dsave.startSave();
            dsave.queueWriteToFile(back);
        }else finishSticker(this,null);
    }

    /**
     * Returns the view's drawing-cache bitmap after enabling and building the cache.
     */
    private Bitmap getBitmapView(View picto) {
        picto.setDrawingCacheEnabled(true);
        picto.buildDrawingCache();
        return picto.getDrawingCache();
    }

    public void setCurPath(String curPath) {
        this.curPath = curPath;
    }

    public Sticker getCPhotoSticker() {
        return cPhotoSticker;
    }

    public void setCPhotoSticker(Sticker cPhotoSticker) {
        this.cPhotoSticker = cPhotoSticker;
    }

    /**
     * Returns null on IOException, which makeBitmap treats as an unreadable photo.
     */
    private Bitmap getBitmap(Context context, Uri uri){

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream).copy(Bitmap.Config.ARGB_8888, true);
            inputStream.close();
            return bitmap;
        }catch (IOException e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null URI just yields a mutable copy. For 90, 180 and 270 the result comes from
     * rotateImage, which recycles the input; other orientations, flips included, yield a copy.
     */
    private Bitmap getRotatedBitmap(Context context, Bitmap bitmap, Uri uri) throws IOException{

        if(uri == null) return bitmap.copy(Bitmap.Config.ARGB_8888, true);

        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        ExifInterface ei;
        // Above API 23 the EXIF is read from the stream; otherwise it is read through the URI's
        // path.
        if (Build.VERSION.SDK_INT > 23)
            ei = new ExifInterface(inputStream);
        else
            ei = new ExifInterface(uri.getPath());

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        inputStream.close();

        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Recycles source, so callers must use only the returned bitmap afterwards.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedImg =  Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        source.recycle();
        return rotatedImg;
    }
}
