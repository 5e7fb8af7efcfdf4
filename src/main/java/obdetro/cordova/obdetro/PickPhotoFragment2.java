package obdetro.cordova.obdetro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes one photo with the device camera into a new file of the pictures folder, then hands its
 * path (null when cancelled) to the picto, with the photo sticker that is receiving pictures.
 */
public class PickPhotoFragment2 extends Fragment {
    /**
     * onActivityResult only acts on this request code.
     */
    private static final int REQUEST_TAKE_PHOTO = 3;
    private Picto picto;
    private File photoFile;

    public void setPicto(Picto picto) {
        this.picto = picto;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system (the activity was): its picto and screen are gone.
        if (picto == null) {
            // Cleared as finish does, without calling back a picto that is not there.
            Picto.pick = null;
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // createTempFile adds a unique part after this prefix, so two shots in the same second
            // get different files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        } catch (IOException e) {
            // photoFile stays null, and the else branch below reports the shot as cancelled.
            e.printStackTrace();
        }
        if (photoFile != null && takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The authority has to match the FileProvider declared by the app, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.scoplan.terrain.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
        } else
            finish(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a picto (re-created fragment) the result is dropped.
        if (requestCode == REQUEST_TAKE_PHOTO && picto != null)
            finish(resultCode == Activity.RESULT_OK ? photoFile.getAbsolutePath() : null);
    }

    private void finish(String path) {
        Picto.pick = null;
        // With no sticker screen open, a null sticker is passed.
        picto.finishTakePicture(this, path, Picto.fm != null ? Picto.fm.getCPhotoSticker() : null);
    }
}
