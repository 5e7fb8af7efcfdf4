/*
 * Bottom-bar fragment for the photo editor that wires every child of the bar to one click handler.
 * That handler either opens a crop, measure, text or draw editor on the host's HD bitmap, or asks
 * to delete the image. Bitmaps travel through static fields rather than intents: the chosen
 * editor's original is set before launch, and DsPhotoEditorActivity.intentResult is cleared so an
 * earlier result is not picked up. The host must be a DsPhotoEditorActivity, because onCreateView
 * casts it to one.
 */
package obdetro.cordova.obdetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorCropActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorDrawActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorTextActivity;
import com.scoplan.terrain.R;

public class PhotoEditorMenu extends  Fragment implements View.OnClickListener{
    private DsPhotoEditorActivity activity;
    private LinearLayout barContainer;
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_editor_bottom_bar,container,false);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        activity = (DsPhotoEditorActivity) getActivity();
        barContainer = view.findViewById(R.id.custom_photo_editor_bar_bottom_container);
        // Only direct children get the listener; a child whose id matches none of the branches in
        // onClick is ignored on click.
        for (int i = 0; i < barContainer.getChildCount(); i++) {
            barContainer.getChildAt(i).setOnClickListener(this);
        }
        return view;
    }
    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id == R.id.ds_photo_editor_btn_crop) {
            DsPhotoEditorActivity.intentResult = null;
            DsPhotoEditorCropActivity.original = activity.getHdBitmap();
            Intent intent = new Intent(activity, DsPhotoEditorCropActivity.class);
            // Request codes are crop 3, measure and text both 2, draw 4, so the host cannot tell
            // measure from text by code alone; toolType is set the same way (6, 14, 14, 12).
            activity.startActivityForResult(intent, 3);
            activity.toolType = 6;
        }
        else if(id==R.id.ds_photo_editor_btn_sticker){
            DsPhotoEditorActivity.intentResult = null;
            // This must be set before startActivityForResult, because
            // PhotoEditorMesureCustomActivity finishes at once if original is null or recycled.
            PhotoEditorMesureCustomActivity.original = activity.getHdBitmap();
            Intent intent = new Intent(activity, PhotoEditorMesureCustomActivity.class);
            activity.startActivityForResult(intent, 2);
            activity.toolType = 14;
        }
        else if(id==R.id.ds_photo_editor_btn_text){
            DsPhotoEditorActivity.intentResult = null;
            DsPhotoEditorTextActivity.original = activity.getHdBitmap();
            Intent intent = new Intent(activity, DsPhotoEditorTextActivity.class);
            activity.startActivityForResult(intent, 2);
            activity.toolType = 14;
        }
        else if(id==R.id.ds_photo_editor_btn_draw){
            DsPhotoEditorActivity.intentResult = null;
            DsPhotoEditorDrawActivity.original = activity.getHdBitmap();
            Intent intent = new Intent(activity, DsPhotoEditorDrawActivity.class);
            activity.startActivityForResult(intent, 4);
            activity.toolType = 12;
        }
        else if(id==R.id.ds_photo_editor_btn_remove){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("Voulez vous vraiment supprimer l'image?")
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent data = new Intent();
                            // Whoever started the host gets RESULT_OK with the data Uri "remove"
                            // instead of an edited bitmap.
                            data.setData(Uri.parse("remove"));
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    });
            builder.create().show();
        }
    }
}
