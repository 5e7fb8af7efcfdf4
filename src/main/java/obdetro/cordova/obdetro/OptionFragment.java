/*
 * Lets the user annotate a base image with picto buttons and with comment and photo stickers, then
 * writes the annotated result out as JSON. The constructor links the fragment to a CameraMultiple.
 * onViewCreated checks permissions and calls showCamera, which takes a photo, opens the gallery or
 * shows a predefined image, depending on type. onActivityResult passes the chosen image to
 * uriToSource, which loads it into source and saves a copy whose uri becomes the working image.
 * After layout, stickers supplied with percentage coordinates are turned into pixel positions and
 * drawn. On validation, finishJson saves a rotated JPEG, fills result and calls
 * mCamera.onDrawFinish before the fragment removes itself.
 */
package obdetro.cordova.obdetro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.microsoft.appcenter.analytics.Analytics;
import com.rd.PageIndicatorView;
import com.scoplan.terrain.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionFragment extends Fragment {
    /**
     * Id of the FrameLayout that openFragment looks up in the activity, creating and adding it
     * over the content when it is absent, so every fragment it opens lands in the same container.
     */
    private static int containerViewId = 104;
    /**
     * Set only by the two-argument constructor and used for dialogs, inflaters, permission checks
     * and file locations; a system re-created instance keeps it null, and onCreateView then
     * removes that instance.
     */
    private Activity mainActivity = null;
    private ViewPager pager;
    private ImageView source;
    private CustomZoomView zoomView;
    private RelativeLayout photoViewer;
    /**
     * Working image that finishJson encodes. showCamera first points it at a FileProvider uri for
     * an empty temp file, uriToSource replaces it with a file uri of the re-encoded copy, and type
     * 2 sets it to predefinedPath.
     */
    private Uri uri = null;
    /**
     * Stickers placed on the image. Preset entries arrive with x/y as percentages, and
     * configurePreContent moves those into percentX/percentY and rewrites x/y as pixel positions
     * inside source.
     */
    private List<Comment> comments;
    private FrameLayout loader;
    private String currentPhotoPath;
    /**
     * Chooses the image source in showCamera: 0 camera, 1 gallery, 2 predefined image; it must be
     * set through setType before the view is created.
     */
    private int type=0;
    /**
     * Replaced by a new object in onViewCreated and filled only by finishJson; the caller reads it
     * through getResult, for example from onDrawFinish.
     */
    private JSONObject result;
    private List<PhotoSticker> photos;
    private ZoomablePreview preview_zoom;
    private RelativeLayout previewView;
    private PageIndicatorView pageIndicatorView;

    private CameraMultiple mCamera;

    public JSONObject getResult() {
        return result;
    }

    /**
     * Toggles picto slots 7 to 13 together, using slot 7's current visibility to choose the
     * direction, and makes zoomView clickable only while they are shown; the slot numbers depend
     * on the insertion order in onCreateView.
     */
    public void switchToStickerMode() {
        if(hMenus.getChildAt(7).getVisibility()==View.VISIBLE){
            for(int i=7;i<=13;i++){
                hMenus.getChildAt(i).setVisibility(View.GONE);
            }
            zoomView.setClickable(false);
        }else {

            for (int i = 7; i <= 13; i++) {
                hMenus.getChildAt(i).setVisibility(View.VISIBLE);
            }
            zoomView.setClickable(true);
        }
    }
    /**
     * Resets the picto background of slots 7 to 13 to rect2; slots 0 to 6 are not touched.
     */
    public void refresDrawMenus() {
        for(int i=7; i<=13; i++){
            hMenus.getChildAt(i).findViewById(R.id.picto).setBackground( getResources().getDrawable(R.drawable.rect2) );
        }
    }

    /**
     * Same toggle as switchToStickerMode for slots 0 to 6, with slot 6 deciding whether the group
     * is hidden or shown and zoomView's clickable state following.
     */
    public void switchToDrawrMode() {
        if(hMenus.getChildAt(6).getVisibility()==View.VISIBLE){
            for(int i=6;i>=0;i--){
                hMenus.getChildAt(i).setVisibility(View.GONE);
            }
            zoomView.setClickable(false);
        }
        else
        {

            for(int i=6;i>=0;i--){
                hMenus.getChildAt(i).setVisibility(View.VISIBLE);
            }
            zoomView.setClickable(true);
        }
    }

    public LinearLayout gethMenus() {
        return hMenus;
    }

    private LinearLayout hMenus;




    /**
     * Used when the system re-creates the fragment; mCamera stays null, which makes onCreate drop
     * saved state and onCreateView remove the fragment.
     */
    public OptionFragment() {
    }

    public OptionFragment(Activity activity,CameraMultiple cam) {
        this.mainActivity =activity;
        this.mCamera = cam;
        // Registers this fragment on the camera object so the camera can reach it.
        cam.optionFragment = this;
    }

    /**
     * Gesture listener that reports every single tap-up as handled by returning true.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    private void addPicto(LayoutInflater inflater, int index,
                          int icon, String label, OptionFragment fragment )
    {
        // The Picto gets a fixed width of 300 px and full height; because the calls run in order 0
        // to 13, each index equals the current child count, so child position and the index passed
        // to init match.
        Picto picto = (Picto) inflater.inflate(R.layout.picto,null);
        picto.setLayoutParams(new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
        hMenus.addView(picto,index);
        picto.init(index,icon,label,this.mainActivity, fragment);
    }

    /**
     * Re-created by the system, it closes (see onCreateView), so the pages of its viewer are not
     * restored.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(mCamera != null ? savedState : null);
    }

    @Override
    public void onViewCreated(View parent, Bundle savedState) {
        super.onViewCreated(parent, savedState);
        // A fresh result object on each view creation means a re-created view never carries data
        // over from an earlier validation.
        result = new JSONObject();
        // If both permissions are already held, this launches the source picker at once; otherwise
        // onRequestPermissionsResult launches it after the user grants them.
        checkPermission();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        if (mCamera == null)
            return;
        // Posting defers the work until after the first layout pass, when source has its measured
        // size and image matrix, both of which configurePreContent reads.
        getView().post(new Runnable() {
            @Override
            public void run() {
                // The conversion runs once per view creation. configurePreContent overwrites x/y
                // with pixels, so running it a second time would treat pixel values as
                // percentages.
                if(comments.size()>0 || photos.size()>0){
                    configurePreContent();
                    previewComment();
                    previewPhoto();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        // Re-created by the system (the activity was): no caller waits for it any more.
        if (mCamera == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View layout = inflater.inflate(R.layout.drawlayout2, parent, false);

        // The loader stays visible until a base image is available: onActivityResult hides it
        // after either request, and showCamera hides it for type 2.
        loader = layout.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        source = layout.findViewById(R.id.picked_photo);
        // Lists supplied earlier through setComments or setPhotos are kept; an empty list is
        // created only when none was given.
        if (null==photos) {
            photos = new ArrayList<PhotoSticker>();
        }
        if( null==comments)
            comments = new ArrayList<Comment>();
        zoomView = layout.findViewById(R.id.fram_view);
        previewView = layout.findViewById(R.id.preview_view);
        preview_zoom = layout.findViewById(R.id.preview_zoom);
        photoViewer = layout.findViewById(R.id.photo_viewer);
        pager = layout.findViewById(R.id.view_pager);
        pageIndicatorView = layout.findViewById(R.id.pageIndicatorView);
        zoomView.setImg(source);
        zoomView.setPreview(preview_zoom);
        hMenus = layout.findViewById(R.id.hMenus);
        // Slots 0 to 6 form the group toggled by switchToDrawrMode, and slots 7 to 13 the group
        // toggled by switchToStickerMode and reset by refresDrawMenus.
        addPicto(inflater,0,R.drawable.bat_white,"Batiment",this);
        addPicto(inflater,1,R.drawable.trees,"Arbre",this);
        addPicto(inflater,2,R.drawable.slope,"Pente",this);
        addPicto(inflater,3,R.drawable.view,"Vue",this);
        addPicto(inflater,4,R.drawable.path,"Accès",this);
        addPicto(inflater,5,R.drawable.text,"Commentaire",this);
        addPicto(inflater,6,R.drawable.camstickernone,"Photo",this);
        addPicto(inflater,7,R.drawable.edf,"EDF",this);
        addPicto(inflater,8,R.drawable.cloture,"Cloture",this);
        addPicto(inflater,9,R.drawable.egout,"Égout",this);
        addPicto(inflater,10,R.drawable.elec,"Elec",this);
        addPicto(inflater,11,R.drawable.gaz,"Gaz",this);
        addPicto(inflater,12,R.drawable.ptt,"PTT",this);
        addPicto(inflater,13,R.drawable.ep,"EP",this);
        // Captured so the anonymous listeners below can remove this fragment, since this inside
        // them refers to the listener.
        OptionFragment fragment = this;
       ImageButton cancel = layout.findViewById(R.id.cancel_edit);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling removes the fragment without calling finishJson, so result stays
                // empty and onDrawFinish is not called.
                AlertDialog.Builder alertDialog=new AlertDialog.Builder(mainActivity);
                alertDialog.setMessage("Voulez vous vraiment annuler ?")
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().beginTransaction().remove(fragment).commit();
                            reGenerateHelp(mainActivity);
                        }
                    })
                    .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        });

        ImageButton valid = layout.findViewById(R.id.valid_edit);
        valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure is sent to App Center Analytics as a "debug" event, and the fragment
                // is still removed. result then holds only what was put before the exception, and
                // onDrawFinish, the last step of finishJson, is not reached.
                try {
                    finishJson();
                } catch (Exception e) {
                    Map<String, String> note = new HashMap<String, String>();
                    note.put("message",e.getLocalizedMessage());
                    Analytics.trackEvent("debug",note);
                    e.printStackTrace();
                }
                getFragmentManager().beginTransaction().remove(fragment).commit();
                reGenerateHelp(mainActivity);
            }
        });
        return layout;
    }

    /**
     * Maps percentage coordinates onto the displayed image. Take a 1000×800 bitmap at matrix scale
     * 0.5 in a 600×600 view: dw = (600−500)/2 = 50 and dh = (600−400)/2 = 100. A sticker at 40%,
     * 25% becomes x = 400·0.5+50 = 250 and y = 200·0.5+100 = 200. Only matrixValues[0] is read, so
     * it relies on a uniform scale with the image centred.
     */
    private void configurePreContent() {

        float[] matrixValues = new float[9];
        Matrix matrix = source.getImageMatrix();
        // The bitmap is decoded from predefinedPath, not from uri, and is used only for its width
        // and height.
        Bitmap b = getBitmap(getActivity(),predefinedPath);
        float bitmapWidth = b.getWidth();
        float bitmapHeight = b.getHeight();
        matrix.getValues(matrixValues);
        float scale = matrixValues[0];
        float valueWidth = bitmapWidth*scale;
        float valueHeight = bitmapHeight*scale;
        float dw = Math.abs(source.getMeasuredWidth() - valueWidth)/2;
        float dh = Math.abs(source.getMeasuredHeight() - valueHeight)/2;
        for (int i = 0;i < comments.size();i++) {
            // The original percentages are stored before x/y are overwritten, so that finishJson
            // writes them back unchanged.
            comments.get(i).setPercentX(comments.get(i).getXCoord());
            comments.get(i).setPercentY(comments.get(i).getYCoord());
            float nx =(comments.get(i).getXCoord()*bitmapWidth)/100.00f;
            comments.get(i).setXCoord(nx*scale+dw);
            float ny = (comments.get(i).getYCoord()*bitmapHeight)/100.00f;
            comments.get(i).setYCoord(ny*scale+dh);
        }
        for (int i = 0;i < photos.size();i++) {
            photos.get(i).setPercentX(photos.get(i).getXCoord());
            photos.get(i).setPercentY(photos.get(i).getYCoord());
            float nx =(photos.get(i).getXCoord()*bitmapWidth)/100.00f;
            photos.get(i).setXCoord(nx*scale+dw);
            float ny = (photos.get(i).getYCoord()*bitmapHeight)/100.00f;
            photos.get(i).setYCoord(ny*scale+dh);
        }
    }


    /**
     * Removes the "info_freeze" key from the preferences file named after the app; commit writes
     * it synchronously before the call returns.
     */
    private void reGenerateHelp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);
        preferences.edit().remove("info_freeze").commit();
    }

    public void removePreview() {
        // Clears every sticker view. Callers then rebuild the overlay with previewComment followed
        // by previewPhoto.
        previewView.removeAllViews();
    }

    /**
     * Adds one full-size sticker per PhotoSticker to previewView, with dragging turned off and its
     * inner frame moved to the stored pixel position.
     */
    public void previewPhoto() {
        LayoutInflater inflat = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for(int i =0;i<photos.size();i++){
            Sticker sticker = (Sticker) inflat.inflate(R.layout.photo_sticker, null);
            PhotoSticker picto = sticker.findViewById(R.id.picto_cam);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rp.topMargin = 0;
            rp.leftMargin = 0;
            sticker.setLayoutParams(rp);
            sticker.selectDraggable(false);
            TextView badge = picto.findViewById(R.id.cam_badge);
            // The badge shows the number of plain pictures plus the number of aPictures entries,
            // for example 2 + 1 shows "3".
            badge.setText(""+(photos.get(i).getPictures().length()+photos.get(i).getaPictures().length()));
            final int finalI = i;
            ImageButton imageButton = picto.findViewById(R.id.photo_sticker);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While any of the static fields Picto.dfm, Picto.fm or Picto.pick is
                    // non-null, the tap only shows a message asking to validate the current edit
                    // first.
                    if(Picto.dfm !=null || Picto.fm !=null || Picto.pick !=null){
                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(mainActivity);
                        alertDialog.setMessage("Veuillez valider l'édition d'abord.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog dialog = alertDialog.create();
                        dialog.show();

                    }else{
                        wantToEdit(photos.get(finalI));
                    }
                }
            });
            // The viewer's cancel and delete listeners are reassigned on each loop pass, so the
            // last assignment wins. They act on the pager's current adapter, not on the loop
            // index.
            ImageButton cancel = photoViewer.findViewById(R.id.cancel_preview);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setAdapter(null);
                    photoViewer.setVisibility(View.GONE);
                }
            });
            ImageButton delete = photoViewer.findViewById(R.id.delete_preview);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Picto.dfm !=null || Picto.fm !=null || Picto.pick !=null){
                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(mainActivity);
                        alertDialog.setMessage("Veuillez valider l'édition d'abord.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog dialog = alertDialog.create();
                        dialog.show();

                    }else{
                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(mainActivity);
                        alertDialog.setMessage("Voulez vous supprimer?")
                                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes the photo on the current page; once the sticker
                                        // has no plain pictures and no aPictures left, the sticker
                                        // itself is dropped from photos before the overlay is
                                        // redrawn and the viewer closed.
                                        int currentPage = pager.getCurrentItem();
                                        ((PageAdapter)pager.getAdapter()).removePhotoAt(currentPage);
                                        if(((PageAdapter)pager.getAdapter()).getPs().getPictures().length()<=0 && ((PageAdapter)pager.getAdapter()).getPs().getaPictures().length()<=0){
                                            photos.remove(((PageAdapter)pager.getAdapter()).getPs());
                                        }
                                        removePreview();
                                        previewComment();
                                        previewPhoto();
                                        pager.setAdapter(null);
                                        photoViewer.setVisibility(View.GONE);
                                    }
                                })
                                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                });
                        AlertDialog dialog = alertDialog.create();
                        dialog.show();
                    }
                }
            });
            RelativeLayout stickerFrame = sticker.findViewById(R.id.sticker_frame);
            ((RelativeLayout.LayoutParams)stickerFrame.getLayoutParams()).removeRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams)stickerFrame.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
            // At this point x/y hold pixel positions, either from configurePreContent or from
            // placement on screen.
            stickerFrame.setX(photos.get(i).getXCoord());
            stickerFrame.setY(photos.get(i).getYCoord());
            previewView.addView(sticker);
        }
    }

    /**
     * Adds one full-size, non-draggable comment sticker per comment at its pixel position; tapping
     * it opens wantToEdit for that comment unless another edit is pending.
     */
    public void previewComment(){
        LayoutInflater inflat = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int i =0;i<comments.size();i++){
            Sticker sticker = (Sticker) inflat.inflate(R.layout.comment_sticker, null);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rp.topMargin = 0;
            rp.leftMargin = 0;
            sticker.selectDraggable(false);
            sticker.setLayoutParams(rp);
            final int finalI = i;
            ImageButton imageButton = sticker.findViewById(R.id.photo_sticker);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Picto.dfm !=null || Picto.fm !=null || Picto.pick !=null){
                        AlertDialog.Builder alertDialog=new AlertDialog.Builder(mainActivity);
                        alertDialog.setMessage("Veuillez valider l'édition d'abord.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                });
                        AlertDialog dialog = alertDialog.create();
                        dialog.show();

                    }else{
                        wantToEdit(comments.get(finalI));
                    }
                }
            });
            RelativeLayout stickerFrame = sticker.findViewById(R.id.sticker_frame);
            ((RelativeLayout.LayoutParams)stickerFrame.getLayoutParams()).removeRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams)stickerFrame.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
            stickerFrame.setX(comments.get(i).getXCoord());
            stickerFrame.setY(comments.get(i).getYCoord());
            previewView.addView(sticker);
        }

    }
    /**
     * Shows the comment read-only. "Supprimer" removes it from comments and redraws both overlays,
     * "Modifier" opens editComment, and the close button cancels the dialog.
     */
    private void wantToEdit(Comment comment) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        final View dialogLayout = mainActivity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogLayout);
        builder.setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List.remove takes out the first element equal to this comment, so the sticker
                // views are rebuilt from the updated list.
                comments.remove(comment);
                removePreview();
                previewComment();
                previewPhoto();
            }
        }).setNegativeButton("Modifier", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editComment(comment);
            }
        });
        AlertDialog dialog = builder.create();
        EditText editText;
        Button close;
        editText = dialogLayout.findViewById(R.id.editText);
        editText.setText(comment.getText());
        editText.setLines(4);
        editText.setEnabled(false);
        editText.setPadding(80,0,0,0);
        close = dialogLayout.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Offers two actions for a photo sticker: "Voir" opens the pager over all its files, and
     * "Supprimer" removes the sticker and redraws the overlays.
     */
    private void wantToEdit(PhotoSticker photoSticker) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        final View dialogLayout = mainActivity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogLayout);
        builder.setPositiveButton("Voir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                photoViewer.setVisibility(View.VISIBLE);
                // Files are listed plain pictures first, then aPictures paths. With 2 pictures and
                // 1 aPicture, count is 3: files[0..1] come from pictures and files[2] from
                // aPictures[0].path. The first loop runs up to count, so indexes past the plain
                // pictures throw JSONException, which is printed, and the second loop fills those
                // slots.
                int count = photoSticker.getPictures().length()+photoSticker.getaPictures().length();
                String[] files = new String[count];
                if(photoSticker.getPictures().length()>0){
                    for(int i = 0;i<count;i++){
                        try {
                            files[i] = photoSticker.getPictures().getString(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(photoSticker.getaPictures().length()>0){
                    for(int j=photoSticker.getPictures().length(),i=0;j<count;j++){
                        try {
                            files[j] = photoSticker.getaPictures().getJSONObject(i).getString("path");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                }
                // The adapter gets the child fragment manager and the sticker itself, which the
                // delete handler in previewPhoto reads back through getPs.
                pager.setAdapter(new PageAdapter(getChildFragmentManager(), files, mainActivity, photoSticker));
                pageIndicatorView.setCount(count);
                pageIndicatorView.setSelection(0);
            }
        }).setNegativeButton("Supprimer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                photos.remove(photoSticker);
                removePreview();
                previewComment();
                previewPhoto();
            }
        });
        AlertDialog dialog = builder.create();
        EditText editText;
        TextView title;
        Button close;
        editText = dialogLayout.findViewById(R.id.editText);
        editText.setVisibility(View.GONE);
        title = dialogLayout.findViewById(androidx.media.R.id.title);
        title.setText("Que voulez vous faire?");
        close = dialogLayout.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }
    /**
     * On "Enregistrer" the edited text is written into the same Comment object held in comments,
     * so finishJson picks it up; "Annuler" leaves the comment unchanged.
     */
    private void editComment(Comment comment){
        final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        EditText edittext = new EditText(mainActivity);
        builder.setView(edittext);
        edittext.setText(comment.getText());
        edittext.setPadding(85,0,0,0);
        edittext.setLines(4);
        builder.setPositiveButton("Enregistrer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = edittext.getText().toString();
                comment.setText(text);
            }
        }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
        edittext.requestFocus();
    }

    /**
     * Reuses or creates a full-screen container with containerViewId on top of the activity
     * content, then adds the fragment through the activity's fragment manager.
     */
    protected void openFragment(Fragment fragment) {
        FrameLayout container = mainActivity.findViewById(containerViewId);
        if (container == null) {
            container = new FrameLayout(mainActivity.getApplicationContext());
            container.setId(containerViewId);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mainActivity.addContentView(container, lp);
        }
        FragmentManager fragmentManager = mainActivity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(containerViewId, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Decodes uri, applies the EXIF rotation and saves a quality-50 JPEG as IMG_<timestamp>.jpg in
     * the app's external Pictures directory. Comments become {x, y, message} with percentage
     * values. A sticker with plain pictures goes into "images" as {x, y, files}, and one with
     * aPictures goes into "markFiles" as {id, x, y, images}. A sticker with both kinds appears in
     * both arrays, and empty arrays are left out.
     */
    private void finishJson() throws Exception {
        Bitmap bmp = getBitmap(getActivity(), uri);
        String file = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        // If convertBitmaptoFile returns null, the put below removes "primaryFilePath" instead of
        // storing a value, because org.json treats a null value that way.
        String exact =  convertBitmaptoFile(new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),file),getRotatedBitmap(mainActivity,bmp,uri));

        result.put("primaryFilePath",exact);
        JSONArray cmts = new JSONArray();
        for (int i = 0;i < comments.size();i++) {
            JSONObject jco = new JSONObject();
            jco.put("x",comments.get(i).getPercentX());
            jco.put("y",comments.get(i).getPercentY());
            jco.put("message",comments.get(i).getText());
            cmts.put(jco);
        }
        JSONArray phts = new JSONArray();
        for (int i = 0;i < photos.size();i++) {
            if(photos.get(i).getPictures().length()>0){
                JSONObject photo_obj =  new JSONObject();
                photo_obj.put("x",photos.get(i).getPercentX());
                photo_obj.put("y",photos.get(i).getPercentY());
                photo_obj.put("files",photos.get(i).getPictures());
                phts.put(photo_obj);
            }
        }
        JSONArray aphts = new JSONArray();
        for (int j= 0;j < photos.size();j++) {
            if(photos.get(j).getaPictures().length()>0){
                JSONObject photo_obj = new JSONObject();
                photo_obj.put("id", photos.get(j).getMarkerId());
                photo_obj.put("x", photos.get(j).getPercentX());
                photo_obj.put("y", photos.get(j).getPercentY());
                photo_obj.put("images",photos.get(j).getaPictures());
                aphts.put(photo_obj);
            }
        }
        if(cmts.length()>0){
            result.put("comments",cmts);
        }
        if(phts.length()>0){
            result.put("images",phts);
        }
        if(aphts.length()>0){
            result.put("markFiles", aphts);
        }

        // The callback runs only after result is complete, so the camera object can read the
        // finished JSON through getResult.
        mCamera.onDrawFinish();
    }

    /**
     * Compresses into memory at JPEG quality 50 and then writes the bytes in one go. It returns
     * the absolute path, or null after printing an IOException.
     */
    private String convertBitmaptoFile(File file, Bitmap bitmap) {
        try {
            file.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            byte[] bitmapdata = bos.toByteArray();

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapdata);
                fos.flush();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * With no uri, the bitmap is returned as is. Otherwise EXIF orientation is read from a stream
     * on API levels above 23, or from the uri's path on older ones. Rotations of 90, 180 and 270
     * are applied, and any other orientation returns the bitmap unchanged.
     */
    private Bitmap getRotatedBitmap(Context context, Bitmap bitmap, Uri selectedImage) throws IOException {
        if(null==selectedImage)
            return bitmap;
        InputStream input = context.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;
        if (Build.VERSION.SDK_INT > 23)
            ei = new ExifInterface(input);
        else
            ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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

    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The input bitmap is recycled, so callers must use only the returned bitmap afterwards.
        source.recycle();
        return rotatedBitmap;
    }

    /**
     * Set through setSource(Uri). It is shown directly for type 2, and configurePreContent reads
     * its dimensions.
     */
    private Uri predefinedPath;

    /**
     * Returns null after printing an IOException. BitmapFactory.decodeStream may also return null
     * when the data cannot be decoded.
     */
    private Bitmap getBitmap(Context context ,Uri uri) {
        Bitmap b;
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            b = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            b = null;
        }
        return b;
    }

    /**
     * These request codes tie startActivityForResult and requestPermissions calls to the matching
     * branches in onActivityResult and onRequestPermissionsResult.
     */
    private static final int FILE_SELECT_CODE = 0;
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;


    public ZoomView getZoomView() {
        return zoomView;
    }
    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setZoomView(CustomZoomView zoomView) {
        this.zoomView = zoomView;
    }

    public ImageView getSource() {
        return source;
    }

    public void setSource(ImageView source) {
        this.source = source;
    }


    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public List<PhotoSticker> getPhotos() {
        return photos;
    }

    public void setPhotos(List<PhotoSticker> photos) {
        this.photos = photos;
    }

    /**
     * On API 23 and later, it only shows a toast when a rationale is due for CAMERA; otherwise it
     * requests camera, write and read storage in that order, which onRequestPermissionsResult
     * reads by index. Below API 23 it does nothing.
     */
    private void requestPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Toast.makeText(mainActivity, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }
    /**
     * Both write storage and camera must be granted before showCamera runs; onViewCreated ignores
     * the returned flag.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            int result2 = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA);
            if (result2 == PackageManager.PERMISSION_GRANTED) {
                showCamera();
                return true;
            } else {
                requestPermission();
                return false;
            }
        } else {
            requestPermission();
            return false;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Grant results are read by position, matching the order camera, write storage,
                // read storage in requestPermission; on denial, only a log line is written and the
                // loader stays.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                    showCamera();
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from either the camera or the gallery removes the fragment, so
        // backing out of the picker also closes the editor.
        if (resultCode == Activity.RESULT_CANCELED)
            getFragmentManager().beginTransaction().remove(this).commit();
        else {
            switch (requestCode) {
                case FILE_SELECT_CODE: {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        Uri tmpur = data.getData();
                        Log.e(
                            "OPTION_FRAGMENT",
                            tmpur.getPath()
                        );
                        // The picked content uri is loaded through Glide, which also replaces uri
                        // with a local copy.
                        uriToSource(tmpur, mainActivity);
                    }
                    if (loader != null) {
                        loader.setVisibility(View.GONE);
                    }
                }
                break;

                // Some camera apps return no data, or data without EXTRA_OUTPUT, when EXTRA_OUTPUT
                // was given. In that case the file uri prepared in showCamera is used instead.
                case REQUEST_TAKE_PHOTO: {
                    // An EXTRA_OUTPUT uri returned by the camera app is preferred; otherwise the
                    // FileProvider uri set in showCamera, into which the camera wrote, is loaded.
                    Uri newUri = data != null ? data.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : null;
                    if (resultCode == Activity.RESULT_OK && newUri != null) {
                        uriToSource(newUri, mainActivity);
                    } else {
                        if (null!=uri) {
                            uriToSource(uri, mainActivity);
                        }
                    }
                    if (loader != null)
                        loader.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
    /**
     * Glide decodes the image as a bitmap fitted to the centre of source. On success, a copy is
     * saved and uri is set to it, so finishJson later reads that copy. Returning false in both
     * callbacks lets Glide carry on with its default handling, including setting the bitmap on
     * source.
     */
    private void uriToSource(Uri uri, Context context) {
        RequestOptions options = new RequestOptions().fitCenter();
        Glide.with(context).asBitmap().apply(options).load(uri).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                Log.e("JOVANE_TAG", e.getMessage());
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                Log.d("JOVANE_TAG", "saving uri");
                Uri uri = getImageUri(mainActivity, resource);
                setUri(uri);
                return false;
            }
        }).into(source);
    }
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        File file = null; try { file = createImageFile(); }
        catch (IOException e) {
            e.printStackTrace();
        }
        try (FileOutputStream output = new FileOutputStream( file )) {
            inImage.compress(Bitmap.CompressFormat.JPEG , 100, output);
            output.flush();
        } catch (Exception e) { e.printStackTrace(); }
        Log.d("JOVANE_TAG", "path = " + file.getAbsolutePath());
        return Uri.fromFile(file);
    }

    // type 0: take a photo, 1: pick from gallery, 2: use the predefined image
    private void showCamera() {
        // The capture intent is the default. Type 1 starts as a pick intent and is then turned
        // into ACTION_GET_CONTENT for a single image. When no app resolves the intent, nothing is
        // launched and the loader stays visible; this applies to type 2 too, which also goes
        // through the capture intent check.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (type == 1)
            takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
            File imgFile = null;
            try {
                imgFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (imgFile != null) {
                // The temp file's FileProvider uri is stored in uri before launch. The camera
                // writes into it, and REQUEST_TAKE_PHOTO falls back to it when no output uri comes
                // back.
                uri = FileProvider.getUriForFile(mainActivity, "com.scoplan.terrain.fileprovider", imgFile);
                if (type == 0) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                } else if (type == 1) {
                    takePictureIntent.setType("image/*");
                    takePictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    takePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(takePictureIntent, FILE_SELECT_CODE);
                }
                else if (type == 2) {
                    // Type 2 shows the predefined image directly without starting an activity; if
                    // predefinedPath was never set, the loader stays visible.
                    if (predefinedPath!=null) {
                        source.setImageURI(predefinedPath);
                        setUri(predefinedPath);
                        if (loader != null)
                            loader.setVisibility(View.GONE);
                    }
                }
            }
        }
    }



    /**
     * Creates a uniquely named file JPEG_<timestamp>_<random>.jpg in the app's external Pictures
     * directory and records its absolute path in currentPhotoPath.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(imageFileName,".jpg",storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }
    public Activity getMainActivity() {
        return mainActivity;
    }

    /**
     * Must be called before the view is created, because showCamera reads type from onViewCreated.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * A null argument is ignored, so an earlier predefined image stays in place.
     */
    public void setSource(Uri u) {
        if (u != null) {
            this.predefinedPath = u;
        }
    }
}
